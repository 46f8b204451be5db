package norrolio.common.mvc;

/**
 * Receives the events an {@link IObservable} publishes.
 */
public interface IObserver<T> {
    /**
     * With BaseObservable this runs on the publishing thread.
     */
    void onChanged(IObservable<T> sender, T args);
}
