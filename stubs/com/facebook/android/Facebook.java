// Stand-in for the Facebook Android SDK (com.facebook.android, the pre-3.0 "Facebook" class API):
// the social network's sign-in and posting. No such SDK is served by a registry.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-process social network: authorize() signs the user in at once (issuing an access token and
 * completing through the DialogListener), Graph requests answer from the issued sessions, and every
 * wall post ("me/feed" or the "stream.publish" dialog) is recorded in a list a run can read with
 * getPosts().
 */
public class Facebook {

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;
    private static final int INVALID_TOKEN_CODE = 190;
    private static final int NO_SESSION_CODE = 2500;

    /** Issued access token → signed-in user id. */
    private static final Map<String, String> sSessions = new HashMap<String, String>();
    private static final List<Bundle> sPosts = new ArrayList<Bundle>();

    private final String mAppId;
    private String mAccessToken;
    private long mAccessExpires;

    public Facebook(String appId) {
        mAppId = appId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public long getAccessExpires() {
        return mAccessExpires;
    }

    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }

    public boolean isSessionValid() {
        return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
    }

    /**
     * Signs in and calls listener.onComplete with "access_token" and "expires_in" (seconds).
     */
    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        String token = UUID.randomUUID().toString();
        synchronized (sSessions) {
            sSessions.put(token, Integer.toString(Math.abs((mAppId + token).hashCode())));
        }
        mAccessToken = token;
        mAccessExpires = System.currentTimeMillis() + TOKEN_LIFETIME_MS;

        Bundle values = new Bundle();
        values.putString("access_token", token);
        values.putString("expires_in", Long.toString(TOKEN_LIFETIME_MS / 1000));
        listener.onComplete(values);
    }

    /** authorize() completes without an activity round trip, so there is nothing to finish here. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    /** Ends the session and revokes its token. */
    public String logout(Context context) throws MalformedURLException, IOException {
        if (mAccessToken != null) {
            synchronized (sSessions) {
                sSessions.remove(mAccessToken);
            }
        }
        mAccessToken = null;
        mAccessExpires = 0;
        return "true";
    }

    public String request(String graphPath, Bundle parameters) throws MalformedURLException, IOException {
        return request(graphPath, parameters, "GET");
    }

    /**
     * Answers "me" (the user's id; "installed" when asked) and POST "me/feed" (records the post).
     * Without a valid session the reply is a Graph error (190 or 2500).
     */
    public String request(String graphPath, Bundle parameters, String httpMethod) throws MalformedURLException, IOException {
        String token = parameters.containsKey("access_token") ? parameters.getString("access_token") : mAccessToken;
        String userId;
        synchronized (sSessions) {
            userId = token == null ? null : sSessions.get(token);
        }
        try {
            if (userId == null) {
                return error(token == null ? "An active access token must be used" : "Error validating access token",
                        token == null ? NO_SESSION_CODE : INVALID_TOKEN_CODE);
            }
            if ("me".equals(graphPath) && "GET".equals(httpMethod)) {
                JSONObject me = new JSONObject().put("id", userId);
                String fields = parameters.getString("fields");
                if (fields != null && fields.contains("installed")) {
                    me.put("installed", true);
                }
                return me.toString();
            }
            if ("me/feed".equals(graphPath) && "POST".equals(httpMethod)) {
                return new JSONObject().put("id", recordPost(userId, parameters)).toString();
            }
            return error("Unsupported request: " + httpMethod + " " + graphPath, 100);
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
    }

    /** Only "stream.publish" is supported: it records the post and completes with "post_id". */
    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        String userId;
        synchronized (sSessions) {
            userId = mAccessToken == null ? null : sSessions.get(mAccessToken);
        }
        if (!"stream.publish".equals(action)) {
            listener.onError(new DialogError("Unsupported dialog: " + action, -1, action));
        } else if (userId == null) {
            listener.onFacebookError(new FacebookError("Error validating access token", "OAuthException", INVALID_TOKEN_CODE));
        } else {
            Bundle values = new Bundle();
            values.putString("post_id", recordPost(userId, parameters));
            listener.onComplete(values);
        }
    }

    /** The posts made so far, oldest first (each without its access token, plus "from" = user id). */
    public static List<Bundle> getPosts() {
        synchronized (sPosts) {
            return new ArrayList<Bundle>(sPosts);
        }
    }

    private static String recordPost(String userId, Bundle parameters) {
        Bundle post = new Bundle(parameters);
        post.remove("access_token");
        post.remove("expires_in");
        post.putString("from", userId);
        synchronized (sPosts) {
            sPosts.add(post);
            return userId + "_" + sPosts.size();
        }
    }

    private static String error(String message, int code) throws JSONException {
        return new JSONObject().put("error",
                new JSONObject().put("message", message).put("type", "OAuthException").put("code", code)).toString();
    }
}
