package norrolio.common.utils;

import android.app.Application;
import android.util.Log;

import norrolio.common.logger.RemoteLogger;

/**
 * Leveled logger. Until {@link #init(Application)} is called only warnings and errors are written
 * and every level check answers false; after it every level is written, under the application's
 * package name as tag. A message is formatted (with {@link AndroidUtils#usFormat}) only when
 * arguments are given, so a message built by concatenation may hold '%' freely.
 */
public class Ln {
    /**
     * Warnings and errors only, until init lowers it.
     */
    private static int sMinimumLogLevel = Log.WARN;
    private static String sTag = "Dalrodex";
    private static final Print sPrint = new Print();

    public static void init(Application app) {
        sTag = app.getPackageName();
        // Every level from here on, including verbose and debug.
        sMinimumLogLevel = Log.VERBOSE;
    }

    /**
     * Lets callers skip building costly log arguments when the level is off.
     */
    public static boolean isVerboseEnabled() {
        return sMinimumLogLevel <= Log.VERBOSE;
    }

    public static boolean isDebugEnabled() {
        return sMinimumLogLevel <= Log.DEBUG;
    }

    public static void v(Object s, Object... args) {
        log(Log.VERBOSE, null, s, args);
    }

    public static void v(Throwable t, Object s, Object... args) {
        log(Log.VERBOSE, t, s, args);
    }

    /**
     * Logs only the stack trace, since there is no message.
     */
    public static void d(Throwable t) {
        log(Log.DEBUG, t, null);
    }

    public static void d(Object s, Object... args) {
        log(Log.DEBUG, null, s, args);
    }

    public static void d(Throwable t, Object s, Object... args) {
        log(Log.DEBUG, t, s, args);
    }

    public static void i(Object s, Object... args) {
        log(Log.INFO, null, s, args);
    }

    public static void w(Object s, Object... args) {
        log(Log.WARN, null, s, args);
    }

    public static void e(Throwable t) {
        log(Log.ERROR, t, null);
    }

    public static void e(Object s, Object... args) {
        log(Log.ERROR, null, s, args);
    }

    public static void e(Throwable t, Object s, Object... args) {
        log(Log.ERROR, t, s, args);
    }

    /**
     * Every public method funnels here, so the level check happens before any formatting or string
     * building.
     */
    private static void log(int priority, Throwable t, Object s, Object... args) {
        if (priority < sMinimumLogLevel) {
            return;
        }
        String msg = s == null ? "" : String.valueOf(s);
        // A message with no arguments is never formatted, so a '%' in it is written as it stands.
        if (args != null && args.length > 0) {
            msg = AndroidUtils.usFormat(msg, args);
        }
        if (t != null) {
            // The trace goes on its own line after the message, or stands alone when the message
            // is empty.
            msg = msg.length() == 0 ? Log.getStackTraceString(t) : msg + '\n' + Log.getStackTraceString(t);
        }
        sPrint.println(priority, msg);
    }

    /**
     * Writes a line to the remote log and to android.util.Log under Ln's tag. Stateless, so the
     * injector builds it through the no-arg constructor.
     */
    public static class Print {
        /**
         * Every line goes to both the remote log and logcat. The return value is Log.println's
         * own.
         */
        public int println(int priority, String msg) {
            RemoteLogger.getInstance().log(RemoteLogger.fromAndroidLogLevel(priority), sTag, msg, null, false);
            return Log.println(priority, sTag, msg);
        }
    }
}
