package norrolio.gameconsole.services;

import android.net.Uri;

import java.io.IOException;

import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.IReadableAppRepository;

/**
 * Catalog apps on this device: their install state, launching and installing them.
 */
public interface IAppManager {

    /** Receives an APK that is ready to be installed. */
    public interface ActivationResponseStrategy {
        void installApk(Uri apkPath, int requestCode);
    }

    /** Launches an installed app, or hands a downloaded one to the strategy for installing. */
    void activateApp(Application app, ActivationResponseStrategy response);

    /**
     * Declares plain Exception, so callers have to catch any failure of the launch, checked or
     * not.
     */
    void launchApp(Application app) throws Exception;

    IReadableAppRepository getLocalRepository();

    /** Brings the stored state of every app in line with the device. */
    void cleanup();

    /** @return the stored app with its state brought in line with the device */
    Application updateAppState(Application app) throws IOException;

    boolean isInstalled(Application app);

    /**
     * Same check by package name alone, for when no Application object is at hand.
     */
    boolean isInstalled(String packageName);

    int getNumberAppsRunning();
}
