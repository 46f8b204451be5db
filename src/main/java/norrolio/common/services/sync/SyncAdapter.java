package norrolio.common.services.sync;

import norrolio.common.utils.Countdown;

/**
 * One unit of work run by the sync service for the categories it is registered under.
 */
public interface SyncAdapter {

    /**
     * Runs the adapter within the given time.
     * @return true on success
     */
    boolean sync(Countdown timeout);

    /**
     * Adapters that answer true are skipped for users who have not launched the game for longer
     * than the configured maximum.
     */
    boolean isForActiveUsersOnly();

    /**
     * In the sync service this name appears only in log lines; status broadcasts name the adapter
     * by its class.
     */
    String getAdapterName();
}
