package norrolio.gameconsole.controllers.impl;

import android.content.Context;
import android.graphics.BitmapFactory;

import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.Inject;
import norrolio.gameconsole.controllers.MissionCompletedDialogController;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.models.messages.MissionCompletedMessage;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.views.MissionCompletedDialogView;
import norrolio.gameconsole.views.OverlayManager;

/**
 * Mission-completed dialog: the mission's title, completed text, icon, XP and coins with the
 * level bonus.
 */
public class MissionCompletedDialogControllerImpl extends AbstractAwardDialogController<MissionCompletedDialogView> implements
		MissionCompletedDialogController {

	private final Context mContext;
	private final IAwardsManager mAwardsManager;

	private MissionCompletedDialogView mView;
	private MissionCompletedMessage mMessage;
	private Mission mMission;

	@Inject
	public MissionCompletedDialogControllerImpl(Context context, OverlayManager overlayManager, IAwardsManager awardsManager) {
		super(context, overlayManager, awardsManager, "MissionCompleted");
		mContext = context;
		mAwardsManager = awardsManager;
	}

	/**
	 * Called again with a newly bound view after each layout inflation; the view keeps a listener
	 * only once.
	 */
	@Override
	public void setView(MissionCompletedDialogView view) {
		mView = view;
		mView.addListener(this);
	}

	@Override
	public void setDialogContent(MissionCompletedMessage message) {
		mMessage = message;
		// The mission is looked up once per message; redraws after an orientation change reuse it.
		mMission = mAwardsManager.getMission(message.MissionId);
		showContent();
		// Display is reported once per message, not on each redraw.
		reportAnalytics(AnalyticsEventType.Display);
	}

	/**
	 * The bonus is what the level's bonus percent added to the mission's coins, rounded up as the
	 * deposit was.
	 */
	private void showContent() {
		mView.setSubTitle(mMission.getTitle());
		mView.setDescription(mMission.getAfterDesc());
		byte[] icon = mAwardsManager.getMissionIcon(mMission);
		// decodeByteArray gives null for undecodable bytes, so the icon may be null here too.
		mView.setIcon(icon != null ? BitmapFactory.decodeByteArray(icon, 0, icon.length) : null);
		mView.setXp(mMission.getXp());

		int coins = mMission.getCoins();
		// Float math rounded up. Example: 15 coins at 10 percent give 16.5, rounded to 17, so the
		// bonus shown is 2. At 0 percent the bonus is 0.
		int coinsWithBonus = (int) Math.ceil(coins * (1 + ((float) mMessage.BonusPercent) / 100));
		mView.setCoins(coins, coinsWithBonus - coins, mMessage.BonusPercent);
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	/**
	 * The owner has inflated and bound a new layout; the content is shown on it again.
	 */
	@Override
	public void onOrientationChanged() {
		// mMission is set only by setDialogContent, so nothing is drawn before content arrives.
		if (mMission != null)
			showContent();
	}

	@Override
	public void onBackClicked() {
		reportAnalytics(AnalyticsEventType.Close);
		super.onBackClicked();
	}

	@Override
	protected void specificFacebookPost() {
		// The shared text names the mission's title and XP, not its coins.
		String message = AndroidUtils.usFormat(getString("social_share_mission_completed"), mMission.getTitle(), mMission.getXp());
		postToFacebook(message, getString("GenericBadgeIconUrl"), getString("social_share_play_game"),
				AndroidUtils.usFormat(getString("social_share_link"), mContext.getPackageName()));
	}

	private String getString(String name) {
		return mContext.getString(mContext.getResources().getIdentifier(name, "string", mContext.getPackageName()));
	}
}
