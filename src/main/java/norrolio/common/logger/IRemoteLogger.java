package norrolio.common.logger;

import android.app.Application;

import java.util.Map;

/**
 * Contract for the logger that buffers log lines and ships them to a server, either immediately
 * through dumpNow() or on a deferred schedule through dumpDeferred().
 */
public interface IRemoteLogger {

    /**
     * Activate a remote logger.
     * @param application - Application for registering receivers.
     */
    void activate(Application application, String campaignId, String compilerVersion, int dumpSizeThresholdBytes,
                  int dumpTimeThresholdMs, int fileSizeLimitBytes, int logEntrySizeLimitBytes,
                  ISyncLogUploader syncLogUploader);

    /**
     * Start dumping logs now +/- few seconds reaction time of the alarm mechanisms.
     * Will execute dumping in an async thread.
     * @return true if the dump was started successfully, false otherwise.
     */
    boolean dumpNow();

    /**
     * May dump logs to the server now, or sometime in the future.
     */
    void dumpDeferred();

    /**
     * When outputToLogcat is true, the entry is also written to logcat in debug mode.
     */
    void log(RemoteLogger.LogLevel logLevel, String tag, String message, Map<String, String> extraParams, boolean outputToLogcat);

}
