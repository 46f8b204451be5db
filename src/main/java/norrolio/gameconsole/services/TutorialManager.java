package norrolio.gameconsole.services;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.common.utils.MoDi;
import norrolio.gameconsole.core.models.TutorialState;
import norrolio.gameconsole.core.repositories.TutorialStateRepo;
import norrolio.gameconsole.views.TutorialView;

/**
 * Shows the first-run tutorial (part 1: welcome, XP, coins) over a screen, once: it is marked as
 * displayed as soon as it is shown. A tap moves to the next slide; finishing the last slide runs
 * the completed action, Back closes it and runs the canceled action.
 */
public class TutorialManager {

    public enum LaunchEvent {
        Desktop, ExitGame, AwardDialog
    }

    private static final String TUTORIAL_LAYOUT = "guided_tour_award_dialog_wizard";

    private final Context mContext;
    private final TutorialStateRepo mStateRepo;

    private TutorialView mView;
    private View mTutorialLayout;
    private Runnable mOnCompletedAction;
    private Runnable mOnCanceledAction;

    private final TutorialView.Listener mListener = new TutorialView.Listener() {
        @Override
        public void onNextClicked() {
            mView.showNext();
        }

        @Override
        public void onWizardCompleted() {
            close(mOnCompletedAction);
        }

        @Override
        public void onBackClicked() {
            close(mOnCanceledAction);
        }
    };

    @Inject
    public TutorialManager(Context context, TutorialStateRepo stateRepo) {
        mContext = context;
        mStateRepo = stateRepo;
    }

    public TutorialState getState() {
        return mStateRepo.load();
    }

    public void setOnCompletedAction(Runnable action) {
        mOnCompletedAction = action;
    }

    public void setOnCanceledAction(Runnable action) {
        mOnCanceledAction = action;
    }

    /**
     * Shows the tutorial over parent, unless it was displayed before or is showing now.
     */
    public void showTutorial(ViewGroup parent, LaunchEvent launchEvent) {
        if (mTutorialLayout != null) {
            return;
        }
        final TutorialState state = getState();
        if (state.wasTutorialPart1Displayed()) {
            Ln.d("Tutorial (%s) already displayed, not showing it again", launchEvent);
            return;
        }
        Ln.d("Showing tutorial, launch event: %s", launchEvent);

        mView = MoDi.getInjector(mContext).getInstance(TutorialView.class);
        mView.addListener(mListener);
        attach(parent, 0);

        state.setTutorialPart1Displayed(true);
        mStateRepo.save(state);
    }

    /**
     * Moves a showing tutorial, on the slide it was on, into the re-created screen layout.
     */
    public void onOrientationChanged(ViewGroup parent) {
        if (mTutorialLayout == null) {
            return;
        }
        final int index = mView.getCurrentViewIndex();
        detach();
        attach(parent, index);
    }

    private void attach(ViewGroup parent, int slideIndex) {
        mTutorialLayout = LayoutInflater.from(parent.getContext()).inflate(
                AndroidUtils.getResLayoutIdByName(mContext, TUTORIAL_LAYOUT), parent, false);
        parent.addView(mTutorialLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mView.setRootLayout(mTutorialLayout);
        for (int i = 0; i < slideIndex; i++) {
            mView.showNext();
        }
    }

    private void detach() {
        final ViewGroup parent = (ViewGroup) mTutorialLayout.getParent();
        if (parent != null) {
            parent.removeView(mTutorialLayout);
        }
        mTutorialLayout = null;
    }

    private void close(Runnable action) {
        if (mTutorialLayout == null) {
            return;
        }
        detach();
        // The view calls its listeners from its own list while this runs, so the listener stays;
        // the view is dropped here and each showing builds a new one.
        mView = null;
        if (action != null) {
            action.run();
        }
    }
}
