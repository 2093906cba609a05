package ru.prirelix.util;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import javax.inject.Inject;

/**
 * Bare bones static logger.
 * <p/>
 * Messages below the configured minimum log level are dropped. The tag is the configured
 * scope; at debug level it also carries the caller's file and line, and the message is
 * prefixed with the current thread name.
 */
public class Ln {
    /**
     * These defaults let logging work before injection runs: level VERBOSE and an empty scope.
     * Ln$$StaticInjection replaces both fields.
     */
    @Inject
    protected static BaseConfig config = new BaseConfig();

    @Inject
    protected static Print print = new Print();

    /**
     * Ensure static access to this class.
     */
    private Ln() {
    }

    /**
     * Basic logging method definition
     *
     * @param format Format string
     * @param args   Logging arguments to be applied against format string.
     * @return the value returned from {@link android.util.Log#println(int, String, String)}.
     */
    public static int d(Object format, Object... args) {
        return log(Log.DEBUG, format, args);
    }

    /**
     * Basic exception logging definition
     *
     * @param throwable {@link java.lang.Throwable} to be logged.
     * @return the value returned from {@link android.util.Log#println(int, String, String)}.
     */
    public static int d(Throwable throwable) {
        return logError(Log.DEBUG, throwable);
    }

    /**
     * Basic message and exception logging definition
     *
     * @param throwable {@link java.lang.Throwable} to be logged.
     * @param format    Format string
     * @param args      Logging arguments to be applied against format string.
     * @return the value returned from {@link android.util.Log#println(int, String, String)}.
     */
    public static int d(Throwable throwable, Object format, Object... args) {
        return logError(Log.DEBUG, throwable, format, args);
    }

    /**
     * Basic error exception logging method definition
     *
     * @param throwable {@link java.lang.Throwable} to be logged.
     * @return the value returned from {@link android.util.Log#println(int, String, String)}.
     */
    public static int e(Throwable throwable) {
        return logError(Log.ERROR, throwable);
    }

    /**
     * Basic error message and exception logging method definition
     *
     * @param throwable {@link java.lang.Throwable} to be logged.
     * @param format    Format string
     * @param args      Logging arguments to be applied against format string.
     * @return the value returned from {@link android.util.Log#println(int, String, String)}.
     */
    public static int e(Throwable throwable, Object format, Object... args) {
        return logError(Log.ERROR, throwable, format, args);
    }

    /**
     * @return the logging configuration.
     */
    public static Config getConfig() {
        return config;
    }

    /**
     * Convert a loglevel to a string. Returns 'VERBOSE', 'DEBUG',
     * 'INFO', 'WARN', 'ERROR', 'ASSERT', or 'UNKNOWN'
     *
     * @param loglevel The log level as a integer
     * @return A string form of log level.
     */
    public static String logLevelToString(int loglevel) {
        switch (loglevel) {
            case Log.ASSERT:
                return "ASSERT";
            case Log.DEBUG:
                return "DEBUG";
            case Log.ERROR:
                return "ERROR";
            case Log.INFO:
                return "INFO";
            case Log.VERBOSE:
                return "VERBOSE";
            case Log.WARN:
                return "WARN";
            default:
                return "UNKNOWN";
        }
    }

    private static int log(int loglevel, Object format, Object... args) {
        int log = 0;
        // Android levels ascend from VERBOSE (2) to ASSERT (7). With the INFO minimum, d() and
        // VERBOSE calls return 0 and print nothing, while e() still prints.
        if (config.minimumLogLevel <= loglevel) {
            String mMessage = Strings.toString(format);
            // The message is formatted only when args are given, so a message containing a literal
            // % and no args prints unchanged.
            if (args.length > 0) {
                mMessage = String.format(mMessage, args);
            }
            log = Ln.print.println(loglevel, mMessage);
        }
        return log;
    }

    /**
     * The message, a newline and the stack trace go out in one println call, so they share one
     * tag.
     */
    private static int logError(int loglevel, Throwable throwable, Object format, Object... args) {
        int log = 0;
        if (config.minimumLogLevel <= loglevel) {
            String mMessage = Strings.toString(format);
            StringBuilder sb = new StringBuilder();
            if (args.length > 0) {
                mMessage = String.format(mMessage, args);
            }

            sb.append(mMessage).append('\n');

            sb.append(Log.getStackTraceString(throwable));

            log = Ln.print.println(loglevel, sb.toString());
        }
        return log;
    }

    /**
     * Logs only the stack trace of throwable, with no message line.
     */
    private static int logError(int loglevel, Throwable throwable) {
        int log = 0;
        if (config.minimumLogLevel <= loglevel) {
            log = Ln.print.println(loglevel, Log.getStackTraceString(throwable));
        }
        return log;
    }

    /**
     * Base logging configuration; the minimum level is VERBOSE for debuggable
     * builds and INFO otherwise.
     */
    public static class BaseConfig implements Config {
        protected int minimumLogLevel = Log.VERBOSE;
        protected String packageName = "";
        protected String scope = "";

        protected BaseConfig() {
        }

        /**
         * A debuggable build logs from VERBOSE, any other from INFO, and the scope is the
         * upper-cased package name. If any step throws, the fields keep whatever was set so far,
         * and the error is only logged.
         */
        @Inject
        public BaseConfig(Application context) {
            try {
                packageName = context.getPackageName();
                ApplicationInfo app = context.getPackageManager().getApplicationInfo(packageName, 0);
                minimumLogLevel = (app.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? Log.VERBOSE : Log.INFO;
                scope = packageName.toUpperCase();
                // This goes through the static config, which may still be the default instance
                // rather than this one, so its level and scope decide whether and how this line
                // prints.
                d("Configuring Logging, minimum log level is %s", logLevelToString(minimumLogLevel));
            } catch (Exception e) {
                try {
                    Log.e(packageName, "Error configuring logger", e);
                } catch (RuntimeException ignored) {
                    // logging itself may be unavailable
                }
            }
        }

        public int getLoggingLevel() {
            return minimumLogLevel;
        }

        /**
         * Takes effect at once for all Ln calls once this instance is the static config, because
         * log and Print read minimumLogLevel on every call.
         */
        public void setLoggingLevel(int loggingLevel) {
            minimumLogLevel = loggingLevel;
        }
    }

    public interface Config {
        public int getLoggingLevel();

        public void setLoggingLevel(int loggingLevel);
    }

    public static class Print {
        // Prints to the system log
        public int println(int logLevel, String mMessage) {


            // Depth 6 counts frames from the stack-trace call up through Ln's fixed call chain.
            // Adding or removing a wrapper between the public methods and here changes which frame
            // is reported.
            return Log.println(logLevel, Ln.Print.getScope(6), processMessage(mMessage));
        }

        protected String processMessage(String input) {
            // The thread name is added only at DEBUG or lower, the same condition that adds file
            // and line to the tag.
            return config.minimumLogLevel <= Log.DEBUG
                    ? String.format("%s %s", Thread.currentThread().getName(), input)
                    : input;
        }

        protected static String getScope(int depth) {
            if (config.minimumLogLevel <= Log.DEBUG) {
                StackTraceElement[] stackList = Thread.currentThread().getStackTrace();
                StackTraceElement caller = stackList[depth];
                return config.scope + "/" + caller.getFileName() + ":" + caller.getLineNumber();
            }
            return config.scope;
        }
    }
}
