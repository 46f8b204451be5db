/*
 * Holds what a catalog tile shows of one application together with the tile's own display flags.
 * fromApplication copies the id, name, package, description and new flag from the application, and
 * takes availability and state from the caller rather than from the application. Only availability
 * and the display flags can change afterwards; the copied fields stay fixed.
 */
package norrolio.gameconsole.controllers;

import norrolio.gameconsole.core.models.Application;

/**
 * What a catalog tile shows of an application, plus the tile's own state (flipped face, swipe
 * hint).
 */
public class AppPresentation {

    public enum Availability {
        Available,
        Locked
    }

    private long mID;
    private String mName;
    private String mPackageName;
    private String mDescription;
    private boolean mNew;
    private Application.State mState;
    private Availability mAvailability;
    private boolean mShowCategoryLabel;
    /**
     * Both flags start false, so a new presentation is unflipped and shows no swipe hint on init.
     */
    private boolean mShowSwipeOnInit;
    private boolean mFlippedMode;

    public static AppPresentation fromApplication(Application app, Availability availability, Application.State state) {
        AppPresentation presentation = new AppPresentation();
        presentation.mID = app.getID();
        presentation.mName = app.getName();
        presentation.mPackageName = app.getPackage();
        presentation.mDescription = app.getDescription();
        presentation.mNew = app.isNew();
        // The caller's state is stored, not one read from the application.
        presentation.mState = state;
        presentation.mAvailability = availability;
        return presentation;
    }

    public long getID() {
        return mID;
    }

    public String getName() {
        return mName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getDescription() {
        return mDescription;
    }

    public boolean isNew() {
        return mNew;
    }

    public Application.State getState() {
        return mState;
    }

    public Availability getAvailability() {
        return mAvailability;
    }

    /**
     * Lets a tile's availability change, e.g. from Available to Locked, without building a new
     * presentation.
     */
    public void setAvailability(Availability availability) {
        mAvailability = availability;
    }

    public void setShowCategoryLabel(boolean showCategoryLabel) {
        mShowCategoryLabel = showCategoryLabel;
    }

    public boolean getShowSwipeOnInit() {
        return mShowSwipeOnInit;
    }

    public void setShowSwipeOnInit(boolean showSwipeOnInit) {
        mShowSwipeOnInit = showSwipeOnInit;
    }

    public boolean isInFlippedMode() {
        return mFlippedMode;
    }

    public void setFlippedMode(boolean flippedMode) {
        mFlippedMode = flippedMode;
    }
}
