package norrolio.Generic_Android.bighut_candy_maze;

import android.app.Application;

import norrolio.publicsdk.DalrodexPublicSdk;

/**
 * The sample host game's Application: it starts the SDK, as every game embedding it does.
 */
public class SampleGameApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Starts the SDK once per process, before any activity is created.
        DalrodexPublicSdk.getLifecycleListener(this).onApplicationCreate();
    }
}
