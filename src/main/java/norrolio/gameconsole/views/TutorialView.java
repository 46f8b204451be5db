package norrolio.gameconsole.views;

import android.view.View;

/**
 * The first-run tutorial wizard. The view only reports taps; its listener moves it on.
 */
public interface TutorialView {

    /**
     * These are the two places the wizard can be launched from.
     */
    public enum LaunchMode {
        Dalrodex, Game
    }

    /**
     * The view only reports these taps. The listener answers them by calling showNext or
     * showPrevious.
     */
    public interface Listener {
        void onNextClicked();

        void onWizardCompleted();

        void onBackClicked();
    }

    void setRootLayout(View rootLayout);

    void showNext();

    void showPrevious();

    int getCurrentViewIndex();

    void addListener(Listener listener);

    void removeListener(Listener listener);
}
