/*
 * Gives one game access to its cloud variables, badges, experience and coin wallet, and works out
 * a stable id for the player. Game-scoped calls first run loadAppIfNull, which finds the running
 * game's Application record by its package name and caches it in mApplication. Calls then pass
 * that record to the cloud repository or the awards manager. Coin spends run the withdrawal on the
 * injected executor and report the result through the caller's callback. The player id prefers a
 * stored GUID, then the subscriber id, then the Android id.
 */
package norrolio.common.services.account.impl;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Executor;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.account.ApplicationNotFoundException;
import norrolio.common.services.account.IAccountService;
import norrolio.common.services.sync.SyncListener;
import norrolio.common.services.sync.SyncService;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.FilePref;
import norrolio.common.utils.Inject;
import norrolio.common.utils.L;
import norrolio.common.utils.Ln;
import norrolio.common.utils.MoDi;
import norrolio.gameconsole.common.IResourceHelper;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.ICloudVariableRepository;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.WithdrawException;
import norrolio.gameconsole.sync.UserDataDownSyncAdapter;
import norrolio.gameconsole.sync.UserDataSyncAdapterBase;

public class AccountServiceImpl implements IAccountService {
	
	private static final String GAMEVAR_PREFIX = "GAME:";
	
	private final android.app.Application mAndroidApp;
	
	private final IAppManager mAppManager;
	private final ICloudVariableRepository mCloudRepository;
	private final IAwardsManager mAwardsManager;
	private final Executor mExecutor;
	private final UserDataDownSyncAdapter mUserDataSyncAdapter;
	private final SyncService mSyncService;

	@Inject
	public AccountServiceImpl(
			final android.app.Application app,
			final IAppManager appManager,
			final ICloudVariableRepository cloudVardRepo,
			final IAwardsManager awardsManager,
			final Executor executor,
			final UserDataDownSyncAdapter userDataAdapter,
			final SyncService syncService) {
		this.mAndroidApp = app;
		this.mAppManager = appManager;
		this.mCloudRepository = cloudVardRepo;
		this.mAwardsManager = awardsManager;
		this.mExecutor = executor;
		this.mUserDataSyncAdapter = userDataAdapter;
		this.mSyncService = syncService;
	}

	
	/**
	 * Filled lazily by loadAppIfNull or ahead of time by setApplication; once set, it is reused by
	 * every later call.
	 */
	private Application mApplication;
	/**
	 * A failed repository read (IOException) is only logged, so it ends in the same
	 * ApplicationNotFoundException as a package with no record. Callers therefore see one
	 * exception type for both cases.
	 */
	private void loadAppIfNull() throws ApplicationNotFoundException {
		if (this.mApplication == null) {
			try {
				this.mApplication = this.mAppManager
										.getLocalRepository()
										.getByPackage(this.mAndroidApp.getPackageName());
			} catch (IOException e) {
				Ln.e(e, "AccountService cannot load current running app from repository");
			}
		}
		
		if (this.mApplication == null)
			throw new ApplicationNotFoundException(this.mAndroidApp.getPackageName());		
	}

	@Override
	public float getCloudVariable(final String key) throws ApplicationNotFoundException {
		loadAppIfNull();
		
		if (Ln.isDebugEnabled())
			Ln.d("getCloudVar(\"%s\") called...", key);
		
		// For example, key "score" is queried as "GAME:score".
		final String keyName = getGameVarKey(key);
		float value;
		try {
			if (Ln.isDebugEnabled())
				Ln.d("Querying Key: '%s' in App: '%d'...", keyName, mApplication.getID());
			
			value = this.mCloudRepository.queryCloudValue(
					this.mApplication,
					keyName);

			if (Ln.isDebugEnabled())
				Ln.d("Got value: '%f'", value);
		} catch (IllegalArgumentException e) {
			if (Ln.isDebugEnabled())
				Ln.d("Key not found");
			
			// key not found;
			value = Float.NaN;
		}
		
		return value;
	}

	@Override
	public void setCloudVariable(String key, float value)  throws ApplicationNotFoundException {
		loadAppIfNull();
		
		if (Ln.isDebugEnabled())
			Ln.v("setCloudVar(\"%s\", %f) called...", key, value);
		
		String keyName = getGameVarKey(key);
		if (Ln.isVerboseEnabled())
			Ln.v("Storing value under key: '%s' in app: %s", keyName, value);
		
		this.mCloudRepository.storeCloudValue(mApplication, keyName, value);
	}

	/**
	 * Public and static so other code can build the same stored key without an instance.
	 */
	public final static String getGameVarKey(String key) {
		return AndroidUtils.usFormat("%s%s", GAMEVAR_PREFIX, key);
	}

	@Override
	public Map<String, Float> getAllCloudVariables() throws ApplicationNotFoundException {
		loadAppIfNull();
		
		return this.mCloudRepository.getAllCloudValues(mApplication);
	}

	@Override
	public void setAllCloudVariables(Map<String, Float> toUpdate) throws ApplicationNotFoundException {
		loadAppIfNull();
		
		if (Ln.isVerboseEnabled())
			Ln.v("setAllCloudVariables(\"%s\") called...", toUpdate.toString());
		
		this.mCloudRepository.bulkUpdate(mApplication, toUpdate);
	}

	@Override
	public void unlockBadge(final String badgeName) throws ApplicationNotFoundException {
		loadAppIfNull();
		
		this.mAwardsManager.unlockBadge(this.mApplication, badgeName);
	}

	@Override
	public boolean isBadgeUnlocked(String badgeName) throws ApplicationNotFoundException {
		loadAppIfNull();
		
		return this.mAwardsManager.isBadgeUnlocked(this.mApplication, badgeName);
	}

	/**
	 * Returns true for every name; badgeName is not read.
	 */
	@Override
	public boolean isBadgeEnabled(String badgeName) {
		return true;
	}
	
	@Override
	public int getPlayerXp() {
		return this.mAwardsManager.getExperiencePoints();
	}
	
	@Override
	public int getPlayerLevel() {
		// Level is the rank of the awards manager's current experience level.
		return this.mAwardsManager.getCurrentExperienceLevel().getRank();
	}

	@Override
	public void earnCoins(final IAwardsManager.CoinType type, final int amount) {
		// Zero or negative amounts are dropped silently, with no exception and no deposit.
		if (amount > 0) {
			try {
				this.mAwardsManager.depositAmount(type, amount);
			} catch (WithdrawException e) {
				Ln.e(e, "Should never happen when depositing a positive amount!");
			}
		}
	}

	/**
	 * The returned id is made before the withdrawal runs, so the caller holds it before any
	 * callback can arrive. An amount of zero or less returns null and never calls the callback.
	 */
	@Override
	public String spendCoins(final IAwardsManager.CoinType type,
			final String item,
			final int amount,
			final SpendCoinsCallback callback) {
		
		String transactionId = null;
		if (amount > 0) {
			final Object monitor = new Object();
			transactionId = java.util.UUID.randomUUID().toString();
			synchronized (monitor) {
				final String transaction = transactionId;
				this.mExecutor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							synchronized(monitor) {
								// Runs on an executor thread, so callbacks fire there and not on
								// the caller's thread. A WithdrawException is always reported as
								// insufficient funds.
								mAwardsManager.withdrawAmount(type, amount);
								if (callback != null) {
									callback.onSpendCompleted(transaction, item);
								}
							}
						} catch (WithdrawException e) {
							if (callback != null) {
								callback.onSpendFailed(transaction, item, SPEND_FAILURE_INSUFFICIENT_FUNDS);
							}
						}
					}
				});
			}
		}
		
		return transactionId;
	}

	@Override
	public int queryCoinBalance(IAwardsManager.CoinType type) {
		return this.mAwardsManager.getCoinBalance(type);
	}

	/**
	 * Starts from the installed version and replaces it with the cloud values only when all three
	 * keys hold numbers. If one key is missing, the repository throws, the exception is caught,
	 * and the installed version is kept.
	 */
	@Override
	public IAccountService.Version getLatestGameVersion() {
		final int[] arrVersion = AndroidUtils.getMyVersion(this.mAndroidApp);
		final IAccountService.Version version = new IAccountService.Version();
		version.major = arrVersion[0];
		version.minor = arrVersion[1];
		version.build = arrVersion[2];

		try {
			loadAppIfNull();
			try {
				final Float major = this.mCloudRepository.queryCloudValue(mApplication, "@@UPDATE_GAME_LATEST_VERSION_MAJOR");
				final Float minor = this.mCloudRepository.queryCloudValue(mApplication, "@@UPDATE_GAME_LATEST_VERSION_MINOR");
				final Float build = this.mCloudRepository.queryCloudValue(mApplication, "@@UPDATE_GAME_LATEST_VERSION_BUILD");

				if (!Float.isNaN(major) &&
					!Float.isNaN(minor) &&
					!Float.isNaN(build)) {
					// Floats are cut toward zero, so cloud values 2.0, 5.0 and 17.9 give 2.5.17.
					version.major = major.intValue();
					version.minor = minor.intValue();
					version.build = build.intValue();
				}
			} catch (IllegalArgumentException e) {
				L.w(e, "cannot retrieve latest game version from storage, reverting to %s", version);
			}
		} catch (ApplicationNotFoundException e) {
			Ln.e(e, "getLatestVersion Failed!");
		}
		
		return version;
	}

	/**
	 * Only a stored value of exactly 1.0 means mandatory. Any other value, a missing key or a
	 * missing app record gives false.
	 */
	@Override
	public boolean isUpdateMandatory() {
		boolean result = false;
		try {
			loadAppIfNull();
			final Float isUpdateMandatoryF = 
					this.mCloudRepository.queryCloudValue(mApplication, "@@UPDATE_IS_MANDATORY");
			
			if (isUpdateMandatoryF.floatValue() == 1.0f)
				result = true;
			else
				result = false;
		}
		catch (IllegalArgumentException | ApplicationNotFoundException iae) {
			Ln.e(iae, "isUpdateMadatory var not in cloud repository, resorting to false");
		}		
	
		return result;
	}
	
	/**
	 * Maps sync statuses onto the SPEND_FAILURE_ codes; any status not listed, such as a network
	 * problem, becomes SPEND_FAILURE_NO_CONN.
	 */
	private static final int syncStatusToApiReason(UserDataSyncAdapterBase.SyncUserDataStatus status) {
		int reason;
		switch (status) {
		case FailureInsufficientFunds:
			reason = SPEND_FAILURE_INSUFFICIENT_FUNDS;
			break;
		case FailureInvalidResponse:
			reason = SPEND_FAILURE_INVALID_AMOUNT;
			break;
		case FailureInvalidMissions:
			reason = SPEND_FAILURE_INVALID_MISSIONS;
			break;
		default:
			reason = SPEND_FAILURE_NO_CONN;
		}
		return reason;
	}
	
	private void asyncPurchase(final String transaction, final String item, final SpendCoinsCallback callback) {
		final int transactionSyncId = transaction.hashCode();
		
		final SyncListener transactionListener = new SyncListener() {
			@Override
			public void onSyncSuccess(int syncId) {
			}
			
			@Override
			public void onSyncStarted(int syncId) {
			}
			
			@Override
			public void onSyncTimeout(int syncId) {
			}
			
			@Override
			public void onSyncFailure(int syncId) {
			}
			
			@Override
			public void onAdapterSuccess(final int syncId, final Class<?> adapterClass) {
				if (syncId == transactionSyncId && UserDataDownSyncAdapter.class.equals(adapterClass)) {
					mUserDataSyncAdapter.getSyncStatus();
					mSyncService.removeListener(this);
				}
			}
			
			@Override
			public void onAdapterStart(int syncId, Class<?> adapterClass) {
			}
			
			@Override
			public void onAdapterFailure(final int syncId, final Class<?> adapterClass) {
				if (syncId == transactionSyncId && UserDataDownSyncAdapter.class.equals(adapterClass)) {
					mUserDataSyncAdapter.getSyncStatus();
					mSyncService.removeListener(this);
				}
			}
			
			private void invokeCallback(UserDataSyncAdapterBase.SyncUserDataStatus status) {
				if (callback != null) {
					if (status == UserDataSyncAdapterBase.SyncUserDataStatus.Successful)
						callback.onSpendCompleted(transaction, item);
					else
						callback.onSpendFailed(transaction, item, syncStatusToApiReason(status));
				}
			}
		};
		
		this.mSyncService.addListener(transactionListener);
		this.mSyncService.syncNow(transactionSyncId, true, Integer.MAX_VALUE);
	}
	
	/**
	 * Lets a caller supply the record so loadAppIfNull skips the repository lookup. Without force,
	 * a record that is already cached is kept.
	 */
	public void setApplication(final Application app, final boolean force) {
		if (this.mApplication == null || force)
			this.mApplication = app;
	}

	/**
	 * Name of the FilePref store that caches the generated GUID between runs.
	 */
	private static final String PREF_NAME =
			"norrolio.common.services.account.impl.AccountServiceImpl";
	private static final String PREF_USER_ID_GUID = "userId_GUID";
	
	/**
	 * File under the SDK's external directory that holds the GUID, so it can outlive the app's own
	 * preferences.
	 */
	private static final String USER_ID_GUID_FILE_NAME = "user_id_guid";
	/**
	 * A subscriber id is used only if its trimmed length is exactly this; for example, a
	 * 14-character value falls back to the Android id.
	 */
	private static final int IMSI_LENGTH = 15;
	
	@Override
	public ClientUserId getClientUserId() {
		ClientUserId id = retrieveClientUserIdGuid();
		
		if (id == null) {
			ClientUserId.UserIdType type = ClientUserId.UserIdType.IMSI;
			String devId = AndroidUtils.getSubscriberId(mAndroidApp);
			// Only the length of the trimmed value is checked, but the untrimmed devId is what is
			// stored in the id.
			if (devId == null || devId.trim().equals("") || devId.trim().length() != IMSI_LENGTH) {
				type = ClientUserId.UserIdType.AndroidId;
				devId = AndroidUtils.getAndroidId(mAndroidApp);
			}
			id = new ClientUserId(devId, type);
		}
		
		return id;
	}

	/**
	 * Loads a client's guid for his user id.
	 * When this exists, it will be used instead of an imsi or an androidid.<br />
	 * This method tries to load the guid from the shared file preferences first,
	 * and then from sd card if the user has it, generating and storing a new one
	 * when the sd card holds none. Only if all of this fails null will be returned.
	 * 
	 * @return The client user id or null
	 */
	private ClientUserId retrieveClientUserIdGuid() {
		ClientUserId id = null;
		
		final FilePref pref = new FilePref(mAndroidApp, PREF_NAME);
		String userIdGuid = pref.getString(PREF_USER_ID_GUID, null);
		// When the preference already holds a GUID, the external file is not read at all. With no
		// GUID saved and no SD card, the method returns null and the caller falls back to device
		// ids.
		if (userIdGuid == null && AndroidUtils.hasSdCard()) {
			String guidFilePath = AndroidUtils.usFormat(
				"%s/%s",
				DalrodexSdk.EXTERNAL_DIRECTORY,
				USER_ID_GUID_FILE_NAME
			);
			
			final IResourceHelper resourceHelper = 
					MoDi.getInjector(mAndroidApp).getInstance(IResourceHelper.class);
			userIdGuid = null;
			// The length of a fresh random UUID string is used as the expected length for the GUID
			// read from the file.
			int testGuidLength = java.util.UUID.randomUUID().toString().length();
			try {
				userIdGuid = resourceHelper.readExternalFile(guidFilePath);
			}
			catch (FileNotFoundException fnfe) {}
						
			if (userIdGuid == null || userIdGuid.length() != testGuidLength) {
				userIdGuid = java.util.UUID.randomUUID().toString();
				
				// The preference is written only after the external write succeeds, so the two
				// copies hold the same GUID. If the write fails, null is returned, and a later
				// call tries again with a new GUID.
				if (resourceHelper.writeExternalFile(guidFilePath, userIdGuid)) {
					pref.edit().putString(PREF_USER_ID_GUID, userIdGuid).commit();
					if (Ln.isDebugEnabled())
						Ln.d(
							"Generated user id guid: %s, stored in sdcard and saved into file pref",
							userIdGuid
						);
				} else {
					if (Ln.isDebugEnabled())
						Ln.d("Failed writing user id GUID!");
					userIdGuid = null;
				}					
			} else {
				// A valid GUID read from the file is used but not copied into the preference, so
				// later calls read the file again.
				if (Ln.isDebugEnabled())
					Ln.d("Guid is valid!");
			}
		}
		
		if (userIdGuid != null) {
			id = new ClientUserId(userIdGuid, ClientUserId.UserIdType.GUID);
		}

		return id;
	}
}
