package norrolio.gameconsole.controllers;

import android.os.Bundle;

import norrolio.gameconsole.activities.ActivityControlProvider;

/**
 * Lifecycle of a controller, driven by the activity that hosts it.
 */
public interface Controller {
    void onCreate(Bundle creationArgs);

    void onResume();

    void onPause();

    void onDestroy();

    /**
     * Called after a configuration change the activity handles itself without being recreated.
     */
    void onOrientationChanged();

    void setActivityControlProvider(ActivityControlProvider provider);
}
