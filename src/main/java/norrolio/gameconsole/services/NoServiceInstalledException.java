package norrolio.gameconsole.services;

/**
 * The older console app (or its social service) is not installed or did not answer.
 */
public class NoServiceInstalledException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoServiceInstalledException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying RemoteException as the cause when a provider call fails.
     */
    public NoServiceInstalledException(String message, Throwable cause) {
        super(message, cause);
    }
}
