/*
 * Immutable message-and-code pair that listeners receive when a social network action fails.
 */
package norrolio.gameconsole.social;

public class SocialNetworkError {
	private final String mMsg;
	private final int mCode;

	public SocialNetworkError(final String msg, final int code) {
		mMsg = msg;
		mCode = code;
	}
	public String getMessage() {
		return mMsg;
	}
	public int getCode() {
		return mCode;
	}
}
