/*
 * Fills in a level-up award dialog on top of AbstractAwardDialogView. The constructor passes the
 * base class the string ID of the dialog title. initSpecificViews finds the four widgets by
 * resource name. The setters then load localized templates by name, fill them through
 * AndroidUtils.usFormat and put the text into those widgets. Because of this, every setter depends
 * on initSpecificViews having run first.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.Inject;
import norrolio.gameconsole.views.AbstractAwardDialogView;
import norrolio.gameconsole.views.LevelUpDialogView;

public class LevelUpDialogViewImpl extends AbstractAwardDialogView implements LevelUpDialogView {

	private TextView mTitleWidget;

	private TextView mDescWidget;

	private ImageView mIconWidget;
	
	private TextView mCoinsBonusWidget;

	@Inject
	public LevelUpDialogViewImpl(Context context) {
		// The ID comes from the constructor parameter, because Java allows no instance members in
		// the arguments of a super call.
		super(context, context.getResources().getIdentifier("level_up_title", "string", context.getPackageName()));
	}

	@Override
	protected void initSpecificViews(View rootLayout) {
		mTitleWidget = (TextView) rootLayout.findViewById(mContext.getResources()
				.getIdentifier("level_up_title_text", "id", mContext.getPackageName()));
		mDescWidget = (TextView) rootLayout.findViewById(mContext.getResources()
				.getIdentifier("level_up_desc_text", "id", mContext.getPackageName()));
		mIconWidget = (ImageView) rootLayout.findViewById(mContext.getResources()
				.getIdentifier("level_up_icon", "id", mContext.getPackageName()));
		mCoinsBonusWidget = (TextView) rootLayout.findViewById(mContext.getResources()
				.getIdentifier("level_up_coins_bonus_text", "id", mContext.getPackageName()));
	}

	@Override
	public void setLevelIcon(Bitmap icon) {
		// A null bitmap leaves whatever image the layout already shows.
		if (icon != null) {
			mIconWidget.setImageBitmap(icon);
		}
	}

	@Override
	public void setBonusCoins(int coinsBonus) {
		// The template is filled with the coin count. For example, a template that contains %d
		// with coinsBonus 50 gives text containing 50.
		String bonusText = mContext.getString(mContext.getResources()
				.getIdentifier("levelup_coins_bonus_text", "string", mContext.getPackageName()));
		mCoinsBonusWidget.setText(AndroidUtils.usFormat(bonusText, coinsBonus));
	}
	
	@Override
	public void setLevelName(String name) {
		// The level name is put into the level_up_description template, and the result goes into
		// the description widget.
		String description = AndroidUtils.usFormat(
			mContext.getString(mContext.getResources().getIdentifier("level_up_description", "string", mContext.getPackageName())),
			name);
		mDescWidget.setText(description);
	}

	@Override
	public void setLevel(int level) {
		String title = AndroidUtils.usFormat(mContext.getString(mContext.getResources().getIdentifier("level_up_sub_title", "string", mContext
				.getPackageName())), level);
		mTitleWidget.setText(title);
	}

	@Override
	public void notifyBackKey() {
		// The back key is handled like the dialog's own back action, through the base class's
		// notifyBackClicked.
		super.notifyBackClicked();
	}

}
