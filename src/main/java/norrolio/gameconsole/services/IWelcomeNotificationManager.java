package norrolio.gameconsole.services;

/**
 * Welcome message shown once in the catalog. checkForNewNotification() blocks on the network.
 */
public interface IWelcomeNotificationManager {

    void checkForNewNotification();

    /**
     * False until checkForNewNotification finds a message that was not shown before.
     */
    boolean isNewNotificationAvailable();

    String getMessage();

    /** Marks the current message as shown, so it is not offered again. */
    void deprecateMessage();
}
