// Stand-in for the Pushwoosh Android SDK (com.arellomobile.android.push.PushManager): push registration.
// No registry serves it. There is no push server here: the device registration is kept locally.
package com.arellomobile.android.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * onStartup registers the device for the Pushwoosh application once and keeps its push token in
 * the shared preferences "pushwoosh" (keys appId, senderId, pushToken).
 */
public class PushManager {

    private static final String PREFS_NAME = "pushwoosh";

    private final String mAppId;
    private final String mSenderId;

    public PushManager(Context context, String appId, String senderId) {
        mAppId = appId;
        mSenderId = senderId;
    }

    public void onStartup(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (!mAppId.equals(prefs.getString("appId", null)) || prefs.getString("pushToken", null) == null) {
            prefs.edit()
                    .putString("appId", mAppId)
                    .putString("senderId", mSenderId)
                    .putString("pushToken", UUID.randomUUID().toString())
                    .commit();
        }
    }
}
