package norrolio.gameconsole.services;

/**
 * Tells whether the device has a network connection.
 */
public interface IConnectivityMonitor {
    /**
     * Gives the state at the moment of the call; nothing here reports later changes.
     */
    boolean isConnected();
}
