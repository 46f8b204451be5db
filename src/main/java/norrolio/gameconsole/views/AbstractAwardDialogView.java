package norrolio.gameconsole.views;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import norrolio.common.mvc.BaseView;

/**
 * Binds what all award dialogs share: the title ("title_text", set to the given string), the
 * Next ("next_button") and Share ("share_button") buttons. Subclasses bind the rest in
 * initSpecificViews.
 */
public abstract class AbstractAwardDialogView extends BaseView implements AwardDialogView {

	/**
	 * String resource shown in "title_text" when the root layout is set.
	 */
	private final int mTitleStringResId;

	private final List<AwardDialogView.Listener> mListeners = new ArrayList<AwardDialogView.Listener>();

	public AbstractAwardDialogView(Context context, int titleStringResId) {
		super(context);
		mTitleStringResId = titleStringResId;
	}

	@Override
	public void setRootLayout(View rootLayout) {
		super.setRootLayout(rootLayout);

		// The layout must contain title_text, next_button and share_button. Otherwise findViewById
		// returns null and this throws.
		TextView title = (TextView) rootLayout.findViewById(getId("title_text"));
		title.setText(mTitleStringResId);

		rootLayout.findViewById(getId("next_button")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (AwardDialogView.Listener listener : getListenersCopy()) {
					listener.onNextClicked();
				}
			}
		});
		rootLayout.findViewById(getId("share_button")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (AwardDialogView.Listener listener : getListenersCopy()) {
					listener.onShareClicked();
				}
			}
		});

		// Called last, so subclasses bind their views after the shared ones are in place.
		initSpecificViews(rootLayout);
	}

	private int getId(String name) {
		// getIdentifier returns 0 when no id of that name exists.
		return mContext.getResources().getIdentifier(name, "id", mContext.getPackageName());
	}

	protected abstract void initSpecificViews(View rootLayout);

	/**
	 * A listener is kept once however often it is added.
	 */
	@Override
	public void addListener(AwardDialogView.Listener listener) {
		// contains compares with equals, so an equal listener is not added twice.
		if (!mListeners.contains(listener))
			mListeners.add(listener);
	}

	@Override
	public void removeListener(AwardDialogView.Listener listener) {
		// Removing a listener that was never added does nothing.
		mListeners.remove(listener);
	}

	/**
	 * Listeners may move the dialog on (and so add or remove listeners) while being called.
	 */
	private List<AwardDialogView.Listener> getListenersCopy() {
		return new ArrayList<AwardDialogView.Listener>(mListeners);
	}

	/**
	 * For subclasses. It iterates over a copy, like the button handlers do.
	 */
	protected void notifyBackClicked() {
		for (AwardDialogView.Listener listener : getListenersCopy()) {
			listener.onBackClicked();
		}
	}
}
