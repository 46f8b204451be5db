// Stand-in for the Facebook Android SDK (com.facebook.android, the pre-3.0 "Facebook" class API):
// the social network's sign-in and posting. No such SDK is served by a registry.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

    private Util() {
    }

    /**
     * Parses a Graph API reply; an {"error":{...}} reply becomes a FacebookError.
     */
    public static JSONObject parseJson(String response) throws JSONException, FacebookError {
        if ("false".equals(response)) {
            throw new FacebookError("request failed", null, 0);
        }
        if ("true".equals(response)) {
            response = "{value : true}";
        }
        JSONObject json = new JSONObject(response);
        // Only the "error" object form becomes a FacebookError here. The Facebook SDK also checks
        // the "error_code" and "error_msg" keys.
        if (json.has("error")) {
            JSONObject error = json.getJSONObject("error");
            throw new FacebookError(error.optString("message"), error.optString("type"), error.optInt("code"));
        }
        return json;
    }
}
