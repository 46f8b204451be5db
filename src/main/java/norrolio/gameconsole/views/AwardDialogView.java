package norrolio.gameconsole.views;

import android.view.View;

/**
 * An award dialog with Next and Share buttons; the Back key is handed in by the owner.
 */
public interface AwardDialogView {

	public interface Listener {
		void onNextClicked();

		void onShareClicked();

		void onBackClicked();
	}

	void setRootLayout(View rootLayout);

	void addListener(Listener listener);

	void removeListener(Listener listener);

	/**
	 * The owner calls this when the Back key is pressed.
	 */
	void notifyBackKey();
}
