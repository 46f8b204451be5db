package norrolio.publicsdk;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import norrolio.Generic_Android.bighut_candy_maze.SampleGameActivity;
import norrolio.Generic_Android.bighut_candy_maze.SampleGameHarness;
import norrolio.common.DalrodexSdk;
import norrolio.common.services.sync.SyncListener;
import norrolio.common.utils.MoDi;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.stubs.server.GameServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 3 and 13: onGamePause runs the user-data sync up, which logs in and sends the coins, XP and
 * completed missions to the stand-in; onGameExit runs the sync down, which applies the totals the
 * server holds (here changed on the server between the two, as by another device). A mission
 * completed while a sync up is on its way to the server is sent with the sync after it.
 */
@RunWith(RobolectricTestRunner.class)
public class GamePauseExitSyncTest {

    private final SampleGameHarness mHarness = new SampleGameHarness();
    /**
     * Ids of ended syncs; success, failure and timeout each count as one end.
     */
    private final List<Integer> mEnded = new ArrayList<Integer>();

    @After
    public void stopServer() {
        mHarness.stopServer();
    }

    @Test
    public void pauseSendsTheGamesProgressAndExitTakesTheServersTotals() throws Exception {
        mHarness.startServer();
        ActivityController<SampleGameActivity> controller = mHarness.launchGame();
        // Added before awaitInit, so the sync run at init is counted as the first.
        DalrodexSdk.getSyncService().addListener(new EndListener());
        mHarness.awaitInit(controller.get());
        awaitSyncs(1);

        DalrodexPublicActions.depositCoins(25);
        DalrodexPublicActions.unlockBadge(SampleGameActivity.SAMPLE_BADGE_ID);
        final IAwardsManager awards = MoDi.getInjector(SampleGameHarness.app()).getInstance(IAwardsManager.class);
        final int xpBefore = awards.getExperiencePoints();
        // the mission's reward (50 XP, 10 coins and the level's bonus) is granted in the background
        mHarness.runUntil(() -> DalrodexPublicActions.isBadgeUnlocked(SampleGameActivity.SAMPLE_BADGE_ID)
                && awards.getExperiencePoints() >= xpBefore + 50 && DalrodexPublicActions.queryCoinBalance() >= 35, 20000);
        int coins = DalrodexPublicActions.queryCoinBalance();
        int xp = awards.getExperiencePoints();

        // Pausing runs the sync up, the second sync to end.
        controller.pause();
        awaitSyncs(2);
        JSONObject user = onlyUser();
        // Under Robolectric the device name is "robolectric".
        assertEquals("robolectric", user.getString("device"));
        assertEquals(coins, user.getInt("coins"));
        assertEquals(xp, user.getInt("xp"));
        assertTrue(user.getJSONArray("missions").toString(), hasMission(user, "bighut_candy_maze", SampleGameActivity.SAMPLE_BADGE_ID));

        // another device adds to the player's account on the server
        user.put("coins", coins + 1000).put("xp", xp + 500);
        user.getJSONArray("missions").put(new JSONObject().put("AppName", "bighut_jelly_jump").put("MissionId", "jelly_jump_first_jump"));
        Files.write(usersFile().toPath(), new JSONObject().put(onlyUserId(), user).toString().getBytes(StandardCharsets.UTF_8));
        mHarness.restartServer();

        // Finishing and destroying the game runs onGameExit, the third sync.
        controller.get().finish();
        controller.stop().destroy();
        awaitSyncs(3);
        assertEquals(coins + 1000, DalrodexPublicActions.queryCoinBalance());
        assertEquals(xp + 500, awards.getExperiencePoints());
        assertTrue(MoDi.getInjector(SampleGameHarness.app()).getInstance(IMissionRepository.class)
                .get("bighut_jelly_jump", "jelly_jump_first_jump").isCompleted());
        // The server still holds its total, so the sync down sent no older balance back.
        assertEquals(coins + 1000, onlyUser().getInt("coins"));

        // the player comes back and completes a second mission while the next pause's sync up is
        // on its way to the server (held there): that sync has read the missions before it, so the
        // mission goes with the sync after it
        controller = mHarness.launchGame();
        final CountDownLatch held = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        holdServer(held, release);
        controller.pause();
        // Unlocking only after the request is blocked there ensures that sync has already read the
        // missions.
        mHarness.runUntil(() -> serverBlockedIn("updateUserData"), 30000);
        DalrodexPublicActions.unlockBadge("candy_maze_ten_levels");
        mHarness.awaitBadgeUnlocks();
        release.countDown();
        // The held sync ends without the new mission; the next pause's sync carries it.
        awaitSyncs(4);
        controller.resume().pause();
        awaitSyncs(5);
        assertTrue(onlyUser().getJSONArray("missions").toString(), hasMission(onlyUser(), "bighut_candy_maze", "candy_maze_ten_levels"));
    }

    /** Holds the stand-in's lock from another thread until release, so a user-data request waits there. */
    private void holdServer(final CountDownLatch held, final CountDownLatch release) throws Exception {
        Field http = SampleGameHarness.class.getDeclaredField("mHttp");
        http.setAccessible(true);
        final Object server = http.get(mHarness);
        new Thread(() -> {
            synchronized (server) {
                held.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // The interrupt flag is restored; the lock is then released anyway.
                    Thread.currentThread().interrupt();
                }
            }
        }, "stand-in-holder").start();
        // holdServer returns only once the lock is held.
        held.await();
    }

    /** Whether a stand-in thread waits for the stand-in's lock in the given method. */
    private static boolean serverBlockedIn(String method) {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey().getState() == Thread.State.BLOCKED && t.getValue().length > 0
                    && GameServerStandIn.class.getName().equals(t.getValue()[0].getClassName())
                    && method.equals(t.getValue()[0].getMethodName())) {
                return true;
            }
        }
        return false;
    }

    private void awaitSyncs(final int count) {
        mHarness.runUntil(() -> mEnded.size() >= count, 60000);
        // Exactly count: a sync ending beyond the expected number fails the test.
        assertEquals(count, mEnded.size());
    }

    private File usersFile() {
        return new File(mHarness.getServerDataDir(), "users.json");
    }

    private String onlyUserId() throws Exception {
        JSONObject users = new JSONObject(new String(Files.readAllBytes(usersFile().toPath()), StandardCharsets.UTF_8));
        assertEquals(1, users.length());
        return users.keys().next();
    }

    private JSONObject onlyUser() throws Exception {
        JSONObject users = new JSONObject(new String(Files.readAllBytes(usersFile().toPath()), StandardCharsets.UTF_8));
        assertEquals(1, users.length());
        return users.getJSONObject(users.keys().next());
    }

    private static boolean hasMission(JSONObject user, String game, String badge) throws Exception {
        JSONArray missions = user.getJSONArray("missions");
        for (int i = 0; i < missions.length(); i++) {
            JSONObject m = missions.getJSONObject(i);
            if (game.equals(m.getString("AppName")) && badge.equals(m.getString("MissionId"))) {
                return true;
            }
        }
        return false;
    }

    private class EndListener implements SyncListener {
        public void onSyncStarted(int id) { }
        public void onSyncSuccess(int id) { mEnded.add(id); }
        public void onSyncFailure(int id) { mEnded.add(id); }
        public void onSyncTimeout(int id) { mEnded.add(id); }
        public void onAdapterStart(int id, Class<?> c) { }
        public void onAdapterSuccess(int id, Class<?> c) { }
        public void onAdapterFailure(int id, Class<?> c) { }
    }
}
