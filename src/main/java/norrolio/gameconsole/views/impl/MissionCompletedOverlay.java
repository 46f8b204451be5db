/*
 * Gives the shared in-game overlay base its mission-completed layout. When the inherited
 * mMissionsCounter is positive, it also writes a description containing that count. The action
 * button reports the "Missions_Button" analytics event.
 */
package norrolio.gameconsole.views.impl;

import android.view.View;
import android.widget.TextView;

import norrolio.common.utils.AndroidUtils;

public class MissionCompletedOverlay extends BaseIngameOverlay {
	private TextView mDescriptionText;

	@Override
	protected int getOverlayResourceId() {
		return mContext.getResources().getIdentifier("overlay_mission_completed", "layout", mContext.getPackageName());
	}

	@Override
	protected void specificCreateView(View view) {
		mDescriptionText = (TextView) view.findViewById(mContext.getResources().getIdentifier("lup_desc", "id", mContext.getPackageName()));
		// When the counter is zero or less, the description keeps the text set in the layout. For
		// example, a counter of 3 puts 3 into the missions_completed_overlay_desc template.
		if (mMissionsCounter > 0) {
			mDescriptionText.setText(AndroidUtils.usFormat(
					view.getContext().getResources()
							.getString(mContext.getResources().getIdentifier("missions_completed_overlay_desc", "string", mContext.getPackageName())),
					mMissionsCounter));
		}
	}

	@Override
	protected void onActionButton() {
		reportAnalyticsEvent("Missions_Button");
	}

}
