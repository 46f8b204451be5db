/*
 * Shows a progress dialog while user data syncs and tells listeners through onSyncDone once
 * closeProgress dismisses it.
 */
package norrolio.gameconsole.views.impl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;

import java.util.Vector;

import norrolio.common.mvc.BaseView;
import norrolio.common.utils.Inject;
import norrolio.gameconsole.views.IUserDataSyncView;

public class UserDataSyncView extends BaseView implements IUserDataSyncView {

	private ProgressDialog mProgressDialog;
	private final Vector<IUserDataSyncView.Listener> mListeners = new Vector<IUserDataSyncView.Listener>();
	
	@Inject
	public UserDataSyncView(Context context) {
		super(context);		
	}

	@Override
    public synchronized void displayProgress(Activity parent)
    {
    	final Resources res = mContext.getResources();
        
        // Not indeterminate and cancelable by the user; the reference is kept so closeProgress can
        // dismiss it.
        mProgressDialog = ProgressDialog.show(parent, 
        		res.getString(mContext.getResources().getIdentifier("user_data_progress_title", "string", mContext.getPackageName())),
        		res.getString(mContext.getResources().getIdentifier("user_data_progress_content", "string", mContext.getPackageName())), 
        		false, true);
    }
	
	@Override
	public synchronized void closeProgress()
	{
		// Listeners are notified only when a dialog was open, and clearing the field makes a
		// repeat call do nothing, so each shown dialog yields one onSyncDone.
		if ( null != mProgressDialog ) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
            synchronized (mListeners) {
    			for (IUserDataSyncView.Listener l : mListeners) {
    				l.onSyncDone();
    			}    			
    		}
        }
	}

	@Override
	public void addListener(IUserDataSyncView.Listener listener) {
		// Locking the list makes the contains check and the add one step, so a listener is never
		// stored twice.
		synchronized (mListeners) {
			if (!mListeners.contains(listener)) {
				mListeners.add(listener);
			}			
		}
	}

	@Override
	public void removeListener(IUserDataSyncView.Listener listener) {
		mListeners.remove(listener);
	}

}
