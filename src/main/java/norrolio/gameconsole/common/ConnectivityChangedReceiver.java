/*
 * Reacts to each broadcast by rescheduling the periodic sync, and in debug builds also handles a
 * FORCE_SYNC action. That action names sync categories in a comma-separated "adapters" extra; the
 * receiver allows them, starts one sync tagged with a random id, and registers a listener that
 * reacts only to that id. When the tagged sync succeeds, fails or times out, the listener checks
 * the blocked categories against the snapshot taken before the change and removes itself.
 */
package norrolio.gameconsole.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.sync.SyncAdapterProvider;
import norrolio.common.services.sync.SyncListener;
import norrolio.common.services.sync.SyncService;
import norrolio.common.utils.CollectionUtils;
import norrolio.common.utils.Ln;
import norrolio.common.utils.MoDi;

public class ConnectivityChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // Runs for every broadcast, whatever its action, so the periodic schedule is renewed on
        // each wake-up.
        DalrodexSdk.schedulePeriodicSync(context);

        if (Ln.isDebugEnabled())
            Ln.d("Dalrodex wake up!");

        if (DalrodexSdk.isDebug() && "FORCE_SYNC".equals(intent.getAction())) {
            String adapters = intent.getStringExtra("adapters");
            if (adapters != null) {
                // Names are split on commas without trimming, and valueOf is case-sensitive:
                // "Notifications,Bogus" yields one category and a warning for "Bogus", and "
                // Notifications" with a leading space is rejected too.
                String[] listOfAdapters = adapters.split(",");
                final ArrayList<SyncAdapterProvider.SyncAdapterCategory> categoriesToAllow=  new ArrayList<SyncAdapterProvider.SyncAdapterCategory>();

                for (String adapterCategoryStr : listOfAdapters) {
                    try {
                        SyncAdapterProvider.SyncAdapterCategory adapterCategory =  SyncAdapterProvider.SyncAdapterCategory.valueOf(adapterCategoryStr);
                        categoriesToAllow.add(adapterCategory);
                    } catch (Throwable e)
                    {
                        Ln.w("The adapter category: %s is invalid",adapterCategoryStr);
                    }
                }
                final SyncService syncService = MoDi.getInjector(context).getInstance(SyncService.class);

                SyncAdapterProvider.SyncAdapterCategory[] allowedArray = new SyncAdapterProvider.SyncAdapterCategory[categoriesToAllow.size()];

                // Snapshot of the blocked categories taken before allowSyncOf changes them, so the
                // listener can compare against the earlier state.
                final List<SyncAdapterProvider.SyncAdapterCategory> blockedCategories = syncService.getBlockedCategories();
                syncService.allowSyncOf(categoriesToAllow.toArray(allowedArray));
                // With no valid names, nothing is allowed, no listener is added and no sync
                // starts.
                if(allowedArray.length > 0) {
                    // A random id tags this sync so the listener can ignore events from any other
                    // sync running through the same service.
                    final int mySyncId = new Random().nextInt();


                    syncService.addListener(new SyncListener() {
                        private void restorePrevCategories() {
                            if (CollectionUtils.collectionsEqual(categoriesToAllow, syncService.getBlockedCategories())) {
                                SyncAdapterProvider.SyncAdapterCategory[] blockedArray = new SyncAdapterProvider.SyncAdapterCategory[blockedCategories.size()];
                                syncService. disallowSyncOf(blockedCategories.toArray(blockedArray));
                            }
                        }
                        public void onSyncStarted(int syncId) {

                        }

                        public void onSyncSuccess(int syncId) {
                            // Success, failure and timeout are all terminal for this sync, so each
                            // one runs the same restore step and detaches the listener to stop it
                            // from outliving the sync.
                            if (syncId == mySyncId) {
                                restorePrevCategories();
                                syncService.removeListener(this);
                            }
                        }

                        public void onSyncFailure(int syncId) {
                            if (syncId == mySyncId) {
                                restorePrevCategories();
                                syncService.removeListener(this);
                            }
                        }

                        public void onSyncTimeout(int syncId) {
                            if (syncId == mySyncId) {
                                restorePrevCategories();
                                syncService.removeListener(this);
                            }
                        }

                        public void onAdapterStart(int syncId, Class<?> adapterClass) {

                        }

                        public void onAdapterSuccess(int syncId, Class<?> adapterClass) {

                        }

                        public void onAdapterFailure(int syncId, Class<?> adapterClass) {

                        }
                    });

                    syncService.syncNow(mySyncId, true, Integer.MAX_VALUE);
                }

            }

        }
    }

}
