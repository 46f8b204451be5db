package norrolio.gameconsole.views;

import android.app.Activity;

/**
 * Shows the progress of a user data sync.
 */
public interface IUserDataSyncView {

    public interface Listener {
        void onSyncDone();
    }

    /**
     * The parent activity hosts the progress display. closeProgress ends it and then calls
     * onSyncDone.
     */
    void displayProgress(Activity parent);

    /**
     * Closes the progress and tells the listeners the sync is done.
     */
    void closeProgress();

    void addListener(Listener listener);

    void removeListener(Listener listener);
}
