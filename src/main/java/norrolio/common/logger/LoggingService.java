package norrolio.common.logger;

import android.app.IntentService;
import android.content.Intent;

import norrolio.common.MonitoredWakeLock;
import norrolio.common.utils.L;

/**
 * A Service implementation for shipping the Logger's logs.<br/>
 * Shipping the logs will be done from a worker thread.
 * This service will acquire the service_wake_lock for the duration of its lifetime.
 */
public class LoggingService extends IntentService {

	/**
	 * Name given to the worker thread that IntentService runs onHandleIntent() on.
	 */
	private static final String WORKER_THREAD_NAME = "LoggingServiceWorkerThread";

	public static final String WAKELOCK_NAME = "norrolio.common.logger.LoggingService.WakeLock";
	public static final String LOG_FILE_NAME_BUNDLED_EXTRA_KEY = "shippable.log.filename";

    public static final String LOGGER_SERVICE_ACTION = "com.norrolio.gameconsole.logger.START_LOGGER_SERVICE";

	private MonitoredWakeLock mWakeLock = null;

    public LoggingService() {
		super(WORKER_THREAD_NAME);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// One lock for the service, reference counted: each start acquires it once and each handled
		// intent releases it once, so it is held until the last queued upload is done.
		if (mWakeLock == null) {
			mWakeLock = new MonitoredWakeLock(this, WAKELOCK_NAME);
			mWakeLock.setReferenceCounted(true);
		}

        // We should have a wakelock until we complete our work - since this service is invoked from a receiver,
        // we will acquire a wakelock until we are sure the logs have been uploaded to the server.
		mWakeLock.acquire();
		super.onStart(intent, startId);
	}


	/*
	 *  Will handle async log uploading.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// The release is in finally so that an upload that throws still lets the device sleep.
		try{
            L.d("LoggingService - Starting.");
            RemoteLogger.getInstance().upload();
		}finally{
            // Release the wake lock granted to us on this service onStart.
			mWakeLock.release();
		}
    }

}
