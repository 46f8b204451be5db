/*
 * Declares the operations a client uses to work with a social network account: setup, login,
 * logout, posting, forwarding activity results, login checks and profile reading. Login, logout
 * and post report results through a SocialNetworkAsyncResponseListener, not return values.
 */
package norrolio.gameconsole.social;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;

public interface SocialNetwork {

	void setAppId(final String appId);

	void setOwnerActivity(final Activity ownerActivity);

	void login(final SocialNetworkAsyncResponseListener listener);

	void logout(final SocialNetworkAsyncResponseListener listener);

	void post(final HashMap<String, String> postParams, final SocialNetworkAsyncResponseListener listener, final boolean useDialog);

	void onActivityResult(final int requestCode, final int resultCode, final Intent data);

	boolean isLoggedIn();

	HashMap<String, String> getProfileInfo();
}
