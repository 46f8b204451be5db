/*
 * Shows one game as a catalog tile. The constructor inflates the tile layout, finds its subviews
 * and loads its animations by resource name. setApp and resetState redraw the tile through
 * refreshView, which first resets everything to the loading look and then, if an app is set, shows
 * the thumbnail and the lock, new and play overlays. Those overlays depend on mViewState, and only
 * setThumbnail changes it, so a thumbnail must be set before a refresh for the overlays to appear.
 * Touches go through a GestureDetector: horizontal flings go to the controller's onSwipe, and
 * other releases become clicks. swipeFlipMode slides between the front panel and the flipped panel
 * and toggles the app's flipped flag.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.AspectRatioImageView;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.controllers.AppPresentation;
import norrolio.gameconsole.controllers.CatalogController;

public class GameCatalogView extends LinearLayout {

	/**
	 * Lets the owner learn when this tile leaves the window; the callback runs after the
	 * superclass has handled the detach.
	 */
	public interface LifecycleListener {
		public void onDetachedFromWindow(GameCatalogView view);
	}

	private LifecycleListener mLifecycleListener;

	private CatalogController mController;

    private TextView mLoadingTextView;

    private Context mContext;

	private View mGameView;
	private RelativeLayout mLoadingGameLayout;
	private ImageView mNewGameIcon;
	private ImageView mPlayButton;

	private ImageView mLockedButton;

	private AspectRatioImageView mGameThumbnailView;

	private Animation mNewButtonFadeInAnimation;
	private Animation mPlayButtonFadeInAnimation;
	private Animation mFreeButtonFadeInAnimation;
	private Animation mUnlockButtonFadeInAnimation;
	private Animation mGameThumbnailFadeInAnimation;
	private Animation mGameThumbnailFadeOutAnimation;

	/**
	 * Fling thresholds. Positions come from MotionEvent coordinates and velocity from
	 * GestureDetector, in pixels per second. A fling must move more than 80 horizontally and no
	 * more than 250 vertically, at a horizontal speed above 120.
	 */
	private static final int SWIPE_MIN_DISTANCE = 80;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 120;

    private Animation mLeftToCenterAnimation;
    private Animation mCenterToRightAnimation;
    private Animation mRightToCenterAnimation;
    private Animation mCenterToLeftAnimation;

	private RelativeLayout mGameCatalogContainer;
	private RelativeLayout mGameCatalogFlipped;
	private TextView mFlippedGameTitle;
	private TextView mFlippedGameDescription;
	private ImageView mFlippedPlayButton;

	private GestureDetector mGestureDetector;
	private OnTouchListener mGestureListener;
	private OnClickListener mClickListener;

	public enum GameCatalogState {
		Loading,
		Showing
	}

    /**
     * Stays Loading until setThumbnail gets a non-null bitmap. It gates both fling handling and
     * which overlays refreshView shows.
     */
    private GameCatalogState mViewState = GameCatalogState.Loading;
    /**
     * Read by refreshView to decide whether overlays and the thumbnail fade in; resetState forces
     * it to false.
     */
    private boolean mFadeIn = true;
    /**
     * Set and cleared by the listeners on mCenterToLeftAnimation and mLeftToCenterAnimation.
     * swipeFlipMode does nothing while it is true.
     */
    private boolean mInFlippedModeAnimation = false;

	private AppPresentation mApp;

	public GameCatalogView(Context context, CatalogController controller, OnClickListener clickListener) {
		super(context);
		mController = controller;
		LayoutInflater inflater = LayoutInflater.from(context);
		mClickListener = clickListener;
        this.mViewState = GameCatalogState.Loading;
		mContext = context;
		TableLayout layout = new TableLayout(mContext);
		// Because a non-null root is passed, inflate attaches the layout to the TableLayout and
		// returns that root, so mGameView is the TableLayout rather than the layout's own top
		// view.
		mGameView = inflater.inflate(mContext.getResources().getIdentifier("catalog_game", "layout",
                mContext.getPackageName()), layout);
        addView(layout, 0, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		// initGameView must run first, because restoreDefaultState uses the animations and
		// subviews it looks up.
		initGameView(mGameView);
		restoreDefaultState();

		// Gesture detection
		mGestureDetector = new GestureDetector((Context) null, new MyGestureDetector());
		mGestureListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// The action is saved before any rewrite, so a cancel rewritten as an up is still
				// not treated as a click below.
				int originalAction = event.getAction();
				if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					// Passing a cancel as an up makes the detector close the gesture as if the
					// finger had lifted.
					event.setAction(MotionEvent.ACTION_UP);
				}

				// MyGestureDetector.onDown returns false, so this is true in practice when onFling
				// accepted a swipe.
				boolean retVal = mGestureDetector.onTouchEvent(event);

				// A release that was not handled as a fling counts as a click
				if (!retVal && originalAction == MotionEvent.ACTION_UP) {
					// Clicks go to the click listener with this view as the source. Returning false
					// leaves the up unconsumed.
					mClickListener.onClick(GameCatalogView.this);
					return false;
				}
				// Downs and moves report consumed so the view keeps receiving the rest of the
				// gesture.
				return true;
			}

		};

        // The touch listener sits on the inflated TableLayout, not on this LinearLayout.
        mGameView.setOnTouchListener(mGestureListener);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if ( mLifecycleListener != null ) {
			mLifecycleListener.onDetachedFromWindow( this );
		}
	}

	public void setLifecycleListener( LifecycleListener lifecycleListener ) {
		mLifecycleListener = lifecycleListener;
	}

	/**
	 * Does not refresh the overlays. Call setApp or resetState afterwards so play, lock and new
	 * reflect the new state. A null bitmap puts the tile back into Loading, although the thumbnail
	 * view is still made visible.
	 */
	public void setThumbnail(Bitmap thumbnail) {
		mGameThumbnailView.setImageBitmap(thumbnail);
        mGameThumbnailView.setVisibility(VISIBLE);
        mGameThumbnailView.invalidate();

		this.mViewState = (thumbnail == null) ? GameCatalogState.Loading : GameCatalogState.Showing;
	}

	/**
	 * Takes effect at the next refreshView; a later resetState turns it off again.
	 */
	public void setFadeIn(boolean fadeIn){
		this.mFadeIn = fadeIn;
	}

	/**
	 * Turns horizontal flings on the tile into controller swipes, and only once a thumbnail is
	 * showing.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning false here means the down alone never makes onTouchEvent report handled.
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			boolean result = false;

			try {

				// Rejects flings that drift too far vertically. For example, 300 pixels of
				// vertical travel returns false however far the finger moved sideways.
				if (AndroidUtils.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
					return false;
				}

				Ln.v("onFling: X: %f->%f; Y: %f->%f", e1==null?-1f:e1.getX(), e2==null?-1f:e2.getX(), e1==null?-1f:e1.getY(), e2==null?-1:e2.getY());

				// While loading, every fling is refused, so its release falls through to the click
				// path in the touch listener.
				if(mViewState == GameCatalogState.Loading)
					return result;

				// Both panels are made visible before the controller handles the swipe, so either
				// one can take part in a flip animation.
				mGameCatalogContainer.setVisibility(View.VISIBLE);
				mGameCatalogFlipped.setVisibility(View.VISIBLE);
				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && AndroidUtils.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					mController.onSwipe(GameCatalogView.this, false);
					return true;
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && AndroidUtils.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					mController.onSwipe(GameCatalogView.this, true);
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			Ln.v("onFling: return false");
			return result;

		}
	}

    /**
     * Ignored while a flip animation runs, on xlarge screens and in landscape. The direction and
     * the app's current flipped flag together pick which panel enters and which leaves; each of
     * the four branches starts one of the two animations that set the busy flag. An app must
     * already be set, since mApp is dereferenced.
     */
    public void swipeFlipMode(boolean leftToRight){
        if ((mInFlippedModeAnimation)
				|| (Configuration.SCREENLAYOUT_SIZE_XLARGE == this.getScreenSize())
				|| (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation)) {
			return;
		}
		
        if (leftToRight){
			if (!mApp.isInFlippedMode()){
				mGameCatalogFlipped.startAnimation(mLeftToCenterAnimation);
				mGameCatalogContainer.startAnimation(mCenterToRightAnimation);
			} else {
				mGameCatalogFlipped.startAnimation(mCenterToRightAnimation);
				mGameCatalogContainer.startAnimation(mLeftToCenterAnimation);
			}
		} else {
			if (!mApp.isInFlippedMode()){
				mGameCatalogContainer.startAnimation(mCenterToLeftAnimation);
				mGameCatalogFlipped.startAnimation(mRightToCenterAnimation);
			} else {
				mGameCatalogFlipped.startAnimation(mCenterToLeftAnimation);
				mGameCatalogContainer.startAnimation(mRightToCenterAnimation);
			}
		}
		
        // The flag is toggled right after the animations start, not when they end.
        mApp.setFlippedMode(!mApp.isInFlippedMode());
    }
    
    /**
     * Reads Configuration.screenLayout by reflection and keeps only the size bits. If the lookup
     * fails, it falls back to SCREENLAYOUT_SIZE_SMALL.
     */
    private int getScreenSize(){
        int screenLayout = Configuration.SCREENLAYOUT_SIZE_SMALL;
        Configuration conf = this.getResources().getConfiguration();
        try {
            Field field = conf.getClass().getDeclaredField("screenLayout");

            screenLayout = field.getInt(conf);
        } catch (Exception e) {
        }

        return ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK));
    }
    
	private void initGameView(View gameView) {
		// Each button gets its own Animation instance from the same resource, so each can be
		// started and reset on its own.
		mNewButtonFadeInAnimation = AnimationUtils.loadAnimation(mContext, mContext.getResources().getIdentifier("fade_in_animation","anim", mContext.getPackageName()));
		mPlayButtonFadeInAnimation = AnimationUtils.loadAnimation(mContext, mContext.getResources().getIdentifier("fade_in_animation","anim", mContext.getPackageName()));
		mFreeButtonFadeInAnimation = AnimationUtils.loadAnimation(mContext, mContext.getResources().getIdentifier("fade_in_animation","anim", mContext.getPackageName()));
		mUnlockButtonFadeInAnimation = AnimationUtils.loadAnimation(mContext, mContext.getResources().getIdentifier("fade_in_animation","anim", mContext.getPackageName()));
		mGameThumbnailFadeInAnimation = AnimationUtils.loadAnimation(mContext, mContext.getResources().getIdentifier("fade_in_animation","anim", mContext.getPackageName()));
		mGameThumbnailFadeOutAnimation = AnimationUtils.loadAnimation(mContext, mContext.getResources().getIdentifier("fade_out_animation","anim", mContext.getPackageName()));

		// The thumbnail fade-in listener only logs the start and end, together with the app name
		// when an app is set.
		mGameThumbnailFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				if (mApp != null) {
					Ln.d( "mGameThumbnailFadeInAnimation: Starting for %s (this = %X)", mApp.getName(), hashCode() );
				} else {
					Ln.d( "mGameThumbnailFadeInAnimation: Starting for NULL (this = %X)", hashCode() );
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (mApp != null) {
					Ln.d( "mGameThumbnailFadeInAnimation: Ended for %s (this = %X)", mApp.getName(), hashCode() );
				} else {
					Ln.d( "mGameThumbnailFadeInAnimation: Ended for NULL (this = %X)", hashCode() );
				}
			}
		});

        // The four slide animations are used in pairs, one panel entering and one leaving, by
        // swipeFlipMode and refreshView.
        mLeftToCenterAnimation = AnimationUtils.loadAnimation(mContext,
                mContext.getResources().getIdentifier("left_exit_to_right_animation", "anim",
                        mContext.getPackageName()));
        mCenterToRightAnimation = AnimationUtils.loadAnimation(mContext,
                mContext.getResources().getIdentifier("left_to_right_exit_animation", "anim",
                        mContext.getPackageName()));
        mRightToCenterAnimation = AnimationUtils.loadAnimation(mContext,
                mContext.getResources().getIdentifier("right_exit_to_left_animation", "anim",
                        mContext.getPackageName()));
        mCenterToLeftAnimation = AnimationUtils.loadAnimation(mContext,
                mContext.getResources().getIdentifier("right_to_left_exit_animation", "anim",
                        mContext.getPackageName()));

		// This listener and the next one both use mInFlippedModeAnimation. Each pairing in
		// swipeFlipMode includes either mCenterToLeftAnimation or mLeftToCenterAnimation, so every
		// flip sets the flag while it runs.
		mCenterToLeftAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
			public void onAnimationStart(Animation animation) {
				mInFlippedModeAnimation = true;
            }
            @Override
			public void onAnimationRepeat(Animation animation) {
            }
            @Override
			public void onAnimationEnd(Animation animation) {
				mInFlippedModeAnimation = false;
            }
        });
		mLeftToCenterAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
			public void onAnimationStart(Animation animation) {
				mInFlippedModeAnimation = true;
            }
            @Override
			public void onAnimationRepeat(Animation animation) {
            }
            @Override
			public void onAnimationEnd(Animation animation) {
				mInFlippedModeAnimation = false;
            }
        });

		// Subviews are resolved by name in the app's package. The play and locked buttons are
		// null-checked elsewhere, while the other views are used without a check.
		mGameThumbnailView = (AspectRatioImageView) gameView.findViewById(mContext.getResources().getIdentifier("ThumbnailView", "id",
                mContext.getPackageName()));
		mLoadingGameLayout = (RelativeLayout) gameView.findViewById(mContext.getResources().getIdentifier("loading_game_layout", "id",
                mContext.getPackageName()));
		mNewGameIcon = (ImageView) gameView.findViewById(mContext.getResources().getIdentifier("btnNew", "id",
                mContext.getPackageName()));
		mLoadingTextView = (TextView) gameView.findViewById(mContext.getResources().getIdentifier("txtLoading", "id",
                mContext.getPackageName()));
		mPlayButton = (ImageView) gameView.findViewById(mContext.getResources().getIdentifier("PlayBtn", "id",
                mContext.getPackageName()));
		mLockedButton = (ImageView) gameView.findViewById(mContext.getResources().getIdentifier("LockedBtn", "id",
                mContext.getPackageName()));

		mGameCatalogContainer = (RelativeLayout) gameView.findViewById(mContext.getResources().getIdentifier(
				"game_catalog_container", "id", mContext.getPackageName()));
		mGameCatalogFlipped = (RelativeLayout) gameView.findViewById(mContext.getResources().getIdentifier(
				"game_catalog_flipped", "id", mContext.getPackageName()));
        mFlippedGameTitle = (TextView) gameView.findViewById(
                mContext.getResources().getIdentifier("txtGameTitle", "id", mContext.getPackageName()));
        mFlippedGameDescription = (TextView) gameView.findViewById(
                mContext.getResources().getIdentifier("txtGameDescription", "id", mContext.getPackageName()));
        mFlippedPlayButton = (ImageView) gameView.findViewById(
                mContext.getResources().getIdentifier("flipped_play_button", "id", mContext.getPackageName()));

        // Each bringToFront moves its view to the top of its parent's drawing order, so where
        // these views share a parent the new icon ends up drawn over the buttons and the
        // thumbnail.
        mGameThumbnailView.bringToFront();
		if (mPlayButton != null)
			mPlayButton.bringToFront();
		if (mLockedButton != null)
			mLockedButton.bringToFront();
		mNewGameIcon.bringToFront();

	}

	/**
	 * Puts the tile back to its loading look: stops every animation, shows the loading layout,
	 * hides the thumbnail and overlays, and clears the app's flipped flag.
	 */
	private void restoreDefaultState() {
		Ln.v("reset view of game %s", mApp != null ? mApp.getName() : "<empty>");
		// Resetting the animations makes the next start replay from the beginning.
		mFreeButtonFadeInAnimation.reset();
		mNewButtonFadeInAnimation.reset();
		mPlayButtonFadeInAnimation.reset();
		mGameThumbnailFadeInAnimation.reset();
        mGameThumbnailFadeOutAnimation.reset();

		// clearAnimation stops any fade or slide still running on these views before their
		// visibility is changed.
		mLoadingGameLayout.clearAnimation();
		mGameThumbnailView.clearAnimation();
		if (mPlayButton != null)
			mPlayButton.clearAnimation();
		mNewGameIcon.clearAnimation();
		if (mLockedButton != null)
			mLockedButton.clearAnimation();
		
		mGameCatalogContainer.clearAnimation();
		mGameCatalogFlipped.clearAnimation();
		
		// The flipped panel is hidden only in portrait on screens that are neither xlarge nor
		// small, such as a normal-size phone held upright. In any other case its visibility is
		// left as it was.
		if (Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation
				&& getScreenSize() != Configuration.SCREENLAYOUT_SIZE_XLARGE
				&& getScreenSize() != Configuration.SCREENLAYOUT_SIZE_SMALL)
			mGameCatalogFlipped.setVisibility(View.INVISIBLE);
		
        mGameCatalogContainer.setVisibility(View.VISIBLE);
        mLoadingGameLayout.setVisibility(View.VISIBLE);
        mGameThumbnailView.setVisibility(View.INVISIBLE);
        if (mPlayButton != null)
			mPlayButton.setVisibility(View.INVISIBLE);
		mLoadingTextView.setVisibility(View.VISIBLE);
		if (mLockedButton != null)
			mLockedButton.setVisibility(View.INVISIBLE);
		mNewGameIcon.setVisibility(View.INVISIBLE);
		
        if(mFlippedPlayButton != null)
			mFlippedPlayButton.setVisibility(View.VISIBLE);
		
        // After any reset, the app is no longer marked as flipped.
        if(mApp != null)
			mApp.setFlippedMode(false);
	}

	/**
	 * Without an app this does nothing. Otherwise it redraws without fade animations and leaves
	 * mFadeIn off for later refreshes until setFadeIn(true).
	 */
	public void resetState() {
		if (mApp != null) {
			this.mFadeIn = false;
			refreshView();
		}
	}

	public AppPresentation getApp() {
		return mApp;
	}

	/**
	 * Setting null resets the tile to its default loading look and skips the app-specific part of
	 * refreshView.
	 */
	public void setApp(AppPresentation app) {
		this.mApp = app;
		refreshView();
	}

	public GameCatalogState getViewState() {
		return mViewState;
	}

	private void refreshView() {
		Ln.v("refreshView: %X - %b - %s (%b)", hashCode(), true, mApp != null ? mApp.getPackageName() : "<empty>",
                mApp != null ? mApp.getShowSwipeOnInit() : false);
		restoreDefaultState();
		
		if (mApp != null) {
			// The flipped panel's title and description come from the app; the flipped play button
			// is shown again.
			mFlippedGameTitle.setText(mApp.getName());
			mFlippedGameDescription.setText(mApp.getDescription());
			if (mFlippedPlayButton != null)
				mFlippedPlayButton.setVisibility(View.VISIBLE);
			
			if (mApp.isInFlippedMode()){
				mGameCatalogContainer.startAnimation(mCenterToLeftAnimation);
				mGameCatalogFlipped.startAnimation(mRightToCenterAnimation);
			}
			
			// The thumbnail is shown only once setThumbnail has put the tile into Showing; a fade
			// plays only if mFadeIn is set.
			if (mViewState == GameCatalogState.Showing) {
                mGameThumbnailView.setVisibility(View.VISIBLE);
                if (mFadeIn) {
					mGameThumbnailView.startAnimation(mGameThumbnailFadeInAnimation);
					mGameThumbnailView.setAnimation(mGameThumbnailFadeInAnimation);
					mGameThumbnailFadeInAnimation.startNow();
				}
                mGameThumbnailView.invalidate();
            } else {
                mGameThumbnailView.setVisibility(View.INVISIBLE);
            }

			// In Loading, all three overlays are hidden. In Showing, a Locked app gets the lock
			// and an Available app gets play; the new icon depends only on isNew.
			showUnlockLayout(mGameView, (mApp.getAvailability() == AppPresentation.Availability.Locked
					&& mViewState == GameCatalogState.Showing), mFadeIn);
			showNewLayout(mGameView, (mApp.isNew() && mViewState == GameCatalogState.Showing), mFadeIn);
			showPlayLayout(mGameView, (mViewState == GameCatalogState.Showing && mApp.getAvailability() == AppPresentation.Availability.Available), mFadeIn);
		}
	}

	/**
	 * Shows or hides the play button, if the layout has one; hiding is immediate and only showing
	 * can fade in.
	 */
	private void showPlayLayout(View gameView, boolean show, boolean fadeIn) {
		Ln.v("showPlayLayout: show: %b; fadeIn: %b", show, fadeIn);
		if (mPlayButton != null) {
			mPlayButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			if (fadeIn && show) {
				mPlayButton.startAnimation(mPlayButtonFadeInAnimation);
			}
		}
	}

	private void showNewLayout(View gameView, boolean show, boolean fadeIn) {
		Ln.v("showNewLayout: show: %b; fadeIn: %b", show, fadeIn);
		// The new icon is used without a null check, unlike the play and lock buttons.
		mNewGameIcon.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		if (fadeIn && show) {
			mNewGameIcon.startAnimation(mNewButtonFadeInAnimation);
		}
	}

	/**
	 * Shows or hides the lock button, if present. When it fades in, a ShowLockItemsWhenEnd
	 * listener is attached to the animation.
	 */
	private void showUnlockLayout(View gameView, boolean show, boolean fadeIn) {
		Ln.v("showUnlockLayout: show: %b; fadeIn: %b", show, fadeIn);
		if (mLockedButton != null) {
			mLockedButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			if (fadeIn && show) {
				mLockedButton.startAnimation(mUnlockButtonFadeInAnimation);
				mUnlockButtonFadeInAnimation.setAnimationListener(new ShowLockItemsWhenEnd());
			}
		}
	}

	/**
	 * When the lock fade-in ends, makes the lock button visible again.
	 */
	private class ShowLockItemsWhenEnd implements Animation.AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {
			if (mLockedButton != null) {
				mLockedButton.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}
}
