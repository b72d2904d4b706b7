// Stand-in for Cosmic's kd.bos.logging.LogFactory: loggers that write to standard error.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            public void info(String message) {
                System.err.println("[INFO] " + name + ": " + message);
            }

            public void info(String format, Object... args) {
                info(String.format(format, args));
            }

            public void error(String message) {
                System.err.println("[ERROR] " + name + ": " + message);
            }
        };
    }
}
