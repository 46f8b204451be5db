/*
 * Debug logger over android.util.Log that stays silent until enable is called once with a tag
 * prefix. Each level method checks the shared sEnabled flag and then logs under the shared tag.
 * buildMsg prefixes each message with the caller's file and line, which getScope finds at a fixed
 * stack depth.
 */
package norrolio.common.utils;

import android.util.Log;

public class L {
    private static boolean sEnabled = false;
    private static String sTag;

    public static void enable(String tagPrefix) {
        // Before this runs, sTag is null and every method is a no-op. Example: prefix "Game" gives
        // tag "Game_Log".
        sEnabled = true;
        sTag = tagPrefix + "_Log";
    }

    public static void d(String format, Object... args) {
        if (sEnabled) {
            Log.d(sTag, buildMsg(format, args));
        }
    }

    public static void d(Throwable t, String format, Object... args) {
        if (sEnabled) {
            Log.d(sTag, buildMsg(format, args), t);
        }
    }

    public static void v(String format, Object... args) {
        if (sEnabled) {
            Log.v(sTag, buildMsg(format, args));
        }
    }

    public static void v(Throwable t, String format, Object... args) {
        if (sEnabled) {
            Log.v(sTag, buildMsg(format, args), t);
        }
    }

    public static void w(String format, Object... args) {
        if (sEnabled) {
            Log.w(sTag, buildMsg(format, args));
        }
    }

    public static void w(Throwable t, String format, Object... args) {
        if (sEnabled) {
            Log.w(sTag, buildMsg(format, args), t);
        }
    }

    public static void e(String format, Object... args) {
        if (sEnabled) {
            Log.e(sTag, buildMsg(format, args));
        }
    }

    public static void es(String format, Object... args) {
        if (sEnabled) {
            try {
                // The exception is thrown and caught at once only to attach the current stack
                // trace to an error entry.
                throw new Exception("Fake Exception For Stack Trace Purposes " + buildMsg(format, args));
            }
            catch (Exception ex) {
                Log.e(sTag, buildMsg(format, args), ex);
            }
        }
    }

    public static void e(Throwable t, String format, Object... args) {
        if (sEnabled) {
            Log.e(sTag, buildMsg(format, args), t);
        }
    }

    public static void i(String format, Object... args) {
        if (sEnabled) {
            Log.i(sTag, buildMsg(format, args));
        }
    }

    public static void i(Throwable t, String format, Object... args) {
        if (sEnabled) {
            Log.i(sTag, buildMsg(format, args), t);
        }
    }

    private static String buildMsg(String format, Object... args) {
        String msg = AndroidUtils.usFormat(format, args);
        // Output has the form "File.java:N :: message", with the scope first.
        return AndroidUtils.usFormat("%s :: %s", getScope(), msg);
    }

    private static String getScope() {
        StackTraceElement st[] = Thread.getAllStackTraces().get(Thread.currentThread());
        // Index 6 of the current thread's stack trace is taken as the caller. Adding or removing a
        // call level between the public method and getScope shifts which frame gets reported.
        return AndroidUtils.usFormat("%s:%d", st[6].getFileName(), st[6].getLineNumber());
    }

    public static boolean isEnabled() {
        return sEnabled;
    }
}
