package norrolio.common.services.account;

import java.util.Map;

import norrolio.common.utils.AndroidUtils;
import norrolio.gameconsole.services.IAwardsManager;

/**
 * The IAccountService allows access to Cloud Variable storage in a key-value
 * pair format. It also provides earn/spend features for currencies.
 */
public interface IAccountService {
	
	/**
	 * Plain holder for a three-part version; the fields are public and mutable so callers fill
	 * them directly.
	 */
	public static class Version {
		public int major;
		public int minor;
		public int build;
		
		/**
		 * Formats as "major.minor.build", for example 1.4.27, using a US locale so digits are not
		 * localized.
		 */
		public String toString() {
			return AndroidUtils.usFormat("%d.%d.%d", this.major, this.minor, this.build);
		}
	}
	
	/**
	 * Queries a cloud value. Note this is unique for each game.
	 * There is no way to query for variables created for other games as yet.
	 * @param key Key does not need to include "GAME:" prefix.
	 * @return NaN If nothing found.
	 */
	public float getCloudVariable(String key) throws ApplicationNotFoundException;

	/**
	 * Sets a cloud value. Note this is unique for each game.
	 * There is no way to set a variable created for other games as yet.
	 * @param key Key does not need to include "GAME:" prefix.
	 */
	public void setCloudVariable(String key, float value) throws ApplicationNotFoundException;
	
	/**
	 * Sets a list of cloud values. Note this is unique for each game.
	 * There is no way to set a variable created for other games as yet.
     * @throws ApplicationNotFoundException 
	 */
	public void setAllCloudVariables(Map<String, Float> toUpdate) throws ApplicationNotFoundException;	
	
	/**
	 * Queries all cloud value. Note this is unique for each game.
	 * There is no way call variables created for other games as yet.
	 * @return An empty dictionary if no record found. NEVER NULL!
	 */
	public Map<String, Float> getAllCloudVariables() throws ApplicationNotFoundException;
	
	/**
	 * Unlocks an achievement for the current application context.
	 * @param badgeName
	 */
	public void unlockBadge(String badgeName) throws ApplicationNotFoundException;
	
	/**
	 * Checks if the application called by this service has a certain badge/achievement.
	 * Badge names are app-specific.
	 * @param badgeName
	 */
	public boolean isBadgeUnlocked(String badgeName) throws ApplicationNotFoundException;
	
	/**
	 * Checks whether a certain badge is enabled.
	 * @param badgeName
	 */
	public boolean isBadgeEnabled(String badgeName);
	
	/**
	 * Retrieves the current player xp points
	 * @return Current xp amount
	 */
	public int getPlayerXp();
	
	/**
	 * Retrieves the current player level
	 * @return Current level
	 */
	public int getPlayerLevel();
	
	/**
	 * <p>Gives the user an amount of <code>type</code> tokens.</p>
	 * <p>No callbacks, because it's synchronous.</p>
	 * @param type
	 * @param amount
	 */
	public void earnCoins(IAwardsManager.CoinType type, int amount);
	
	/**
	 * <p>Makes a user pay an amount of <code>type</code> tokens.</p>
	 * @param type Scores, Trophies, Karma, etc
	 * @param amount An amount greater than zero.
	 * @param callback Something to handle success or failure of the spend.
	 * @return A spend operation id that will be passed to callbacks.
	 */
	public String spendCoins(IAwardsManager.CoinType type, String item, int amount, final SpendCoinsCallback callback);
	
	/**
	 * Retrieves the current amount of a particular coin type in the user's wallet
	 * @param type Scores, Trophies, Karma, etc
	 * @return A non-negative integer amount of the given tokens
	 */
	public int queryCoinBalance(IAwardsManager.CoinType type);
	
	/**
	 * Retrieves the latest version of the game as read from environment cloud
	 */
	public Version getLatestGameVersion();
	
	/**
	 * Implemented to be true only when the cloud holds exactly 1.0 for the mandatory-update key;
	 * any other value or a missing key gives false.
	 */
	public boolean isUpdateMandatory();
	
	/**
	 * Retrieves the current player's client user id.
	 * This can be a GUID, the IMSI or the Android Id
	 * @return The current client user id
	 */
	public ClientUserId getClientUserId();
	
	/**
	 * The transaction argument is the id returned by spendCoins, so callers can match a callback
	 * to its request.
	 */
	public static interface SpendCoinsCallback {
		/**
		 * Called if spend action was successful
		 */
		public void onSpendCompleted(String transation, String item );
		
		/**
		 * Called if spend action failed
		 * Not called if transaction was already completed.
		 */
		public void onSpendFailed(String transaction, String item, int reason);
	}
	
	/**
	 * Reason codes passed to onSpendFailed; their values are part of the public contract and must
	 * stay stable.
	 */
	public static final int SPEND_FAILURE_NO_CONN = 0;
	public static final int SPEND_FAILURE_INVALID_AMOUNT = 1;
	public static final int SPEND_FAILURE_INSUFFICIENT_FUNDS = 2;
	public static final int SPEND_FAILURE_INVALID_MISSIONS = 3;
	
	/**
	 * Immutable pair of an id string and how it was obtained; equality needs both type and id to
	 * match.
	 */
	public static class ClientUserId {

		public static enum UserIdType {
			IMSI,
			AndroidId,
			GUID
		}
	
		final UserIdType mType;
		final String mUserId;
		
		public ClientUserId(String userId, UserIdType type) {
			this.mType = type;
			this.mUserId = userId;
		}
		
		public String getUserId() {
			return this.mUserId;
		}
		
		public UserIdType getType() {
			return this.mType;
		}
		
		@Override
		public boolean equals(Object o) {
			// The null test adds nothing, since instanceof is already false for null.
			if (o instanceof ClientUserId && o != null) {
				ClientUserId other = (ClientUserId) o;
				// Throws if this instance was built with a null type or id.
				return	this.mType.equals(other.mType) &&
						this.mUserId.equals(other.mUserId);
			}
			return false;
		}

		@Override
		public int hashCode() {
			// Built from the same fields as equals, so equal ids hash alike.
			return 31 * this.mType.hashCode() + this.mUserId.hashCode();
		}
		
		@Override
		public String toString() {
			return AndroidUtils.usFormat("%s - %s", this.mType, this.mUserId);
		}
	}
}
