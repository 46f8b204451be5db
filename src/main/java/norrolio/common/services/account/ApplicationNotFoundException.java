package norrolio.common.services.account;

/**
 * Thrown when the running game is not in the local app repository (not synced or bootstrapped
 * yet), so nothing can be stored for it.
 */
public class ApplicationNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The message names the package, so logs show which game was missing.
     */
    public ApplicationNotFoundException(String packageName) {
        super("Application not found in the local repository: " + packageName);
    }
}
