// Stand-in for Kingdee's kd.macc.cad.common.utils.WriteLogUtils: records an operation log through ILogService.
// Reads: no data.
package kd.macc.cad.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.log.api.ILogService;

public class WriteLogUtils {

    /** Records "entity op desc" through the log service (nothing without a service). */
    public static void addLog(ILogService logService, RequestContext context, String opName, String opDescription,
            String entity) {
        if (logService != null) {
            logService.addLog(entity, opName, opDescription);
        }
    }

    /** As addLog; the model (the report's filter form) is not recorded. */
    public static void writeLog(ILogService logService, RequestContext context, String opName, String opDescription,
            String entity, IDataModel model) {
        addLog(logService, context, opName, opDescription, entity);
    }
}
