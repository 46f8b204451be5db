/*
 * Turns each console event into a page-view path and passes it to GoogleAnalytics; every event
 * method builds its path the same way, adding the shortened package name of the game or "unknown".
 * configure runs separately and sets the campaign referrer and, when asked, a per-install UUID as
 * a custom variable. The UUID is kept in a FilePref, so it stays the same from one launch to the
 * next.
 */
package norrolio.gameconsole.services.impl;

import android.content.Context;

import java.util.UUID;

import norrolio.common.analytics.GoogleAnalytics;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.FilePref;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.controllers.CatalogController.CatalogFilterMode;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.ExperienceLevel;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.services.IAnalyticsManager;

/**
 * Sends console events as Dalrodex page views ("/<game>/PS2/<event>/...") through GoogleAnalytics.
 */
public class AnalyticsManager implements IAnalyticsManager {

    private static final String PREF_NAME = "norrolio.gameconsole.services.impl.AnalyticsManager";
    private static final String PREF_UUID = "uuid";
    /**
     * The UUID always goes into the same custom-variable slot under the name "uuid", so calling
     * configure again overwrites it rather than adding a new variable.
     */
    private static final int UUID_CUSTOM_VAR_SLOT = 1;

    private final Context mContext;

    @Inject
    public AnalyticsManager(Context context) {
        mContext = context;
    }

    /**
     * The tracker itself is created by GoogleAnalytics.init with the track id; here the campaign
     * referrer (the stored market referrer when there is one) and the optional per-install UUID are set.
     */
    @Override
    public void configure(String trackId, String referrer, boolean useUUID) {
        // The track id is only logged here.
        if (Ln.isDebugEnabled()) {
            Ln.d("Configuring analytics: trackId = %s, referrer = %s, useUUID = %b", trackId, referrer, useUUID);
        }
        // A null referrer leaves any referrer GoogleAnalytics already holds unchanged.
        if (referrer != null) {
            GoogleAnalytics.setReferrer(referrer);
        }
        if (useUUID) {
            GoogleAnalytics.setCustomVar(UUID_CUSTOM_VAR_SLOT, PREF_UUID, getInstallationUuid());
        }
    }

    /**
     * The first call generates a random UUID and commits it; later calls return the stored one, so
     * the value changes only if the preference file is lost.
     */
    private String getInstallationUuid() {
        FilePref pref = new FilePref(mContext, PREF_NAME);
        String uuid = pref.getString(PREF_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            pref.edit().putString(PREF_UUID, uuid).commit();
        }
        return uuid;
    }

    @Override
    public void launched(String screen, String source, String packageName) {
        // For example, launched("Catalog", "Desktop", null) reports "Launched/Catalog/Desktop";
        // when a package is given, its shortened name is added as a fourth segment.
        report("Launched/" + screen + "/" + source + (packageName != null ? "/" + AndroidUtils.getShortenedPackageName(packageName) : ""));
    }

    @Override
    public void ChangedFilterMode(CatalogFilterMode filterMode, String category) {
        // The mode is written through its toString, and the category segment is left out when it
        // is null.
        report("Catalog/FilterMode/" + filterMode + (category != null ? "/" + category : ""));
    }

    @Override
    public void gameCardClicked(Application app) {
        report("Catalog/GameCardClicked/" + gameName(app));
    }

    @Override
    public void DescriptionViewed(Application app, boolean isRight) {
        report("Catalog/DescriptionViewed/" + gameName(app) + (isRight ? "/right" : "/left"));
    }

    @Override
    public void GameLaunched(Application app) {
        report("Catalog/GameLaunched/" + gameName(app));
    }

    @Override
    public void GameDownloadStart(Application app) {
        report("Catalog/GameDownloadStart/" + gameName(app));
    }

    @Override
    public void GameInstallStart(Application app) {
        report("Catalog/GameInstallStart/" + gameName(app));
    }

    @Override
    public void MissionCompleted(Application app, Mission mission) {
        // The app may be null (it then appears as "unknown"), but mission must not be null.
        report("Missions/MissionCompleted/" + gameName(app) + "/" + mission.getBadgeId());
    }

    @Override
    public void RankAchieved(ExperienceLevel level, String shortPackageName) {
        // level must not be null; a null shortPackageName is written as the text "null" by string
        // concatenation.
        report("Missions/RankAchieved/" + level.getRank() + "/" + shortPackageName);
    }

    @Override
    public void MissionsSorted(String sortOrder) {
        report("Missions/Sorted/" + sortOrder);
    }

    private static String gameName(Application app) {
        // A null app still yields a report, with "unknown" in place of the game segment.
        return app == null ? "unknown" : AndroidUtils.getShortenedPackageName(app.getPackage());
    }

    private static void report(String pageView) {
        GoogleAnalytics.reportDalrodexAnalyticsPageView(pageView);
    }
}
