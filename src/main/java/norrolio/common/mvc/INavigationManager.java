package norrolio.common.mvc;

import android.net.Uri;

/**
 * Moves the user between screens: the registered screens of the SDK, the system package
 * installer and the store page of a package.
 */
public interface INavigationManager {
    /**
     * Registers the class that shows the screen known by the given name.
     */
    void registerView(String name, Class<?> viewClass);

    /**
     * Starts the package installer for the APK; when the view is an Activity the installer is
     * started for a result with the given request code.
     */
    void displayInstallationForm(Object view, Uri apkPath, int requestCode);

    /**
     * Opens the store page of the package.
     */
    void displayPackageInMarket(String packageName);
}
