package norrolio.gameconsole.core.models;

/**
 * How far the player got through the guided tour.
 */
public class TutorialState {
    /**
     * False on a new instance until set.
     */
    private boolean mTutorialPart1Displayed;

    public boolean wasTutorialPart1Displayed() {
        return mTutorialPart1Displayed;
    }

    public void setTutorialPart1Displayed(boolean displayed) {
        mTutorialPart1Displayed = displayed;
    }
}
