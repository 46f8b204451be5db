package norrolio.gameconsole.common;

/**
 * Listener of a long-running process (for example an app download): start, progress and end.
 */
public interface IProcessListener<T> {

    void onStart(Object sender, T args);

    /**
     * Spelled with a capital O; implementations must override it by this exact name.
     */
    void OnProgress(Object sender, T args);

    void onEnd(Object sender, T args);
}
