/*
 * Decides whether to show a level-up or mission-completed overlay and attaches it on top of an
 * activity's content. Counters in the "overlays_prefs" file are the state shared between methods:
 * the increase methods raise the award counts, resetStats zeroes them, and showOverlay compares
 * them with the "seen" counts to pick at most one overlay per call. Overlays report back through
 * the shared OverlayListener, which records visible overlays and their bundles so onCreate can
 * rebuild their views in a new activity. A one-permit semaphore lets callers mark a badge unlock
 * as in progress.
 */
package norrolio.gameconsole.views.impl;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import norrolio.common.analytics.GoogleAnalytics;
import norrolio.common.utils.FilePref;
import norrolio.common.utils.Inject;
import norrolio.common.utils.L;
import norrolio.gameconsole.views.Overlay;
import norrolio.gameconsole.views.OverlayManager;

public class OverlayManagerImpl implements OverlayManager {
    /**
     * Filled only by OverlayListener.onShow and emptied by onClose; while it holds any entry,
     * showOverlay refuses to show another overlay.
     */
    private final HashMap<Overlay, Bundle> mVisibleOverlaysToCreationBundles = new HashMap<Overlay, Bundle>();
    /**
     * One listener instance is shared by every overlay, so each showOverlay call replaces the
     * close callback that a still-open overlay would run.
     */
    private final OverlayListener mOverlayListener = new OverlayListener();
    private final Context mContext;
    /**
     * A single permit: a second unlockingBadge(true) blocks until unlockingBadge(false) releases
     * it.
     */
    private final Semaphore mIsBadgeUnlocking = new Semaphore(1);

    @Inject
    public OverlayManagerImpl(Context context) {
        mContext = context;
    }

    /**
     * Rebuilds each overlay still recorded as visible from its saved creation bundle and attaches
     * it to the given activity, as when the activity is recreated.
     */
    @Override
    public void onCreate(Activity overlaysParent) {
        for (Map.Entry<Overlay, Bundle> entry : mVisibleOverlaysToCreationBundles.entrySet()) {
            addOverlayLayout(overlaysParent, entry.getKey().createView(overlaysParent, entry.getValue()));
        }
    }

    @Override
    public boolean showOverlay(Activity overlayParent, Runnable onCloseCallback, int room) {
        // Reported on every call, including calls that end up showing nothing.
        GoogleAnalytics.reportDalrodexAnalyticsPageView("overlay/event:Triggered");
        // don't show overlays if other overlays are open
        if (mVisibleOverlaysToCreationBundles.size() > 0){
            return false;
        }

        DalrodexOverlayType overlayType = DalrodexOverlayType.None;
        // Read fresh each call, so counts raised by increaseNumLevelUps or
        // increaseNumUnlockedMissions since the last call are seen here.
        FilePref prefs = new FilePref(overlayParent, "overlays_prefs");
        // retrieve the number of missions completed
        int nMissionUnlocked = prefs.getInt("MissionUnlockedFilePref", 0);
        // retrieve the number of the levels up
        int nLevelUp = prefs.getInt("LevelUpFilePref", 0);
        // Total of level-ups plus missions as stored by the last call that got past the early
        // return below.
        int nPrevNumAwards = prefs.getInt("PrevNumAwards", 0);
        // no change from previous state, and no award of an earlier change is still unseen
        if (nPrevNumAwards == (nMissionUnlocked + nLevelUp)
                && prefs.getInt("LevelUpSeenFilePref", 0) >= nLevelUp
                && prefs.getInt("MissionUnlockedSeenFilePref", 0) >= nMissionUnlocked) {
            return false;
        }
        // if values have changed, update the previous state
        prefs.edit().putInt("PrevNumAwards", nMissionUnlocked + nLevelUp).commit();

        // These hold the seen count from before this call's increment, so the comparisons below
        // still treat the award being marked now as unseen.
        int nLevelSeen = 0;
        int nMissionSeen = 0;
        if (nLevelUp > 0) {
            if (prefs.contains("LevelUpSeenFilePref")) {
                nLevelSeen = prefs.getInt("LevelUpSeenFilePref", 0);
                // Marks one more level-up as seen per call. With nLevelUp 2 and 1 stored,
                // nLevelSeen is 1, the store becomes 2, and 2 - 1 > 0 picks LevelUp.
                if (nLevelUp - nLevelSeen > 0) {
                    prefs.edit().putInt("LevelUpSeenFilePref", nLevelSeen + 1).commit();
                }
            } else {
                // The first time, the key is absent: one level-up is marked seen while nLevelSeen
                // stays 0, so this call still shows it.
                prefs.edit().putInt("LevelUpSeenFilePref", 1).commit();
            }
        }
        // an unseen level up is shown first
        if (nLevelUp - nLevelSeen > 0) {
            // as it seems we levelled up, first priority
            overlayType = DalrodexOverlayType.LevelUp;
        }
        else {
            // as it seems we unlocked some mission, second priority
            if (nMissionUnlocked > 0) {
                // Missions are only marked seen on calls where no level-up is shown. With 1
                // level-up and 1 mission and no seen keys, the first call shows LevelUp, and the
                // next call passes the early return because mission seen is 0, then stores 1 and
                // shows MissionCompleted.
                if (prefs.contains("MissionUnlockedSeenFilePref")) {
                    nMissionSeen = prefs.getInt("MissionUnlockedSeenFilePref", 0);
                    if (nMissionUnlocked - nMissionSeen > 0) {
                        prefs.edit().putInt("MissionUnlockedSeenFilePref", nMissionSeen + 1).commit();
                    }
                } else {
                    prefs.edit().putInt("MissionUnlockedSeenFilePref", 1).commit();
                }
                // did we show this mission before we unlocked a new one?
                if (nMissionUnlocked - nMissionSeen > 0) {
                    overlayType = DalrodexOverlayType.MissionCompleted;
                } else {
                    overlayType = DalrodexOverlayType.None;
                }
            } else {
                overlayType = DalrodexOverlayType.None;
            }
        }

        View overlayView = null;
        switch (overlayType) {
            case MissionCompleted:
                // The mission overlay is told whether any level-up has ever been counted, not
                // whether one was shown on this call.
                overlayView = initMissionCompletedOverlay(overlayParent, nMissionUnlocked, nLevelUp > 0, onCloseCallback, room);
                break;
            case LevelUp:
                overlayView = initLevelUpOverlay(overlayParent, nMissionUnlocked, onCloseCallback, room);
                break;
            default:
                break;
        }

        // The view stays null when the type is None, and the method then returns false without
        // attaching anything.
        if (overlayView != null) {
            addOverlayLayout(overlayParent, overlayView);
            return true;
        }

        return false;
    }

    /**
     * Sets the caller's close callback on the shared listener and registers that listener before
     * the view is created. The bundle carries the mission count, the room and a level-up flag of
     * true.
     */
    private View initLevelUpOverlay(Activity overlayParent, int nMissionUnlocked, Runnable onCloseCallback, int room) {
        LevelUpOverlay lvlUpOverlay = new LevelUpOverlay();
        Bundle lvlUpBundle = new Bundle();
        mOverlayListener.setOnCloseCallback(onCloseCallback);
        lvlUpBundle.putInt("MissionUnlockedFilePref", nMissionUnlocked);
        lvlUpBundle.putInt("Room", room);
        lvlUpBundle.putBoolean("LevelUpFilePref", true);
        lvlUpOverlay.addListener(mOverlayListener);
        return lvlUpOverlay.createView(overlayParent, lvlUpBundle);
    }

    /**
     * Builds the mission overlay the same way as the level-up one, passing the caller's level-up
     * flag instead of a fixed true.
     */
    private View initMissionCompletedOverlay(Activity overlayParent, int nMissionUnlocked, boolean lvlUp, Runnable onCloseCallback, int room) {
        MissionCompletedOverlay missionOverlay = new MissionCompletedOverlay();
        Bundle missionBundle = new Bundle();
        mOverlayListener.setOnCloseCallback(onCloseCallback);
        missionBundle.putInt("MissionUnlockedFilePref", nMissionUnlocked);
        missionBundle.putBoolean("LevelUpFilePref", lvlUp);
        missionBundle.putInt("Room", room);
        missionOverlay.addListener(mOverlayListener);
        return missionOverlay.createView(overlayParent, missionBundle);
    }

    /**
     * Adds the overlay view as the last child of the FrameLayout that must be the first child of
     * the activity's content view, then starts the show animation and blocks touches.
     */
    private void addOverlayLayout(Activity overlaysActivity, View overlayView) {
        // Throws IllegalStateException when that first child is not a FrameLayout, so this must
        // run after the layout has been set up.
        View topMostChild = ((ViewGroup) overlaysActivity.findViewById(android.R.id.content)).getChildAt(0);
        if (!(topMostChild instanceof FrameLayout)) {
            throw new IllegalStateException("DalrodexSdk's setContentView was not called, did you call setContentView manually? or invoked this method before calling DalrodexSdk.setContentView?");
        }
        ViewParent currentOverlayParent = overlayView.getParent();
        // A view that already has a parent, such as one restored through onCreate, must be
        // detached first, because Android's addView throws if the child has a parent.
        if (currentOverlayParent != null)
            ((ViewGroup) currentOverlayParent).removeView(overlayView);
        overlayView.setFocusable(true);
        overlayView.setFocusableInTouchMode(true);
        ((FrameLayout) topMostChild).addView(overlayView);
        // The animation resource is found by name at runtime in the host package rather than
        // through a compiled resource constant.
        Animation anim = AnimationUtils.loadAnimation(overlaysActivity, mContext.getResources().getIdentifier("show_overlay", "anim", mContext.getPackageName()));
        overlayView.startAnimation(anim);

        // Consuming every touch keeps taps on the overlay from reaching the views beneath it.
        overlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //Prevent clicking on overlay
                return true;
            }
        });
    }

    /**
     * Read-modify-write of the counter; the next showOverlay call sees the sum differ from
     * PrevNumAwards and looks for an unseen award.
     */
    @Override
    public void increaseNumUnlockedMissions() {
        FilePref prefs = new FilePref(mContext, "overlays_prefs");
        int nMissionUnlocked = prefs.getInt("MissionUnlockedFilePref", 0);
        prefs.edit().putInt("MissionUnlockedFilePref", nMissionUnlocked + 1).commit();
    }

    /**
     * Same pattern as missions: one more level-up that showOverlay will count as unseen.
     */
    @Override
    public void increaseNumLevelUps() {
        FilePref prefs = new FilePref(mContext, "overlays_prefs");
        int nLevelUp = prefs.getInt("LevelUpFilePref", 0);
        prefs.edit().putInt("LevelUpFilePref", nLevelUp + 1).commit();
    }

    /**
     * Writes zeros instead of removing keys, so afterwards contains() is true for the seen keys
     * and showOverlay reads 0 from them rather than taking the first-time branch.
     */
    @Override
    public void resetStats() {
        FilePref prefs = new FilePref(mContext, "overlays_prefs");

        prefs.edit().putInt("MissionUnlockedFilePref", 0)
                .putInt("LevelUpFilePref", 0)
                .putInt("LevelUpSeenFilePref", 0)
                .putInt("MissionUnlockedSeenFilePref", 0)
                .putInt("PrevNumAwards", 0).commit();
    }

    /**
     * Passing true takes the single permit and passing false returns it, so the calls are meant to
     * be paired.
     */
    @Override
    public void unlockingBadge(boolean isUnlocking) {
        if(isUnlocking) {
            try {
                mIsBadgeUnlocking.acquire();
            } catch (InterruptedException e) {
                // An interrupted wait is only logged, and the method returns without holding the
                // permit.
                L.e(e,"Interrupted exception while unlocking badge");
            }
        } else {
            mIsBadgeUnlocking.release();
        }
    }

    /**
     * Keeps the visible-overlay map in step with overlay show and close events and runs the
     * caller's close callback.
     */
    private class OverlayListener implements Overlay.Listener {
        private Runnable mOnCloseCallback;

        public void setOnCloseCallback(Runnable callback) {
            mOnCloseCallback = callback;
        }

        @Override
        public void onShow(Bundle b, Overlay overlay) {
            // Stores the overlay's bundle so onCreate can recreate its view later.
            mVisibleOverlaysToCreationBundles.put(overlay, b);
        }

        @Override
        public void onClose(Bundle b, Overlay overlay) {
            // The overlay leaves the map before the callback runs, so a showOverlay call made from
            // the callback is not refused for this overlay.
            mVisibleOverlaysToCreationBundles.remove(overlay);
            if (mOnCloseCallback != null) { mOnCloseCallback.run(); }
            overlay.removeListener(this);
        }
    }
}
