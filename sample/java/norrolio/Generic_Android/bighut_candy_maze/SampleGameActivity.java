/*
 * Runs the sample game's main screen on top of the SDK. onCreate hands the layout resource id to
 * the lifecycle listener, gets back an init task, runs that task on its own thread and shows the
 * result. Each button is found by resource name and wired to one public SDK action. Every status
 * text goes through showStatus, so the init thread and the charge callback can update the screen.
 * onPause and onDestroy report pause and exit to the same listener.
 */
package norrolio.Generic_Android.bighut_candy_maze;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import norrolio.common.DalrodexSdk;
import norrolio.publicsdk.ChargeCoinsCallback;
import norrolio.publicsdk.DalrodexPublicActions;
import norrolio.publicsdk.DalrodexPublicSdk;

/**
 * The sample host game's main screen: it hands its layout to the SDK, runs the SDK's init off the
 * main thread, reports pause and exit, and calls the public actions from its buttons.
 */
public class SampleGameActivity extends Activity {

    public static final String SAMPLE_BADGE_ID = "candy_maze_first_level";

    /**
     * Written by the init thread and read through getInitResult from other threads, so it is
     * volatile; it stays null until the init task returns.
     */
    private volatile DalrodexSdk.DalrodexInitResult mInitResult;

    private TextView mStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolved by name at run time rather than through R; getIdentifier returns 0 when no
        // layout is named sample_game.
        final int layoutId = getResources().getIdentifier("sample_game", "layout", getPackageName());
        final DalrodexPublicSdk.DalrodexInitTask initTask =
                DalrodexPublicSdk.getLifecycleListener(this).onMainActivityCreate(this, layoutId);
        // Assigned before the init thread starts, so the showStatus call from that thread always
        // finds the view set.
        mStatus = (TextView) findViewById(id("sample_status"));

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The init task runs on this worker thread rather than on the main thread that
                // onCreate runs on.
                mInitResult = initTask.execute();
                showStatus("init: " + mInitResult);
            }
        }, "sample-game-init").start();

        onClick("sample_deposit", new Runnable() {
            public void run() {
                DalrodexPublicActions.depositCoins(10);
                // The balance is read right after depositing 10 coins and shown through
                // showStatus.
                showStatus("balance: " + DalrodexPublicActions.queryCoinBalance());
            }
        });
        onClick("sample_charge", new Runnable() {
            public void run() {
                // Charges 5 coins for the item "extra_life". Both callback branches go through
                // showStatus, which reaches the UI thread whichever thread the callback runs on.
                DalrodexPublicActions.chargeCoins(5, "extra_life", new ChargeCoinsCallback() {
                    public void onSuccess(String transactionId, int amount, String item) {
                        showStatus("charged " + amount + " for " + item);
                    }

                    public void onFail(String transactionId, int amount, String item) {
                        showStatus("charge of " + amount + " for " + item + " failed");
                    }
                });
            }
        });
        onClick("sample_badge", new Runnable() {
            public void run() {
                DalrodexPublicActions.unlockBadge(SAMPLE_BADGE_ID);
            }
        });
        onClick("sample_catalog", new Runnable() {
            public void run() {
                DalrodexPublicActions.showCatalog(SampleGameActivity.this);
            }
        });
        onClick("sample_game_page", new Runnable() {
            public void run() {
                DalrodexPublicActions.showGamePage(SampleGameActivity.this);
            }
        });
        onClick("sample_drawer", new Runnable() {
            public void run() {
                DalrodexPublicActions.showDrawer(SampleGameActivity.this);
            }
        });
    }

    public DalrodexSdk.DalrodexInitResult getInitResult() {
        return mInitResult;
    }

    @Override
    protected void onPause() {
        super.onPause();
        DalrodexPublicSdk.getLifecycleListener(this).onGamePause();
    }

    @Override
    protected void onDestroy() {
        // isFinishing is false when the activity is destroyed only to be recreated, for example on
        // a configuration change. Exit is therefore reported only when the activity really ends.
        if (isFinishing()) {
            DalrodexPublicSdk.getLifecycleListener(this).onGameExit();
        }
        super.onDestroy();
    }

    /**
     * Maps a view id name to its resource id, or 0 when no id has that name.
     */
    private int id(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }

    private void onClick(String buttonId, final Runnable action) {
        findViewById(id(buttonId)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.run();
            }
        });
    }

    /**
     * runOnUiThread runs the update at once when already on the UI thread, and otherwise posts it
     * there.
     */
    private void showStatus(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStatus.setText(text);
            }
        });
    }
}
