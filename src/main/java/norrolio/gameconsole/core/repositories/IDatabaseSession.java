package norrolio.gameconsole.core.repositories;

import android.database.sqlite.SQLiteDatabase;

/**
 * One use of the console database: get it from an {@link IConsoleStorageProvider}, use
 * {@link #getDatabase()}, and close the session when done (in a finally block).
 */
public interface IDatabaseSession {
    SQLiteDatabase getDatabase();

    /**
     * In ConsoleStorageProvider's sessions a second close does nothing.
     */
    void close();
}
