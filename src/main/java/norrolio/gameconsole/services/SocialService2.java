package norrolio.gameconsole.services;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

import norrolio.common.DalrodexSdk;

/**
 * Player data kept by the older console app, read and written through its content provider
 * (authority AUTHORITY):
 * <ul>
 * <li>query  /CloudVariable/&lt;scope&gt;/&lt;name&gt; → column "value" (float); scope is "shared" or a game package</li>
 * <li>insert /CloudVariable/&lt;scope&gt; with one (name, float) pair per variable</li>
 * <li>query  /PlayerXp → column "value" (int)</li>
 * </ul>
 * Every call throws NoServiceInstalledException when that app is not installed.
 */
public class SocialService2 {

    /**
     * The provider authority lives in the older app's package; acquireClient fails when nothing on
     * the device serves it.
     */
    public static final String AUTHORITY = DalrodexSdk.DALRODEX_STANDALONE_PACKAGE_NAME + ".socialservice";
    public static final String PATH_CLOUD_VARIABLE = "CloudVariable";
    public static final String PATH_PLAYER_XP = "PlayerXp";
    public static final String SHARED_SCOPE = "shared";
    public static final String VALUE_COLUMN = "value";

    private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    private final Context mContext;

    public SocialService2(Context context) {
        mContext = context;
    }

    /** @return the shared (cross-game) cloud variable, 0 when it was never set */
    public float getSharedCloudVariable(String name) throws NoServiceInstalledException {
        // appendPath encodes name, so a name containing '/' stays one path segment.
        Uri uri = BASE_URI.buildUpon().appendPath(PATH_CLOUD_VARIABLE).appendPath(SHARED_SCOPE).appendPath(name).build();
        return queryNumber(uri).floatValue();
    }

    public int getPlayerXp() throws NoServiceInstalledException {
        // The provider's number is truncated to int, e.g. 12.9 becomes 12.
        return queryNumber(Uri.withAppendedPath(BASE_URI, PATH_PLAYER_XP)).intValue();
    }

    /**
     * @param shared true for variables shared by all games, false for this game's own variables
     */
    public void setAllCloudVariables(HashMap<String, Float> variables, boolean shared) throws NoServiceInstalledException {
        // When not shared, the scope is this app's own package name.
        Uri uri = BASE_URI.buildUpon().appendPath(PATH_CLOUD_VARIABLE)
                .appendPath(shared ? SHARED_SCOPE : mContext.getPackageName()).build();
        // All variables go into one ContentValues and reach the provider in a single insert; an
        // empty map sends an empty insert.
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Float> variable : variables.entrySet()) {
            values.put(variable.getKey(), variable.getValue());
        }

        ContentProviderClient client = acquireClient();
        try {
            client.insert(uri, values);
        } catch (RemoteException e) {
            throw new NoServiceInstalledException("The social service provider failed", e);
        } finally {
            // The client is released on every path, also after a RemoteException.
            client.release();
        }
    }

    private Double queryNumber(Uri uri) throws NoServiceInstalledException {
        ContentProviderClient client = acquireClient();
        Cursor cursor = null;
        try {
            cursor = client.query(uri, new String[] { VALUE_COLUMN }, null, null, null);
            // Only the first row is read; no row, or no cursor, reads as 0.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getDouble(0);
            }
            return 0d;
        } catch (RemoteException e) {
            throw new NoServiceInstalledException("The social service provider failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            client.release();
        }
    }

    private ContentProviderClient acquireClient() throws NoServiceInstalledException {
        ContentProviderClient client = mContext.getContentResolver().acquireContentProviderClient(AUTHORITY);
        // null means no provider has that authority on the device.
        if (client == null) {
            throw new NoServiceInstalledException("No social service provider " + AUTHORITY);
        }
        return client;
    }
}
