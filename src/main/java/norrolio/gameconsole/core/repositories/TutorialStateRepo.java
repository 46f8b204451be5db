/*
 * Saves and loads a TutorialState through sessions from IConsoleStorageProvider, keeping it in one
 * table row with a fixed ID. save replaces that row and load reads it back, falling back to a
 * default state. Only the part-one-displayed flag is stored, as 0 or 1.
 */
package norrolio.gameconsole.core.repositories;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import norrolio.common.utils.Inject;
import norrolio.gameconsole.core.models.TutorialState;

/**
 * Keeps the player's tutorial state in the console database, as a single row.
 */
public class TutorialStateRepo {
    public static final String TUTORIAL_TABLE = "TutorialState";
    public static final String ID_COL = "_id";
    public static final String PART1_DISPLAYED_COL = "part1_displayed";

    /**
     * Every load and save uses this ID, which keeps the table to one row.
     */
    private static final long STATE_ROW_ID = 1;

    private final IConsoleStorageProvider mStorageProvider;

    @Inject
    public TutorialStateRepo(IConsoleStorageProvider storageProvider) {
        mStorageProvider = storageProvider;
    }

    /**
     * @return the stored state; a fresh one (nothing displayed) when none was saved yet
     */
    public TutorialState load() {
        TutorialState state = new TutorialState();
        IDatabaseSession session = mStorageProvider.getReadableSession();
        Cursor c = null;
        try {
            c = session.getDatabase().query(TUTORIAL_TABLE, new String[] { PART1_DISPLAYED_COL }, ID_COL + " = ?",
                    new String[] { Long.toString(STATE_ROW_ID) }, null, null, null);
            if (c.moveToFirst()) {
                // Any nonzero stored value reads as true; with no row the flag keeps its default.
                state.setTutorialPart1Displayed(c.getInt(0) != 0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
            // Runs after the cursor is closed, even when the query throws.
            session.close();
        }
        return state;
    }

    public void save(TutorialState state) {
        ContentValues values = new ContentValues();
        values.put(ID_COL, STATE_ROW_ID);
        values.put(PART1_DISPLAYED_COL, state.wasTutorialPart1Displayed() ? 1 : 0);
        IDatabaseSession session = mStorageProvider.getWritableSession();
        try {
            // CONFLICT_REPLACE turns every save after the first into a replacement of row 1
            // instead of a primary key error.
            session.getDatabase().insertWithOnConflict(TUTORIAL_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            session.close();
        }
    }
}
