package norrolio.common.billing;

import android.content.Intent;
import android.content.IntentSender;

import org.json.JSONException;
import org.json.JSONObject;

public class IABUtils {
	public static final String RESPONSE_CODE = "RESPONSE_CODE";

	/**
	 * The purchase was successfully processed.
	 */
	public static final long BILLING_RESPONSE_RESULT_OK = 0L;
	/**
	 * User pressed back or canceled a dialog
	 */
 	public static final long BILLING_RESPONSE_RESULT_USER_CANCELED = 1L;
	/**
	 * The billing API version is not supported for the type requested.
	 */
 	public static final long BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3L;
	/**
	 * The requested product is not available for purchase.
	 */
 	public static final long BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4L;
	/**
	 * Invalid arguments provided to the API. This error can also indicate
	 * that the application was not correctly signed or properly set up for
	 * in-app billing in Google Play, or does not have the necessary
	 * permissions in its manifest.
	 */
 	public static final long BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5L;
	/**
	 * Fatal error during the API action.
	 */
	public static final long BILLING_RESPONSE_RESULT_ERROR = 6L;
	/**
	 * Failure to purchase since item is already owned.
	 */
 	public static final long BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7L;
	/**
	 * Failure to consume since item is not owned.
	 */
 	public static final long BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8L;

	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST ="INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST ="INAPP_DATA_SIGNATURE_LIST";
	public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	
	
	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
	public static final String GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";
	
	/**
	 * Parameter types for reflective lookup of startIntentSender; order must match the target
	 * method exactly.
	 */
	public static final Class<?>[] START_INTENT_SENDER_SIG = { IntentSender.class,
			Intent.class, int.class, int.class, int.class };

	/**
	 * Same as above for startIntentSenderForResult, which adds the request code after the
	 * IntentSender.
	 */
	public static final Class<?>[] START_INTENT_SENDER_FOR_RESULT_SIG = { IntentSender.class, int.class,
			Intent.class, int.class, int.class, int.class };
	
	/**
	 * Maps a billing response code to text; the table is indexed by position, so code 2 yields
	 * "Unknown" and any code outside 0..8 yields "<code>:Unknown".
	 */
	public static String getResponseDesc(long code) {
	    String[] iabMsgs = ("0:OK/1:User Canceled/2:Unknown/" +
	            "3:Billing Unavailable/4:Item unavailable/" +
	            "5:Developer Error/6:Error/7:Item Already Owned/" +
	            "8:Item not owned").split("/");
	    if (code >= 0 && code < iabMsgs.length)
	        return iabMsgs[(int) code];
	    else
	        return String.valueOf(code) + ":Unknown";
	}

	/**
	 * Returns null when the JSON lacks a purchaseToken or cannot be parsed; parse errors are only
	 * printed.
	 */
	public static String getTokenFromPurchaseData(String purchaseData) {
		String token = null;
		try {
			JSONObject json = new JSONObject(purchaseData);
			if (json.has("purchaseToken"))
			token = json.getString("purchaseToken");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return token;
	}
}
