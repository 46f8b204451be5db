package norrolio.gameconsole.views;

import android.view.View;

/**
 * The frame of the game dialog activity; shows one contained layout at a time (award dialog,
 * go-to menu or rate-us dialog).
 */
public interface GameDialogView {

	void setRootLayout(View rootLayout);

	/**
	 * The frame itself; contained layouts are shown inside it.
	 */
	View getRootLayout();

	/**
	 * Replaces the shown layout; null leaves the frame empty.
	 */
	void setContainedLayout(View layout);
}
