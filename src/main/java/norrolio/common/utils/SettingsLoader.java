package norrolio.common.utils;

import android.content.Context;

/**
 * Reads the SDK's settings from the application's resources, each by its key's name:
 * readString from {@code <string name="key">}, readInt from {@code <integer name="key">},
 * readBoolean from {@code <bool name="key">}, and readFloat from a string resource holding the
 * number, e.g. {@code <string name="SyncFailureRecedeFactor">1.5</string>}. A key with no
 * resource (or a float string that is not a number) gives the default.
 */
public class SettingsLoader {
    private final Context mContext;

    @Inject
    public SettingsLoader(Context context) {
        mContext = context;
    }

    private int getId(String key, String type) {
        // The lookup answers 0 when the application has no resource of that name and type.
        return mContext.getResources().getIdentifier(key, type, mContext.getPackageName());
    }

    public String readString(String key, String defaultValue) {
        final int id = getId(key, "string");
        return id != 0 ? mContext.getResources().getString(id) : defaultValue;
    }

    public int readInt(String key, int defaultValue) {
        final int id = getId(key, "integer");
        return id != 0 ? mContext.getResources().getInteger(id) : defaultValue;
    }

    public boolean readBoolean(String key, boolean defaultValue) {
        final int id = getId(key, "bool");
        return id != 0 ? mContext.getResources().getBoolean(id) : defaultValue;
    }

    /**
     * Read from a string so that any decimal, such as 1.5, can be written.
     */
    public float readFloat(String key, float defaultValue) {
        final String value = readString(key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Surrounding blanks are allowed. Something like "1,5" is rejected and falls back to
            // the default.
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            Ln.w("Setting %s is not a number: '%s', using %s", key, value, defaultValue);
            return defaultValue;
        }
    }
}
