// Stand-in for Cosmic's kd.bos.log.api.ILogService: the operation log service.
package kd.bos.log.api;

import java.util.ArrayList;
import java.util.List;

public interface ILogService {
    /** Operation log lines recorded so far: "entity op desc". */
    List<String> RECORDS = new ArrayList<>();

    default void addLog(String entity, String opName, String opDescription) {
        RECORDS.add(entity + " " + opName + " " + opDescription);
        System.err.println("[OPLOG] " + entity + " " + opName + " " + opDescription);
    }
}
