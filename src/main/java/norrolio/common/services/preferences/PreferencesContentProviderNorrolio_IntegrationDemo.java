/*
 * Exposes a store of string, float, integer and long preferences to other components as a content
 * provider backed by a FilePref file. onCreate builds a process-wide UriMatcher from the package
 * name and then opens the store. update and insert write one value plus a companion timestamp key.
 * query reads a value back as a one-row cursor holding the value and that timestamp. The first
 * path segment picks the type, a second segment on reads carries the default, and the key travels
 * in the ContentValues on writes and in the projection on reads.
 */
package norrolio.common.services.preferences;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.FilePref;
import norrolio.common.utils.L;

public class PreferencesContentProviderNorrolio_IntegrationDemo extends ContentProvider {

    private static final String PREFS_NAME = "prefs.content.provider";
    public static final String CONTENT_URI_SUFFIX = ".preferences";
    public static String CONTENT_URI = "content://%s" + CONTENT_URI_SUFFIX;

    public static final String STRING_COLUMN = "String";
    public static final String INTEGER_COLUMN = "Integer";
    public static final String FLOAT_COLUMN = "Float";
    public static final String LONG_COLUMN = "Long";

    // For matching content URIS
    private static UriMatcher sURIMatcher;

    /**
     * Codes 1 to 4 are write paths with no default segment, and 5 to 8 are read paths with one;
     * update accepts only the first group and query only the second.
     */
    private static final int SET_STRING_TYPE = 1;
    private static final int SET_FLOAT_TYPE = 2;
    private static final int SET_INTEGER_TYPE = 3;
    private static final int SET_LONG_TYPE = 4;
    private static final int GET_STRING_TYPE = 5;
    private static final int GET_FLOAT_TYPE = 6;
    private static final int GET_INTEGER_TYPE = 7;
    private static final int GET_LONG_TYPE = 8;

    private FilePref mSharedPrefs;

    /**
     * Runs its body only while the static matcher is null, so the first instance in a process
     * fixes CONTENT_URI and the authority. String and Float reads take any single segment. Integer
     * and Long reads use #, so they match only an all-digit segment; a default of "null" or a
     * negative number there matches no pattern.
     */
    private void initUriMatcher() {

        if (sURIMatcher == null) {
            sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

            CONTENT_URI = AndroidUtils.usFormat(CONTENT_URI, getContext().getPackageName().toLowerCase(Locale.US));

            if (L.isEnabled()) {
                L.d("Content URI is: %s", CONTENT_URI);
            }

            sURIMatcher.addURI(Uri.parse(CONTENT_URI).getAuthority(), STRING_COLUMN, SET_STRING_TYPE);
            sURIMatcher.addURI(Uri.parse(CONTENT_URI).getAuthority(), FLOAT_COLUMN, SET_FLOAT_TYPE);
            sURIMatcher.addURI(Uri.parse(CONTENT_URI).getAuthority(), INTEGER_COLUMN, SET_INTEGER_TYPE);
            sURIMatcher.addURI(Uri.parse(CONTENT_URI).getAuthority(), LONG_COLUMN, SET_LONG_TYPE);
            sURIMatcher.addURI(Uri.parse(CONTENT_URI).getAuthority(), STRING_COLUMN + "/*", GET_STRING_TYPE);
            sURIMatcher.addURI(Uri.parse(CONTENT_URI).getAuthority(), FLOAT_COLUMN + "/*", GET_FLOAT_TYPE);
            sURIMatcher.addURI(Uri.parse(CONTENT_URI).getAuthority(), INTEGER_COLUMN + "/#", GET_INTEGER_TYPE);
            sURIMatcher.addURI(Uri.parse(CONTENT_URI).getAuthority(), LONG_COLUMN + "/#", GET_LONG_TYPE);
        }
    }

    @Override
    public boolean onCreate() {

        initUriMatcher();

        // Get prefs
        mSharedPrefs = new FilePref(getContext(), PREFS_NAME);
        return true;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // this operation is not supported
        return 0;
    }

    /**
     * Every URI gets this one item MIME type, whatever value type it names.
     */
    public String getType(Uri uri) {
        return "vnd.android.cursor.item/vnd.norrolio.prefs.item";
    }

    /**
     * Returns the given URI even when update stored nothing.
     */
    public Uri insert(Uri uri, ContentValues values) {
        update(uri, values, null, null);
        return uri;
    }

    /**
     * Returns null for a null projection, and for a key never written through update, which shows
     * as a missing timestamp read back as -1. Otherwise the cursor has one row: the value under
     * projection[0], or the default from the last path segment when the key has none, then the
     * last write time in milliseconds. The literal "null" as that segment passes no default.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        MatrixCursor myCursor = null;
        // Key sent through projection
        if (projection == null) {
            if (L.isEnabled()) {
                L.e("projection is null!!!");
            }
        } else {
            String key = projection[0]; // We take only the first one

            // Columns are named after the key, so key volume gives columns volume and
            // __volume.timestamp.
            myCursor = new MatrixCursor(new String[]{key, buildTimestampKey(key)});

            MatrixCursor.RowBuilder builder = myCursor.newRow();

            long lastSet = mSharedPrefs.getLong(buildTimestampKey(key), -1);

            if (lastSet == -1) {
                return null;
            }

            if (L.isEnabled()) {
                L.d("Requesting: " + key + " @ " + uri.toString());
            }
            try {
                switch (sURIMatcher.match(uri)) {
                case GET_STRING_TYPE:
                    String sDefaultVal = null;
                    // getLastPathSegment gives the decoded segment, so .../String/abc yields the
                    // default abc.
                    if (!uri.getLastPathSegment().equals("null")) {
                        sDefaultVal = String.valueOf(uri.getLastPathSegment());
                    }

                    String strValue = mSharedPrefs.getString(key, sDefaultVal);
                    builder.add(strValue);
                    break;
                case GET_FLOAT_TYPE:
                    Float fDefaultVal = null;
                    if (!uri.getLastPathSegment().equals("null")) {
                        // A segment such as 1.5 becomes the default, and text that is not a number
                        // throws NumberFormatException, which is caught below.
                        fDefaultVal = Float.valueOf(uri.getLastPathSegment());
                    }

                    float floatValue = mSharedPrefs.getFloat(key, fDefaultVal);
                    builder.add(floatValue);
                    break;

                case GET_INTEGER_TYPE:
                    Integer iDefaultVal = null;
                    if (!uri.getLastPathSegment().equals("null")) {
                        iDefaultVal = Integer.valueOf(uri.getLastPathSegment());
                    }

                    int intValue = mSharedPrefs.getInt(key, iDefaultVal);
                    builder.add(intValue);
                    break;
                case GET_LONG_TYPE:
                    Long lDefaultVal = null;
                    if (!uri.getLastPathSegment().equals("null")) {
                        lDefaultVal = Long.valueOf(uri.getLastPathSegment());
                    }
                    long longValue = mSharedPrefs.getLong(key, lDefaultVal);
                    builder.add(longValue);
                    break;

                default:
                    if (L.isEnabled()) {
                        L.e("query failure - Unknown URI: " + uri);
                    }
                    return null;
                }
            } catch (NumberFormatException | NullPointerException e) {
                // A "null" default cannot stand for a number, so it is refused like one that is
                // no number
                if (L.isEnabled()) {
                    L.e("Invalid default value given: " + uri.getLastPathSegment());
                }
                return null;
            } finally {
                // Runs on every exit from the try, including the null returns, and adds the
                // timestamp as the row's second column after the value.
                if (myCursor != null) {
                    builder.add(lastSet);
                }
            }
        }

        return myCursor;
    }


    /**
     * Derives the key that records when a key was last written, e.g. volume gives
     * __volume.timestamp; update writes it and query uses it as a column name and as the existence
     * check.
     */
    public static String buildTimestampKey(String key) {
        return AndroidUtils.usFormat("__%s.timestamp", key);
    }

    /**
     * Returns 1 when a value was committed, else 0, and ignores selection and selectionArgs. Only
     * one entry of the ContentValues is read; with several entries, the one chosen depends on the
     * set's iteration order.
     */
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        int updated = 0;

        if (uri == null || values == null) {
            if (L.isEnabled()) {
                L.e("URI or/and values are null!");
            }
            return updated; // Failure
        }

        String key = null;
        Iterator<Map.Entry<String, Object>> valuesIterator = values.valueSet().iterator();
        if (valuesIterator.hasNext()) {
            Map.Entry<String, Object> item = valuesIterator.next();
            key = item.getKey();
        }

        if (key == null) {
            if (L.isEnabled()) {
                L.e("Can't a key in given content values!");
            }
            return updated; // Failure
        }

        if (L.isEnabled()) {
            L.d("Setting: " + key + " @ " + uri.toString());
        }

        // Editor
        FilePref.Editor editor = mSharedPrefs.edit();

        // First we set the timestamp; it is committed together with the value
        editor
                .putLong(buildTimestampKey(key), System.currentTimeMillis());

        switch (sURIMatcher.match(uri)) {

        case SET_STRING_TYPE:
            String sVal = values.getAsString(key);
            // A null value skips commit, so the staged timestamp is not written either and 0 is
            // returned.
            if (sVal != null) {
                editor
                        .putString(key, sVal)
                        .commit();
                updated = 1;
            }
            break;
        case SET_FLOAT_TYPE:
            Float fVal = values.getAsFloat(key);
            // getAsFloat, getAsInteger and getAsLong return null when the value is absent or
            // cannot be converted, such as abc sent to the Integer URI.
            if (fVal != null) {
                editor.putFloat(key, fVal)
                        .commit();
                updated = 1;
            }
            break;

        case SET_INTEGER_TYPE:
            Integer iVal = values.getAsInteger(key);
            if (iVal != null) {
                editor.putInt(key, iVal)
                        .commit();
                updated = 1;
            }
            break;
        case SET_LONG_TYPE:
            Long lVal = values.getAsLong(key);
            if (lVal != null) {
                editor.putLong(key, lVal)
                        .commit();
                updated = 1;
            }
            break;

        default:
            if (L.isEnabled()) {
                L.e("Set failure - Unknown URI: " + uri);
            }
            // Leaves without commit, so the staged timestamp is dropped.
            return 0; // Failure
        }

        return updated;
    }
}
