package norrolio.gameconsole.views;

import android.view.View;
import android.widget.SlidingDrawer;

import norrolio.gameconsole.activities.ActivityControlProvider;

/**
 * The drawer that holds the mission wall; it opens and closes on the personal bar's touch, the
 * back key, the stats bar and a swipe on the sort bar.
 */
public interface IMissionWallDrawerView extends SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener,
        ActivityControlProvider.Listener, IPersonalBarView.Listener, IMissionWallView.Listener {

    /**
     * Told when the drawer has opened or closed. The drawer itself also listens to the personal
     * bar, the mission wall and the activity.
     */
    public interface Listener {
        void OnDrawerOpened();

        void OnDrawerClosed();
    }

    void setRootLayout(View rootLayout);

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void openDrawer();

    void openDrawerDelayed();

    void close();
}
