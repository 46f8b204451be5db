package norrolio.gameconsole.controllers;

import norrolio.gameconsole.views.AwardDialogView;

/**
 * Controls one award dialog: acts on its Next, Share and Back (as the view's listener) and tells
 * its owner when to show the next award and when to close.
 */
public interface AwardDialogController<TView extends AwardDialogView> extends Controller, AwardDialogView.Listener {

	public interface NextButtonClickListener {
		void onClick();
	}

	public interface OnCloseListenener {
		/**
		 * @param forceMenu true when the award chain ends here and the menu should follow.
		 */
		void onClose(boolean forceMenu);
	}

	void setView(TView view);

	/**
	 * Called when Next is pressed, so the owner can show the next award.
	 */
	void setNextKeyClickListener(NextButtonClickListener listener);

	/**
	 * forceMenu tells the owner whether the menu follows this close.
	 */
	void setOnCloseListener(OnCloseListenener listener);

	/**
	 * Called when the award queue is empty.
	 */
	void notifyNoMoreMessages();
}
