package norrolio.common.utils;

/**
 * Commits preference edits on the calling thread, so a value written is read back at once (the
 * awards manager reads a balance right after storing it).
 */
public class SharedPreferencesHelper implements ISharedPreferencesHelper {
    @Inject
    public SharedPreferencesHelper() {
    }

    @Override
    public void apply(FilePref.Editor editor) {
        // A synchronous commit, so the next read sees the value. It blocks the calling thread
        // until the write is done.
        editor.commit();
    }
}
