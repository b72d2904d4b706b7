// Stand-in for Cosmic's kd.bos.servicehelper.DispatchServiceHelper: calls the stand-in service
// `<cloud>.<app>.<service>` in stubs/ (a class with a static method of the called name), computing from the data store.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        try {
            Class<?> service = Class.forName(cloudId + "." + appId + "." + serviceName);
            for (Method m : service.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                    return m.invoke(null, params);
                }
            }
            throw new IllegalArgumentException("no method " + methodName + " in " + service.getName());
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
