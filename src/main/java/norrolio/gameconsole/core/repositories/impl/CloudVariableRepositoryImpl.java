/*
 * Keeps float variables per application in the CloudVariables table, keyed by the app's external
 * ID and the variable name, which together form the primary key. Single reads go through
 * readValue, which returns null for a missing row. Writes go through store, which replaces an
 * existing row. bulkUpdate writes all entries in one transaction, so they are stored together or
 * not at all.
 */
package norrolio.gameconsole.core.repositories.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.ICloudVariableRepository;
import norrolio.gameconsole.core.repositories.IConsoleStorageProvider;
import norrolio.gameconsole.core.repositories.IDatabaseSession;

/**
 * Cloud variables in the console database, one set per application, which is identified by its
 * external (game) id, as missions are.
 */
public class CloudVariableRepositoryImpl implements ICloudVariableRepository {
    static final String CLOUD_VARS_TABLE = "CloudVariables";
    static final String APP_COL = "app_id";
    static final String KEY_COL = "name";
    static final String VALUE_COL = "value";

    /**
     * Selection for one variable of one app; its two placeholders take the external ID and then
     * the key.
     */
    private static final String APP_AND_KEY = APP_COL + " = ? AND " + KEY_COL + " = ?";

    private final IConsoleStorageProvider mStorageProvider;

    @Inject
    public CloudVariableRepositoryImpl(IConsoleStorageProvider storageProvider) {
        mStorageProvider = storageProvider;
    }

    /**
     * A stored NaN still counts as present, because readValue gives NaN, not null, for a NULL
     * column.
     */
    @Override
    public boolean hasCloudValue(Application app, String key) {
        return readValue(app, key) != null;
    }

    @Override
    public float queryCloudValue(Application app, String key) {
        Float value = readValue(app, key);
        // Only a missing row gets here; a NULL value has already become NaN.
        if (value == null) {
            throw new IllegalArgumentException("No cloud value '" + key + "' for app " + app.getExternalId());
        }
        return value;
    }

    @Override
    public void storeCloudValue(Application app, String key, float value) {
        IDatabaseSession session = mStorageProvider.getWritableSession();
        try {
            store(session.getDatabase(), app, key, value);
        } finally {
            session.close();
        }
    }

    @Override
    public Map<String, Float> getAllCloudValues(Application app) {
        Map<String, Float> values = new HashMap<String, Float>();
        IDatabaseSession session = mStorageProvider.getReadableSession();
        Cursor c = null;
        try {
            c = session.getDatabase().query(CLOUD_VARS_TABLE, new String[] { KEY_COL, VALUE_COL }, APP_COL + " = ?",
                    new String[] { app.getExternalId() }, null, null, null);
            while (c.moveToNext()) {
                // A NULL value maps to NaN as in readValue. An app with no rows yields an empty
                // map.
                values.put(c.getString(0), c.isNull(1) ? Float.NaN : c.getFloat(1));
            }
        } finally {
            if (c != null) {
                c.close();
            }
            session.close();
        }
        return values;
    }

    @Override
    public void bulkUpdate(Application app, Map<String, Float> values) {
        IDatabaseSession session = mStorageProvider.getWritableSession();
        SQLiteDatabase db = session.getDatabase();
        try {
            // If store throws inside the loop, endTransaction runs without
            // setTransactionSuccessful, and every insert of this call is rolled back.
            db.beginTransaction();
            try {
                for (Map.Entry<String, Float> entry : values.entrySet()) {
                    store(db, app, entry.getKey(), entry.getValue());
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            session.close();
        }
        Ln.v("bulkUpdate: stored %d cloud values for app %s", values.size(), app.getExternalId());
    }

    private Float readValue(Application app, String key) {
        IDatabaseSession session = mStorageProvider.getReadableSession();
        Cursor c = null;
        try {
            c = session.getDatabase().query(CLOUD_VARS_TABLE, new String[] { VALUE_COL }, APP_AND_KEY,
                    new String[] { app.getExternalId(), key }, null, null, null);
            // No row means the variable was never stored; callers tell this null apart from a
            // stored NaN.
            if (!c.moveToFirst()) {
                return null;
            }
            // SQLite keeps NaN as NULL
            return c.isNull(0) ? Float.NaN : c.getFloat(0);
        } finally {
            if (c != null) {
                c.close();
            }
            session.close();
        }
    }

    private static void store(SQLiteDatabase db, Application app, String key, float value) {
        ContentValues values = new ContentValues();
        values.put(APP_COL, app.getExternalId());
        values.put(KEY_COL, key);
        values.put(VALUE_COL, value);
        // CONFLICT_REPLACE overwrites the row with the same app and key (the table's primary key),
        // so storing a key twice keeps only the latest value.
        db.insertWithOnConflict(CLOUD_VARS_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
