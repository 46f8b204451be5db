package norrolio.common.services.account.impl;

import android.os.Environment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import norrolio.Generic_Android.bighut_candy_maze.SampleGameActivity;
import norrolio.Generic_Android.bighut_candy_maze.SampleGameHarness;
import norrolio.common.DalrodexSdk;
import norrolio.common.services.account.IAccountService;
import norrolio.common.services.account.IAccountService.ClientUserId;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 17: the account service a game gets from DalrodexSdk.getAccountService(): the version gate,
 * the game's cloud variables, and the client user id the player is known by.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountServiceTest {
    private final SampleGameHarness mHarness = new SampleGameHarness();

    @After
    public void stopServer() {
        mHarness.stopServer();
    }

    @Test
    public void versionGateCloudVariablesAndClientUserId() throws Exception {
        // With a mounted card, the first login's GUID is written to the card file read below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device with a memory card
        mHarness.startServer();
        SampleGameActivity game = mHarness.startGame();
        IAccountService account = DalrodexSdk.getAccountService();

        // the version gate, checked as the game starts: nothing in the cloud yet
        assertFalse(account.isUpdateMandatory());
        // The installed game's version, read while the cloud has no update variables.
        final String installed = account.getLatestGameVersion().toString();
        Map<String, Float> cloud = new HashMap<String, Float>();
        cloud.put("@@UPDATE_GAME_LATEST_VERSION_MAJOR", 2f);
        account.setAllCloudVariables(cloud);
        // With only the major part set, the latest version stays the installed one.
        assertEquals(installed, account.getLatestGameVersion().toString());
        cloud.put("@@UPDATE_GAME_LATEST_VERSION_MINOR", 5f);
        // 7.9 is cut to 7, giving "2.5.7".
        cloud.put("@@UPDATE_GAME_LATEST_VERSION_BUILD", 7.9f);
        cloud.put("@@UPDATE_IS_MANDATORY", 0.5f);
        account.setAllCloudVariables(cloud);
        assertEquals("2.5.7", account.getLatestGameVersion().toString());
        // 0.5 does not make the update mandatory. 1 does, below.
        assertFalse(account.isUpdateMandatory());
        cloud.put("@@UPDATE_IS_MANDATORY", 1f);
        account.setAllCloudVariables(cloud);
        assertTrue(account.isUpdateMandatory());

        // the game's own variables
        assertTrue(Float.isNaN(account.getCloudVariable("best_score")));
        account.setCloudVariable("best_score", 1250.5f);
        assertEquals(1250.5f, account.getCloudVariable("best_score"), 0f);
        Map<String, Float> all = account.getAllCloudVariables();
        // The five entries are the four @@UPDATE_ keys plus best_score, which is stored as
        // "GAME:best_score".
        assertEquals(5, all.size());
        assertEquals(1250.5f, all.get("GAME:best_score"), 0f);

        // the id made at the first login: a GUID kept on the memory card, known to the server
        ClientUserId id = account.getClientUserId();
        assertEquals(ClientUserId.UserIdType.GUID, id.getType());
        // 36 is the length of a hyphenated UUID string, 8-4-4-4-12 plus four hyphens.
        assertEquals(36, id.getUserId().length());
        File card = new File(Environment.getExternalStorageDirectory(), ".norrolio_dalrodex/user_id_guid");
        assertEquals(id.getUserId(), new String(Files.readAllBytes(card.toPath()), "UTF-8"));
        JSONObject users = new JSONObject(new String(Files.readAllBytes(
                new File(mHarness.getServerDataDir(), "users.json").toPath()), "UTF-8"));
        Iterator<String> serverIds = users.keys();
        JSONObject user = users.getJSONObject(serverIds.next());
        // The server knows exactly one user.
        assertFalse(serverIds.hasNext());
        // The server keeps the same id, with its type stored as "GUID".
        assertEquals(id.getUserId() + " GUID", user.getString("clientUserId") + " " + user.getString("idType"));
        // kept when the card is gone
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // The same id comes back after the card is removed.
        assertEquals(id, account.getClientUserId());
    }
}
