/*
 * Wraps the Facebook Android SDK client behind the SocialNetwork interface, keeping the access
 * token, its expiry and the last fetched profile JSON in a FilePref store. Callers must call
 * setAppId and setOwnerActivity first, or login, logout, post and isLoggedIn throw
 * IllegalStateException. Those three actions check their arguments on the caller's thread, then
 * run their network work as tasks on one single-thread executor, so the tasks run one at a time in
 * the order they were submitted. SDK authorization and dialogs are handed to the owner activity's
 * UI thread. Each action's result passes through FacebookAsyncResponseListener, which updates the
 * stored token and profile before calling the caller's listener.
 */
package norrolio.gameconsole.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.FilePref;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookSocialNetwork implements SocialNetwork {
	/**
	 * Serves both as the FilePref file name and as the key prefix; the static getProfileInfo opens
	 * the same file by this name, which is how it reads what an instance wrote.
	 */
	private static final String PREF = "norrolio.common.social.FacebookSocialNetwork";
	private static final String PREF_TOKEN = PREF + ".Token";
	private static final String PREF_TOKEN_ACCESS_EXPIRES = PREF + ".AccessExpires";
	private static final String PREF_IMPL_VERSION = PREF + ".Version";
	private static final String PREF_PROFILE_INFO_JSON = PREF + ".ProfileInfoJson";
	/**
	 * Sentinel stored in place of a real token to mean "no usable session"; login also reads it as
	 * the default when no token was ever stored.
	 */
	private static final String INVALID_TOKEN = "INVALID_TOKEN";
	public static final String POST_PARAM_URL = "link";
	public static final String POST_PARAM_IMAGE_URL = "picture";
	public static final String POST_PARAM_URL_TEXT = "name";
	public static final String POST_PARAM_MESSAGE = "message";
	public static final String PROFILE_AGE = "age";
	public static final String PROFILE_BIRTHDAY = "birthday";
	public static final String PROFILE_GENDER = "gender";
	public static final String PROFILE_LANGUAGE = "language";
	public static final String PROFILE_LOCALE = "locale";
	public static final String PROFILE_LOCATION = "location";
	public static final String PROFILE_TIMEZONE = "timezone";
	public static final String PROFILE_EMAIL = "email";
	public static final String PROFILE_FNAME = "fName";
	public static final String PROFILE_LNAME = "lName";
	public static final String PROFILE_USERID = "userId";
	public static final String PROFILE_INFO_NA = "NA";
	public static final int INVALID_ACCESS_TOKEN_ERROR_CODE = 190;
	private static final int	NO_SESSION_ERROR_CODE = 2500;
	/**
	 * Raising this makes the constructor discard any stored token once, on the first construction
	 * after the change.
	 */
	private static final int VERSION = 1;
	private final Context mContext;
	private final FilePref mPref;
	private Facebook mFb;
	private Activity mOwnerActivity;
	private final HashSet<String> mPermissions = new HashSet<String>();
	/**
	 * Login, logout, post and the profile fetch queued after login all run here one at a time, so
	 * their requests on mFb never overlap each other.
	 */
	private final Executor mBackgroundExecutor = Executors.newSingleThreadExecutor();


	@Inject
	public FacebookSocialNetwork(final Context context) {
		mContext = context;
		mPref = new FilePref(context, PREF);
		// -1 means nothing is stored yet, so only the version is written and the token is left
		// alone. With a stored 0 and VERSION 1, the token is reset to INVALID_TOKEN with expiry 0
		// and then 1 is stored, so the reset happens only once. An equal or higher stored version
		// changes nothing.
		int currentImplVer = mPref.getInt(PREF_IMPL_VERSION, -1);
		if (currentImplVer == -1) {
			mPref.edit().putInt(PREF_IMPL_VERSION, VERSION).commit();
		} else if (VERSION > currentImplVer) {
			if (Ln.isDebugEnabled())
				Ln.d("Detected newer impl ver (current from prefs: %d, new ver: %d), reseting token...", currentImplVer, VERSION);
			persistTokenAndExpiry(INVALID_TOKEN, 0);
			mPref.edit().putInt(PREF_IMPL_VERSION, VERSION).commit();
		}
		addRequirePermissions();
	}

	private void addRequirePermissions() {
		mPermissions.add("publish_stream"); 
		mPermissions.add("user_likes");
		mPermissions.add("user_birthday");
		mPermissions.add("user_location");
		mPermissions.add("read_friendlists");
		mPermissions.add("email");
	}

	@Override
	public void setAppId(final String appId) {
		// A new client starts with no token; login later restores the persisted one into it.
		mFb = new Facebook(appId);
	}

	@Override
	public void setOwnerActivity(final Activity ownerActivity) {
		mOwnerActivity = ownerActivity;
	}

	@Override
	public void login(final SocialNetworkAsyncResponseListener listener) {
		if (mFb == null) {
			throw new IllegalStateException("You must call setAppId() prior to using login()");
		}
		if (mOwnerActivity == null) {
			throw new IllegalStateException("You must call setOwnerActivity() prior to using login()");
		}

		// With no stored token, the default INVALID_TOKEN sends a first-ever login straight to the
		// logged-out branch and then to authorization.
		String token = mPref.getString(PREF_TOKEN, INVALID_TOKEN);
		long expires = mPref.getLong(PREF_TOKEN_ACCESS_EXPIRES, 0);

		// A restored token is only installed in the client here; the background task checks it
		// against the server before trusting it.
		if (!INVALID_TOKEN.equals(token)) {
			mFb.setAccessExpires(expires);
			mFb.setAccessToken(token);
			if (Ln.isDebugEnabled())
				Ln.d("Facebook Login Got session token from persistent storage, token expiry: %s", new Date(expires));
		} else {
			if (Ln.isDebugEnabled())
				Ln.d("Token is no longer valid token expiry: %s", new Date(expires));
		}

		mBackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final FacebookAsyncResponseListener facebookListener = new FacebookAsyncResponseListener(listener, ListenableAction.Login);
				// isSessionValid makes a blocking request, which is why this check runs on the
				// executor. On failure the SDK session is cleared (errors only logged) and
				// authorize runs on the UI thread; its result arrives only if the owner activity
				// passes its activity results to onActivityResult.
				if (!isSessionValid()) {
					try {
						mFb.logout(mOwnerActivity);
					} catch (Exception e) {
						if (Ln.isDebugEnabled()) Ln.d("logout: " + e);
					}
					final String[] permissions = new String[ mPermissions.size() ];	// permissions is just for java closure semantics
					mPermissions.toArray( permissions );
					mOwnerActivity.runOnUiThread( new Runnable() {

						@Override
						public void run() {
							mFb.authorize(mOwnerActivity, permissions, facebookListener);
						}
					});
				} else {
					// An already valid session completes at once with a null bundle; onComplete
					// for Login still re-saves the token and refreshes the stored profile.
					facebookListener.onComplete(null);
				}
			}
		});
	}

	@Override
	public void logout(final SocialNetworkAsyncResponseListener listener) {
		if (mFb == null) {
			throw new IllegalStateException("You must call setAppId() prior to using logout()");
		}
		if (mOwnerActivity == null) {
			throw new IllegalStateException("You must call setOwnerActivity() prior to using logout()");
		}

		mBackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final FacebookAsyncResponseListener facebookListener = new FacebookAsyncResponseListener(listener, ListenableAction.Logout);
				try {
					mFb.logout(mOwnerActivity);
					if (Ln.isDebugEnabled())
						Ln.d("facebook logged out");
					// Completing Logout makes onComplete store INVALID_TOKEN with expiry 0.
					facebookListener.onComplete(new Bundle());
				} catch (Exception e) {
					Ln.e(e, "Facebook logout exception");
					// Error code 0 here means onFacebookError keeps the stored token and logs the
					// failure as an error.
					facebookListener.onFacebookError(new FacebookError(e.getMessage(), "exception", 0));
				}
			}
		});
	}

	@SuppressWarnings("boxing")
	@Override
	public void post(final HashMap<String, String> postParams,
			final SocialNetworkAsyncResponseListener listener,
			final boolean useDialog) {

		if (mFb == null) {
			throw new IllegalStateException("You must call setAppId() prior to using post()");
		}
		if (mOwnerActivity == null) {
			throw new IllegalStateException("You must call setOwnerActivity() prior to using post()");
		}
		// All four keys are checked before any work is queued, so a missing key throws on the
		// caller's thread instead of reaching the listener; empty strings pass.
		final String postText = postParams.get(POST_PARAM_MESSAGE);
		if (postText == null) {
			throw new IllegalArgumentException("You must supply POST_PARAM_MESSAGE!");
		}
		final String urlText = postParams.get(POST_PARAM_URL_TEXT);
		if (urlText == null) {
			throw new IllegalArgumentException("You must supply POST_PARAM_URL_TEXT!");
		}
		final String postImageUrl = postParams.get(POST_PARAM_IMAGE_URL);
		if (postImageUrl == null) {
			throw new IllegalArgumentException("You must supply POST_PARAM_IMAGE_URL!");
		}
		final String postUrl = postParams.get(POST_PARAM_URL);
		if (postUrl == null) {
			throw new IllegalArgumentException("You must supply POST_PARAM_URL!");
		}

		mBackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final FacebookAsyncResponseListener listenerFacebook = new FacebookAsyncResponseListener(listener, ListenableAction.Post);
				// Reporting with INVALID_ACCESS_TOKEN_ERROR_CODE makes onFacebookError clear the
				// stored token, so the next login goes through authorization again.
				if (!isSessionValid()) {
					listenerFacebook.onFacebookError(new FacebookError("Token is invalid", "norrolio-token-invalid",
							INVALID_ACCESS_TOKEN_ERROR_CODE));
				} else {
					// Prepare the parameters and call me/feed to post to the wall
					final Bundle params = new Bundle();
					params.putString("access_token", mFb.getAccessToken());
					params.putString("expires_in", String.valueOf(mFb.getAccessExpires()));
					params.putString(POST_PARAM_URL_TEXT, urlText);
					params.putString(POST_PARAM_URL, postUrl);
					params.putString(POST_PARAM_IMAGE_URL, postImageUrl);
					// The POST_PARAM_MESSAGE text is sent under "description", not under the
					// "message" key.
					params.putString("description", postText);
					try {
						// Without a dialog, the request blocks this executor thread and the
						// listener is called here; with a dialog, the SDK calls the listener from
						// the dialog on the UI thread.
						if (!useDialog) { 
							String response = mFb.request("me/feed", params, "POST");
							if (Ln.isDebugEnabled()) Ln.d("Facebook post response: %s", response);
							try {
								JSONObject json = Util.parseJson(response);
								// A response that parses but has no "id" is reported through
								// onFacebookError, so the listener always gets a callback.
								if (json.has("id"))
									listenerFacebook.onComplete(null);
								else
									listenerFacebook.onFacebookError(new FacebookError("Post failed: no id in response", "norrolio-error", 0));
							} catch (JSONException e) {
								Ln.e(e, "Unable to parse response json");
								listenerFacebook.onFacebookError(new FacebookError("Unable to parse response json", "norrolio-error", 0));
							}
						} else {
							mOwnerActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mFb.dialog(mOwnerActivity, "stream.publish", params, listenerFacebook);
								}
							});							
						}
					} catch (FacebookError e) {
						listenerFacebook.onFacebookError(e);
						Ln.e(e, "Facebook post exception");
					} catch (FileNotFoundException e) {
						listenerFacebook.onFacebookError(new FacebookError("Post failed: " + e.getMessage(), "norrolio-error", 0));
						Ln.e(e, "Facebook post exception");
					} catch (MalformedURLException e) {
						listenerFacebook.onFacebookError(new FacebookError("Post failed: " + e.getMessage(), "norrolio-error", 0));
						Ln.e(e, "Facebook post exception");
					} catch (IOException e) {
						listenerFacebook.onFacebookError(new FacebookError("Post failed: " + e.getMessage(), "norrolio-error", 0));
						Ln.e(e, "Facebook post exception");
					}
				}
			}
		});
	}

	/**
	 * Returns true only when a one-field "me" request returns a response that parses as JSON; any
	 * thrown error gives false. Token and no-session codes are logged at debug level only, and the
	 * stored token is not cleared here.
	 */
	private boolean isSessionValid() {
		if (mFb == null) {
			throw new IllegalStateException("You must call setAppId() prior to using isSessionValid()");
		}
		boolean result = false;

		// Validate the session by requesting a single field of "me"
		Bundle params = new Bundle();
		params.putString("fields", "installed");
		try {
			String response = mFb.request("me", params);
			@SuppressWarnings("unused")
			JSONObject json = Util.parseJson(response);
			result = true;
		} catch (FacebookError e) {
			if (e.getErrorCode() == INVALID_ACCESS_TOKEN_ERROR_CODE || e.getErrorCode() == NO_SESSION_ERROR_CODE) {
				if (Ln.isDebugEnabled())
					Ln.d("Facebook session is not valid.");
			} else {
				Ln.e(e, "error validating session");
			}
		} catch (Exception e) {
			Ln.e(e, "error validating session");
		}

		return result;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (mFb == null) {
			throw new IllegalStateException("You must call setAppId() prior to using onActivityResult()");
		}
		// Completes an authorize started by login; the SDK then calls the login listener.
		mFb.authorizeCallback(requestCode, resultCode, data);
	}

	/**
	 * Both keys go in one edit and commit, so the token and its expiry are written together.
	 */
	private void persistTokenAndExpiry(final String token, final long expires) {
		mPref.edit()
		.putLong(PREF_TOKEN_ACCESS_EXPIRES, expires)
		.putString(PREF_TOKEN, token)
		.commit();
	}

	@Override
	public boolean isLoggedIn() {
		if (mFb == null) {
			throw new IllegalStateException("You must call setAppId() prior to using isLoggedIn()");
		}
		if (mOwnerActivity == null) {
			throw new IllegalStateException("You must call setOwnerActivity() prior to using isLoggedIn()");
		}
		// Makes no server request, unlike the private isSessionValid, so a revoked token can still
		// count as logged in while the device reports a connection.
		return mFb.isSessionValid() && AndroidUtils.isConnected(mOwnerActivity);
	}

	/**
	 * Parses "MM/dd/yy" in the device time zone, subtracts birth year from current year, then
	 * subtracts one if this year's birthday is still ahead. Born in December of year Y, asked in
	 * June of Y+34: 34, then 33. Input without a year, or any unparseable input, returns 0.
	 */
	public static int getAge(final String monthDayYear) {
		int result = 0;
		try {

			SimpleDateFormat formatter = new SimpleDateFormat( "MM/dd/yy" );

			Date birthday = formatter.parse( monthDayYear );

			GregorianCalendar today = new GregorianCalendar();
			GregorianCalendar bday = new GregorianCalendar();
			GregorianCalendar bdayThisYear = new GregorianCalendar();

			bday.setTime(birthday);
			bdayThisYear.setTime(birthday);
			bdayThisYear.set(Calendar.YEAR, today.get(Calendar.YEAR));   

			result = today.get(Calendar.YEAR) - bday.get(Calendar.YEAR);

			if(today.getTimeInMillis() < bdayThisYear.getTimeInMillis()) {
				result--;
			}
		} catch (ParseException e) {
			;// ignore silently
		}

		return result;        
	}

	/**
	 * Parses in UTC, so the result is midnight UTC of the birth date whatever the device zone; 0
	 * when parsing fails.
	 */
	private static long parseBirthday(final String monthDayYear) {
		long result = 0;
		try {
			SimpleDateFormat formatter = new SimpleDateFormat( "MM/dd/yy" );
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

			Date birthday = formatter.parse( monthDayYear );
			result = birthday.getTime();
		} catch (ParseException e) {
			; // ignore silently
		}

		return result;
	}

	@Override
	public HashMap<String, String> getProfileInfo() {
		return getProfileInfo(mContext);
	}

	/**
	 * Reads the profile JSON cached after login; every field starts as PROFILE_INFO_NA, so the map
	 * always holds all eleven keys even with no cache or bad JSON.
	 */
	public static HashMap<String, String> getProfileInfo(final Context context) {
		HashMap<String, String> map = new HashMap<String, String>();
		String gender = PROFILE_INFO_NA;
		String age = PROFILE_INFO_NA;
		String birthday = PROFILE_INFO_NA;
		String language = PROFILE_INFO_NA;
		String location = PROFILE_INFO_NA;
		String locale = PROFILE_INFO_NA;
		String timezone = PROFILE_INFO_NA;
		String email = PROFILE_INFO_NA;
		String fName = PROFILE_INFO_NA;
		String lName = PROFILE_INFO_NA;
		String facebookUserId = PROFILE_INFO_NA;

		FilePref pref = new FilePref(context, PREF);
		// Null until a login has stored a profile, in which case every value stays NA.
		String meJson = pref.getString(PREF_PROFILE_INFO_JSON, null);
		if (meJson != null) {
			if (Ln.isDebugEnabled()) Ln.d("Profile json is: %s", meJson);
			try {
				JSONObject profile = new JSONObject(meJson);

				if (profile.has("gender")) {
					gender = profile.getString("gender");
				}

				if (profile.has("birthday")) {
					String jsonBirthday = profile.getString("birthday");
					int intAge = getAge(jsonBirthday);
					// getAge returns 0 on a parse failure, so 0 is treated as unknown and age
					// stays NA.
					if (intAge != 0) {
						age = String.valueOf(intAge);
					}

					long birthdayTimestamp = parseBirthday(jsonBirthday);
					if (birthdayTimestamp != 0) {
						birthday = String.valueOf(birthdayTimestamp);
					}
				}

				if (profile.has("languages")) {
					JSONArray languages = profile.getJSONArray("languages");
					if (languages.length() > 0) {
						// Only the name of the first listed language is used.
						JSONObject langObj = languages.getJSONObject(0);
						if (langObj.has("name")) {
							language = langObj.getString("name");
						}
					}
				}

				if (profile.has("location")) {
					location = profile.getString("location");
				}

				if (profile.has("locale")) {
					locale = profile.getString("locale");
				}

				if (profile.has("timezone")) {
					timezone = profile.getString("timezone");
				}

				if (profile.has("email")) {
					email = profile.getString("email");
				}

				if (profile.has("first_name")) {
					fName = profile.getString("first_name");
				}

				if (profile.has("last_name")) {
					lName = profile.getString("last_name");
				}

				if (profile.has("id")) {
					facebookUserId = profile.getString("id");
				}

			} catch (JSONException e) {
				// A JSON error midway keeps the fields already read and leaves the rest as NA.
				Ln.e("failed parsing meJson!", e);
			}
		}

		map.put(PROFILE_AGE, age);
		map.put(PROFILE_BIRTHDAY, birthday);
		map.put(PROFILE_GENDER, gender);
		map.put(PROFILE_LANGUAGE, language);
		map.put(PROFILE_LOCALE, locale);
		map.put(PROFILE_LOCATION, location);
		map.put(PROFILE_TIMEZONE, timezone);
		map.put(PROFILE_EMAIL, email);
		map.put(PROFILE_FNAME, fName);
		map.put(PROFILE_LNAME, lName);
		map.put(PROFILE_USERID, facebookUserId);

		return map;
	}

	private enum ListenableAction {
		Login,
		Logout,
		Post
	}

	private class FacebookAsyncResponseListener implements Facebook.DialogListener {

		private final ListenableAction mAction;
		private final SocialNetworkAsyncResponseListener mListener;

		public FacebookAsyncResponseListener(final SocialNetworkAsyncResponseListener listener, final ListenableAction action) {
			mAction = action;
			mListener = listener;
		}

		@SuppressWarnings("boxing")
		@Override
		public void onFacebookError(final FacebookError e) {
			// Token and no-session errors clear the stored token before the caller hears of them,
			// forcing re-authorization on the next login; they are not logged as errors.
			if (e.getErrorCode() == INVALID_ACCESS_TOKEN_ERROR_CODE || e.getErrorCode() == NO_SESSION_ERROR_CODE) {
				persistTokenAndExpiry(INVALID_TOKEN, 0);
			}
			mListener.onError(new SocialNetworkError(e.getMessage(), e.getErrorCode()));
			if (e.getErrorCode() == INVALID_ACCESS_TOKEN_ERROR_CODE || e.getErrorCode() == NO_SESSION_ERROR_CODE) {
				;// not error
			} else {				
				Ln.e(e, "Facebook error (action = %s, error code = %d)!", mAction, e.getErrorCode());
			}
		}

		@SuppressWarnings("boxing")
		@Override
		public void onError(final DialogError e) {
			// Dialog errors carry code 0, so they never clear the stored token.
			mListener.onError(new SocialNetworkError(e.getMessage(), 0));
			Ln.e(e, "Facebook general error (action = %s)!", mAction);
		}

		@SuppressWarnings("boxing")
		@Override
		public void onCancel() {
			if (Ln.isDebugEnabled())
				Ln.d("Facebook onCancel (action = %s)", mAction);
			mListener.onCancel();
		}

		@SuppressWarnings("boxing")
		@Override
		public void onComplete(final Bundle values) {
			if (ListenableAction.Login.equals(mAction)) {
				// Saves whatever token the client now holds, whether new from authorize or
				// restored, then queues the profile fetch behind the current task. The caller's
				// onComplete runs before that fetch, so getProfileInfo right after login may still
				// return old or NA values.
				persistTokenAndExpiry(mFb.getAccessToken(), mFb.getAccessExpires());
				// Get Profile Info
				mBackgroundExecutor.execute(new Runnable() {

					@SuppressWarnings("boxing")
					@Override
					public void run() {
						try {
							String meJson;
							Bundle meParams = new Bundle();
							meParams.putString("fields", "gender,birthday,location,languages,locale,timezone,location,first_name,last_name,email");
							meJson = mFb.request("me", meParams);
							// The raw response is stored unparsed; a failed request is only logged
							// and keeps the previous profile JSON.
							mPref.edit()
							.putString(PREF_PROFILE_INFO_JSON, meJson)
							.commit();
							if (Ln.isDebugEnabled())
								Ln.d(meJson);
						} catch (Exception e) {
							Ln.e(e, "Facebook error when trying to get info about self (action = %s)!", mAction);
						}
					}
				});
			} else if (ListenableAction.Logout.equals(mAction)) {
				// Only Login and Logout change stored state; Post completion just notifies the
				// listener.
				persistTokenAndExpiry(INVALID_TOKEN, 0);
			}
			if (Ln.isDebugEnabled())
				Ln.d("Facebook onComplete (action = %s)", mAction);
			mListener.onComplete();
		}

	}
}
