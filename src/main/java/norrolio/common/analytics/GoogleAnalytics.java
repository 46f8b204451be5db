/*
 * Sends analytics page views through a lazily started GoogleAnalyticsTracker session, and also
 * writes each tracked view to RemoteLogger. init only stores the application, track id, dispatch
 * interval and debug flag. The first call that reaches lazyInit starts the session, so init must
 * run first or that call throws. Page paths have their leading slashes removed. They are then
 * prefixed with a game id or "dalrodex", formatted, and tracked. sTestMode keeps formatting and
 * local logging but skips the tracker, the remote logger and lazy start.
 */
package norrolio.common.analytics;

import android.app.Application;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.concurrent.locks.ReentrantLock;

import norrolio.common.DalrodexSdk;
import norrolio.common.logger.RemoteLogger;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.L;

public class GoogleAnalytics {

    /**
     * Null until init; while null, lazyInit throws and both prefixed page-view reporters drop
     * their view silently.
     */
    private static Application sApp;
    private static String TRACK_ID;
    /**
     * Holds the last referrer given to setReferrer while a tracker existed; null before that.
     */
    private static String sReferrer;
    private static int DISPATCH_INTERVAL;
    private static boolean mDebug;
    /**
     * When true, reportAnalyticsPageView never calls lazyInit, the tracker or the remote logger,
     * so tests need no session.
     */
    public static boolean sTestMode;

    /**
     * Volatile so the unlocked first check in lazyInit sees a tracker only after its session was
     * started and configured.
     */
    private static volatile GoogleAnalyticsTracker sTracker;
    private static final ReentrantLock sLazyInitLock = new ReentrantLock();

    /**
     * Calling this again after a session has started does not restart it, because lazyInit builds
     * a tracker only while sTracker is null.
     */
    public static void init(Application app, String trackId, int dispatchInterval, boolean debug) {
        sApp = app;
        TRACK_ID = trackId;
        DISPATCH_INTERVAL = dispatchInterval;
        mDebug = debug;
    }

    /**
     * Double-checked creation under a lock so concurrent first callers start only one session;
     * sTracker is published only once its session has started, so a caller that passes the
     * outer check never tracks through an unstarted tracker.
     */
    private static void lazyInit() {
        if (sApp == null) {
            throw new RuntimeException("mApp is null! call init() first!");
        }

        if (sTracker == null) {

            sLazyInitLock.lock();
            try {
                if (sTracker == null) {
                    GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
                    tracker.startNewSession(TRACK_ID, DISPATCH_INTERVAL, sApp);
                    tracker.setDebug(mDebug);
                    tracker.setDryRun(false);
                    sTracker = tracker;
                }
            } finally {
                sLazyInitLock.unlock();
            }
        }
    }

    /**
     * Starts the session if needed, remembers the referrer and returns the tracker's own result;
     * returns false without remembering anything if no tracker exists.
     */
    public static boolean setReferrer(String referrerString) {
        lazyInit();

        boolean res = false;
        if (sTracker != null) {
            sReferrer = referrerString;
            res = sTracker.setReferrer(referrerString);
        }
        return res;
    }

    public static String getReferrer() {
        return sReferrer;
    }

    /**
     * pageView must be non-null. Example: "//Menu" with shortened package id g is tracked as
     * "/game_g/Menu" before the final slash strip.
     */
    public static void reportGameAnalyticsPageView(String pageView) {
        // Strip leading slashes
        while (pageView.indexOf('/') == 0) {
            pageView = pageView.substring(1);
        }
        if (sApp != null) {
            String gameid = AndroidUtils.getShortenedPackageName(sApp.getPackageName());
            reportAnalyticsPageView("/game_%s/%s", gameid, pageView);
        }
    }

    /**
     * Uses the same slash stripping as the game variant but a "/<id>/PS2/" prefix, so "Shop"
     * becomes "/<id>/PS2/Shop".
     */
    public static void reportDalrodexAnalyticsPageView(String pageView) {
        while (pageView.indexOf('/') == 0) {
            pageView = pageView.substring(1);
        }
        if (sApp != null) {
            String gameid = AndroidUtils.getShortenedPackageName(sApp.getPackageName());
            // In standalone mode the path prefix is "dalrodex" instead of the game id.
            if (DalrodexSdk.isStandalone(sApp)) {
                gameid = "dalrodex";
            }
            reportAnalyticsPageView("/%s/PS2/%s", gameid, pageView);
        }
    }

    /**
     * The formatted path loses all leading slashes, so "/game_g/Menu" is tracked as "game_g/Menu"
     * and logged as "track:/game_g/Menu". An empty result is dropped, and a null resource does
     * nothing beyond lazy start.
     */
    public static void reportAnalyticsPageView(String resource, Object... objects) {
        if (!sTestMode) {
            lazyInit();
        }
        if (resource != null) {
            String formatted = AndroidUtils.usFormat(resource, objects);
            while (formatted.indexOf('/') == 0) {
                formatted = formatted.substring(1);
            }
            if (formatted.length() == 0) {
                return;
            }
            if (L.isEnabled()) {
                L.d("track:/" + formatted);
            }
            // This guard matches the skipped lazyInit above; in test mode sTracker may still be
            // null here.
            if (!sTestMode) {
                sTracker.trackPageView(formatted);
                reportToRemoteLogger(formatted);
            }
        }
    }

    /**
     * Builds "track:/" + event, plus "/" + arg for each extra argument, and logs it at INFO, then
     * dumps RemoteLogger's deferred entries. Only one leading slash is removed here; the caller in
     * this class has already stripped all of them.
     */
    private static void reportToRemoteLogger(String event, Object... args) {
        lazyInit();

        StringBuilder sb = new StringBuilder();

        if (event == null || event.length() == 0) {
            if (L.isEnabled()) {
                L.e("Got an empty or null event!");
            }
            return;
        }
        if (event.startsWith("/")) {
            event = event.substring(1);
        }

        sb.setLength(0);
        sb.append("track:/");
        sb.append(event);
        for (int i = 0; i < args.length; i++) {
            sb.append("/");
            sb.append(args[i]);
        }
        RemoteLogger.getInstance().log(RemoteLogger.LogLevel.INFO, null, sb.toString(), null, true);
        RemoteLogger.getInstance().dumpDeferred();
    }

    /**
     * Returns false without calling the tracker when no tracker exists.
     */
    public static boolean setCustomVar(int position, String name, String value) {
        lazyInit();
        return sTracker != null ? sTracker.setCustomVar(position, name, value) : false;
    }
}
