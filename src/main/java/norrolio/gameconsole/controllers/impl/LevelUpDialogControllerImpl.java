/*
 * Shows the level-up dialog for a LevelUpMessage and reports Display and Close analytics events
 * through the base class. The reached rank number is looked up among the awards manager's levels
 * to find its name and icon. setView must come before setDialogContent, because showContent writes
 * straight to the view. The stored message lets a new layout after rotation be filled again. The
 * share post's texts are string resources looked up by name when it is posted.
 */
package norrolio.gameconsole.controllers.impl;

import android.content.Context;
import android.graphics.BitmapFactory;

import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.Inject;
import norrolio.gameconsole.controllers.LevelUpDialogController;
import norrolio.gameconsole.core.models.ExperienceLevel;
import norrolio.gameconsole.core.models.messages.LevelUpMessage;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.views.LevelUpDialogView;
import norrolio.gameconsole.views.OverlayManager;

/**
 * Level-up dialog: the reached level, its name and icon and the new coin bonus.
 */
public class LevelUpDialogControllerImpl extends AbstractAwardDialogController<LevelUpDialogView> implements LevelUpDialogController {

	private final Context mContext;
	private final IAwardsManager mAwardsManager;

	private LevelUpDialogView mView;
	private LevelUpMessage mMessage;

	@Inject
	public LevelUpDialogControllerImpl(Context context, OverlayManager overlayManager, IAwardsManager awardsManager) {
		super(context, overlayManager, awardsManager, "LevelUp");
		mContext = context;
		mAwardsManager = awardsManager;
	}

	/**
	 * Called again with a newly bound view after each layout inflation; the view keeps a listener
	 * only once.
	 */
	@Override
	public void setView(LevelUpDialogView view) {
		mView = view;
		mView.addListener(this);
	}

	@Override
	public void setDialogContent(LevelUpMessage message) {
		mMessage = message;
		showContent();
		reportAnalytics(AnalyticsEventType.Display);
	}

	/**
	 * The level number and bonus percent are always set; the name and icon are set only when a
	 * level of that rank exists, so otherwise the view keeps what it showed before. A missing
	 * icon, or one BitmapFactory cannot decode, clears the icon with null.
	 */
	private void showContent() {
		mView.setLevel(mMessage.ToLevel);
		mView.setBonusCoins(mMessage.NewBonusPercent);

		ExperienceLevel level = getLevel(mMessage.ToLevel);
		if (level != null) {
			mView.setLevelName(level.getName());
			byte[] icon = mAwardsManager.getExperienceLevelIcon(level);
			mView.setLevelIcon(icon != null ? BitmapFactory.decodeByteArray(icon, 0, icon.length) : null);
		}
	}

	/**
	 * Linear search over all levels; with duplicate ranks the first one wins, and an unknown rank
	 * gives null.
	 */
	private ExperienceLevel getLevel(int rank) {
		for (ExperienceLevel level : mAwardsManager.getAllLevels()) {
			if (level.getRank() == rank)
				return level;
		}
		return null;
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
		if (mMessage != null)
			showContent();
	}

	@Override
	public void onBackClicked() {
		reportAnalytics(AnalyticsEventType.Close);
		super.onBackClicked();
	}

	@Override
	protected void specificFacebookPost() {
		// An unknown rank still posts, with an empty level name in the formatted text.
		ExperienceLevel level = getLevel(mMessage.ToLevel);
		String message = AndroidUtils.usFormat(getString("social_share_levelup"), mMessage.ToLevel,
				level != null ? level.getName() : "");
		postToFacebook(message, getString("LevelUpIconUrl"), getString("social_share_play_game"),
				AndroidUtils.usFormat(getString("social_share_link"), mContext.getPackageName()));
	}

	private String getString(String name) {
		// getIdentifier returns 0 for an unknown name, and Context.getString(0) then throws
		// Resources.NotFoundException, so every name used here must exist as a string resource of
		// the app's own package.
		return mContext.getString(mContext.getResources().getIdentifier(name, "string", mContext.getPackageName()));
	}
}
