/*
 * Checks the file-backed preference store against a cut-short file and against the platform's
 * SharedPreferences in compatibility mode. Each test writes through one FilePref and reads back
 * through a new instance, or through the same instance after another one changed the file.
 */
package norrolio.common.utils;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;

/** The preference file keeps its keys, and in compatibility mode the older store's values. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FilePrefTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void aCommitAfterAWriteCutShortOfItsEndKeepsTheOtherKeys() throws Exception {
        FilePref pref = new FilePref(mApp, "cut", false, false);
        pref.edit().putString("a", "1").putString("b", "2").commit();
        // the write stopped before the file's end marker
        RandomAccessFile raf = new RandomAccessFile(FileUtils.getFile(mApp, "cut.pref", true), "rw");
        // Cutting 8 bytes off the end stands for a write that stopped early; the next commit must
        // still carry a and b forward along with c.
        raf.setLength(raf.length() - 8);
        raf.close();

        pref.edit().putString("c", "3").commit();
        // A new instance reads the file from disk, so the three values are checked as stored.
        FilePref reread = new FilePref(mApp, "cut");
        assertEquals("1", reread.getString("a", null));
        assertEquals("2", reread.getString("b", null));
        assertEquals("3", reread.getString("c", null));
    }

    @Test
    public void olderStoreValuesStayWhenTheFileChanges() {
        mApp.getSharedPreferences("compat", Context.MODE_PRIVATE).edit().putString("old", "kept").commit();
        FilePref compat = new FilePref(mApp, "compat", true);
        assertEquals("kept", compat.getString("old", null));

        // A second, non-compat instance writes the file; the compat instance must then see the new
        // key and still answer the older store's key.
        new FilePref(mApp, "compat").edit().putString("new", "value").commit();
        assertEquals("value", compat.getString("new", null));
        assertEquals("kept", compat.getString("old", null));
    }

    @Test
    public void aStringSetFromTheOlderStoreReadsAsItsElements() {
        Set<String> colours = new HashSet<String>(Arrays.asList("red", "blue"));
        mApp.getSharedPreferences("sets", Context.MODE_PRIVATE).edit().putStringSet("colours", colours).commit();
        // Set equality ignores order and the concrete class, so the TreeSet matches whatever Set
        // the store returns holding the same two elements.
        assertEquals(new TreeSet<String>(colours), new FilePref(mApp, "sets", true).getStringSet("colours"));
    }
}
