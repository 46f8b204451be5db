/*
 * Turns the two log-shipping alarm broadcasts into a dump on the shared RemoteLogger. For either
 * action it calls dumpNow(). If that dump does not start and the alarm came from a deferred dump,
 * it penalizes the deferred delay. After any deferred alarm it re-enables deferred dumping.
 */
package norrolio.common.logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import norrolio.common.utils.L;

public class OnLogAlarmReceiver extends BroadcastReceiver {

    public static final String ACTION_ALARM_START_FROM_REPEATING_DUMP = "com.norrolio.gameconsole.alarm.START_LOG_SHIPPING_FROM_REPEATING";
    public static final String ACTION_ALARM_START_FROM_DEFERRED_DUMP = "com.norrolio.gameconsole.alarm.START_LOG_SHIPPING_FROM_DEFERRED";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts with any other action are ignored.
        if (action.equals(ACTION_ALARM_START_FROM_REPEATING_DUMP) || action.equals(ACTION_ALARM_START_FROM_DEFERRED_DUMP)) {
            // Shipping Logs at intervals
            RemoteLogger remoteLogger = RemoteLogger.getInstance();

            // The source label is used only in the debug log line below.
            String source = (action.equals(ACTION_ALARM_START_FROM_REPEATING_DUMP)) ? "Repeating Dump" : "Deferred Dump";
            L.d("OnLogAlarmReceiver - Log alarm triggered - shipping logs, source: " + source);
            // A failed repeating dump is not penalized; only the deferred path adjusts the delay.
            if (remoteLogger.dumpNow() == false) {
                // Did dumpNow() because of our original dumpDeferred() call?
                if (action.equals(ACTION_ALARM_START_FROM_DEFERRED_DUMP)) {

                    remoteLogger.penalizeDumpDeferredDelay("OnLogAlarmReceiver (invoked by deferredDump() alarm) - dumpNow()  failed.");

                }
            }

            // This runs whether or not dumpNow() started the dump.
            if (action.equals(ACTION_ALARM_START_FROM_DEFERRED_DUMP)) {
                // Enable for next dump
                remoteLogger.enableDeferredDump();
            }
        }
    }
}
