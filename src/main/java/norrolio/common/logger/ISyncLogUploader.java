package norrolio.common.logger;

import java.io.File;

/**
 * Ships one log file to the log server; RemoteLogger calls it from LoggingService's worker thread.
 */
public interface ISyncLogUploader {

    /**
     * @return true if the server accepted the file
     */
    boolean upload(File file);
}
