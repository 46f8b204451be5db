/*
 * Checks that SettingsLoader reads typed settings from the app's resources by key and falls back
 * to the caller's default when the key has no value.
 */
package norrolio.common.utils;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Settings come from the game's resources by name (sample/res/values/settings.xml), else the default. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsLoaderTest {

    private final SettingsLoader mLoader = new SettingsLoader(RuntimeEnvironment.getApplication());

    @Test
    public void readsTheGamesValueByItsKey() {
        assertEquals("candy-maze-sample", mLoader.readString("SocialNetworkAppId", "YOUR_SOCIAL_NETWORK_APP_ID"));
        // The default passed is false, so a true result can only come from the resources.
        assertTrue(mLoader.readBoolean("debug", false));
    }

    @Test
    public void givesTheDefaultWhenTheGameSetsNoValue() {
        assertEquals("http://x.example/", mLoader.readString("NoSuchSyncUrl", "http://x.example/"));
        // For each type the key has no value, so the result is the default passed in; the boolean
        // default is true so that getting it back cannot be mistaken for a plain false.
        assertEquals(1500, mLoader.readInt("SyncPeriodicSyncMinutes", 1500));
        assertEquals(1.5f, mLoader.readFloat("SyncFailureRecedeFactor", 1.5f), 0f);
        assertTrue(mLoader.readBoolean("RemoteLoggerEnabled", true));
    }
}
