package norrolio.common.mvc;

/**
 * Publishes events of type T to its registered observers.
 */
public interface IObservable<T> {
    /**
     * BaseObservable calls an observer registered twice only once.
     */
    void registerObserver(IObserver<T> observer);

    void unregisterObserver(IObserver<T> observer);
}
