/*
 * Cloud values are stored per application through CloudVariableRepositoryImpl, with single writes,
 * a bulk write that overwrites one key and adds another, and reads by key and in full.
 */
package norrolio.gameconsole.core.repositories.impl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import norrolio.gameconsole.core.models.Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/** Cloud values are kept per application, read back as written, and a missing key throws. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CloudVariableRepositoryImplTest {

    @Test
    public void valuesReadBackPerApplicationAndAMissingKeyThrows() {
        CloudVariableRepositoryImpl repo = new CloudVariableRepositoryImpl(new ConsoleStorageProvider(RuntimeEnvironment.getApplication()));
        Application maze = app("bighut_candy_maze");
        Application jelly = app("bighut_jelly_jump");

        repo.storeCloudValue(maze, "##badge##first_level", 1f);
        Map<String, Float> more = new HashMap<String, Float>();
        more.put("level", 7.5f);
        more.put("##badge##first_level", 2f);
        // The earlier value 1 under the badge key becomes 2 and "level" is added.
        repo.bulkUpdate(maze, more);
        repo.storeCloudValue(jelly, "level", 3f);

        assertEquals(2f, repo.queryCloudValue(maze, "##badge##first_level"), 0f);
        // The full map equals exactly the two entries written, so nothing is left over from the
        // first write.
        assertEquals(more, repo.getAllCloudValues(maze));
        assertEquals(3f, repo.queryCloudValue(jelly, "level"), 0f);
        // Jelly has no badge key, so keys are not shared between applications.
        assertFalse(repo.hasCloudValue(jelly, "##badge##first_level"));
        try {
            repo.queryCloudValue(jelly, "##badge##first_level");
            fail("a key the application does not hold must throw");
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Only the external ID is set, and it is enough to keep the values of the two applications
     * apart.
     */
    private static Application app(String externalId) {
        Application app = new Application();
        app.setExternalId(externalId);
        return app;
    }
}
