package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import norrolio.common.mvc.BaseView;
import norrolio.common.utils.Inject;
import norrolio.gameconsole.views.GameDialogView;

/**
 * The root layout (a ViewGroup) is the frame; the contained layout is its only child.
 */
public class GameDialogViewImpl extends BaseView implements GameDialogView {

	@Inject
	public GameDialogViewImpl(Context context) {
		super(context);
	}

	@Override
	public void setContainedLayout(View layout) {
		// The root layout must be a ViewGroup; any other view throws ClassCastException here.
		ViewGroup frame = (ViewGroup) getRootLayout();
		// The old content is cleared first, so the frame never has more than one child. A null
		// layout leaves it empty.
		frame.removeAllViews();
		if (layout != null)
			frame.addView(layout);
	}
}
