package norrolio.gameconsole.social;

/**
 * Receives the outcome of an asynchronous SocialNetwork call (login, logout, post). Exactly one
 * of the methods is called per request; it may run on a background thread.
 */
public interface SocialNetworkAsyncResponseListener {

	/**
	 * Not called when onError or onCancel is called for the same request.
	 */
	void onComplete();

	/**
	 * Called instead of onComplete when the request fails.
	 */
	void onError(SocialNetworkError error);

	void onCancel();
}
