package norrolio.common.services.sync;

import java.util.List;

import norrolio.common.services.sync.SyncAdapterProvider.SyncAdapterCategory;

public interface SyncService {

	/**
	 * Sync id used for runs that are not requested by a caller.
	 */
	public static final int AUTOMATIC_SYNC_ID = -1;
	public static final int DEBUG_SYNC_ID = -2;

	public abstract void addListener(SyncListener listener);
	public abstract void removeListener(SyncListener listener);

	/**
	 * Allow syncing for the given adapter types. The rest will be blocked
	 * @param adapterType categories to allow
	 */
	public abstract void allowSyncOf(SyncAdapterCategory ... adapterType);

	/**
	 * Disallow sync for the specified categories. The rest will be allowed.
	 * @param adapters categories to block
	 */
	public abstract void disallowSyncOf(SyncAdapterCategory ... adapters);

	/**
	 * Gets currently blocked adapter categories from the storage
	 * @return list of blocked categories
	 */
	public abstract List<SyncAdapterCategory> getBlockedCategories();

	/**
	 * Converts a comma delim list of categories into a list of categories
	 */
	public List<SyncAdapterCategory> parseAdapterCategories(String csvList);

	/**
	 * The timeout is passed to the service in milliseconds, and a forced sync adds an extra flag.
	 */
	public abstract void syncNow(int syncId, boolean forceSync, long timeout);
	
	public abstract void schedulePeriodicSync();
	
	public abstract void cancelSync();
}
