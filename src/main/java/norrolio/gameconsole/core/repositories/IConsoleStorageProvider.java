package norrolio.gameconsole.core.repositories;

/**
 * Opens sessions on the console's SQLite database. Failures surface as SQLiteException.
 */
public interface IConsoleStorageProvider {
    /**
     * Each call opens a new session, which the caller must close.
     */
    IDatabaseSession getWritableSession();

    IDatabaseSession getReadableSession();
}
