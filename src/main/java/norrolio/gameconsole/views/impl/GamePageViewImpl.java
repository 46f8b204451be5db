/*
 * Binds the views of a game detail page. Once setRootLayout receives the inflated root, it looks
 * up the image, title, description, logo, more-games and action views by resource name. It then
 * wires their clicks to notify every registered listener. The setters push a bitmap, name,
 * description and action-button look into those views, so they need setRootLayout to have run
 * first. Listeners are kept in a list, in the order they were added.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import norrolio.common.mvc.BaseView;
import norrolio.common.utils.Inject;
import norrolio.gameconsole.views.IGamePageView;

public class GamePageViewImpl extends BaseView implements IGamePageView {

    /**
     * Chooses which background selector the action button gets.
     */
    public enum ActionButtonState {
        Play,
        Install
    }

    private View mRootLayout;

    private TextView mGameTitle;
    private TextView mGameDescription;
    private ImageView mGamePageImage;
    private ImageView mLogo;
    private ImageView mMoreGamesButton;

    private Button mGamePageAction;

    /**
     * Holds listeners in registration order. A listener added twice is notified twice.
     */
    private List<IGamePageView.Listener> mListeners = new ArrayList<IGamePageView.Listener>();

    /**
     * The views are not looked up yet; setRootLayout must be called before any setter is used.
     */
    @Inject public GamePageViewImpl(Context context) {
        super(context);
    }

    @Override
    public void setRootLayout(View rootLayout) {
        // The superclass gets the root first; then the root is stored and initView resolves the
        // subviews from it.
        super.setRootLayout(rootLayout);

        mRootLayout = rootLayout;
        initView();
    }

    /**
     * Looks up each view by name in the app's package. Only mGameDescription is null-checked
     * later; the other views are used as if the layout always provides them.
     */
    private void initView() {

        mGamePageImage = (ImageView)mRootLayout.findViewById(mContext.getResources().getIdentifier(
                "game_page_image", "id", mContext.getPackageName()));
        mGameTitle = (TextView)mRootLayout.findViewById(mContext.getResources().getIdentifier(
                "game_page_game_title", "id", mContext.getPackageName()));
        mGameDescription = (TextView)mRootLayout.findViewById(mContext.getResources().getIdentifier(
                "game_page_game_description", "id", mContext.getPackageName()));
        mMoreGamesButton = (ImageView)mRootLayout.findViewById(mContext.getResources().getIdentifier(
                "all_games_button", "id", mContext.getPackageName()));
        mLogo = (ImageView)mRootLayout.findViewById(mContext.getResources().getIdentifier(
                "logo", "id", mContext.getPackageName()));

        mGamePageAction = (Button)mRootLayout.findViewById(mContext.getResources().getIdentifier(
                "game_page_action", "id", mContext.getPackageName()));

        mMoreGamesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // While dispatching, the list's monitor is held and each listener is called in
                // turn on the click's thread.
                synchronized (mListeners) {
                    for (Listener listener : mListeners) {
                        listener.onMoreGamesClicked();
                    }
                }

            }
        });

        mLogo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                synchronized (mListeners) {
                    for (Listener listener : mListeners) {
                        listener.onLogoClicked();
                    }
                }

            }
        });

        mGamePageAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                synchronized (mListeners) {
                    for (Listener listener : mListeners) {
                        listener.onActionButtonClicked();
                    }
                }

            }
        });

        // A tap on the game image sends the same onActionButtonClicked as the action button.
        mGamePageImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                synchronized (mListeners) {
                    for (Listener listener : mListeners) {
                        listener.onActionButtonClicked();
                    }
                }

            }
        });

    }

    @Override
    public void setGameBitmap(Bitmap bmp) {

        mGamePageImage.setImageBitmap(bmp);

    }

    @Override
    public void setActionButtonState(ActionButtonState state) {
        // Any state other than Install, including null, gets the play selector.
        if (state == ActionButtonState.Install) {
            mGamePageAction.setBackgroundResource(mContext.getResources().getIdentifier(
                    "game_page_install_button_selector", "drawable", mContext.getPackageName()));
        } else {
            mGamePageAction.setBackgroundResource(mContext.getResources().getIdentifier(
                    "game_page_play_button_selector", "drawable", mContext.getPackageName()));
        }
    }

    @Override
    public void setGameName(String name) {
        mGameTitle.setText(name);
    }

    @Override
    public void setGameDescription(String description) {
        // The description view is optional in the layout, so a missing one skips the text.
        if (mGameDescription != null)
            mGameDescription.setText(description);

    }

    @Override
    public synchronized void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public synchronized void removeListener(Listener listener) {
        // List.remove(Object) drops only the first matching entry, so a listener added twice is
        // still notified once after one removal.
        mListeners.remove(listener);
    }

}
