/*
 * Opens the console database through a SQLiteOpenHelper and hands out sessions on it. Each session
 * takes one reference on the shared SQLiteDatabase when made and drops it at most once, so close
 * may be called again safely. On first open the helper runs every statement in CREATE_TABLES. On a
 * version change it drops each table in TABLES and builds them again, so both lists must name the
 * same tables.
 */
package norrolio.gameconsole.core.repositories.impl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.core.repositories.AppRepository;
import norrolio.gameconsole.core.repositories.IConsoleStorageProvider;
import norrolio.gameconsole.core.repositories.IDatabaseSession;
import norrolio.gameconsole.core.repositories.TutorialStateRepo;

/**
 * The console's SQLite database: the catalog (apps, categories and their links), the missions,
 * the cloud variables and the tutorial state.
 * All sessions share the helper's single database object; a session holds a reference to it
 * while open, so closing a session never closes the database under another one.
 */
public class ConsoleStorageProvider implements IConsoleStorageProvider {
    /**
     * The file name the helper opens, or creates when it is absent.
     */
    static final String DATABASE_NAME = "gameconsole.db";
    /**
     * Raising this makes the helper call onUpgrade on an existing database, which here wipes all
     * stored data.
     */
    static final int DATABASE_VERSION = 1;

    /**
     * Run in this order by onCreate. The missions table rejects a second row with the same game
     * and badge pair. The cloud variable table's primary key on app and name is what lets
     * CONFLICT_REPLACE overwrite a value.
     */
    private static final String[] CREATE_TABLES = new String[] {
        "CREATE TABLE " + AppRepository.APPS_TABLE + " ("
            + AppRepository.APPS_ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + AppRepository.APPS_NAME_COL + " TEXT, "
            + AppRepository.APPS_APK_PATH_COL + " TEXT, "
            + AppRepository.PACKAGE_NAME_COL + " TEXT, "
            + AppRepository.APPS_THUMB_COL + " BLOB, "
            + AppRepository.APPS_STATE_COL + " TEXT NOT NULL, "
            + AppRepository.APPS_FREE_COL + " INTEGER NOT NULL DEFAULT 1, "
            + AppRepository.APPS_LAST_USED_COL + " INTEGER NOT NULL DEFAULT 0, "
            + AppRepository.APPS_DESCRIPTION_COL + " TEXT, "
            + AppRepository.APPS_SORT_ORDER_COL + " INTEGER NOT NULL DEFAULT 0, "
            + AppRepository.APPS_EXTERNAL_ID_COL + " TEXT, "
            + AppRepository.APPS_NEW_COL + " INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE " + AppRepository.CATEGORIES_TABLE + " ("
            + AppRepository.APPS_ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + AppRepository.CATEGORIES_CATNAME_COL + " TEXT NOT NULL)",
        "CREATE TABLE " + AppRepository.APPS_TO_CATEGORIES_TABLE + " ("
            + AppRepository.APPS_TO_CATEGORIES_APPID_FIELD + " INTEGER NOT NULL, "
            + AppRepository.APPS_TO_CATEGORIES_CATID_FIELD + " INTEGER NOT NULL, "
            + AppRepository.APPS_TO_CATEGORIES_SORT_FIELD + " INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE " + MissionRepositoryImpl.MISSIONS_TABLE + " ("
            + MissionRepositoryImpl.ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + MissionRepositoryImpl.GAME_ID_COL + " TEXT NOT NULL, "
            + MissionRepositoryImpl.BADGE_ID_COL + " TEXT NOT NULL, "
            + MissionRepositoryImpl.TITLE_COL + " TEXT, "
            + MissionRepositoryImpl.BEFORE_DESC_COL + " TEXT, "
            + MissionRepositoryImpl.AFTER_DESC_COL + " TEXT, "
            + MissionRepositoryImpl.XP_COL + " INTEGER NOT NULL DEFAULT 0, "
            + MissionRepositoryImpl.COINS_COL + " INTEGER NOT NULL DEFAULT 0, "
            + MissionRepositoryImpl.SORT_ORDER_COL + " INTEGER NOT NULL DEFAULT 0, "
            + MissionRepositoryImpl.CREATION_DATE_COL + " INTEGER NOT NULL DEFAULT 0, "
            + MissionRepositoryImpl.COMPLETED_COL + " INTEGER NOT NULL DEFAULT 0, "
            + MissionRepositoryImpl.DEPRECATED_COL + " INTEGER NOT NULL DEFAULT 0, "
            + MissionRepositoryImpl.ICON_COL + " BLOB, "
            + "UNIQUE (" + MissionRepositoryImpl.GAME_ID_COL + ", " + MissionRepositoryImpl.BADGE_ID_COL + "))",
        "CREATE TABLE " + CloudVariableRepositoryImpl.CLOUD_VARS_TABLE + " ("
            + CloudVariableRepositoryImpl.APP_COL + " TEXT NOT NULL, "
            + CloudVariableRepositoryImpl.KEY_COL + " TEXT NOT NULL, "
            + CloudVariableRepositoryImpl.VALUE_COL + " REAL, "
            + "PRIMARY KEY (" + CloudVariableRepositoryImpl.APP_COL + ", " + CloudVariableRepositoryImpl.KEY_COL + "))",
        "CREATE TABLE " + TutorialStateRepo.TUTORIAL_TABLE + " ("
            + TutorialStateRepo.ID_COL + " INTEGER PRIMARY KEY, "
            + TutorialStateRepo.PART1_DISPLAYED_COL + " INTEGER NOT NULL DEFAULT 0)",
    };

    /**
     * Must list every table CREATE_TABLES makes. Otherwise onUpgrade leaves a table in place, and
     * the plain CREATE TABLE that follows fails because it exists.
     */
    private static final String[] TABLES = new String[] {
        AppRepository.APPS_TABLE, AppRepository.CATEGORIES_TABLE, AppRepository.APPS_TO_CATEGORIES_TABLE,
        MissionRepositoryImpl.MISSIONS_TABLE, CloudVariableRepositoryImpl.CLOUD_VARS_TABLE, TutorialStateRepo.TUTORIAL_TABLE };

    private final SQLiteOpenHelper mHelper;

    @Inject
    public ConsoleStorageProvider(Context context) {
        mHelper = new DatabaseHelper(context);
    }

    @Override
    public IDatabaseSession getWritableSession() {
        // getWritableDatabase opens or creates the file, running onCreate or onUpgrade when
        // needed, and can throw SQLiteException.
        return new DatabaseSession(mHelper.getWritableDatabase());
    }

    @Override
    public IDatabaseSession getReadableSession() {
        // getReadableDatabase normally returns the same object as the writable call. It falls back
        // to read-only only when the file cannot be opened for writing.
        return new DatabaseSession(mHelper.getReadableDatabase());
    }

    private static class DatabaseSession implements IDatabaseSession {
        private final SQLiteDatabase mDatabase;
        /**
         * Set on the first close, so later calls release nothing.
         */
        private boolean mClosed;

        DatabaseSession(SQLiteDatabase database) {
            mDatabase = database;
            // Paired with the single releaseReference in close; the count keeps the object open
            // while any session is.
            mDatabase.acquireReference();
        }

        @Override
        public SQLiteDatabase getDatabase() {
            return mDatabase;
        }

        /**
         * The lock and flag make close idempotent: a second call, even from another thread at the
         * same moment, releases no further reference.
         */
        @Override
        public synchronized void close() {
            if (!mClosed) {
                mClosed = true;
                mDatabase.releaseReference();
            }
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Ln.d("Creating the console database");
            // None of the tables refer to one another, so SQLite accepts them in any order.
            for (String sql : CREATE_TABLES) {
                db.execSQL(sql);
            }
        }

        /**
         * There is only version 1 so far; a later version rebuilds the tables, and the sync
         * fills them again.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Ln.w("Upgrading the console database from %d to %d: rebuilding it", oldVersion, newVersion);
            // IF EXISTS lets the drop succeed for a table that is not in the file.
            for (String table : TABLES) {
                db.execSQL("DROP TABLE IF EXISTS " + table);
            }
            // Rebuilds the empty tables with the current schema; the old rows are gone.
            onCreate(db);
        }
    }
}
