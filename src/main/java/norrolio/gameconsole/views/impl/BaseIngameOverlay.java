/*
 * Builds an in-game notification overlay once and reuses it until it is closed. createView
 * inflates the subclass's layout, reads the mission count, the level-up flag and the room from the
 * parameters bundle, and shows or hides the two badges. Every button, and the back key, closes the
 * view through closeView, and each close callback clears the cached view so the next createView
 * inflates it again. Subclasses supply the layout id, per-display setup and the action after
 * closing.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import norrolio.common.DalrodexSdk;
import norrolio.common.analytics.GoogleAnalytics;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.MoDi;
import norrolio.gameconsole.services.IAwardsManager;

public abstract class BaseIngameOverlay extends AbstractOverlay {

	/**
	 * Cached inflated overlay; null means the next createView rebuilds everything.
	 */
	private View mView;
	private ImageButton mExit, mLevelIcon, mMissionsIcon;
	private Button mActionButton;
	private ImageView mMissionBadgeIcon, mlevelBadgeIcon;
	private TextView mMissionBadgeText, mlevelBadgeText;
	protected Context mContext;
	
	/**
	 * Read from the parameters bundle on each rebuild and included in every analytics URL.
	 */
	protected int mRoom;
	protected boolean mIsLevelUp;
	protected int mMissionsCounter;

	@Override
	public final View createView(Context context, Bundle parameters) {

		// Only a build after a close does this work; later calls reuse the same view but still
		// report "Display" and run specificCreateView each time.
		if (mView == null) {

			// Must be set before initViews, which resolves ids and the injector through mContext.
			mContext = context;
			notifyOnCreate(parameters);
			mView = LayoutInflater.from(context).inflate(getOverlayResourceId(), null);
			initViews();
			// Bundle returns 0 and false for absent keys, so missing keys hide both badges.
			mMissionsCounter = parameters.getInt("MissionUnlockedFilePref");
			mIsLevelUp = parameters.getBoolean("LevelUpFilePref");
			mRoom = parameters.getInt("Room");

			// Ids are looked up by name at runtime, so the layout must contain all four or the
			// visibility calls below fail on null.
			mMissionBadgeIcon = (ImageView) mView.findViewById(context.getResources().getIdentifier("overlay_notification_counter",
					"id", context.getPackageName()));
			mlevelBadgeIcon = (ImageView) mView.findViewById(context.getResources().getIdentifier("overlay_level_counter",
					"id", context.getPackageName()));
			mMissionBadgeText = (TextView) mView.findViewById(context.getResources().getIdentifier(
					"overlay_notification_counterText", "id", context.getPackageName()));
			mlevelBadgeText = (TextView) mView.findViewById(context.getResources().getIdentifier("overlay_level_counterText", "id",
					context.getPackageName()));

			// A count of 3 shows the text "3"; zero or negative hides the badge, and INVISIBLE
			// keeps its layout space.
			if (mMissionsCounter > 0) {
				mMissionBadgeIcon.setVisibility(View.VISIBLE);
				mMissionBadgeText.setVisibility(View.VISIBLE);
				mMissionBadgeText.setText(mMissionsCounter + "");
			} else {
				mMissionBadgeIcon.setVisibility(View.INVISIBLE);
				mMissionBadgeText.setVisibility(View.INVISIBLE);
			}

			// The level badge text is left as the layout defines it; only visibility changes.
			if (mIsLevelUp) {
				mlevelBadgeIcon.setVisibility(View.VISIBLE);
				mlevelBadgeText.setVisibility(View.VISIBLE);
			} else {
				mlevelBadgeIcon.setVisibility(View.INVISIBLE);
				mlevelBadgeText.setVisibility(View.INVISIBLE);
			}
		}

		reportAnalyticsEvent("Display");
		specificCreateView(mView);
		return mView;
	}

	/**
	 * Reports a page view whose path encodes the overlay state, e.g. action "Close", 2 missions,
	 * level-up true, 150 XP, room 4 gives
	 * "overlay:Level_up/event:Close/mission_notification:2/level_notification:true/xp:150/room:4".
	 */
	protected void reportAnalyticsEvent(String action) {

		String overlayName = "Level_up";

		// Only MissionCompletedOverlay instances and their subclasses are named "Missions"; every
		// other overlay is "Level_up".
		if (this instanceof MissionCompletedOverlay) {
			overlayName = "Missions";
		}

		// XP is fetched fresh from the injected awards manager on each report, not stored.
		IAwardsManager awardsManager = MoDi.getInjector(mContext).getInstance(IAwardsManager.class);

		String url = AndroidUtils.usFormat("overlay:%s/event:%s/mission_notification:%d/level_notification:%b/xp:%d/room:%d", overlayName, action,
				mMissionsCounter, mIsLevelUp, awardsManager.getExperiencePoints(), mRoom);
		GoogleAnalytics.reportDalrodexAnalyticsPageView(url);
	}

	private void initViews() {

		mExit = (ImageButton) mView.findViewById(mContext.getResources().getIdentifier("close_btn", "id", mContext.getPackageName()));
		mExit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeView(mView, null, new Runnable() {
					public void run() {
						reportAnalyticsEvent("Close");
						mView = null;// for proper recreation
					}
				});
			}
		});

		mActionButton = (Button) mView.findViewById(mContext.getResources().getIdentifier("lup_ok", "id", mContext.getPackageName()));
		mActionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The catalog opens before closing; this callback runs onActionButton instead of
				// reporting an analytics event.
				showCatalog();

				closeView(mView, null, new Runnable() {
					public void run() {
						onActionButton();
						mView = null;
					}
				});
			}
		});

		mView.setFocusableInTouchMode(true);
		mView.requestFocus();
		// Focus in touch mode lets this view receive the back key, which closes the overlay the
		// same way as the exit button. Both the press and the release are consumed; only the
		// release clicks exit, so one press closes the overlay once.
		mView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						mExit.performClick();
					}
					handled = true;
				}
				return handled;
			}
		});

		mLevelIcon = (ImageButton) mView.findViewById(mContext.getResources().getIdentifier("level_notification_icon", "id",
				mContext.getPackageName()));
		mLevelIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				showCatalog();

				closeView(mView, null, new Runnable() {
					public void run() {
						reportAnalyticsEvent("Level_icon");
						mView = null;// for proper recreation
					}
				});
			}
		});

		mMissionsIcon = (ImageButton) mView.findViewById(mContext.getResources().getIdentifier("mission_notification_icon", "id",
				mContext.getPackageName()));
		mMissionsIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				showCatalog();
				closeView(mView, null, new Runnable() {
					public void run() {
						reportAnalyticsEvent("Missions_icon");
						mView = null;// for proper recreation
					}
				});
			}
		});
	}

	private void showCatalog() {

		Bundle extras = new Bundle();
		// Tags the catalog launch as coming from an overlay.
		extras.putString("norrolio.gameconsole.services.SocialServiceFactory.LAUNCH_EVENT_KEY", "launchEvent_overlay");

		DalrodexSdk.showCatalog(mContext, extras);
	}

	// abstract methods
	protected abstract void specificCreateView(View view);

	/**
	 * Layout inflated once per build; it must hold every id looked up by name here.
	 */
	protected abstract int getOverlayResourceId();

	/**
	 * Runs only after the action button's close completes.
	 */
	protected abstract void onActionButton();
}
