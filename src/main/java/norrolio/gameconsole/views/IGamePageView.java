package norrolio.gameconsole.views;

import android.graphics.Bitmap;
import android.view.View;

import norrolio.gameconsole.views.impl.GamePageViewImpl;

/**
 * One game's page: its picture, name, description and a play or install button.
 */
public interface IGamePageView {

	/**
	 * Receives the page's clicks: more games, the logo and the action button.
	 */
	public interface Listener {
		void onMoreGamesClicked();

		void onLogoClicked();

		void onActionButtonClicked();
	}

	void setRootLayout(View rootLayout);

	void setGameBitmap(Bitmap bmp);

	/**
	 * The state type belongs to GamePageViewImpl, so this interface depends on that class.
	 */
	void setActionButtonState(GamePageViewImpl.ActionButtonState state);

	void setGameName(String name);

	void setGameDescription(String description);

	void addListener(Listener listener);

	void removeListener(Listener listener);
}
