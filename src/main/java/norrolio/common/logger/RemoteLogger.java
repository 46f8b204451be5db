package norrolio.common.logger;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import norrolio.common.DalrodexSdk;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.FilePref;
import norrolio.common.utils.FileUtils;
import norrolio.common.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteLogger implements IRemoteLogger
{
    public static String mLogFileName;
    
    private static String mShippableLogFileName;
    private static final String SHIPPABLE_LOG_FILENAME = "shippableLog.txt";
    
    private static final String LOG_MESSAGE_DELIMITER = "\r\n";
    
    private static final int DEFAULT_BUFFER_SIZE = 2 * 1024;
    private static final String SHARED_PREFS = "norrolio.common.logger.RemoteLogger.SHARED_PREFS";

    // / Intent categories.
    private static final String DALRODEX_INTENT_CATEGORY = "dalrodex";
    private static final String GAME_INTENT_CATEGORY = "gameProcess";

    public static final String TIME_STAMP_KEY = "TS";
    public static final String IMSI_KEY = "IM";
    public static final String CAMPAIGN_ID_KEY = "CI";
    public static final String PHONE_MODEL_KEY = "PM";
    public static final String APP_VERSION_KEY = "AV";
    public static final String APP_PACKAGE_KEY = "PK";
    public static final String ANDROID_VERSION_KEY = "OV";
    public static final String LOG_LEVEL_KEY = "LL";
    public static final String MESSAGE_KEY = "MS";
    public static final String ANDROID_ID_KEY = "AI";
    public static final String COMPILER_VERSION_KEY = "CV";
    
    public static final int DEFAULT_LOG_DUMP_SIZE_THRESHOLD_BYTES = DEFAULT_BUFFER_SIZE;
    public static final int DEFAULT_LOG_DUMP_TIME_THRESHOLD_MS = -1;

    /**
     * A single log entry must not exceed this number. If it does, it should be chopped to this size.
     */
    public static final int DEFAULT_LOG_ENTRY_SIZE_LIMIT_BYTES = DEFAULT_BUFFER_SIZE;

    public static final int DEFAULT_LOG_FILE_SIZE_LIMIT_BYTES = 2 * 1024 * 1024;

    /**
     * If a dump() call is missed by the client intentionally (client actively decided not to start the dump) or due to
     * lack of connectivity, the next dump attempt should be scheduled after this delay.
     */
    private static final int INITIAL_DEFERRED_DELAY_MS = 10 * 1000;

    /**
     * Delay before the first repeating dump alarm fires.
     */
    private static final int INITIAL_REPEATING_DUMP_ALARM_DELAY_MS = 60 * 1000;
    /**
     * Preference key under which the current deferred dump delay is stored.
     */
    private static final String PREF_DEFERRED_DUMP_DELAY_MS = "deferredDumpDelayMs";
    private static final int DAY_MS = 86400000;

    private static final long SIZE_CHECK_EXECUTOR_DELAY_SECONDS = 5;

    /**
     * Maximum number of log() invocations to remember that are made before the activate() method is called. After
     * activation they are replayed, one per subsequent log() call.
     */
    private static final int MAX_LOG_INVOCATIONS_BEFORE_ACTIVATION_QUEUE_SIZE = 30;

    /**
     * The various modes this library can be in.
     */
    private enum State
    {
        INACTIVE, ACTIVE, DUMPING
    }

    /**
     * Java log levels.
     */
    public enum LogLevel
    {
        VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT
    }

    /**
     * Singleton instance, thread-safe.
     */
    private static RemoteLogger sInstance = new RemoteLogger();
    private static boolean sDebug = false;

    /**
     * Current state of the RemoteLogger.
     */
    private State mState = State.INACTIVE;

    /**
     * The application.
     */
    private Application mContext = null;

    /**
     * This client passes a campaignId string to identify all logs associated with a particular campaign.
     */
    private String mCampaignId = null;

    /**
     * Describes the Compiler version which compiled the app using this logger.
     */
    private String mCompilerVersion = null;

    /**
     * Threshold in bytes, once the file exceeds this size, dumpDeferred() will be triggered by the periodic size check.
     */
    private int mDumpSizeThresholdBytes = DEFAULT_LOG_DUMP_SIZE_THRESHOLD_BYTES;

    /**
     * Interval in ms of the repeating dump alarm; -1 disables it.
     */
    private int mDumpTimeThresholdMs = DEFAULT_LOG_DUMP_TIME_THRESHOLD_MS;

    /**
     * The application's IMSI, passed to each log entry.
     */
    private String mImsi = null;
    
    /**
     * Application version as defined in the manifest, passed to each log entry.
     */
    private String mAppVersion = null;
    
    /**
     * The application's package name, passed to each log message.
     */
    private String mPackageName = null;

    /**
     * A single log entry exceeding this size will be chopped to this size.
     */
    private int mLogEntrySizeLimitBytes = DEFAULT_LOG_ENTRY_SIZE_LIMIT_BYTES;

    /**
     * Size limit of the log file, once it has been exceeded no more logs are written to file.
     */
    private int mFileSizeLimitBytes = DEFAULT_LOG_FILE_SIZE_LIMIT_BYTES;
    
    private String mPhoneModel = null;
    
    private String mAndroidVersion = null;
    
    private String mAndroidId = null;
    
    private ISyncLogUploader mSyncUploader = null;
    
    /**
     * Current log file writer. If it is not null, it should always have a writable file associated with it.
     */
    private BufferedWriter mWriter = null;

    /**
     * Keeps track if a deferred dump() is scheduled.
     */
    private boolean mWasDumpDeferred = false;

    /**
     * Invoking dumpNow() during shipping will be deferred, the effect is as if dumpNow was invoked right after
     * shipping stops.
     */
    private boolean mScheduleDumpForLater = false;

    /**
     * Keeps track of how much time should pass between dump attempts.
     */
    private int mDeferredDumpDelayMs = INITIAL_DEFERRED_DELAY_MS;

    /**
     * Active log file being written to.
     */
    private File mActiveLogFile = null;
    
    /**
     * Log file pending shipping.
     */
    private File mShippableLogFile = null;
    
    private static final String DEFAULT_TAG = "NorrolioRemoteLogger";

    public String TAG = DEFAULT_TAG;

    private LinkedList<Runnable> mLogInvocationsBeforeActivation =
            new LinkedList<Runnable>();

    /**
     * Do not allow direct instantiation.
     */
    private RemoteLogger()
    {
    }

    public static void setDebug(boolean debug)
    {
        sDebug = debug;
    }

    /**
     * Getter for the singleton instance.
     * 
     * @return Singleton instance of the RemoteLogger.
     */
    public static RemoteLogger getInstance()
    {
        return sInstance;
    }

    /**
     * See interface.
     */
    @Override
    public synchronized void activate(final Application context, final String campaignId, final String compilerVersion,
            final int dumpSizeThresholdBytes, final int dumpTimeThresholdMs, final int fileSizeLimitBytes,
            final int logEntrySizeLimitBytes, ISyncLogUploader uploader)
    {
        // Do not allow activation twice.
        if (mState == State.INACTIVE)
        {
            if (context == null)
            {
                throw new IllegalArgumentException("context must not be null!");
            }

            if (campaignId == null)
            {
                throw new IllegalArgumentException("campaignId must not be null!");
            }
            
            if (uploader == null)
            {
                throw new IllegalArgumentException("uploader must not be null!");
            }

            mLogFileName = "log.txt";
            mShippableLogFileName = SHIPPABLE_LOG_FILENAME;
            
            mContext = context;
            mCampaignId = campaignId;
            mCompilerVersion = compilerVersion;
            mDumpSizeThresholdBytes = dumpSizeThresholdBytes;
            mDumpTimeThresholdMs = dumpTimeThresholdMs;
            mFileSizeLimitBytes = fileSizeLimitBytes;
            mLogEntrySizeLimitBytes = logEntrySizeLimitBytes;
            mSyncUploader = uploader;
            
            mState = State.ACTIVE;
            
            // The tag is the default one with the package as its suffix, once, however many times
            // the logger is activated.
            TAG = DEFAULT_TAG + "_" + mContext.getPackageName();
            
            // -1 disables the repeating time-based dump; any other value is used as the alarm
            // interval.
            if (dumpTimeThresholdMs != DEFAULT_LOG_DUMP_TIME_THRESHOLD_MS)
            {
                scheduleRepeatingDump();
            }        
            
            mExecutor = Executors.newSingleThreadScheduledExecutor();
            // Every 5 seconds, after a first 5-second delay, the buffered writer is flushed and
            // the file size is checked against the dump threshold.
            mExecutor.scheduleAtFixedRate(mCheckSizeAndDump, SIZE_CHECK_EXECUTOR_DELAY_SECONDS, SIZE_CHECK_EXECUTOR_DELAY_SECONDS, TimeUnit.SECONDS);

            mImsi = AndroidUtils.getSubscriberId(context);

            // An empty string is stored so the JSON entry still gets a value.
            if (mImsi == null)
            {
                L.e("IMSI is null!");
                mImsi = "";
            }

            mAndroidId = AndroidUtils.getAndroidId(mContext);

            if (mAndroidId == null)
            {
                L.e("ANROID_ID is null!");
                mAndroidId = "";
            }
            
            mSharedPrefs = new FilePref(mContext, SHARED_PREFS);
            // Restores the backoff delay saved by an earlier run, so a penalized delay is not
            // reset by restarting the app.
            mDeferredDumpDelayMs = mSharedPrefs.getInt(PREF_DEFERRED_DUMP_DELAY_MS, INITIAL_DEFERRED_DELAY_MS);

            L.d("Log is active! campaignId = %s, dumpSizeThreshold: (%d bytes) dumpTimeThrsehold (%d seconds) fileSizeLimit (%d bytes) logEntryLimit (%d bytes)",
                    campaignId, mDumpSizeThresholdBytes, mDumpTimeThresholdMs / 1000, mFileSizeLimitBytes, mLogEntrySizeLimitBytes);

            // Opens the writer in append mode, so log lines from earlier runs stay in the same
            // file.
            mActiveLogFile = createActiveLogFileIfMissing();
            
            mShippableLogFile = FileUtils.getFile(mContext, mShippableLogFileName, false);
            
            PackageManager pm = mContext.getPackageManager();
            PackageInfo pi;
            try
            {
                pi = pm.getPackageInfo(mContext.getPackageName(), 0);
                if (pi != null)
                {
                    mAppVersion = pi.versionName;
                    // In standalone mode every entry reports the fixed category instead of the
                    // host package name.
                    if (DalrodexSdk.isStandalone(mContext))
                    {
                        mPackageName = DALRODEX_INTENT_CATEGORY;
                    }
                    else
                    {
                        mPackageName = pi.packageName;
                    }
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                L.e("Error getting package info!", e.getMessage());
            }   

            mPhoneModel = Build.MODEL;
            mAndroidVersion = Build.VERSION.RELEASE;
        }
    }

    public synchronized void deactivate()
    {
       // Calling deactivate() twice throws; activate() silently ignores a second call instead.
       if (mState == State.INACTIVE)
       {
           throw new IllegalStateException("Log is already deactivated!");
       }
       
       if (mWriter != null)
       {
           try
           {
               mWriter.close();
           }
           catch (IOException e)
           {
               L.e(e, "Unable to close writer");
           }
           mWriter = null;
       }

       mState = State.INACTIVE;
       mActiveLogFile = null;

       // Turn alarms off.
       AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
       // Both alarms are cancelled so no dump broadcast fires after deactivation.
       mgr.cancel(getRepeatingScheduledDumpPendingIntent());
       mgr.cancel(getDeferredDumpPendingIntent());
       resetDumpDeferredDelay();
       // A later activate() creates a new executor.
       mExecutor.shutdown();
       mExecutor = null;

       L.d("Log deactivated.");
    }

    /**
     * See interface.
     */
    @Override
    public synchronized void log(final LogLevel logLevel, final String tag, final String message, final Map<String, String> extraParams, final boolean outputToLogcat)
    {  
        // Synchronized so that no call to log() can occur during activation and vice versa.
        if (mState == State.INACTIVE)
        {
            // Keep copies of the data until someone calls activate and we start writing back to file.
            final LogLevel copyLogLevel = logLevel;
            final String copyTag = tag;
            final String copyMsg = message;
            // The map is copied because the caller may change it before activation; the other
            // values are immutable or primitive.
            final Map<String, String> copyExtraParams = (extraParams != null) ? new HashMap<String, String>(extraParams) : null;
            final boolean copyOutputToLogcat = outputToLogcat;
            
            // Bounded queue of at most 30 pending calls: new calls go to the front and, once full,
            // the oldest at the back is dropped, so the most recent 30 calls before activation are
            // the ones kept.
            if (mLogInvocationsBeforeActivation.size() == MAX_LOG_INVOCATIONS_BEFORE_ACTIVATION_QUEUE_SIZE)
            {
                mLogInvocationsBeforeActivation.removeLast();
            }

            mLogInvocationsBeforeActivation.addFirst(new Runnable()
            {
                @Override
                public void run()
                {
                    RemoteLogger.this.log(copyLogLevel, copyTag, copyMsg, copyExtraParams, copyOutputToLogcat);
                }
            });
        }
        else
        {
            // Process any log calls made before the user called activation.
            if (mLogInvocationsBeforeActivation.size() > 0)
            {
                L.d("Restoring log() invocations done prior to calling activate() (left to restore: %d)", mLogInvocationsBeforeActivation.size());
                // Takes the newest queued call from the front and replays it. The replayed call
                // re-enters log() on the same thread, which is allowed because the monitor is
                // reentrant, and replays the next older one before it writes its own entry, so one
                // log() call drains the whole queue and the entries are written oldest first.
                Runnable r = mLogInvocationsBeforeActivation.removeFirst();
                if (r != null)
                {
                    r.run();
                }
            }

            if (message == null)
            {
                L.d("log() Message is null, ignoring.");
            }
            // If the active log file exceeds the size limit, do not proceed.
            else if (mActiveLogFile != null && mActiveLogFile.length() > mFileSizeLimitBytes)
            {
                L.e("log() Can't write anymore, file size (%d bytes) has surpassed the limit (%s bytes)",
                        mActiveLogFile.length(), mFileSizeLimitBytes);
            }
            else
            {
                // If the tag was not supplied, override it with a default one.
                String newTag = tag;
                if (newTag == null || newTag.length() == 0)
                {
                    newTag = TAG;
                }
    
                // In debug mode, also send to Android's logger if requested.
                if (outputToLogcat && sDebug)
                {
                    Log.println(toAndroidLogLevel(logLevel), newTag, message);
                }
    
                // Begin file log.
                synchronized (mWriterLock)
                {                    
                    if (mWriter != null)
                    {
                        String finalMsg = message;
                        // Counts chars, not bytes. Example: with a limit of 2048, a 5000-char
                        // message keeps its first 2048 chars followed by " (chopped)".
                        if (finalMsg.length() > mLogEntrySizeLimitBytes)
                        {
                            L.e("Message is too large (%d bytes), chopping to %d bytes", finalMsg.length(), mLogEntrySizeLimitBytes);
                            finalMsg = finalMsg.substring(0, mLogEntrySizeLimitBytes) + " (chopped)";
                        }
    
                        // Prepare message.
                        String msg = buildLogMessageJson(logLevel, finalMsg, extraParams);
    
                        try
                        {
                            mWriter.write(msg);
                            // Each entry is one JSON object followed by CRLF, so the file holds
                            // one entry per line.
                            mWriter.write(LOG_MESSAGE_DELIMITER);
                        }
                        catch (IOException e)
                        {
                            L.e("log() Failed to write \"%s\"", msg);
                        }
                    }
                    else
                    {
                        L.e("log() - mWriter is null!");
                    }
                }
            }
        }
    }

    private String buildLogMessageJson(final LogLevel logLevel, final String message,
            final Map<String, String> extraParams) {
        JSONObject messageJson = new JSONObject();
        try {
            messageJson.put(MESSAGE_KEY, message);
            messageJson.put(LOG_LEVEL_KEY, logLevel.toString());
            messageJson.put(TIME_STAMP_KEY, System.currentTimeMillis());
            messageJson.put(IMSI_KEY, mImsi);
            messageJson.put(CAMPAIGN_ID_KEY, mCampaignId);
            messageJson.put(PHONE_MODEL_KEY, mPhoneModel);
            messageJson.put(APP_VERSION_KEY, mAppVersion);
            messageJson.put(APP_PACKAGE_KEY, AndroidUtils.getShortenedPackageName(mPackageName));
            messageJson.put(ANDROID_VERSION_KEY, mAndroidVersion);
            messageJson.put(ANDROID_ID_KEY, mAndroidId);
            messageJson.put(COMPILER_VERSION_KEY, mCompilerVersion);
            // Walk through the extraParams list, add items to JSON object.
            // According to "org.json" the put() method will remove any existing mapping for that key.
            // Should there be any mappings which conflict with the default parameters from above,
            // they will be overwritten.
            if (extraParams != null) {
                for (Map.Entry<String, String> item : extraParams.entrySet()) {
                    // Null values are skipped, so the entry carries no key for them.
                    if (item.getValue() != null) {
                        messageJson.put(item.getKey(), item.getValue());
                    }
                }
            }
        } catch (JSONException e) {
            L.e(e, "buildLogMessageJson() Json exception!");
        }
        String result = messageJson.toString();
        // JSONObject will by default escape all forward slashes.
        result = result.replace("\\/", "/");
        return result;
    }

    private File createActiveLogFileIfMissing()
    {
        File result = FileUtils.getFile(mContext, mLogFileName, false);

        // Any earlier writer is closed first, because after a rename it still points to the
        // renamed file.
        if (mWriter != null)
        {
            try
            {
                mWriter.close();
            }
            catch (IOException e)
            {
                L.e("Unable to close writer. %s", e.getMessage());
            }
            mWriter = null;
        }
        
        // Create the file if it does not exist already.
        if (result != null)
        {
            try
            {
                if (!result.exists())
                {
                    L.d("Creating new log file %s", mLogFileName);
                    result.createNewFile();
                }
    
                // Open to writing in append mode.
                mWriter = new BufferedWriter(new FileWriter(result, true), DEFAULT_BUFFER_SIZE);
            }
            catch (IOException e)
            {
                L.e("Failure to create log file! %s", e.getMessage());
            }
        }
                
        return result;
    }

    @Override
    public synchronized boolean dumpNow()
    {
        boolean result = false;
        
        if (mState == State.ACTIVE)
        {
            L.d("dumpNow() invoked");
            
            if (mWriter != null)
            {
                try
                {
                    // Flushes buffered entries so the length checks below see everything written
                    // so far.
                    mWriter.flush();
                }
                catch (IOException e)
                {
                    L.e("dumpNow() Failed to flush log file during");
                }
            }
            
            boolean doDump = false;
            boolean activeLogFileHasData = (mActiveLogFile != null && mActiveLogFile.length() > 0);
            boolean shippablelogFileHasData = (mShippableLogFile != null && mShippableLogFile.length() > 0);
            
            if (!activeLogFileHasData && !shippablelogFileHasData)
            {
                L.d("dumpNow() active log file is empty and no pending shippable file found, doing nothing.");
            }
            else
            {
                // If the log file has data and a shippable log file could not be found, rename current
                // log file to a new shippable log file and do a dump.
                if (activeLogFileHasData && !shippablelogFileHasData)
                {
                    synchronized (mWriterLock)
                    {  
                        if (mWriter != null)
                        {
                            try
                            {
                                mWriter.flush();
                            }
                            catch (IOException e)
                            {
                                L.e("dumpNow() Failed to flush log file during");
                            }
                        }
                    
                        // Attempt a rename to file meant for shipping.
                        if (mActiveLogFile.renameTo(mShippableLogFile))
                        {
                            mActiveLogFile = createActiveLogFileIfMissing();                            
                            L.d("dumpNow() no shippable file pending, renaming active log file from %s to %s.",
                                    mActiveLogFile.getAbsoluteFile(), mShippableLogFile.getAbsoluteFile());
                            shippablelogFileHasData = true;
                        }
                        else
                        {
                            L.e("Failed renaming %s to %s!!!", mActiveLogFile.getName(), mShippableLogFile.getName());
                        }
                    }
                }
                
                if (shippablelogFileHasData)
                {
                    L.d("dumpNow() Found a pending shippable file!");
                    
                    // If there's no internet, we must reschedule the next dump attempt.
                    doDump = shippablelogFileHasData && AndroidUtils.isConnected(mContext);
                    
                    if (doDump)
                    {          
                        Intent intent = new Intent("com.norrolio.gameconsole.logger.START_LOGGER_SERVICE");
                        intent.setPackage(mContext.getPackageName());
                        // The extra carries mLogFileName, the active file name, not the shippable
                        // one.
                        intent.putExtra("shippable.log.filename", mLogFileName);
                        L.d("dumpNow(): connected, starting LoggingService.");
                        // Success here means only that the service was found and started, not that
                        // the upload finished.
                        if (mContext.startService(intent) != null)
                        {
                            result = true;
                        }
                    }
                    else
                    {
                        L.d("dumpNow() Not connected to the internet, deferring dump...");
                        // dumpDeferred() sets a single alarm only while no deferred dump is
                        // pending; otherwise it just marks a dump for later.
                        dumpDeferred();
                    }
                }
            }
        }
        else
        {
            L.d("dumpNow(): scheduling dump for later (state == %s)", mState.toString());
            mScheduleDumpForLater = true;
        }
        return result;
    }
    
    public void scheduleRepeatingDump()
    {
        L.d("Scheduling repeating dump...");
        PendingIntent pi = getRepeatingScheduledDumpPendingIntent();
        AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // First alarm fires one minute after scheduling, then every mDumpTimeThresholdMs; it wakes
        // the device.
        mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + INITIAL_REPEATING_DUMP_ALARM_DELAY_MS, mDumpTimeThresholdMs, pi);
    }
    
    private PendingIntent getRepeatingScheduledDumpPendingIntent()
    {
        Intent intent = new Intent("com.norrolio.gameconsole.alarm.START_LOG_SHIPPING_FROM_REPEATING");
        intent.setPackage(mContext.getPackageName());
        // FLAG_UPDATE_CURRENT reuses the same PendingIntent, so scheduling again replaces the
        // previous repeating alarm instead of adding a second one.
        return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public synchronized void dumpDeferred()
    {
        // mWasDumpDeferred is cleared only by enableDeferredDump(), called after each upload
        // attempt, so at most one deferred alarm is set per upload cycle.
        if (mState == State.ACTIVE && !mWasDumpDeferred)
        {
            L.d("dumpDeferred() starting alarm for future dump in %d seconds", mDeferredDumpDelayMs / 1000);
            PendingIntent pi = getDeferredDumpPendingIntent();
            AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                    + mDeferredDumpDelayMs, pi);
            mWasDumpDeferred = true;
        }
        else
        {
            // Covers calls while inactive, while uploading, or with an alarm already pending;
            // upload() turns the flag into a new deferred dump once it finishes.
            mScheduleDumpForLater = true;
        }
    }
    
    private PendingIntent getDeferredDumpPendingIntent()
    {
        Intent intent = new Intent("com.norrolio.gameconsole.alarm.START_LOG_SHIPPING_FROM_DEFERRED");
        intent.setPackage(mContext.getPackageName());
        // FLAG_CANCEL_CURRENT replaces any earlier deferred intent, and FLAG_ONE_SHOT lets it fire
        // once.
        return PendingIntent.getBroadcast(mContext, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public void upload() 
    {
        synchronized (mUploadSync)
        {
            // DUMPING marks an upload in progress; a second upload() call returns at once instead
            // of sending the same file twice. An inactive logger has nothing to upload. The state
            // moves under the logger's lock, as activate() and deactivate() move it.
            if (!moveState(State.ACTIVE, State.DUMPING))
            {
                L.e("Cannot upload, busy or inactive for now...");
            }
            else
            {
                try
                {
                    L.d("upload() Uploading file...");
                    boolean uploadResult = mSyncUploader.upload(mShippableLogFile);
                    if (uploadResult)
                    {
                        L.d("upload() Shippable Log Upload done!");
                        if (sDebug)
                        {
                            // In debug mode the uploaded file is kept under a name prefixed with
                            // the current time, so each upload leaves its own copy.
                            String newShippableLogFileName = System.currentTimeMillis() + "_" + mShippableLogFileName;
                            if (mShippableLogFile.renameTo(FileUtils.getFile(mContext, newShippableLogFileName, false)))
                            {
                                L.d("upload() debug mode, renaming %s to %s", mShippableLogFileName, newShippableLogFileName);
                            }
                            else
                            {
                                L.e("upload() debug mode, RENAME FAILED %s to %s", mShippableLogFileName, newShippableLogFileName);
                            }
                        }
                        else
                        {
                            mShippableLogFile.delete();
                        }
                        resetDumpDeferredDelay();
                    }
                    else 
                    {
                        L.e("upload() Shippable Log Upload FAILED!");
                        mScheduleDumpForLater = true;
                    }
        
                    // Reopens deferred dumping, and ends DUMPING, before the pending-dump check
                    // below, so that dumpDeferred() can set a fresh alarm.
                    moveState(State.DUMPING, State.ACTIVE);
                    enableDeferredDump();
                    
                    // Regardless if we successfully uploaded the file, if there is another pending
                    // dump attempt scheduled, schedule it.
                    if (mScheduleDumpForLater)
                    {
                        mScheduleDumpForLater = false;
                        dumpDeferred();
                    }
                    
                    // If upload failed, then delay the upload further.
                    if (!uploadResult)
                    {
                        penalizeDumpDeferredDelay("due to upload failure");
                    }
                }
                finally
                {
                    // Restores ACTIVE even if the uploader throws, so later dumps and uploads are
                    // not blocked for good; a deactivate() during the upload stays.
                    moveState(State.DUMPING, State.ACTIVE);
                }
            }
        }
    }

    private synchronized boolean moveState(State from, State to)
    {
        if (mState != from)
        {
            return false;
        }
        mState = to;
        return true;
    }

    public void penalizeDumpDeferredDelay(String reason)
    {
        // Multiply delay by ten until we hit 1 day.
        mDeferredDumpDelayMs *= 10;
        if (mDeferredDumpDelayMs >= DAY_MS)
        {
            mDeferredDumpDelayMs = DAY_MS;
        }
        // commit() writes synchronously so the stored delay matches the field before the next
        // activation reads it back.
        mSharedPrefs.edit().putInt(PREF_DEFERRED_DUMP_DELAY_MS, mDeferredDumpDelayMs).commit();
        L.d("Future deferredDump() call is penalized. Alarm interval will be: %d seconds. (penalty reason: %s)",
                mDeferredDumpDelayMs / 1000, reason);
    }

    public void resetDumpDeferredDelay()
    {
        mDeferredDumpDelayMs = INITIAL_DEFERRED_DELAY_MS;
        mSharedPrefs.edit().putInt(PREF_DEFERRED_DUMP_DELAY_MS, mDeferredDumpDelayMs).commit();
        L.d("Deferred dump delay reset to %d seconds", mDeferredDumpDelayMs / 1000);
    }

    private final Object mWriterLock = new Object();
    private final Object mUploadSync = new Object();
    private FilePref mSharedPrefs;
    private ScheduledExecutorService mExecutor = null;

    public void forceFlush()
    {
        if (mWriter != null) {
            try {
                mWriter.flush();
            } catch (IOException e) {
                L.e(e, "Unable to flush writer");
            }
        }
    }

    public static LogLevel fromAndroidLogLevel(int androidLogLevel)
    {
        switch (androidLogLevel)
        {
        case android.util.Log.VERBOSE:
            return LogLevel.VERBOSE;
        case android.util.Log.DEBUG:
            return LogLevel.DEBUG;
        case android.util.Log.INFO:
            return LogLevel.INFO;
        case android.util.Log.WARN:
            return LogLevel.WARN;
        case android.util.Log.ERROR:
            return LogLevel.ERROR;
        case android.util.Log.ASSERT:
            return LogLevel.ASSERT;
        default:
            // Levels not known here map to ASSERT.
            return LogLevel.ASSERT;
        }
    }

    public static int toAndroidLogLevel(LogLevel logLevel)
    {
        switch (logLevel)
        {
        case VERBOSE:
            return android.util.Log.VERBOSE;
        case DEBUG:
            return android.util.Log.DEBUG;
        case INFO:
            return android.util.Log.INFO;
        case WARN:
            return android.util.Log.WARN;
        case ERROR:
            return android.util.Log.ERROR;
        case ASSERT:
            return android.util.Log.ASSERT;
        default:
            return android.util.Log.ASSERT;
        }
    }
    
    private final Runnable mCheckSizeAndDump = new Runnable()
    {
        @Override
        public synchronized void run()
        {
            // The runnable synchronizes on itself, not on the logger, so it can run at the same
            // time as log(), dumpNow() or deactivate(), which replace or clear the writer and the
            // file: each is read once. dumpDeferred() takes the logger lock separately.
            BufferedWriter writer = mWriter;
            File activeLogFile = mActiveLogFile;
            if (writer != null && activeLogFile != null)
            {
                try
                {
                    writer.flush();
                }
                catch (IOException e)
                {
                    L.e(e, "Unable to flush writer");
                }
                long size = activeLogFile.length();
                // Start a dump if we exceeded the threshold.
                if (size > mDumpSizeThresholdBytes)
                {
                    // The trigger message is logged only for the first crossing; later checks call
                    // dumpDeferred() again, which just marks a dump for later.
                    if (!mWasDumpDeferred)
                    {
                        L.d("Trigger: size threshold reached! (size: %d bytes, threshold: %d bytes)",
                                size, mDumpSizeThresholdBytes);
                    }
                    dumpDeferred();
                }
            }
        }        
    };

    public void enableDeferredDump()
    {
        mWasDumpDeferred = false;
    }
}
