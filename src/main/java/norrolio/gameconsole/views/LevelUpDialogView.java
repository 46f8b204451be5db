/*
 * An award dialog extending AwardDialogView with the new level's icon, name, number and bonus
 * coins.
 */
package norrolio.gameconsole.views;

import android.graphics.Bitmap;

public interface LevelUpDialogView extends AwardDialogView {

	void setLevelIcon(Bitmap icon);

	void setBonusCoins(int coinsBonus);

	void setLevelName(String name);

	void setLevel(int level);
}
