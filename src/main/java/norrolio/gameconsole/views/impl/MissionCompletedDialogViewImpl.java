/*
 * Fills in a mission-completed award dialog on top of AbstractAwardDialogView. initSpecificViews
 * finds the title, description, icon, XP and coins widgets by resource name, and each setter
 * writes one of them. Setters therefore need those lookups to have run first. Coins are built as
 * HTML so the base amount shows in bold.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;

import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.Inject;
import norrolio.gameconsole.views.AbstractAwardDialogView;
import norrolio.gameconsole.views.MissionCompletedDialogView;

public class MissionCompletedDialogViewImpl extends AbstractAwardDialogView implements MissionCompletedDialogView {
	private TextView mTitleWidget;
	private TextView mDescWidget;
	private ImageView mIconWidget;
	private TextView mXpWidget;
	private TextView mCoinsWidget;

	@Inject
	public MissionCompletedDialogViewImpl(Context context) {
		// The dialog title's string ID goes to the base class. The per-mission text is set later
		// through setSubTitle.
		super(context, context.getResources().getIdentifier("mission_completed_title", "string", context.getPackageName()));
	}

	@Override
	protected void initSpecificViews(View rootLayout) {
		mTitleWidget = (TextView) rootLayout.findViewById(mContext.getResources()
				.getIdentifier("mission_title_text", "id", mContext.getPackageName()));
		mDescWidget = (TextView) rootLayout.findViewById(mContext.getResources()
				.getIdentifier("mission_desc_text", "id", mContext.getPackageName()));
		mIconWidget = (ImageView) rootLayout.findViewById(mContext.getResources()
				.getIdentifier("mission_icon", "id", mContext.getPackageName()));
		mXpWidget = (TextView) rootLayout.findViewById(mContext.getResources()
				.getIdentifier("mission_xp_text", "id", mContext.getPackageName()));
		mCoinsWidget = (TextView) rootLayout.findViewById(mContext.getResources()
				.getIdentifier("mission_coins_text", "id", mContext.getPackageName()));
	}

	@Override
	public void setSubTitle(String title) {
		mTitleWidget.setText(title);
	}

	@Override
	public void setDescription(String desc) {
		mDescWidget.setText(desc);
	}

	@Override
	public void setIcon(Bitmap icon) {
		// A null bitmap keeps the layout's existing image.
		if (icon != null) {
			mIconWidget.setImageBitmap(icon);
		}
	}

	@Override
	public void setXp(int xp) {
		// XP is shown as a plain integer with no grouping, unlike the coin amounts below.
		mXpWidget.setText(String.valueOf(xp));
	}

	@Override
	public void setCoins(int baseCoins, int coinBonus, int levelBonus) {
		// The base amount is grouped with the default locale's NumberFormat and wrapped in <b>
		// tags. For example, 1500 in an English locale becomes "<b>1,500</b>", which renders as
		// bold 1,500.
		StringBuilder message = new StringBuilder(AndroidUtils.usFormat("<b>%s</b>", NumberFormat.getInstance().format(baseCoins)));

		// When the bonus is zero, only the base amount is shown. Any other value, negative ones
		// included, adds a space and then the bonus template, filled with the grouped bonus and
		// levelBonus.
		if (coinBonus != 0) {
			message.append(" ");
			message.append(AndroidUtils.usFormat(mContext.getString(mContext.getResources().getIdentifier("award_dialog_coins_bonus", "string", mContext
					.getPackageName())), NumberFormat.getInstance().format(coinBonus), levelBonus));
		}
		// Html.fromHtml turns the tags into styling, so the bonus template may carry markup of its
		// own.
		mCoinsWidget.setText(Html.fromHtml(message.toString()));
	}

	@Override
	public void notifyBackKey() {
		super.notifyBackClicked();
	}

}
