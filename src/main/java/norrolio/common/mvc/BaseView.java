package norrolio.common.mvc;

import android.content.Context;
import android.view.View;

/**
 * Base of the views. A view owns no Android view of its own: it binds to the children of a root
 * layout given through setRootLayout.
 */
public abstract class BaseView {
    protected Context mContext;
    private View mRootLayout;

    public BaseView(Context context) {
        mContext = context;
    }

    /**
     * May be null until set, and getRootLayout returns null before this call.
     */
    public void setRootLayout(View rootLayout) {
        mRootLayout = rootLayout;
    }

    public View getRootLayout() {
        return mRootLayout;
    }
}
