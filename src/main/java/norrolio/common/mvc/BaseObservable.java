package norrolio.common.mvc;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the observer list for an observable and hands each event to every observer, naming the
 * owning observable as the sender. Events may be published from any thread; an observer
 * registered twice is called once.
 */
public class BaseObservable<T> implements IObservable<T> {
    private final IObservable<T> mSender;
    /**
     * Copy-on-write, so a notify pass goes through a snapshot. An observer may register or
     * unregister, even inside onChanged, without breaking the loop.
     */
    private final CopyOnWriteArrayList<IObserver<T>> mObservers = new CopyOnWriteArrayList<IObserver<T>>();

    public BaseObservable(IObservable<T> sender) {
        mSender = sender;
    }

    @Override
    public void registerObserver(IObserver<T> observer) {
        mObservers.addIfAbsent(observer);
    }

    @Override
    public void unregisterObserver(IObserver<T> observer) {
        mObservers.remove(observer);
    }

    public void notifyObservers(T args) {
        for (IObserver<T> observer : mObservers) {
            // Called in registration order on the publishing thread.
            observer.onChanged(mSender, args);
        }
    }
}
