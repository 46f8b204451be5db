package norrolio.common;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

/**
 * A partial wake lock that, when {@link #enableMonitoring} is set (resource bool
 * enable_monitor_wakelock), logs each acquire and release with how long the lock was held.
 */
public class MonitoredWakeLock {
    /**
     * Static, so it switches logging for every lock at once.
     */
    public static boolean enableMonitoring = false;

    private final PowerManager.WakeLock mWakeLock;
    private final String mTag;
    private long mAcquiredAt;

    public MonitoredWakeLock(Context context, String tag) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        mTag = tag;
    }

    public void setReferenceCounted(boolean value) {
        mWakeLock.setReferenceCounted(value);
    }

    public void acquire() {
        mWakeLock.acquire();
        // The time is taken after acquiring. Each acquire overwrites it, so a reference-counted
        // lock logs time since its latest acquire.
        mAcquiredAt = System.currentTimeMillis();
        if (enableMonitoring) {
            Log.i("MonitoredWakeLock", mTag + " acquired");
        }
    }

    public void release() {
        if (enableMonitoring) {
            // Logged before the release so the duration covers the whole hold.
            Log.i("MonitoredWakeLock", mTag + " released after " + (System.currentTimeMillis() - mAcquiredAt) + " ms");
        }
        mWakeLock.release();
    }
}
