// Stand-in for Cosmic's kd.bos.log.api.ILogService: the operation log service; lines go to standard error.
package kd.bos.log.api;

public interface ILogService {
    default void addLog(String entity, String opName, String opDescription) {
        System.err.println("[OPLOG] " + entity + " " + opName + " " + opDescription);
    }
}
