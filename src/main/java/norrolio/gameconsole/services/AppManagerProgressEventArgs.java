package norrolio.gameconsole.services;

import norrolio.gameconsole.core.models.Application;

/**
 * Progress (0..100) of an app manager process, such as an update download, for one app.
 */
public class AppManagerProgressEventArgs {

    private final Application mApp;
    private final int mProgress;

    /**
     * The progress is stored as given; nothing here holds it to 0..100.
     */
    public AppManagerProgressEventArgs(Application app, int progress) {
        mApp = app;
        mProgress = progress;
    }

    public Application getApp() {
        return mApp;
    }

    public int getProgress() {
        return mProgress;
    }
}
