/*
 * Drives a three-slide tutorial held in a ViewFlipper, which is wired up once the root layout is
 * supplied. Touches, the back key and the welcome button become listener callbacks (next,
 * completion, back), and the view never advances itself: slides change only when showNext or
 * showPrevious is called. After every change, onSlideChanged rebuilds the shown slide's text from
 * an HTML string resource, styles phrases with spans and starts that slide's pointer animation.
 * Ids, strings, drawables and animations are all looked up by name at runtime through
 * getIdentifier.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

import norrolio.common.DalrodexSdk;
import norrolio.common.mvc.BaseView;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.views.TutorialView;

/**
 * This class represents the stuff displayed in the tutorial (wizard).
 * 3 slides are dynamically linked in the view animator. Other than that, everything is quite static.
 * The view is sort of "dumb". Mainly for showing 3 different slides.
 */
public class TutorialViewImpl extends BaseView implements TutorialView {

	/**
	 * Registered listeners; addListener keeps each one here at most once.
	 */
	private List<Listener> mListeners = new ArrayList<Listener>();
	private ViewFlipper mViewFlipper;
	/**
	 * Shared by the root and each slide's TextView, so a tap on either does the same thing; it is
	 * created in initView before onSlideChanged first uses it.
	 */
	private View.OnTouchListener mOnTouchListener;
	/**
	 * Chooses which welcome text slide 0 builds; the constructor always overwrites this default.
	 */
	private LaunchMode mLaunchMode = LaunchMode.Dalrodex;
	private ImageView mPointerXp;
	private ImageView mPointerCoins;
	private ImageButton mWelcomeNext;

	/**
	 * Index of the coins slide, the last child. A touch there completes the wizard instead of
	 * asking for the next slide, and showNext stops here.
	 */
	private final static int LAST_SCREEN_INDEX = 2;

    @Inject
    public TutorialViewImpl(Context context) {
    	super(context);
    	
    	// A standalone launch shows the Dalrodex welcome text, while any other launch shows the
    	// variant worded for arriving from a game.
    	mLaunchMode = DalrodexSdk.isStandalone(mContext) ? LaunchMode.Dalrodex : LaunchMode.Game;
	}
	
	@Override
	public void setRootLayout(View rootLayout)
	{
		// The lookups in initView search this layout, so it must be set first; until then
		// mViewFlipper is null and the slide methods cannot be used.
		super.setRootLayout(rootLayout);
		initView();
	}
	
	
	private void initView()
	{
		View rootLayout = getRootLayout();
		
		// grab pointers to the arrow ImageViews so we can set them to blink (assumes they exist :( )
		mPointerXp = (ImageView) rootLayout.findViewById(mContext.getResources().getIdentifier("gt_arrow_pointer_xp", "id", mContext.getPackageName()));
		mPointerCoins = (ImageView) rootLayout.findViewById(mContext.getResources().getIdentifier("gt_arrow_pointer_coins", "id", mContext.getPackageName()));
		mWelcomeNext = (ImageButton) rootLayout.findViewById(mContext.getResources().getIdentifier("gt_close_ok_btn", "id", mContext.getPackageName()));
		
		
		// grab a reference to the flipper which will switch between different slides
		mViewFlipper = (ViewFlipper) rootLayout.findViewById(mContext.getResources().getIdentifier("gt_award_flipper", "id", mContext.getPackageName()));
		// Lets the fade-in also play on the first child shown, not only on later flips.
		mViewFlipper.setAnimateFirstView(true);
		
		// set the fade in action to occur between slides
		Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
		mViewFlipper.setInAnimation(fadeInAnimation);
		mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out));


		rootLayout.setFocusable(true);

		// Focus in touch mode lets the root receive key events, so the back key reaches the
		// listener below.
		rootLayout.setFocusableInTouchMode(true);
		rootLayout.requestFocus();
		rootLayout.setOnKeyListener(new View.OnKeyListener() 
		{

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) 
			{				
				boolean handled = false;
	
				Ln.d("click event received");
				
				// Only the key-down half of a back press notifies, so one press gives one
				// onBackClicked. Other keys return false and pass on.
				if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
		        {
		            TutorialViewImpl.this.onBackClicked();
		            handled = true;
		        }		
				
				return handled;
			}
		});
		
		mOnTouchListener = new View.OnTouchListener() 
        {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// Only the start of a touch counts, and returning true consumes the whole gesture.
				// On slides 0 and 1 listeners get onNextClicked; on the last slide they get
				// onWizardCompleted.
				if ( event.getAction() == MotionEvent.ACTION_DOWN )
				{
					if( getCurrentViewIndex() != LAST_SCREEN_INDEX )
					{
						TutorialViewImpl.this.onNextClicked();
					}
					else
					{
						TutorialViewImpl.this.onWizardCompleted();
					}
				}
				
				return true;
        	}
        };
		
		rootLayout.setOnTouchListener(mOnTouchListener);		
		
		// Fades the whole tutorial in, reusing the slide fade-in animation.
		rootLayout.setAnimation(fadeInAnimation);
		
		// Builds the text of whichever slide shows first.
		onSlideChanged();
	}
	
	@Override
	public void showPrevious() {
		Ln.d("showing previous screen");
		// Guards against wrapping, since ViewFlipper would otherwise go from the first child to
		// the last.
		if( getCurrentViewIndex() > 0 )
		{
			mViewFlipper.showPrevious();
			onSlideChanged();
		}
	}

	@Override
	public void showNext() {
		Ln.d("Showing next screen");
		// Same guard at the end; without it ViewFlipper would wrap from the coins slide back to
		// the welcome slide.
		if ( getCurrentViewIndex() < LAST_SCREEN_INDEX )
		{
			mViewFlipper.showNext();
			onSlideChanged();
		}
	}

	@Override
	public int getCurrentViewIndex() 
	{
		return mViewFlipper.getDisplayedChild();
	}
	
	
	
	@Override
	public synchronized void addListener(Listener listener) 
	{
		// Removing first turns a repeated add into a move to the end, so the listener is held once
		// and is notified last.
		mListeners.remove(listener);
        mListeners.add(listener);
	}
	
	@Override
	public synchronized void removeListener(Listener listener) 
	{
		mListeners.remove(listener);
	}

	protected synchronized void onNextClicked() 
	{
		// Synchronized on this, like addListener and removeListener, so those calls cannot change
		// the list mid-loop.
		for( Listener listener : mListeners )
		{
			listener.onNextClicked();
		}
	}	
	
	protected synchronized void onWizardCompleted() 
	{
		Ln.d("wizard completed");
		for( Listener listener : mListeners )
		{
			listener.onWizardCompleted();
		}
	}
	
	private void onBackClicked() 
	{
		Ln.d("back clicked");
		for( Listener listener : mListeners )
		{
			listener.onBackClicked();
		}
	}
	
	private void onSlideChanged()
	{
		Ln.d("slide changed - updating animations");
		int index = getCurrentViewIndex();
		TextView tv = null;
		SpannableString text = null;
		View rootLayout = getRootLayout();
		// Each branch finds the slide's TextView, lets taps on it act like taps on the root, and
		// builds its text from an HTML string resource.
		if ( index == 0 )
		{
			tv = (TextView) rootLayout.findViewById(mContext.getResources().getIdentifier("gt_welcome_text", "id", mContext.getPackageName()));
			
			tv.setOnTouchListener(mOnTouchListener);
			if ( this.mLaunchMode == LaunchMode.Dalrodex )
			{
				text = new SpannableString(Html.fromHtml(
						mContext.getResources().getString(mContext.getResources().getIdentifier("tutorial_welcome", "string", mContext.getPackageName()))));
				// Enlarges from "welcome" through the first "!", inclusive. For "Welcome to X!"
				// that is indexes 0 to 13. Both must be present, or the span bounds are invalid.
				text.setSpan(new RelativeSizeSpan(1.5f),text.toString().toLowerCase().indexOf("welcome"), text.toString().toLowerCase().indexOf("!")+ 1, 0);
				
				// Each listed phrase must occur in the resource text; see resetToDefaultTypeFace.
				this.resetToDefaultTypeFace(text,"welcome to");
				this.resetToDefaultTypeFace(text,"the easiest way to");
				this.resetToDefaultTypeFace(text," and ");
				this.resetToDefaultTypeFace(text,"the games you love.");
				
				
				// replace the [logo] placeholder with the logo image
				int logoPlaceholderPos = text.toString().toLowerCase().indexOf("[logo]");
				// The image span draws the logo over the six placeholder characters; if the
				// placeholder is absent, the text is left as it is.
				if ( logoPlaceholderPos != -1 )
				{
					text.setSpan(new ImageSpan(mContext, mContext.getResources().getIdentifier("ps_logo_tutorial", "drawable", mContext.getPackageName()), ImageSpan.ALIGN_BASELINE),	
							logoPlaceholderPos, logoPlaceholderPos + "[logo]".length(), 0);
				}
			}
			else if ( this.mLaunchMode == LaunchMode.Game ) // launched from game, show a nicer welcome message
			{
				text = new SpannableString(Html.fromHtml(
						mContext.getResources().getString(mContext.getResources().getIdentifier("tutorial_welcome_from_game", "string", mContext.getPackageName()))));
				// Enlarges from "this is" through the first character of "play".
				text.setSpan(new RelativeSizeSpan(1.2f), text.toString().toLowerCase().indexOf("this is"), text.toString().toLowerCase().indexOf("play") + 1, 0);
				// This span ends one character past the placeholder, so it also enlarges the
				// character that follows it.
				text.setSpan(new RelativeSizeSpan(1.2f),text.toString().toLowerCase().indexOf("[logo]"), text.toString().toLowerCase().indexOf("[logo]")+ "[logo]".length() + 1, 0);
				this.resetToDefaultTypeFace(text,"you can easily");
				this.resetToDefaultTypeFace(text,"more of the");
				this.resetToDefaultTypeFace(text,"you love.");
				
				int logoPlaceholderPos = text.toString().toLowerCase().indexOf("[logo]");
				if ( logoPlaceholderPos != -1 )
				{
					text.setSpan(new ImageSpan(mContext, mContext.getResources().getIdentifier("ps_logo_tutorial", "drawable", mContext.getPackageName()), ImageSpan.ALIGN_BASELINE),	
							logoPlaceholderPos, logoPlaceholderPos + "[logo]".length(), 0);
				}			
			}
			
			// Set again each time slide 0 shows, replacing the earlier listener; the button only
			// requests the next slide.
			this.mWelcomeNext.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					onNextClicked();
				}

			});
			
		}
		else if ( index == 1 )
		{
			tv = (TextView) rootLayout.findViewById(mContext.getResources().getIdentifier("gt_xp_text", "id", mContext.getPackageName()));
			tv.setOnTouchListener(mOnTouchListener);

			
			text = new SpannableString(Html.fromHtml(
					mContext.getResources().getString(mContext.getResources().getIdentifier("tutorial_xp", "string", mContext.getPackageName()))));
			
			this.resetToDefaultTypeFace(text, "This is your XP, it tells you");
			this.resetToDefaultTypeFace(text, "how");
			this.resetToDefaultTypeFace(text, "you are");
			
			// Restarted on every visit to this slide.
			mPointerXp.startAnimation(AnimationUtils.loadAnimation(mContext, mContext.getResources().getIdentifier("up_down_animation", "anim", mContext.getPackageName())));
		}
		else if ( index == LAST_SCREEN_INDEX )
		{
			tv = (TextView) rootLayout.findViewById(mContext.getResources().getIdentifier("gt_coins_text", "id", mContext.getPackageName()));
			tv.setOnTouchListener(mOnTouchListener);
			
			text = new SpannableString(Html.fromHtml(
					mContext.getResources().getString(mContext.getResources().getIdentifier("tutorial_coins", "string", mContext.getPackageName()))));
			
			this.resetToDefaultTypeFace(text,"This is how");
			this.resetToDefaultTypeFace(text,"you are.");
			this.resetToDefaultTypeFace(text,"You can buy stuff with");
			this.resetToDefaultTypeFace(text,"Dalrodex coins.");
			
			// replace [s] default text with the character
			 
			int sPlaceholderPos = text.toString().toLowerCase().indexOf("[s]");
			// Uses ALIGN_BOTTOM, unlike the baseline alignment of the logo.
			if ( sPlaceholderPos != -1 )
			{
				text.setSpan(new ImageSpan(mContext, mContext.getResources().getIdentifier("ps_tutorial_s", "drawable", mContext.getPackageName()), ImageSpan.ALIGN_BOTTOM),	
						sPlaceholderPos, sPlaceholderPos + "[s]".length(), 0);
			}
			
			mPointerCoins.startAnimation(AnimationUtils.loadAnimation(mContext, mContext.getResources().getIdentifier("up_down_animation", "anim", mContext.getPackageName())));
		}
		
		// if we've found the text view to set everything on...
		if( tv != null )
		{
			// The custom font is applied to the whole view, and only the spans set above style
			// phrases apart from it. setText comes last, with the finished spans.
			Typeface georgiaTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/Floraless.ttf");
			tv.setTypeface(georgiaTypeface);
			tv.setTextColor(Color.WHITE);
			tv.setText(text);
		}
	}
	
	/** surround a substring with "default" typeface */
	private void resetToDefaultTypeFace(SpannableString text, String phrase)
	{
		// Matches case-insensitively and takes the first match: for "how" found at 12, the span
		// runs from 12 to 15. A missing phrase makes indexOf return -1, which setSpan rejects, so
		// every phrase passed in must occur in the text.
		text.setSpan(new TypefaceSpan(""), text.toString().toLowerCase().indexOf(phrase.toLowerCase()), 
				text.toString().toLowerCase().indexOf(phrase.toLowerCase()) + phrase.length(), 0);
	}
	
}
