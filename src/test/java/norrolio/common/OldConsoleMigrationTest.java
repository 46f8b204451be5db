/*
 * Checks that a first game session imports an older console app's coins, XP and badge, and that a
 * second run imports nothing. The test fakes the older app at versionCode 37 by installing a
 * package record, registering its content provider under the social authority and mapping its
 * service component to a binder. It then seeds that app's account and starts the game against the
 * local server. It polls the server's users.json until the imported totals appear, then checks the
 * game's own balance, badge and the shared migrated flag. Finally it raises the old balance,
 * reruns the migration task and expects no change anywhere.
 */
package norrolio.common;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import norrolio.Generic_Android.bighut_candy_maze.SampleGameActivity;
import norrolio.Generic_Android.bighut_candy_maze.SampleGameHarness;
import norrolio.gameconsole.services.SocialService2;
import norrolio.gameconsole.services.SocialServiceFactory;
import norrolio.publicsdk.DalrodexPublicActions;
import norrolio.stubs.oldconsole.OldConsoleAccount;
import norrolio.stubs.oldconsole.OldConsoleSocialProvider;
import norrolio.stubs.oldconsole.OldConsoleSocialService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 20: with the older console app (versionCode 37) installed, the game's first session imports
 * the player's old coins, XP and badges, and they reach the game's server; the next start imports
 * nothing again.
 */
@RunWith(RobolectricTestRunner.class)
public class OldConsoleMigrationTest {

    /**
     * The same badge id is unlocked in the old account and expected at the end of the server's
     * totals string.
     */
    private static final String BADGE = "candy_maze_first_level";

    private final SampleGameHarness mHarness = new SampleGameHarness();

    @After
    public void stopServer() {
        mHarness.stopServer();
    }

    @Test
    public void oldCoinsXpAndBadgesAreImportedOnce() throws Exception {
        Application app = SampleGameHarness.app();
        PackageInfo old = new PackageInfo();
        // A PackageInfo with only a name and version is enough for the package manager to report
        // the older console app as installed.
        old.packageName = DalrodexSdk.DALRODEX_STANDALONE_PACKAGE_NAME;
        old.versionCode = 37;
        shadowOf(app.getPackageManager()).installPackage(old);
        // Registering under SocialService2.AUTHORITY routes the game's resolver calls for that
        // authority to the old-console provider.
        Robolectric.setupContentProvider(OldConsoleSocialProvider.class, SocialService2.AUTHORITY);
        IBinder binder = Robolectric.buildService(OldConsoleSocialService.class).create().get()
                .onBind(new Intent(SocialServiceFactory.SOCIAL_SERVICE_ACTION));
        // The component is mapped to the binder returned by onBind, so bindService for this
        // package and class returns that binder directly.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(DalrodexSdk.DALRODEX_STANDALONE_PACKAGE_NAME, OldConsoleSocialService.class.getName()), binder);
        // The old account is filled before the game launches, so the first session's init finds
        // 250 coins, 1800 XP and the badge.
        OldConsoleAccount account = new OldConsoleAccount(app);
        account.setCoins(250);
        account.setXp(1800);
        account.unlockBadge(app.getPackageName(), BADGE);

        mHarness.startServer();
        SampleGameActivity game = mHarness.launchGame().get();
        mHarness.awaitInit(game);
        // Polls for up to 30000 ms until the server reads "250/1800/candy_maze_first_level":
        // coins, XP, then each mission id.
        mHarness.runUntil(() -> serverTotals().equals("250/1800/" + BADGE), 30000);
        assertEquals(250, DalrodexPublicActions.queryCoinBalance());
        assertTrue(DalrodexPublicActions.isBadgeUnlocked(BADGE));
        // The migrated flag must read exactly 1 in the shared scope once the import is done.
        assertEquals(1f, account.getCloudVariable(SocialService2.SHARED_SCOPE, DalrodexSdk.CLOUD_VAR_BASIC_DATA_MIGRATED), 0f);

        // the next start's init runs the task again, after the older app's balance changed: nothing is imported
        account.setCoins(999);
        // Runs the stored migration task directly instead of a real restart, and runPending drains
        // queued work so any second import would already show.
        DalrodexSdk.sMigrationTask.run();
        mHarness.runPending();
        assertEquals(250, DalrodexPublicActions.queryCoinBalance());
        // Unchanged totals mean the 999 coins set above never reached the server.
        assertEquals("250/1800/" + BADGE, serverTotals());
    }

    /** coins/xp/missions of the one player the stand-in knows. */
    private String serverTotals() {
        // Any failure, such as a half-written file, bad JSON or a missing key, yields "" so
        // runUntil keeps polling rather than throwing.
        try {
            File users = new File(mHarness.getServerDataDir(), "users.json");
            if (!users.isFile()) {
                return "";
            }
            JSONObject all = new JSONObject(new String(Files.readAllBytes(users.toPath()), StandardCharsets.UTF_8));
            // Zero users or more than one also yield "", because the comparison is about a single
            // player.
            if (all.length() != 1) {
                return "";
            }
            JSONObject user = all.getJSONObject(all.keys().next());
            StringBuilder sb = new StringBuilder().append(user.getInt("coins")).append('/').append(user.getInt("xp"));
            JSONArray missions = user.getJSONArray("missions");
            for (int i = 0; i < missions.length(); i++) {
                // Ids are appended in array order; one mission gives three slash-separated parts.
                sb.append('/').append(missions.getJSONObject(i).getString("MissionId"));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
