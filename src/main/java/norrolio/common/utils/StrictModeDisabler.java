package norrolio.common.utils;

import android.app.Application;
import android.os.StrictMode;

/**
 * Lifts the StrictMode policies a debuggable host may have set, since the SDK reads its preference
 * files and assets on the main thread. Kept in its own class so that StrictMode is loaded only on
 * API 9 and later (the caller checks the level).
 */
public class StrictModeDisabler {
    public static void disableStrictMode(Application app) {
        // The thread policy covers only the calling thread, so this must run on the main thread.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
    }
}
