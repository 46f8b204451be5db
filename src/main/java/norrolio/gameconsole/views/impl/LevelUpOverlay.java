/*
 * Gives the shared in-game overlay base its level-up layout, adds no views of its own, and reports
 * the "Level_Button" analytics event when the action button is used.
 */
package norrolio.gameconsole.views.impl;

import android.view.View;

public class LevelUpOverlay extends BaseIngameOverlay {

	@Override
	protected int getOverlayResourceId() {
		return mContext.getResources().getIdentifier("overlay_level_up", "layout", mContext.getPackageName());
	}

	@Override
	protected void specificCreateView(View view) {
	}

	@Override
	protected void onActionButton() {
		reportAnalyticsEvent("Level_Button");
	}

}
