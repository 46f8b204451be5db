package norrolio.gameconsole.views;

import android.graphics.Bitmap;

/**
 * An award dialog extending AwardDialogView with subtitle, description, icon, XP and a three-part
 * coin reward.
 */
public interface MissionCompletedDialogView extends AwardDialogView {

	void setSubTitle(String title);

	void setDescription(String desc);

	void setIcon(Bitmap icon);

	void setXp(int xp);

	void setCoins(int baseCoins, int coinBonus, int levelBonus);
}
