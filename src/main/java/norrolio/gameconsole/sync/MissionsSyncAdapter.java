/*
 * Fills the local mission repository from a missions JSON reply. sync() reads it from the server,
 * starting from the saved timestamp, and bootstrap() reads it from the bundled assets; both go
 * through performLocalMissionsUpdate, which calls updateMission for each entry and then
 * applyDeferredUnlocks. sync() does nothing until configure() has set the URLs. It saves the
 * server time only when the whole pass succeeded, so a failed pass is asked for again from the
 * older timestamp.
 */
package norrolio.gameconsole.sync;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.sync.SyncAdapter;
import norrolio.common.utils.Countdown;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.bootstrap.AbstractBootstrapper;
import norrolio.gameconsole.common.IResourceHelper;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.services.IConnectivityMonitor;
import norrolio.gameconsole.sync.retrival.LocalAssetsRetrivalStrategy;
import norrolio.gameconsole.sync.retrival.ServerRetrivalStrategy;
import norrolio.gameconsole.sync.retrival.SyncDataRetrivalStrategy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Brings the missions of the catalog games from the server (or, at first start, from the bundled
 * assets) into the local mission repository, with their icons.
 * <p>
 * Format, in the style of the catalog: {"d":[{
 * "AppName": game's external id, "MissionId": badge id, "Title", "BeforeDesc", "AfterDesc",
 * "Xp": int, "Coins": int, "IconUrl": image URL (an asset path in the bundled data),
 * "SortOrder": int (optional, default the 1-based position), "CreationDate": unix ms (optional,
 * default now), "Deprecated": bool (optional, default false), "IsUpdated": bool (optional,
 * default false: the icon of a known mission is fetched again only when true)}, ...]}.
 * A known mission keeps its completion; missions absent from the reply are left unchanged.
 */
public class MissionsSyncAdapter extends AbstractBootstrapper implements SyncAdapter {
    /**
     * Also the key prefix for the saved timestamp: SyncAdaptersUtils stores it as
     * "MissionsSyncAdapter.server.timestamp", not under the "missions" name that getAdapterName()
     * returns.
     */
    private static final String ADAPTER_NAME = "MissionsSyncAdapter";

    private final Context mContext;
    private final IMissionRepository mMissionRepository;
    private final IResourceHelper mResourceHelper;
    private final IConnectivityMonitor mConnMon;
    private final UserDataDownSyncAdapter mUserDataAdapter;
    private final SyncAdaptersUtils mAdapterUtil;

    /**
     * Stays false until configure() runs; sync() refuses to run before that, while bootstrap()
     * needs no URLs.
     */
    private boolean mConfigured = false;
    private String mCategoriesUrl;
    private String mResolutionsUrl;
    private String mCatalogUrl;
    private String mMissionsUrl;

    @Inject
    public MissionsSyncAdapter(Context context, IMissionRepository missionRepository, IResourceHelper resourceHelper,
            IConnectivityMonitor connMon, UserDataDownSyncAdapter userDataAdapter) {
        super(UUID.fromString("3f0c9a4e-5b7d-4e2a-9c61-8d2b7e4f1a05"));
        mContext = context;
        mMissionRepository = missionRepository;
        mResourceHelper = resourceHelper;
        mConnMon = connMon;
        mUserDataAdapter = userDataAdapter;
        mAdapterUtil = new SyncAdaptersUtils(mContext, ADAPTER_NAME);
    }

    public void configure(String categoriesUrl, String resolutionsUrl, String catalogUrl, String missionsUrl) {
        mCategoriesUrl = categoriesUrl;
        mResolutionsUrl = resolutionsUrl;
        mCatalogUrl = catalogUrl;
        mMissionsUrl = missionsUrl;
        mConfigured = true;
    }

    @Override
    public boolean isForActiveUsersOnly() {
        return true;
    }

    @Override
    public String getAdapterName() {
        return "missions";
    }

    @Override
    public boolean sync(Countdown timeout) {
        if (!mConfigured) {
            Ln.w(ADAPTER_NAME + " wasn't configured - will not sync");
            return false;
        }
        if (!mConnMon.isConnected()) {
            Ln.v("No data connection - cannot sync missions");
            return false;
        }
        // A fresh strategy for each sync, with cache bypassing on; the loaded timestamp is 0 until
        // a pass has succeeded, so the first request goes without one.
        ServerRetrivalStrategy strategy = new ServerRetrivalStrategy(mAdapterUtil.LoadAdapterTimestamp(), true,
                mCategoriesUrl, mResolutionsUrl, mCatalogUrl, mMissionsUrl);
        boolean success = performLocalMissionsUpdate(strategy, timeout);
        // The strategy's server time is set by the missions download itself; saving it only on
        // success keeps the next sync asking from the last fully applied point.
        if (success) {
            mAdapterUtil.SaveAdapterTimestamp(strategy.getServerCurrentTimestamp());
        }
        return success;
    }

    @Override
    public boolean bootstrap(SharedPreferences sharedPreferences, Countdown timeout) throws IOException {
        Ln.v("Bootstrapping missions...");
        // A new mission whose icon is missing from the assets is not created and fails the
        // bootstrap, so markBootstrapped is skipped.
        boolean success = performLocalMissionsUpdate(new LocalAssetsRetrivalStrategy(mContext, mResourceHelper), timeout);
        if (success) {
            markBootstrapped(sharedPreferences);
        }
        return success;
    }

    private boolean performLocalMissionsUpdate(SyncDataRetrivalStrategy strategy, Countdown timeout) {
        // A null reply ends the pass with false before anything is written.
        String jsonText = strategy.getMissionsJson((int) timeout.remaining());
        if (jsonText == null) {
            Ln.d("error getting missions - content is missing or empty");
            return false;
        }
        boolean success = true;
        try {
            JSONArray missions = new JSONObject(jsonText).getJSONArray("d");
            for (int i = 0; i < missions.length(); i++) {
                // Null entries are skipped but still advance i, so the default sort order follows
                // the array index: in [m1, null, m2], m2 gets 3.
                if (missions.isNull(i)) {
                    continue;
                }
                // Checked before each mission; on expiry the missions already written stay, but
                // deferred unlocks are not applied and the pass reports failure.
                if (timeout.expired()) {
                    Ln.d("Aborting missions sync - timeout");
                    return false;
                }
                // &= keeps going after a mission that couldn't be stored, so the rest are still
                // updated while the overall result turns false.
                success &= updateMission(missions.getJSONObject(i), i + 1, strategy, timeout);
            }
            applyDeferredUnlocks();
        } catch (JSONException e) {
            Ln.e(e, "Cannot parse missions");
            return false;
        } catch (IOException e) {
            Ln.e(e, "Cannot store missions");
            return false;
        }
        return success;
    }

    private boolean updateMission(JSONObject json, int position, SyncDataRetrivalStrategy strategy, Countdown timeout)
            throws JSONException, IOException {
        final String gameId = json.getString("AppName");
        final String badgeId = json.getString("MissionId");
        final String iconUrl = json.getString("IconUrl");

        // Reusing the stored object keeps its completion and its id, neither of which is in the
        // reply.
        Mission existing = mMissionRepository.get(gameId, badgeId);
        Mission mission = (existing != null) ? existing : new Mission();
        final String before = snapshot(mission);
        mission.setGameId(gameId);
        mission.setBadgeId(badgeId);
        mission.setTitle(json.getString("Title"));
        mission.setBeforeDesc(json.getString("BeforeDesc"));
        mission.setAfterDesc(json.getString("AfterDesc"));
        mission.setXp(json.getInt("Xp"));
        mission.setCoins(json.getInt("Coins"));
        mission.setSortOrder(json.optInt("SortOrder", position));
        mission.setDeprecated(json.optBoolean("Deprecated", false));
        // An explicit date always wins; without one, a new mission gets the current time and a
        // known one keeps its stored date.
        if (json.has("CreationDate")) {
            mission.setCreationDate(new Date(json.getLong("CreationDate")));
        } else if (existing == null) {
            mission.setCreationDate(new Date());
        }

        if (existing == null) {
            // A new mission is stored only together with its icon; without the icon nothing is
            // created, and the mission is tried again as new on the next pass.
            byte[] icon = strategy.getImage(iconUrl, true, (int) timeout.remaining());
            if (icon == null) {
                Ln.w("Can't get icon of new mission %s|%s - not stored", gameId, badgeId);
                return false;
            }
            Ln.v("Found new mission: %s|%s", gameId, badgeId);
            mMissionRepository.create(mission, icon);
        } else {
            // Skips the write when no compared field changed; completion is not part of the
            // snapshot, so it is not touched here.
            if (!snapshot(mission).equals(before)) {
                mMissionRepository.update(mission);
            }
            // A known mission's icon is fetched again only on request, and a failed fetch keeps
            // the old icon without failing the mission.
            if (json.optBoolean("IsUpdated", false)) {
                byte[] icon = strategy.getImage(iconUrl, false, (int) timeout.remaining());
                if (icon != null) {
                    mMissionRepository.setMissionIcon(mission.getID(), icon);
                }
            }
        }
        return true;
    }

    /**
     * Joins the reply-driven fields with '|', e.g. Title|Before|After|10|5|3|<date>|false; game
     * and badge ids are left out because they are the lookup key.
     */
    private static String snapshot(Mission m) {
        return m.getTitle() + '|' + m.getBeforeDesc() + '|' + m.getAfterDesc() + '|' + m.getXp() + '|' + m.getCoins()
                + '|' + m.getSortOrder() + '|' + m.getCreationDate() + '|' + m.isDeprecated();
    }

    /**
     * Completes the missions the server reported as unlocked before they were known here.
     */
    private void applyDeferredUnlocks() throws IOException {
        // When getAppPref() returns null, the deferred unlocks are left as they are for a later
        // pass.
        if (DalrodexSdk.getAppPref() == null) {
            return;
        }
        // Iterates a copy, so removing entries through the adapter inside the loop doesn't disturb
        // the iteration; the HashSet also drops duplicates.
        Set<String> deferred = new HashSet<String>(mUserDataAdapter.getNonExistingUnlockedMissions());
        for (String id : deferred) {
            // Ids are "gameId|badgeId"; the limit of 2 keeps any later '|' in the badge, so
            // "g|b|c" gives game "g" and badge "b|c". Ids without '|' are skipped and kept.
            String[] parts = id.split("\\|", 2);
            if (parts.length < 2) {
                continue;
            }
            Mission mission = mMissionRepository.get(parts[0], parts[1]);
            // A mission that is still unknown keeps its id deferred for the next pass; a known one
            // is completed if needed and then dropped from the deferred set.
            if (mission != null) {
                if (!mission.isCompleted()) {
                    mission.setCompleted(true);
                    mMissionRepository.update(mission);
                }
                mUserDataAdapter.removeNonExistingUnlockedMission(id);
            }
        }
    }
}
