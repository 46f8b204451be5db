package norrolio.gameconsole.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * What an activity offers to the controllers and views it hosts: starting the SDK's own
 * activities (optionally for a result), closing itself, context menus, and forwarding of its
 * key, context-menu and activity-result callbacks to registered listeners.
 */
public interface ActivityControlProvider {

    /**
     * Receives the callbacks of the hosting activity.
     */
    public interface Listener {
        /**
         * @return true when the key was consumed.
         */
        boolean onKeyDown(int keyCode, KeyEvent event);

        /**
         * Called for every result, including results that also go to an ActivityResultCallback.
         * Nothing here can stop the other listeners.
         */
        void onActivityResult(int requestCode, int resultCode, Intent data);

        /**
         * @return true when the listener filled the menu for the given view.
         */
        boolean onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, MenuInflater menuInflater);

        /**
         * @return true when the listener handled the item.
         */
        boolean onContextItemSelected(MenuItem item);
    }

    /**
     * Receives the result of an activity started with startLocalActivityForResult.
     */
    public interface ActivityResultCallback {
        /**
         * extras is null when the finished activity sent back no data.
         */
        void onResult(int resultCode, Bundle extras);
    }

    void startLocalActivity(Class<? extends Activity> activityClass, Bundle extras);

    /**
     * A null callback is allowed. The result then reaches only the listeners.
     */
    void startLocalActivityForResult(Class<? extends Activity> activityClass, ActivityResultCallback callback);

    void startLocalActivityForResult(Class<? extends Activity> activityClass, ActivityResultCallback callback, Bundle extras);

    /**
     * resultCode and extras go back to the activity that started this one.
     */
    void closeActivity(int resultCode, Bundle extras);

    void closeActivity();

    Activity getActivity();

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void openContextMenuForView(View view);

    void registerViewForContextMenu(View view);
}
