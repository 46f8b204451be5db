/*
 * Contract for a dialog view that takes its root layout and a typeface, and reports the user's
 * cancel or OK to registered listeners.
 */
package norrolio.gameconsole.views;

import android.graphics.Typeface;
import android.view.View;

/**
 * The rate-us / redirect-to-market dialog.
 */
public interface IRedirectToMarketView {

    public interface Listener {
        void onCancel();

        void onOk();
    }

    void setRootLayout(View rootLayout);

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void setSpecialTypeface(Typeface tf);
}
