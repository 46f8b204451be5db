/*
 * Wires the buttons of a dialog that sends the user to the app market, forwarding cancel and OK
 * clicks to every registered listener. The rate-us stars reuse the OK handler, and an optional
 * special text gets the typeface set earlier through setSpecialTypeface. When the package is
 * reported as coming from Amazon, the dialog body text is swapped for the Amazon string resource.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import norrolio.common.mvc.BaseView;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.Inject;
import norrolio.gameconsole.views.IRedirectToMarketView;

public class RedirectToMarketViewImpl extends BaseView implements IRedirectToMarketView {

	private List<Listener> mListeners = new ArrayList<Listener>();
	/**
	 * Applied only inside setRootLayout, so setSpecialTypeface must be called before it for the
	 * typeface to take effect.
	 */
	private Typeface mTypeface;

	@Inject
	public RedirectToMarketViewImpl(Context context) {
		super(context);
	}

	@Override
	public void setRootLayout(View rootLayout) {
		super.setRootLayout(rootLayout);
		Button redirectCancelButton = (Button)rootLayout.findViewById(mContext.getResources().getIdentifier("redirect_cancel_button", "id", mContext.getPackageName()));
		// Listeners are notified in the order they were added.
		redirectCancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				for (Listener listener : mListeners) {
					listener.onCancel();
				}
			}
		});
		// Kept in a variable so the OK button and the optional stars image share one handler.
		View.OnClickListener onOkClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				for (Listener listener : mListeners) {
					listener.onOk();
				}
			}
		};
		Button redirectOkButton = (Button)rootLayout.findViewById(mContext.getResources().getIdentifier("redirect_ok_button", "id", mContext.getPackageName()));
		redirectOkButton.setOnClickListener(onOkClickListener);

		ImageView rateUsStars = (ImageView)rootLayout.findViewById(mContext.getResources().getIdentifier("rate_us_stars", "id", mContext.getPackageName()));
		// The stars and special text views may be absent from the layout and are skipped when not
		// found.
		if (rateUsStars != null) {
			rateUsStars.setOnClickListener(onOkClickListener);
		}
		TextView specialText = (TextView)rootLayout.findViewById(mContext.getResources().getIdentifier("rate_us_special_text", "id", mContext.getPackageName()));
		if (specialText != null) {
			specialText.setTypeface(mTypeface);
		}
                
                TextView content =  (TextView)rootLayout.findViewById(mContext.getResources().getIdentifier("redirect_dialog_content", "id", mContext.getPackageName()));
                // The install origin decides the body text; other origins keep the layout's own
                // text.
                if(AndroidUtils.getPackageOrigin(mContext, mContext.getPackageName()).getOrigin() == AndroidUtils.PackageOrigin.Origin.Amazon)
                {
                // getIdentifier returns a string resource id, so this uses the setText overload
                // that takes an id.
                content.setText(mContext.getResources().getIdentifier("redirect_dialog_text_amazon", "string", mContext.getPackageName()));
                }
	}
	
	@Override
	public void addListener(Listener listener) {
		mListeners.add(listener);
	}
	
	@Override
	public void removeListener(Listener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void setSpecialTypeface(Typeface tf) {
		mTypeface = tf;
	}
}
