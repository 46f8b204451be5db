/*
 * The rules of AwardsManagerImpl are checked: experience levels loaded from ranks.json and parsed
 * from JSON, mission completion that adds XP and bonus coins and posts award messages, and the
 * coin balance as it is encoded and stored. Each manager is built on the same storage, mission
 * repository and mailslot service, so a second manager sees what the first one wrote.
 */
package norrolio.gameconsole.services.impl;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import norrolio.common.components.mailslot.MailslotMessage;
import norrolio.common.components.mailslot.MailslotService;
import norrolio.common.utils.SharedPreferencesHelper;
import norrolio.gameconsole.bootstrap.MailslotCreationBootstrapper;
import norrolio.gameconsole.common.ResourceHelper;
import norrolio.gameconsole.core.models.ExperienceLevel;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.models.messages.LevelUpMessage;
import norrolio.gameconsole.core.models.messages.MissionCompletedMessage;
import norrolio.gameconsole.core.repositories.impl.CloudVariableRepositoryImpl;
import norrolio.gameconsole.core.repositories.impl.ConsoleStorageProvider;
import norrolio.gameconsole.core.repositories.impl.MissionRepositoryImpl;
import norrolio.gameconsole.services.IAwardsManager.CoinType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The awards manager's rules: levels from ranks.json, the level bonus on coins, the stored balance. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AwardsRulesTest {

    /**
     * All of these fields share the one Robolectric application, so managers made by
     * newAwardsManager read the same files and preferences.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ConsoleStorageProvider mStorage = new ConsoleStorageProvider(mApp);
    private final MissionRepositoryImpl mMissions = new MissionRepositoryImpl(mStorage);
    private final MailslotService mMailslot = new MailslotService(mApp);

    /** A manager built on this app's files, as at each start of the SDK. */
    private AwardsManagerImpl newAwardsManager() {
        return new AwardsManagerImpl(mApp, new ResourceHelper(mApp), mMissions, new CloudVariableRepositoryImpl(mStorage),
                mMailslot, new SharedPreferencesHelper(), new AnalyticsManager(mApp));
    }

    @Test
    public void levelsFollowTheRanksThresholds() throws Exception {
        AwardsManagerImpl awards = newAwardsManager();
        // The bundled ranks give ten levels, and each must resolve an icon; the level name is the
        // failure message.
        assertEquals(10, awards.getAllLevels().size());
        for (ExperienceLevel level : awards.getAllLevels()) {
            assertNotNull(level.getName(), awards.getExperienceLevelIcon(level));
        }
        // The starting XP is asserted to be 100, which is rank 1 with rank 2 next.
        assertEquals("100: 1 > 2", levelsAt(awards, awards.getExperiencePoints()));
        assertEquals("149: 1 > 2", levelsAt(awards, 149));
        // 150 is the first XP of rank 2, so 149 is still rank 1.
        assertEquals("150: 2 > 3", levelsAt(awards, 150));
        assertEquals("5499: 9 > 10", levelsAt(awards, 5499));
        // 5500 reaches rank 10, the highest, so there is no next level.
        assertEquals("5500: 10 > none", levelsAt(awards, 5500));

        // out of order, a negative rank and a negative XP, optional keys absent or null
        List<ExperienceLevel> parsed = awards.parseLevelsFromJson("["
                + "{\"name\":\"B\",\"rank\":2,\"\":50,\"icon\":\"b.png\",\"rate_us\":true,\"bonus\":7},"
                + "{\"name\":\"X\",\"rank\":-1,\"\":0,\"icon\":\"x.png\"},"
                + "{\"name\":\"Y\",\"rank\":3,\"\":-5,\"icon\":\"y.png\"},"
                + "{\"name\":\"A\",\"rank\":1,\"\":0,\"icon\":\"a.png\",\"rate_us\":null}]");
        // Each level is written as name and rank, XP, icon, rate-us flag and bonus percent.
        StringBuilder s = new StringBuilder();
        for (ExperienceLevel l : parsed) {
            s.append(l.getName()).append(l.getRank()).append(' ').append(l.getRequiredExperience()).append(' ')
                    .append(l.getIconUri()).append(' ').append(l.isShowRateUs()).append(' ').append(l.getBonusPercent()).append(';');
        }
        // X (negative rank) and Y (negative XP) are dropped, the rest are ordered by rank, a null
        // or absent rate_us reads as false, and an absent bonus as 0.
        assertEquals("A1 0 a.png false 0;B2 50 b.png true 7;", s.toString());
    }

    /**
     * This sets the manager's XP as a side effect, so each call changes the state of the manager
     * it is given.
     */
    private static String levelsAt(AwardsManagerImpl awards, int xp) {
        awards.setExperiencePoints(xp);
        ExperienceLevel next = awards.getNextExperienceLevel();
        return xp + ": " + awards.getCurrentExperienceLevel().getRank() + " > " + (next == null ? "none" : next.getRank());
    }

    @Test
    public void missionCoinsGetTheBonusOfTheLevelReached() throws Exception {
        // The award mailslot is created before any completion, because the award messages read
        // later by getPolledAwards come from it.
        mMailslot.createMailslot(MailslotCreationBootstrapper.AWARD_MAILSLOT);
        LevelUpMessage.init();
        MissionCompletedMessage.init();
        AwardsManagerImpl awards = newAwardsManager();
        // Both missions are created with no icon and 10 coins each.
        Mission levelUp = mMissions.create(mission("level_up", 50), null);
        Mission same = mMissions.create(mission("same_level", 10), null);
        awards.setExperiencePoints(1490); // rank 5, 20%; 1500 is rank 6, 25%
        awards.setCoinBalance(CoinType.Regular, 0);

        // 1490 + 50 = 1540 crosses 1500 into rank 6, so the 10 coins get 25%: 12.5, rounded up to
        // 13.
        awards.setCompleted(null, levelUp, false);
        assertEquals(1540, awards.getExperiencePoints());
        assertEquals(13, awards.getCoinBalance(CoinType.Regular)); // 10 coins + 25%, rounded up
        // 1540 + 10 = 1550 stays at rank 6, so again 13 coins, a balance of 26.
        awards.setCompleted(null, same, false);
        awards.setCompleted(null, levelUp, false); // done already: nothing more
        assertEquals(1550, awards.getExperiencePoints());
        assertEquals(26, awards.getCoinBalance(CoinType.Regular));
        // The completions leave something to poll for.
        assertTrue(awards.pollForMissionCompletion());

        final CountDownLatch answered = new CountDownLatch(1);
        Runnable done = new Runnable() {
            public void run() {
                answered.countDown();
            }
        };
        // Success and failure count down the same latch, so the wait ends on either answer.
        awards.pollForAwards(done, done);
        assertTrue(answered.await(5, TimeUnit.SECONDS));
        StringBuilder s = new StringBuilder();
        for (MailslotMessage m : awards.getPolledAwards()) {
            if (m instanceof MissionCompletedMessage) {
                MissionCompletedMessage c = (MissionCompletedMessage) m;
                s.append("done ").append(c.MissionId).append(" at ").append(c.CurrentLevel).append(" +").append(c.BonusPercent).append("; ");
            } else {
                LevelUpMessage l = (LevelUpMessage) m;
                s.append("level ").append(l.FromLevel).append('>').append(l.ToLevel).append(" +").append(l.NewBonusPercent)
                        .append(" by ").append(l.MissionIdThatTriggeredLevelUp).append("; ");
            }
        }
        // Both completions report level 6 at 25%, and the level-up from 5 to 6 names the mission
        // that crossed the threshold.
        assertEquals("done " + levelUp.getID() + " at 6 +25; done " + same.getID() + " at 6 +25; level 5>6 +25 by "
                + levelUp.getID() + "; ", s.toString());
    }

    private static Mission mission(String badge, int xp) {
        Mission m = new Mission();
        m.setGameId("bighut_candy_maze");
        m.setBadgeId(badge);
        m.setTitle(badge);
        m.setXp(xp);
        m.setCoins(10);
        m.setCreationDate(new Date());
        return m;
    }

    @Test
    public void storedBalanceReadsBackAsWritten() throws Exception {
        // Encoding and decoding must return each balance unchanged, from 0 up to 745000.
        for (int balance : new int[] { 0, 10, 100, 745000 }) {
            assertEquals(balance, AwardsManagerImpl.decodeBalance(AwardsManagerImpl.encodeBalance(balance)));
        }
        AwardsManagerImpl awards = newAwardsManager();
        awards.setCoinBalance(CoinType.Regular, 744990);
        awards.setCoinBalance(CoinType.Premium, 10);
        // 744990 + 100 = 745090 is cut to 745000, which depositAmount returns as the new balance.
        assertEquals(745000, awards.depositAmount(CoinType.Regular, 100)); // capped
        // A new manager reads the stored balances, and the two coin types are kept apart.
        AwardsManagerImpl restarted = newAwardsManager();
        assertEquals(745000, restarted.getCoinBalance(CoinType.Regular));
        assertEquals(10, restarted.getCoinBalance(CoinType.Premium));
    }
}
