/*
 * Crash handler for uncaught exceptions. It prints the throwable to logcat and at ASSERT level,
 * makes RemoteLogger flush and dump its deferred logs, and notifies the SDK lifecycle listener. It
 * then runs an optional final action and kills the process. Each crash time is stored in a
 * FilePref. If the previous crash was under three seconds earlier, the crash counts as a loop and
 * goes to DalrodexSdk's default handler instead of killProcess. A flag on the instance stops the
 * handler from entering twice.
 */
package norrolio.common.logger.faults;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import norrolio.common.DalrodexSdk;
import norrolio.common.logger.RemoteLogger;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.FilePref;
import norrolio.common.utils.Inject;
import norrolio.common.utils.L;
import norrolio.common.utils.Ln;

public class LoggedExceptionHandlerImpl implements LoggedExceptionHandler {
    private static final String PREF_NAME = "norrolio.common.logger.faults.LoggedExceptionHandlerImpl";
    private static final String LAST_CRASH_TIME_MS_PREF = "lastCrashTime";
    private RemoteLogger mRemoteLogger;
    /**
     * Example: a previous crash at 10000 ms and a new one at 12000 ms differ by 2000 ms, below the
     * limit, so the new one is a CRASHLOOP. A new crash at 14000 ms differs by 4000 ms and gets a
     * normal kill.
     */
    private static final long DELAY_BETWEEN_CRASHES_MS = 3000L; // three seconds
    private final Ln.Print mPrint;
    private Runnable mFinalAction;
    /**
     * Set on the first crash and never cleared.
     */
    private boolean mCrashing;
    private Context mContext;

    @Inject
    public LoggedExceptionHandlerImpl(Context context, Ln.Print print) {
        this.mRemoteLogger = RemoteLogger.getInstance();
        this.mPrint = print;
        this.mContext = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        FilePref pref = null;
		try {
			// Any failure here is ignored, and pref stays null.
			pref = new FilePref(mContext, PREF_NAME);
		} catch (Exception e2) {
		}
        // Guards against re-entry if handling the crash itself raises another uncaught
        // exception on this instance; checked before the try, so a re-entry skips the finally too.
        if (mCrashing)
            return;
        mCrashing = true;
        // set once the default handler took over; otherwise the process is killed here
        boolean handledInDefaultHandler = false;
        try {
            // Printing comes before flush so the crash text is already in the logger when it is
            // flushed.
            printAssert(throwable, "CRASH");
            flush();
            DalrodexSdk.LifecycleListener listener = DalrodexSdk.getLifecycleListener();
            if (listener != null)
                listener.onCrash();
        } catch (Throwable t) {
            // Even the logging is wrapped, so a failing logger cannot throw out of the handler.
            try {
            Ln.e(t, "Unexpected error in MyExceptionHandler!");
            } catch (Throwable t1){}
        } finally {
            try {
                // Runs on every handled crash, before the crash-loop check.
                if (mFinalAction != null) {
                    mFinalAction.run();
                }
                try {
                    // With no stored value the default is 0, so the first crash's difference is
                    // the full current epoch time, far above 3000.
                    long lastTimeCrashed = pref.getLong(LAST_CRASH_TIME_MS_PREF, 0);
                    if (System.currentTimeMillis() - lastTimeCrashed < DELAY_BETWEEN_CRASHES_MS) {
                        printAssert(throwable, "CRASHLOOP");
                        flush();
                        // crashes follow each other too fast, hand over to the default handler
                        DalrodexSdk.getDefaultExceptionHandler().uncaughtException(
                                thread, throwable);
                        // Tells the inner finally not to kill the process.
                        handledInDefaultHandler = true;
                    }
                }catch(Exception e) {
                    L.e(e, "Unexpected error in uncuaght exception handler");
                }

                // save timestamp of this crashing iteration
                pref.edit().putLong(LAST_CRASH_TIME_MS_PREF, System.currentTimeMillis())
                        .commit();
            } finally {
                // The inner finally still kills the process if the final action or the pref write
                // throws.
                if (!handledInDefaultHandler)
                    android.os.Process.killProcess(android.os.Process.myPid());
            }
        }

    }

    /**
     * Runs the four RemoteLogger calls in this fixed order. Both the CRASH and CRASHLOOP paths
     * call it right after printAssert.
     */
    private void flush() {
        mRemoteLogger.resetDumpDeferredDelay();
        mRemoteLogger.enableDeferredDump();
        mRemoteLogger.forceFlush();
        mRemoteLogger.dumpDeferred();
    }

    /**
     * Writes the throwable to logcat under the given tag. It also renders the stack trace into a
     * string and passes it, with the message, to mPrint at ASSERT level.
     */
    private void printAssert(Throwable throwable, String title) {
        Log.e(title, "UNHANDLED EXCEPTION", throwable);
        // create a StringWriter to get the stack trace as a string
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        throwable.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();
        // print at ASSERT level
        mPrint.println(
                Log.ASSERT,
                AndroidUtils.usFormat("%s - UNCAUGHT EXCEPTION message = %s, stacktrace = %s",
                        title,
                        throwable.getMessage(), stacktrace));
    }

    @Override
    public void setFinalizationAction(Runnable action) {
        // A later call replaces the earlier action, and null means no action is run.
        this.mFinalAction = action;
    }
}
