/*
 * Declares a registry that files sync adapters under one or more of five fixed categories, looks
 * them up by category, and clears them.
 */
package norrolio.common.services.sync;

import java.util.Collection;

public interface SyncAdapterProvider {
	
	public enum SyncAdapterCategory {
		UserDataUp,
		UserDataDown,
		Catalog,
		Promotions,
		Notifications,
	
	}

	public void registerSyncAdapter(SyncAdapter syncAdapter, SyncAdapterCategory ... adapterType);
	public Collection<SyncAdapter> getAdapters(SyncAdapterCategory ... adapterType);
	public void clearAllSyncAdapters();
	
}
