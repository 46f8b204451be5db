// Stand-in for the older Dalrodex console app (package dalrodex.norrolio.gameconsole.com, versionCode <= 37),
// whose social service and provider the SDK reads once to migrate the player's coins, XP and badges.
package norrolio.stubs.oldconsole;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.List;

import norrolio.gameconsole.services.SocialService2;

/**
 * The older app's provider (authority SocialService2.AUTHORITY), answering SocialService2:
 * query /CloudVariable/&lt;scope&gt;/&lt;name&gt; and /PlayerXp (one row, column "value"),
 * insert /CloudVariable/&lt;scope&gt; with (name, float) pairs.
 */
public class OldConsoleSocialProvider extends ContentProvider {

    private OldConsoleAccount mAccount;

    @Override
    public boolean onCreate() {
        mAccount = new OldConsoleAccount(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        MatrixCursor cursor = new MatrixCursor(new String[] { SocialService2.VALUE_COLUMN });
        if (path.size() == 3 && SocialService2.PATH_CLOUD_VARIABLE.equals(path.get(0))) {
            cursor.addRow(new Object[] { mAccount.getCloudVariable(path.get(1), path.get(2)) });
        } else if (path.size() == 1 && SocialService2.PATH_PLAYER_XP.equals(path.get(0))) {
            cursor.addRow(new Object[] { mAccount.getXp() });
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> path = uri.getPathSegments();
        if (path.size() != 2 || !SocialService2.PATH_CLOUD_VARIABLE.equals(path.get(0))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        for (String name : values.keySet()) {
            mAccount.setCloudVariable(path.get(1), name, values.getAsFloat(name));
        }
        return uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
