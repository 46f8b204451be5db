package norrolio.gameconsole.services;

import norrolio.gameconsole.core.models.Application;

/**
 * Launches an app on behalf of a view that does not know how the current screen launches apps.
 */
public interface IAppLaunchProvider {
    /**
     * Declares no checked exception, unlike IAppManager.launchApp, so views need not handle launch
     * failures.
     */
    void launchApp(Application app);
}
