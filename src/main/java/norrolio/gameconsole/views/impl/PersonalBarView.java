/*
 * Shows the player's coin balance, experience value, rank and progress in a bar bound to a layout
 * supplied at runtime. setRootLayout must come first: it looks up the child views by resource
 * name, and every setter writes through those lookups. Touch-down on the bar container is passed
 * to the first registered listener, whose answer decides whether the touch is consumed.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import norrolio.common.mvc.BaseView;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.views.IPersonalBarView;

public class PersonalBarView extends BaseView implements IPersonalBarView, View.OnTouchListener
{
    /**
     * Listeners in registration order; only the first one is consulted by onTouch.
     */
    protected List<Listener> mListeners = new ArrayList<Listener>();
    /**
     * The background drawable of the progress image; only its level is changed.
     */
    private Drawable mProgressClip;
    private TextView mCoinsTextView;
    private TextView mExperienceLevelTextView;
    private TextView mExperienceLevelRankTextView;
    private View mRootLayout;
    private View mPersonalBarContainer;

    @Inject
    public PersonalBarView(Context context)
    {
        super(context);
    }

    /**
     * Each id is resolved by name with getIdentifier, so these layout ids must exist in the host
     * application's package.
     */
    private void initView()
    {
        mProgressClip = ((ImageView) mRootLayout.findViewById(
                             mContext.getResources().getIdentifier("pb_ProgressBar", "id", mContext.getPackageName()))).getBackground();

        mCoinsTextView = (TextView) mRootLayout.findViewById(
                             mContext.getResources().getIdentifier("pb_coinsValueTextView", "id", mContext.getPackageName()));

        mExperienceLevelTextView = (TextView) mRootLayout.findViewById(
                                       mContext.getResources().getIdentifier("pb_xpValueTextView", "id", mContext.getPackageName()));
        mExperienceLevelRankTextView = (TextView) mRootLayout.findViewById(
                                           mContext.getResources().getIdentifier("pb_rankTextView", "id", mContext.getPackageName()));

        mPersonalBarContainer = mRootLayout.findViewById(
                                    mContext.getResources().getIdentifier("PersonalBarContainer", "id", mContext.getPackageName()));
        mPersonalBarContainer.setOnTouchListener(this);
    }

    @Override
    public void setExperienceLevelRank(int experienceLevelRank)
    {
        Ln.d("Try to set experience level rank to: %d", experienceLevelRank);
        mExperienceLevelRankTextView.setText(Integer.toString(experienceLevelRank));
    }

    @Override
    public void setExperienceLevelName(String experienceLevelName)
    {
    }

    @Override
    public void setCurrentCoinBalance(int coinBalance)
    {
        // NumberFormat uses the default locale, so 12345 shows as "12,345" in an English locale.
        mCoinsTextView.setText(NumberFormat.getInstance().format(coinBalance));
    }

    @Override
    public void setProgressPercentage(int progressPercentage)
    {
        Ln.d("Try to set the progress percentage to: %d", progressPercentage);
        // Drawable levels run from 0 to 10000, so a 0–100 percentage is scaled by 100; for
        // example, 45 becomes level 4500.
        mProgressClip.setLevel(progressPercentage * 100);
    }

    @Override
    public void setCurrentExperienceLevelValue(int experienceLevelValue)
    {
        Ln.d("Try to set the current experience level value to: %d", experienceLevelValue);

        mExperienceLevelTextView.setText(NumberFormat.getInstance().format(experienceLevelValue));
    }

    /**
     * Stores the layout before initView runs, because initView reads it for every lookup.
     */
    @Override
    public void setRootLayout(View rootLayout)
    {
        super.setRootLayout(rootLayout);
        mRootLayout = rootLayout;
        initView();
    }

    /**
     * Logs the whole list after each change.
     */
    @Override
    public synchronized void addListener(Listener listener)
    {
        mListeners.add(listener);
        AndroidUtils.printCollection("adding personal bar listeners: ", mListeners);
    }

    @Override
    public synchronized void removeListener(Listener listener)
    {
        mListeners.remove(listener);
        AndroidUtils.printCollection("removing personal bar listeners: ", mListeners);
    }

    /**
     * Only ACTION_DOWN on the bar container is forwarded; every other event, or an empty listener
     * list, returns false so the touch is not consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {

        final int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN)
        {
            if (v.equals(mPersonalBarContainer))
                {
                    synchronized (mListeners)
                    {
                        // only the first listener handles the touch
                        for (Listener listener : mListeners) {
                            return listener.onTouchDownAction();
                        }
                    }
                }
            }
        return false;
    }

}
