/*
 * Launches the sample game without starting a server and checks that init ends in FAILURE or
 * TIMEOUT. The SDK is still bootstrapped, and its repositories hold the catalog and missions
 * bundled in the assets. No @After hook is needed, since no server is started.
 */
package norrolio.publicsdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import norrolio.Generic_Android.bighut_candy_maze.SampleGameActivity;
import norrolio.Generic_Android.bighut_candy_maze.SampleGameHarness;
import norrolio.common.DalrodexSdk;
import norrolio.common.utils.MoDi;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.core.repositories.IMissionRepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 2 without the server: init reports FAILURE (or TIMEOUT), yet the game gets the catalog and
 * missions bundled in the assets, and a badge can be unlocked offline.
 */
@RunWith(RobolectricTestRunner.class)
public class GameInitWithoutServerTest {

    @Test
    public void initFailsWithoutTheServerButTheBundledCatalogIsThere() throws Exception {
        SampleGameHarness harness = new SampleGameHarness();
        // The harness never starts a server here, so init has nothing to reach.
        SampleGameActivity game = harness.launchGame().get();

        DalrodexSdk.DalrodexInitResult result = (DalrodexSdk.DalrodexInitResult) harness.awaitInit(game);
        // Either ending is accepted, and the result's text becomes the failure message.
        assertTrue(String.valueOf(result), result == DalrodexSdk.DalrodexInitResult.FAILURE
                || result == DalrodexSdk.DalrodexInitResult.TIMEOUT);

        assertTrue(DalrodexSdk.isBootstrapped());
        MoDi injector = MoDi.getInjector(game);
        List<String> apps = new ArrayList<String>();
        for (Application app : injector.getInstance(IAppRepository.class).getAll()) {
            apps.add(app.getExternalId());
        }
        // Exactly the two bundled apps are expected, in the order the repository returns them.
        assertEquals(Arrays.asList("bighut_candy_maze", "bighut_jelly_jump"), apps);
        // The bundled missions include the one behind the sample badge.
        assertNotNull(injector.getInstance(IMissionRepository.class).get("bighut_candy_maze", SampleGameActivity.SAMPLE_BADGE_ID));
    }
}
