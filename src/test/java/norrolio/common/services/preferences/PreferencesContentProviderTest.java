/*
 * Tests a preferences content provider whose first path segment names the value type. An insert
 * stores the ContentValues under that type. A query passes the key as its only projection column
 * and a default as the second path segment, then reads the value in column 0 and the time it was
 * set in column 1. The tests cover round trips for String, Integer, Long and Float, a provider
 * object used without the resolver, update counts, keys that were never set, and defaults that
 * cannot be parsed.
 */
package norrolio.common.services.preferences;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 16: another app stores and reads typed values through the provider the manifest declares. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PreferencesContentProviderTest {

    /**
     * The trailing slash lets a type and default be appended directly, for example BASE +
     * "Float/0.5".
     */
    private static final String BASE = "content://norrolio.generic_android.bighut_candy_maze.preferences/";

    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    private Uri insert(String type, ContentValues values) {
        return mResolver.insert(Uri.parse(BASE + type), values);
    }

    /** Reads the key through /<type>/<default>: the value, then the time it was set. */
    private Cursor query(String type, String key, String def) {
        // Selection, selection arguments and sort order are all null; only the key in the
        // projection picks the value.
        Cursor c = mResolver.query(Uri.parse(BASE + type + "/" + def), new String[] { key }, null, null, null);
        // A null cursor is returned as is so callers can assertNull it; a non-null one must be
        // open and have a first row.
        if (c != null) {
            assertFalse(c.isClosed());
            assertTrue(c.moveToFirst());
        }
        return c;
    }

    @Test
    public void typedValuesAreStoredAndReadBack() {
        // Taken before any insert, so the set time in column 1 cannot be earlier than this.
        long before = System.currentTimeMillis();
        ContentValues v = new ContentValues();
        v.put("name", "Candy Queen");
        insert("String", v);
        v = new ContentValues();
        v.put("level", 42);
        insert("Integer", v);
        v = new ContentValues();
        // 5000000000 is above the int range, so reading it back intact with getLong shows it was
        // stored as a long.
        v.put("best", 5000000000L);
        insert("Long", v);
        v = new ContentValues();
        v.put("volume", 0.75f);
        insert("Float", v);

        Cursor c = query("String", "name", "none");
        assertEquals("Candy Queen", c.getString(0));
        assertTrue(c.getLong(1) >= before);
        assertEquals(42, query("Integer", "level", "0").getInt(0));
        assertEquals(5000000000L, query("Long", "best", "0").getLong(0));
        assertEquals(0.75f, query("Float", "volume", "0").getFloat(0), 0f);
        // With default 0.5 instead of 0 the stored 0.75 still comes back, so the default does not
        // override a set value.
        assertEquals(0.75f, query("Float", "volume", "0.5").getFloat(0), 0f);
    }

    @Test
    public void theOtherGamesProviderReadsBackWhatItStores() {
        // create() runs the provider's onCreate; later calls go straight to the object rather than
        // through the resolver.
        ContentProvider provider = Robolectric.buildContentProvider(PreferencesContentProviderNorrolio_IntegrationDemo.class).create().get();
        ContentValues v = new ContentValues();
        v.put("volume", 0.25f);
        provider.insert(Uri.parse(BASE + "Float"), v);

        Cursor c = provider.query(Uri.parse(BASE + "Float/0.5"), new String[] { "volume" }, null, null, null);
        assertFalse(c.isClosed());
        assertTrue(c.moveToFirst());
        assertEquals(0.25f, c.getFloat(0), 0f);
    }

    @Test
    public void updatesUnknownTypesAndUnsetKeys() {
        ContentValues v = new ContentValues();
        v.put("level", 3);
        // Update reports one row for Integer, and a second update overwrites it, so the read
        // returns 4.
        assertEquals(1, mResolver.update(Uri.parse(BASE + "Integer"), v, null, null));
        v.put("level", 4);
        assertEquals(1, mResolver.update(Uri.parse(BASE + "Integer"), v, null, null));
        assertEquals(4, query("Integer", "level", "0").getInt(0));

        ContentValues b = new ContentValues();
        b.put("sound", true);
        // For Boolean the update must report zero rows.
        assertEquals(0, mResolver.update(Uri.parse(BASE + "Boolean"), b, null, null));

        // a key never set reads as no row, whatever the default
        assertNull(query("String", "never.set", "x"));
        // a default that is no number of that type is refused
        assertNull(query("Integer", "level", "abc"));
    }
}
