package norrolio.gameconsole.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import norrolio.common.utils.Ln;
import norrolio.gameconsole.common.MessageBox;

/**
 * Base of the SDK's activities. Hands key events, context-menu calls and activity results to the
 * registered listeners, and a result to the callback of the request that asked for it.
 */
public abstract class BaseActivity extends Activity implements ActivityControlProvider {
    /**
     * Request codes of startLocalActivityForResult start here, away from the fixed codes the
     * catalog uses (100, 101, 103).
     */
    private static final int FIRST_LOCAL_REQUEST_CODE = 1000;
    /**
     * Request codes cycle 1000, 1001 and so on up to 65535 (0xffff), then start again at 1000.
     * They stay within 16 bits.
     */
    private static final int LAST_LOCAL_REQUEST_CODE = 0xffff;

    /**
     * The activity that last started one of the SDK's own activities; subclasses read it on resume
     * to tell a return from a local activity from any other return, then clear it.
     */
    protected static Activity sLastActivity;

    /**
     * True from onCreate until the subclass clears it on its first resume.
     */
    protected boolean mCreatedForTheFirstTime;

    private final List<Listener> mListeners = new ArrayList<Listener>();
    private final SparseArray<ActivityResultCallback> mResultCallbacks = new SparseArray<ActivityResultCallback>();
    private int mNextRequestCode = FIRST_LOCAL_REQUEST_CODE;
    /**
     * Bound to the main looper, so posted work always runs on the UI thread.
     */
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler(Looper.getMainLooper());
        mCreatedForTheFirstTime = true;
    }

    /**
     * @return a handler that runs posted work on the UI thread.
     */
    public Handler getHandler() {
        // Created lazily, so the handler is also available before onCreate has run.
        if (mHandler == null)
            mHandler = new Handler(Looper.getMainLooper());
        return mHandler;
    }

    public void setStatusText(int resId) {
        setStatusText(getString(resId));
    }

    /**
     * Shows a short status message; may be called from any thread.
     */
    public void setStatusText(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows a message with an OK button; may be called from any thread.
     */
    public void showMessage(final Context ctx, final String title, final String text, final boolean cancelable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Once the activity is finishing its window is going away, so no dialog is shown.
                if (isFinishing())
                    return;
                MessageBox.Show(ctx, title, text, MessageBox.MessageBoxButtons.OK, cancelable);
            }
        });
    }

    /**
     * Shows a message whose first two texts label the positive and negative buttons; may be called
     * from any thread.
     */
    public void showCustomMessage(final Context ctx, final String title, final String text, final ArrayList<String> buttonTexts,
            final DialogInterface.OnClickListener onPositive, final DialogInterface.OnClickListener onNegative, final boolean cancelable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing())
                    return;
                MessageBox.Show(ctx, title, text, MessageBox.MessageBoxButtons.CUSTOM, buttonTexts, onPositive, onNegative, cancelable);
            }
        });
    }

    @Override
    public void startLocalActivity(Class<? extends Activity> activityClass, Bundle extras) {
        Intent intent = new Intent(this, activityClass);
        if (extras != null)
            intent.putExtras(extras);
        // Set before starting, so the resume that follows can recognise a return from a local
        // activity.
        sLastActivity = this;
        startActivity(intent);
    }

    @Override
    public void startLocalActivityForResult(Class<? extends Activity> activityClass, ActivityResultCallback callback) {
        startLocalActivityForResult(activityClass, callback, null);
    }

    @Override
    public void startLocalActivityForResult(Class<? extends Activity> activityClass, ActivityResultCallback callback, Bundle extras) {
        Intent intent = new Intent(this, activityClass);
        if (extras != null)
            intent.putExtras(extras);

        int requestCode = mNextRequestCode;
        // Example: after 65535 the next request gets 1000.
        mNextRequestCode = (mNextRequestCode >= LAST_LOCAL_REQUEST_CODE) ? FIRST_LOCAL_REQUEST_CODE : mNextRequestCode + 1;
        // With no callback, nothing is stored and only the listeners see the result.
        if (callback != null)
            mResultCallbacks.put(requestCode, callback);

        sLastActivity = this;
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void closeActivity(int resultCode, Bundle extras) {
        Intent data = new Intent();
        if (extras != null)
            data.putExtras(extras);
        // The result must be set before finish() for the starting activity to receive it.
        setResult(resultCode, data);
        finish();
    }

    @Override
    public void closeActivity() {
        finish();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void addListener(Listener listener) {
        // Null and duplicate listeners are ignored, so each listener is called at most once per
        // event.
        if (listener != null && !mListeners.contains(listener))
            mListeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void openContextMenuForView(View view) {
        openContextMenu(view);
    }

    @Override
    public void registerViewForContextMenu(View view) {
        registerForContextMenu(view);
    }

    /**
     * Listeners may add or remove listeners while being called, so each dispatch works on a copy.
     */
    private List<Listener> listenersSnapshot() {
        return new ArrayList<Listener>(mListeners);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Listeners are asked in the order they were added. The first one that consumes the key
        // stops the rest, and the activity's default handling is skipped.
        for (Listener listener : listenersSnapshot()) {
            if (listener.onKeyDown(keyCode, event))
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The default menu comes first. Then the first listener that fills it ends the loop.
        super.onCreateContextMenu(menu, v, menuInfo);
        for (Listener listener : listenersSnapshot()) {
            if (listener.onCreateContextMenu(menu, v, menuInfo, getMenuInflater()))
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        for (Listener listener : listenersSnapshot()) {
            if (listener.onContextItemSelected(item))
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // All listeners see every result before the matching callback runs.
        for (Listener listener : listenersSnapshot()) {
            listener.onActivityResult(requestCode, resultCode, data);
        }

        ActivityResultCallback callback = mResultCallbacks.get(requestCode);
        if (callback != null) {
            // Removed before the call, so the callback runs exactly once, even if it starts
            // another request.
            mResultCallbacks.remove(requestCode);
            if (Ln.isDebugEnabled())
                Ln.d("Delivering result %d of request %d", resultCode, requestCode);
            callback.onResult(resultCode, data != null ? data.getExtras() : null);
        }
    }
}
