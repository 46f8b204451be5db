// Stand-in for the Facebook Android SDK (com.facebook.android, the pre-3.0 "Facebook" class API):
// the social network's sign-in and posting. No such SDK is served by a registry.
package com.facebook.android;

/**
 * Error reported by the Graph API: a message, the error type and the numeric error code
 * (190 = invalid access token, 2500 = no active session).
 */
public class FacebookError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String mErrorType;
    private final int mErrorCode;

    public FacebookError(String message, String errorType, int errorCode) {
        super(message);
        mErrorType = errorType;
        mErrorCode = errorCode;
    }

    public String getErrorType() {
        return mErrorType;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
