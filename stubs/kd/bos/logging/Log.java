// Stand-in for Cosmic's kd.bos.logging.Log: a logger.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void info(String format, Object... args);

    void error(String message);
}
