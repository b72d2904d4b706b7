// Stand-in for Cosmic's kd.bos.service.ServiceFactory: platform services by interface.
package kd.bos.service;

import kd.bos.log.api.ILogService;

/**
 * Serves only an empty ILogService; any other type throws.
 */
public class ServiceFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            return (T) new ILogService() {
            };
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
