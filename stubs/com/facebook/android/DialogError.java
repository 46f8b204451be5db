// Stand-in for the Facebook Android SDK (com.facebook.android, the pre-3.0 "Facebook" class API):
// the social network's sign-in and posting. No such SDK is served by a registry.
package com.facebook.android;

/**
 * A Facebook dialog failed for a reason other than a Graph API error.
 */
public class DialogError extends Throwable {

    private static final long serialVersionUID = 1L;

    private final int mErrorCode;
    private final String mFailingUrl;

    public DialogError(String message, int errorCode, String failingUrl) {
        super(message);
        mErrorCode = errorCode;
        mFailingUrl = failingUrl;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getFailingUrl() {
        return mFailingUrl;
    }
}
