package norrolio.gameconsole.views;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * A view shown over a game's activity. Listeners learn when it is shown (with the bundle it was
 * created from, so it can be recreated) and when it is closed.
 */
public interface Overlay {

	public interface Listener {
		void onShow(Bundle parameters, Overlay overlay);

		/**
		 * In AbstractOverlay this bundle is the close arguments, or the creation bundle when no
		 * close arguments were given.
		 */
		void onClose(Bundle parameters, Overlay overlay);
	}

	/**
	 * The same bundle comes back in onShow, so a listener can recreate this overlay from it.
	 */
	View createView(Context context, Bundle parameters);

	void addListener(Listener listener);

	void removeListener(Listener listener);
}
