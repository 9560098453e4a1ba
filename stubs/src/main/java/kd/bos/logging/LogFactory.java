// Stand-in for the platform's log factory: writes warnings and errors to standard error.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> cls) {
        return new Log() {
            // Info messages are dropped here, whereas the platform's logger writes them when info
            // logging is enabled.
            public void info(String msg) {
            }

            public void info(String msg, Object... args) {
            }

            public void warn(String msg) {
                System.err.println("WARN " + cls.getSimpleName() + ": " + msg);
            }

            public void warn(String msg, Object... args) {
                warn(msg);
            }

            public void error(String msg) {
                System.err.println("ERROR " + cls.getSimpleName() + ": " + msg);
            }

            public void error(String msg, Throwable e) {
                error(msg + " " + e);
            }

            public void error(Throwable e) {
                error(String.valueOf(e));
            }

            public void error(String msg, Object... args) {
                error(msg);
            }

            public boolean isInfoEnabled() {
                return false;
            }
        };
    }
}
