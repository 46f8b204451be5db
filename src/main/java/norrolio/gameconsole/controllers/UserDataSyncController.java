package norrolio.gameconsole.controllers;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.sync.SyncAdapterProvider.SyncAdapterCategory;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.views.IUserDataSyncView;

/**
 * Runs a user data sync (down) while its view shows a progress dialog; whatever the outcome, the
 * dialog closes and the view tells its listeners the sync is done.
 */
public class UserDataSyncController {
    /**
     * A limit of 30 seconds, passed to the sync request.
     */
    private static final long USER_DATA_SYNC_TIMEOUT_MS = 30000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private IUserDataSyncView mView;
    private Activity mOwnerActivity;
    private boolean mSyncing;

    @Inject
    public UserDataSyncController() {
    }

    public void setView(IUserDataSyncView view) {
        mView = view;
    }

    public void setOwnerActivity(Activity ownerActivity) {
        mOwnerActivity = ownerActivity;
    }

    public void triggerSync() {
        // A call while a sync runs is ignored, so only one progress dialog is open at a time. A
        // call without a view or activity is ignored too.
        if (mSyncing || mView == null || mOwnerActivity == null)
            return;
        mSyncing = true;

        mView.displayProgress(mOwnerActivity);

        // Used for all three outcome callbacks; it posts to the main looper so finishSync runs on
        // the UI thread.
        Runnable onDone = new Runnable() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finishSync();
                    }
                });
            }
        };

        // The same categories the catalog lets sync while it is showing are let sync afterwards.
        List<SyncAdapterCategory> categoriesToUnblockAfter = DalrodexSdk.isStandalone(mOwnerActivity)
                ? Arrays.asList(SyncAdapterCategory.Notifications)
                : Arrays.asList(SyncAdapterCategory.Notifications, SyncAdapterCategory.Promotions);

        Ln.d("Triggering user data sync");
        DalrodexSdk.requestUserSync(false, categoriesToUnblockAfter, onDone, onDone, onDone, USER_DATA_SYNC_TIMEOUT_MS);
    }

    private void finishSync() {
        // finishSync runs for each callback and on pause; this flag turns every later call into a
        // no-op.
        if (!mSyncing)
            return;
        mSyncing = false;
        if (mView != null)
            mView.closeProgress();
    }

    public void onResume() {
    }

    /**
     * The progress dialog cannot outlive the activity that shows it.
     */
    public void onPause() {
        // A sync callback arriving after this finds mSyncing false and does nothing.
        finishSync();
    }

    public void onOrientationChanged() {
    }
}
