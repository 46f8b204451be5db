/*
 * Keeps sync adapters in one list per category, with a list created for every category up front so
 * lookups never meet a missing key. Registration, lookup and clearing all lock on the instance.
 * Lookup returns a fresh read-only merged list, so callers never see or change the internal lists.
 */
package norrolio.common.services.sync.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import norrolio.common.services.sync.SyncAdapter;
import norrolio.common.services.sync.SyncAdapterProvider;
import norrolio.common.utils.Inject;
import norrolio.common.utils.L;
import norrolio.gameconsole.common.StringUtils;

public class SyncAdapterProviderImpl implements SyncAdapterProvider {

	/**
	 * Holds one list per enum constant for the object's whole life; clearAllSyncAdapters empties
	 * the lists but keeps the keys.
	 */
	private Map<SyncAdapterCategory, List<SyncAdapter>> mAdaptersByCategory = new HashMap<SyncAdapterCategory, List<SyncAdapter>>();

	@Inject
	public SyncAdapterProviderImpl() {
		SyncAdapterCategory[] keys = SyncAdapterCategory.values();
		for (int i = 0; i < keys.length; i++) {
			mAdaptersByCategory.put(keys[i], new ArrayList<SyncAdapter>());
		}
	}

	@Override
	public void registerSyncAdapter(SyncAdapter syncAdapter, SyncAdapterCategory ... category) {
		L.d("Attempting to register sync adapter: %s to categories: %s",
			syncAdapter == null ? null : syncAdapter.getClass().getName(), StringUtils.join(Arrays.asList(category), ", "));
		
		if (syncAdapter != null) {
			
			synchronized (this) {
				
				// An adapter given several categories goes into each one's list; a category that
				// already holds it is skipped, so repeat calls add nothing.
				for (SyncAdapterCategory syncAdapterType: category) {
					List<SyncAdapter> adapters = mAdaptersByCategory.get(syncAdapterType);
					
					if (!adapters.contains(syncAdapter)) {
						adapters.add(syncAdapter);
					}
				}
				
			}
		}
		
	}

	@Override
	public Collection<SyncAdapter> getAdapters(SyncAdapterCategory ... category) {
		synchronized (this) {
			// Merges in argument order without duplicates: an adapter in both Catalog and
			// Promotions, asked for with both, appears once, at its first position. No categories
			// gives an empty list.
			List<SyncAdapter> adapterSet = new ArrayList<SyncAdapter>();
			
			for (SyncAdapterCategory syncAdapterType: category) {
				for (SyncAdapter adapter: mAdaptersByCategory.get(syncAdapterType)) {
					if (!adapterSet.contains(adapter)) {
						adapterSet.add(adapter);
					}
				}
			}
			
			return Collections.unmodifiableList(adapterSet);
		}
	}

	@Override
	public void clearAllSyncAdapters() {
		synchronized (this) {
			Collection<List<SyncAdapter>> adapterLists = mAdaptersByCategory.values();
			for (List<SyncAdapter> list : adapterLists) {
				list.clear();
			}
		}
		
	}
}
