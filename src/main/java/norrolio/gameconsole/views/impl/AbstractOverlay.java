package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;
import java.util.List;

import norrolio.gameconsole.views.Overlay;

/**
 * Base of the in-game overlays: keeps the listeners, tells them when the overlay is created and,
 * after the "close_overlay" animation, removes the overlay's view and tells them it closed.
 */
public abstract class AbstractOverlay implements Overlay {

	private final List<Overlay.Listener> mListeners = new ArrayList<Overlay.Listener>();

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private Bundle mCreationBundle;

	private boolean mClosing;

	@Override
	public synchronized void addListener(Overlay.Listener listener) {
		// Adding the same listener twice is ignored, so no listener is ever called twice for one
		// event.
		if (!mListeners.contains(listener))
			mListeners.add(listener);
	}

	@Override
	public synchronized void removeListener(Overlay.Listener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Listeners may remove themselves while being called, so each call works on a copy.
	 */
	private synchronized List<Overlay.Listener> getListenersCopy() {
		return new ArrayList<Overlay.Listener>(mListeners);
	}

	/**
	 * Tells the listeners the overlay is shown, with the bundle it can be created again from.
	 */
	protected void notifyOnCreate(Bundle parameters) {
		// The bundle is kept so that closeView can hand it to listeners when it gets no close
		// arguments.
		mCreationBundle = parameters;
		for (Overlay.Listener listener : getListenersCopy()) {
			listener.onShow(parameters, this);
		}
	}

	/**
	 * Plays the close animation, then removes the view from its parent, tells the listeners (with
	 * closeArgs, or the creation bundle when it is null) and runs afterClose. A second call while
	 * the view is closing is ignored.
	 */
	protected void closeView(final View view, final Bundle closeArgs, final Runnable afterClose) {
		if (mClosing)
			return;
		// The flag is set before the animation starts and cleared only in the delayed removal, so
		// a second close during the animation returns early.
		mClosing = true;

		Context context = view.getContext();
		Animation anim = AnimationUtils.loadAnimation(context,
				context.getResources().getIdentifier("close_overlay", "anim", context.getPackageName()));
		// The view holds the animation's end state until it is removed, so it does not snap back
		// in the meantime.
		anim.setFillAfter(true);
		view.startAnimation(anim);

		// Removal is timed by the animation's length rather than its end callback, so the overlay
		// also goes away when the animation is never drawn.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.clearAnimation();
				ViewParent parent = view.getParent();
				// The view may already be detached. Then there is nothing to remove, but the
				// listeners are still told.
				if (parent instanceof ViewGroup)
					((ViewGroup) parent).removeView(view);
				// The flag is cleared before the listeners run, so one of them can close the
				// overlay again.
				mClosing = false;

				Bundle b = (closeArgs != null) ? closeArgs : mCreationBundle;
				for (Overlay.Listener listener : getListenersCopy()) {
					listener.onClose(b, AbstractOverlay.this);
				}

				if (afterClose != null)
					afterClose.run();
			}
		}, anim.getDuration());
	}
}
