/*
 * Unlocks both sample badges, opens the game page and walks the resulting award dialog chain,
 * sharing each dialog and checking the post that share produces. Posts are read from the social
 * library's recorded list, which should grow by one for each share; share waits for the count to
 * reach the expected number and then requires that exact count. The first share also covers
 * signing in, and the later two happen while already signed in.
 */
package norrolio.gameconsole.controllers.impl;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.facebook.android.Facebook;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import norrolio.Generic_Android.bighut_candy_maze.SampleGameActivity;
import norrolio.Generic_Android.bighut_candy_maze.SampleGameHarness;
import norrolio.gameconsole.activities.GameDialogActivity;
import norrolio.gameconsole.activities.GamePageActivity;
import norrolio.publicsdk.DalrodexPublicActions;

import static norrolio.Generic_Android.bighut_candy_maze.SampleGameHarness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 11: Share in an award dialog signs in to the social network and posts the award; each
 * dialog of the chain can be shared, also once signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class AbstractAwardDialogControllerTest {

    /**
     * The link every post carries, for a mission or a level up alike.
     */
    private static final String LINK = "https://play.google.com/store/apps/details?id=norrolio.Generic_Android.bighut_candy_maze";

    private final SampleGameHarness mHarness = new SampleGameHarness();

    @After
    public void stopServer() {
        mHarness.stopServer();
    }

    @Test
    public void shareSignsInAndPostsEachAward() throws Exception {
        mHarness.startServer();
        SampleGameActivity game = mHarness.launchGame().get();
        mHarness.awaitInit(game);

        // both badges before the page opens: two missions and one level up in the same chain
        game.findViewById(id("sample_badge")).performClick();
        // The second badge is unlocked before the page opens, so one chain holds both missions and
        // the level up to 3.
        DalrodexPublicActions.unlockBadge("candy_maze_ten_levels");
        mHarness.awaitBadgeUnlocks();
        game.findViewById(id("sample_game_page")).performClick();
        Robolectric.buildActivity(GamePageActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
        // Waits for the page to start the dialog, then builds the dialog from that intent.
        mHarness.runUntil(() -> shadowOf(app()).peekNextStartedActivity() != null, 20000);
        Activity dialog = Robolectric.buildActivity(GameDialogActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();

        assertEquals("Sweet Start", text(dialog, "mission_title_text"));
        Bundle post = share(dialog, 1);
        assertEquals("I just completed the mission \"Sweet Start\" and earned 50 XP!", post.getString("description"));
        assertEquals("Play it too", post.getString("name"));
        assertEquals(LINK, post.getString("link"));
        assertEquals("http://assets.example/dalrodex_launch/share/badge.png", post.getString("picture"));
        // A non-null from field shows the post was made as a signed-in user, which the first share
        // had to arrange.
        assertNotNull("posted as the signed-in user", post.getString("from"));

        dialog.findViewById(id("next_button")).performClick();
        assertEquals("Sugar Rush", text(dialog, "mission_title_text"));
        // Second post, made while already signed in; the XP in its text is this mission's own, 150
        // rather than 50.
        post = share(dialog, 2);
        assertEquals("I just completed the mission \"Sugar Rush\" and earned 150 XP!", post.getString("description"));

        dialog.findViewById(id("next_button")).performClick();
        assertEquals("Level 3", text(dialog, "level_up_title_text"));
        post = share(dialog, 3);
        assertEquals("I just reached level 3, Player!", post.getString("description"));
        // The level-up post has its own picture but the same link as the mission posts.
        assertEquals("http://assets.example/dalrodex_launch/share/level_up.png", post.getString("picture"));
        assertEquals(LINK, post.getString("link"));
    }

    /** Taps Share and waits for the post it makes, the given one in order. */
    private Bundle share(Activity dialog, int posts) {
        dialog.findViewById(id("share_button")).performClick();
        // Waits for at least the given count, then requires exactly that many, so one extra post
        // also fails.
        mHarness.runUntil(() -> Facebook.getPosts().size() >= posts, 10000);
        List<Bundle> all = Facebook.getPosts();
        assertEquals(posts, all.size());
        // Posts are counted from 1 here, so the newest is at index posts - 1.
        return all.get(posts - 1);
    }

    private static int id(String name) {
        return app().getResources().getIdentifier(name, "id", app().getPackageName());
    }

    private static String text(Activity activity, String idName) {
        return ((TextView) activity.findViewById(id(idName))).getText().toString();
    }
}
