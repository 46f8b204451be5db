/*
 * Runs the shared behaviour of an award dialog controller: analytics page views, the Next and Back
 * buttons, and sharing a post through a social network. A close listener and a next listener, set
 * by the owner, are told about Next, Back and the end of the message chain. Share creates the
 * social network on first use, logs in if needed, then calls the subclass's specificFacebookPost,
 * which posts through postToFacebook. The activity listener registered in
 * setActivityControlProvider forwards activity results to that same social network so a login can
 * finish.
 */
package norrolio.gameconsole.controllers.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.util.HashMap;

import norrolio.common.DalrodexSdk;
import norrolio.common.analytics.GoogleAnalytics;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.L;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.controllers.AwardDialogController;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.social.SocialNetwork;
import norrolio.gameconsole.social.SocialNetworkAsyncResponseListener;
import norrolio.gameconsole.social.SocialNetworkError;
import norrolio.gameconsole.views.AwardDialogView;
import norrolio.gameconsole.views.OverlayManager;

public abstract class AbstractAwardDialogController<TView extends AwardDialogView> implements AwardDialogController<TView>{

	private ActivityControlProvider mActivityControlProvider;

	private OnCloseListenener mOnCloseListener;

	private final OverlayManager mOverlayManager;

	private final IAwardsManager mAwardsManager;

	/**
	 * Set in onCreate when the bundled launch event is the overlay event; it changes the ref part
	 * of every analytics page view.
	 */
	private boolean mIsLaunchEventOverlay;

	private String mAnalyticsDialogType;

	private NextButtonClickListener mNextButtonClickListener;

	/**
	 * Created lazily on the first Share click and then reused; the activity-result listener and
	 * postToFacebook both use this one instance.
	 */
	private SocialNetwork mSocialNetwork = null;

	protected enum AnalyticsEventType {
		Display, Next, Share, Close;
	}

	public AbstractAwardDialogController(Context context, OverlayManager overlayManager, IAwardsManager awardsManager, String analyticsDialogType) {
		mOverlayManager = overlayManager;
		mAwardsManager = awardsManager;
		mAnalyticsDialogType = analyticsDialogType;
	}

	@Override
	public void onCreate(Bundle creationArgs) {
		// onCreate runs again each time the owning controller starts this dialog, so the overlay
		// stats are reset per dialog shown.
		mOverlayManager.resetStats();

		String launchEvent = creationArgs.getString(DalrodexSdk.BUNDLED_LAUNCH_EVENT_KEY);
		mIsLaunchEventOverlay = DalrodexSdk.LAUNCH_EVENT_OVERLAY.equals(launchEvent);
	}

	@Override
	public void onDestroy() {
	}


	@Override
	public void setActivityControlProvider(ActivityControlProvider provider) {
		mActivityControlProvider  = provider;
		provider.addListener(mActivityControlProviderListener);

	}

	/**
	 * Returns false for keys and menus so they are not consumed here; only activity results are
	 * passed on, to the social network if one exists.
	 */
	private ActivityControlProvider.Listener mActivityControlProviderListener = new ActivityControlProvider.Listener() {
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			return false;
		}
		
		@Override
		public boolean onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, MenuInflater menuInflater) {
			return false;
		}

		@Override
		public boolean onContextItemSelected(MenuItem item) {
			return false;
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (mSocialNetwork != null) {
				mSocialNetwork.onActivityResult(requestCode, resultCode, data);
			}
		}
	};

	@Override
	public void onShareClicked() {
		reportAnalytics(AnalyticsEventType.Share);

		// The activity is read from the provider, so setActivityControlProvider must have been
		// called before the first Share click.
		if (mSocialNetwork == null)	
			mSocialNetwork = DalrodexSdk.createSocialNetwork(mActivityControlProvider.getActivity());

		
		SocialNetworkAsyncResponseListener listener = new SocialNetworkAsyncResponseListener() {
			
			@Override
			public void onError(SocialNetworkError error) {
				L.v("FbLogin: The following error occured: %s", error.toString());
				reportFacebookLoginAnalytics("failed");
			}
			
			@Override
			public void onComplete() {
				L.v("FbLogin: Completed");
				specificFacebookPost();
				reportFacebookLoginAnalytics("success");
			}

			@Override
			public void onCancel() {
				L.v("FbLogin: Cancelled");
				reportFacebookLoginAnalytics("canceled");
			}
		};

		// The listener only acts when login is needed; when already logged in, the post is made
		// at once and no login analytics are reported.
		if (!mSocialNetwork.isLoggedIn()) {
			mSocialNetwork.login(listener);
		} else {
			specificFacebookPost();
		}
	}

	/**
	 * Called after a login that completes, or at once when already logged in. Subclasses are expected to build their post here
	 * and send it through postToFacebook.
	 */
	abstract protected void specificFacebookPost();

	@Override
	public void onNextClicked() {
		if (mOnCloseListener != null) {
			mOnCloseListener.onClose(false);
		}

		reportAnalytics(AnalyticsEventType.Next);

		if (mNextButtonClickListener != null) {
			mNextButtonClickListener.onClick();
		}
	}

	@Override
	public void onBackClicked() {
		// Back closes with forceMenu true, the same as notifyNoMoreMessages.
		if (mOnCloseListener != null) {
			mOnCloseListener.onClose(true);
		}
	}

	/**
	 * Any of the four values may be null; they go into the map under the keys message, picture,
	 * name and link. The post listener only logs the outcome.
	 */
	protected void postToFacebook(String message, String image, String urlText, String url) {
		SocialNetworkAsyncResponseListener listener = new SocialNetworkAsyncResponseListener() {
			
			@Override
			public void onError(SocialNetworkError error) {
				L.e("FbPost: The following error occured: %s", error.toString());
			}
			
			@Override
			public void onComplete() {
				L.e("FbPost: Completed");
			}

			@Override
			public void onCancel() {
				L.e("FbPost: Cancelled");
			}
		};

		HashMap<String, String> postParams = new HashMap<String, String>();
		postParams.put("message", message);	
		postParams.put("picture", image);
		postParams.put("name", urlText);
		postParams.put("link", url);

		// This depends on mSocialNetwork having been created by onShareClicked, so it is only
		// reached from a Share click.
		mSocialNetwork.post(postParams, listener, true);

	}

	/**
	 * With dialog type "LevelUp" in an overlay launch and result "success", this reports
	 * "Facebook/Login/success/ref:Overlay_LevelUp"; outside an overlay the ref is just "LevelUp".
	 */
	protected void reportFacebookLoginAnalytics(String result) {
		String ref = mAnalyticsDialogType;
		if (mIsLaunchEventOverlay) {
			ref = "Overlay_" + ref;
		}

		GoogleAnalytics.reportDalrodexAnalyticsPageView(AndroidUtils.usFormat("Facebook/Login/%s/ref:%s", result, ref));
	}

	/**
	 * The enum value is formatted by its name. With type "LevelUp", event Next, no overlay, 120 xp
	 * and 50 regular coins, this reports "dialog:LevelUp/event:Next/ref:NA/xp:120/coins:50".
	 */
	protected void reportAnalytics(AnalyticsEventType event) {
		String ref = "NA";
		if (mIsLaunchEventOverlay)
			ref = "Overlay";

		int gameCurrency = mAwardsManager.getCoinBalance(IAwardsManager.CoinType.Regular);
		int xp = mAwardsManager.getExperiencePoints();
		GoogleAnalytics.reportDalrodexAnalyticsPageView(AndroidUtils.usFormat("dialog:%s/event:%s/ref:%s/xp:%d/coins:%d", mAnalyticsDialogType, event, ref, xp, gameCurrency));
	}

	public void setOnCloseListener(OnCloseListenener listener) {
		mOnCloseListener  = listener;
	}

	public void setNextKeyClickListener(NextButtonClickListener nextButtonKeyClickListener) {
		mNextButtonClickListener = nextButtonKeyClickListener;
	}

	@Override
	public void notifyNoMoreMessages() {
		if (mOnCloseListener != null) {
			mOnCloseListener.onClose(true);
		}
	}

}
