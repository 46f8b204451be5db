/*
 * Checks that unlocking the sample game's badges through the SDK completes their missions, raises
 * XP and coins, and queues award messages. An awards manager is then rebuilt on the same storage
 * to show that all of it persists. Each unlock is awaited through the overlay manager's unlocking
 * gate, and awards are read with the poll call the SDK's screens use. describe flattens the queued
 * messages into one string, so each check compares the whole sequence in order.
 */
package norrolio.publicsdk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import norrolio.Generic_Android.bighut_candy_maze.SampleGameActivity;
import norrolio.Generic_Android.bighut_candy_maze.SampleGameHarness;
import norrolio.common.components.mailslot.MailslotMessage;
import norrolio.common.components.mailslot.MailslotService;
import norrolio.common.utils.MoDi;
import norrolio.common.utils.SharedPreferencesHelper;
import norrolio.gameconsole.common.IResourceHelper;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.models.messages.LevelUpMessage;
import norrolio.gameconsole.core.models.messages.MissionCompletedMessage;
import norrolio.gameconsole.core.models.messages.ShowRateUsMessage;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.core.repositories.impl.CloudVariableRepositoryImpl;
import norrolio.gameconsole.core.repositories.impl.ConsoleStorageProvider;
import norrolio.gameconsole.core.repositories.impl.MissionRepositoryImpl;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.impl.AwardsManagerImpl;
import norrolio.gameconsole.views.OverlayManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 5: the sample game unlocks its badges; each completes its mission, grants XP and coins
 * (with the new level's bonus), queues its awards in the mailslot, and all of it is still there
 * for an awards manager built afresh on the same storage, as after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class BadgesTest {
    /**
     * Badge of the second mission, unlocked directly through the SDK; the game's button unlocks
     * only SAMPLE_BADGE_ID.
     */
    private static final String SECOND_BADGE_ID = "candy_maze_ten_levels";

    private final SampleGameHarness mHarness = new SampleGameHarness();

    @After
    public void stopServer() {
        mHarness.stopServer();
    }

    @Test
    public void unlockedBadgesCompleteTheirMissionsAndSurviveARestart() throws Exception {
        mHarness.startServer();
        SampleGameActivity game = mHarness.startGame();
        MoDi injector = MoDi.getInjector(SampleGameHarness.app());
        IAwardsManager awards = injector.getInstance(IAwardsManager.class);
        Application app = injector.getInstance(IAppRepository.class).getByPackage(game.getPackageName());
        // Missions are looked up before any unlock so their IDs can go into the expected message
        // strings.
        final Mission first = awards.getMission(app, SampleGameActivity.SAMPLE_BADGE_ID);
        final Mission second = awards.getMission(app, SECOND_BADGE_ID);
        assertFalse(DalrodexPublicActions.isBadgeUnlocked(SampleGameActivity.SAMPLE_BADGE_ID));
        // Starting state is 100 XP with the first badge still locked; the coin balance is read,
        // not assumed.
        assertEquals(100, awards.getExperiencePoints());
        final int coins = DalrodexPublicActions.queryCoinBalance();

        // the game's badge button: 50 XP takes the player from rank 1 to 2 (5% bonus on 10 coins)
        game.findViewById(game.getResources().getIdentifier("sample_badge", "id", game.getPackageName())).performClick();
        OverlayManager overlays = injector.getInstance(OverlayManager.class);
        awaitUnlocks(overlays);
        List<MailslotMessage> got = poll(awards);
        assertTrue(DalrodexPublicActions.isBadgeUnlocked(SampleGameActivity.SAMPLE_BADGE_ID));
        assertEquals(150, awards.getExperiencePoints());
        // 10 coins plus the 5% bonus is 10.5, and the balance rises by 11.
        assertEquals(coins + 11, DalrodexPublicActions.queryCoinBalance());
        // One poll returns the completion first and the level-up second, both with rank 2's 5%
        // bonus, and the level-up names the mission that caused it.
        assertEquals("Completed " + first.getID() + " at 2 +5%, LevelUp 1>2 +5% by " + first.getID(), describe(got));

        // unlocking it again grants nothing; the second badge reaches rank 3, which asks for a rating
        DalrodexPublicActions.unlockBadge(SampleGameActivity.SAMPLE_BADGE_ID);
        DalrodexPublicActions.unlockBadge(SECOND_BADGE_ID);
        awaitUnlocks(overlays);
        // The repeat unlock adds nothing, so the second badge alone takes XP from 150 to 300.
        assertEquals(300, awards.getExperiencePoints());
        // 30 coins with rank 3's 10% bonus add 33.
        assertEquals(coins + 11 + 33, DalrodexPublicActions.queryCoinBalance());

        // a restart: everything built again on the same database and files
        ConsoleStorageProvider storage = new ConsoleStorageProvider(SampleGameHarness.app());
        // New repositories, mailslot and preferences helper sit over a new storage provider, so
        // the restarted manager sees only what was written to the database and files. The resource
        // helper and analytics manager are reused from the injector.
        AwardsManagerImpl restarted = new AwardsManagerImpl(SampleGameHarness.app(),
                injector.getInstance(IResourceHelper.class), new MissionRepositoryImpl(storage),
                new CloudVariableRepositoryImpl(storage), new MailslotService(SampleGameHarness.app()),
                new SharedPreferencesHelper(), injector.getInstance(IAnalyticsManager.class));
        // The stored state is queried only after init has been called.
        restarted.init();
        assertTrue(restarted.isBadgeUnlocked(app, SampleGameActivity.SAMPLE_BADGE_ID));
        assertTrue(restarted.isBadgeUnlocked(app, SECOND_BADGE_ID));
        assertEquals(300, restarted.getExperiencePoints());
        // 300 XP puts the player at rank 3, matching the level-up of the second unlock.
        assertEquals(3, restarted.getCurrentExperienceLevel().getRank());
        assertEquals(coins + 44, restarted.getCoinBalance(IAwardsManager.CoinType.Regular));
        // The second unlock's messages were never polled, so the restarted manager returns them.
        // They are completion and level-up at rank 3 with 10%, then the rate-us prompt for
        // reaching rank 3.
        got = poll(restarted);
        assertEquals("Completed " + second.getID() + " at 3 +10%, LevelUp 2>3 +10% by " + second.getID()
                + ", RateUs 3", describe(got));
    }

    /** The SDK's badge-unlocking gate: passes once the unlocks under way have finished. */
    private static void awaitUnlocks(OverlayManager overlays) {
        overlays.unlockingBadge(true);
        overlays.unlockingBadge(false);
    }

    /** Polls for awards as the SDK's screens do. */
    private List<MailslotMessage> poll(IAwardsManager awards) {
        // The success and failure callbacks set the same flag, so the wait ends on either answer;
        // a failed poll then shows in the message comparison, not as a timeout.
        final AtomicBoolean answered = new AtomicBoolean();
        Runnable done = new Runnable() {
            public void run() {
                answered.set(true);
            }
        };
        awards.pollForAwards(done, done);
        mHarness.runUntil(answered::get, 5000);
        // A copy is returned, separate from the manager's own list.
        return new ArrayList<MailslotMessage>(awards.getPolledAwards());
    }

    /**
     * Gives 'Completed id at level +bonus%', 'LevelUp from>to +bonus% by id' or 'RateUs level' per
     * message, joined by comma and space. Any other type shows as its simple class name, so an
     * unexpected message makes the comparison fail visibly.
     */
    private static String describe(List<MailslotMessage> messages) {
        StringBuilder s = new StringBuilder();
        for (MailslotMessage m : messages) {
            s.append(s.length() > 0 ? ", " : "");
            if (m instanceof LevelUpMessage) {
                LevelUpMessage l = (LevelUpMessage) m;
                s.append("LevelUp " + l.FromLevel + ">" + l.ToLevel + " +" + l.NewBonusPercent + "% by " + l.MissionIdThatTriggeredLevelUp);
            } else if (m instanceof MissionCompletedMessage) {
                MissionCompletedMessage c = (MissionCompletedMessage) m;
                s.append("Completed " + c.MissionId + " at " + c.CurrentLevel + " +" + c.BonusPercent + "%");
            } else if (m instanceof ShowRateUsMessage) {
                s.append("RateUs " + ((ShowRateUsMessage) m).Level);
            } else {
                s.append(m.getClass().getSimpleName());
            }
        }
        return s.toString();
    }
}
