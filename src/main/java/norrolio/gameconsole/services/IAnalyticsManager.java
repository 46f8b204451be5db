package norrolio.gameconsole.services;

import norrolio.gameconsole.controllers.CatalogController.CatalogFilterMode;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.ExperienceLevel;
import norrolio.gameconsole.core.models.Mission;

/**
 * Reports console events (catalog, games, missions) to analytics as page views.
 */
public interface IAnalyticsManager {

    /**
     * referrer may be null and is then left as it was; useUUID attaches an id that is created once
     * per install and reused afterwards.
     */
    void configure(String trackId, String referrer, boolean useUUID);

    /** The console was opened: screen, what opened it, and the package that opened it (may be null). */
    void launched(String screen, String source, String packageName);

    /**
     * category may be null when the mode has none.
     */
    void ChangedFilterMode(CatalogFilterMode filterMode, String category);

    void gameCardClicked(Application app);

    void DescriptionViewed(Application app, boolean isRight);

    void GameLaunched(Application app);

    void GameDownloadStart(Application app);

    void GameInstallStart(Application app);

    void MissionCompleted(Application app, Mission mission);

    /**
     * Takes the package name already shortened, unlike the methods that take an Application.
     */
    void RankAchieved(ExperienceLevel level, String shortPackageName);

    void MissionsSorted(String sortOrder);
}
