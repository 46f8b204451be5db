/*
 * Starts the local server, launches the sample game and checks that the game's own layout sits
 * inside the first child of the content view, the SDK's container. It then checks that init
 * reports SUCCESS.
 */
package norrolio.publicsdk;

import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import norrolio.Generic_Android.bighut_candy_maze.SampleGameActivity;
import norrolio.Generic_Android.bighut_candy_maze.SampleGameHarness;
import norrolio.common.DalrodexSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Job 2: the game's first screen inside the SDK's container, then init against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameSessionStartTest {

    private final SampleGameHarness mHarness = new SampleGameHarness();

    @After
    public void stopServer() {
        mHarness.stopServer();
    }

    @Test
    public void initSucceedsWithTheServerUp() throws Exception {
        mHarness.startServer();
        SampleGameActivity game = mHarness.launchGame().get();

        // The content view's first child is taken as the container, and the game's sample_status
        // view must be found beneath it.
        ViewGroup content = (ViewGroup) game.findViewById(android.R.id.content);
        ViewGroup container = (ViewGroup) content.getChildAt(0);
        assertNotNull(container.findViewById(game.getResources().getIdentifier("sample_status", "id", game.getPackageName())));

        // awaitInit waits for the init result and returns it.
        assertEquals(DalrodexSdk.DalrodexInitResult.SUCCESS, mHarness.awaitInit(game));
    }
}
