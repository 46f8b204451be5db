/*
 * Gives controllers a navigation manager and an observer list. Registration calls go straight to a
 * BaseObservable, and subclasses publish ListChangedEventArgs through notifyObservers.
 */
package norrolio.common.mvc;

/**
 * Base of the controllers that publish changes of the list they present.
 */
public abstract class BaseController implements IObservable<ListChangedEventArgs> {
    private final INavigationManager mNavigation;
    private final BaseObservable<ListChangedEventArgs> mObservable;

    public BaseController(INavigationManager navigation) {
        mNavigation = navigation;
        // Passing this makes observers receive the controller itself, not the BaseObservable, as
        // the sender of each event.
        mObservable = new BaseObservable<ListChangedEventArgs>(this);
    }

    public INavigationManager getNavigation() {
        return mNavigation;
    }

    @Override
    public void registerObserver(IObserver<ListChangedEventArgs> observer) {
        mObservable.registerObserver(observer);
    }

    @Override
    public void unregisterObserver(IObserver<ListChangedEventArgs> observer) {
        mObservable.unregisterObserver(observer);
    }

    protected void notifyObservers(ListChangedEventArgs eventArgs) {
        mObservable.notifyObservers(eventArgs);
    }
}
