/*
 * Turns sync requests into intents for SyncIntentService and relays status broadcasts, whose
 * actions are SyncIntentService constants, back to registered listeners. syncNow and
 * schedulePeriodicSync go through startServiceWithAction, which copies a typed extras map onto the
 * intent, while cancelSync cancels a matching alarm PendingIntent. Category blocking is kept as a
 * comma-separated string in a FilePref store, written by allowSyncOf/disallowSyncOf and read back
 * by getBlockedCategories. The receiver registered in the constructor maps each status action to a
 * listener callback, using a copy of the listener list taken under its lock.
 */
package norrolio.common.services.sync.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import norrolio.common.logger.RemoteLogger;
import norrolio.common.services.sync.SyncAdapterProvider.SyncAdapterCategory;
import norrolio.common.services.sync.SyncListener;
import norrolio.common.services.sync.SyncService;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.FilePref;
import norrolio.common.utils.Inject;
import norrolio.common.utils.L;
import norrolio.gameconsole.common.StringUtils;

public class SyncServiceImpl implements SyncService {

	/**
	 * Shared between addListener/removeListener callers and the receiver; every access locks on
	 * the list itself.
	 */
	protected List<SyncListener> mListeners = new ArrayList<SyncListener>();

	/**
	 * Used for the preference file, starting the service, the alarm manager and receiver
	 * registration.
	 */
	protected Context mContext;

	@Inject
	public SyncServiceImpl(Context context) {
		mContext = context;

		L.d("Registering SyncServiceBroadcastReceiver");

		IntentFilter syncIntentFilter = new IntentFilter();
		syncIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		syncIntentFilter.addAction(SyncIntentService.SYNC_STARTED_ACTION);
		syncIntentFilter.addAction(SyncIntentService.SYNC_SUCCESS_ACTION);
		syncIntentFilter.addAction(SyncIntentService.SYNC_FAILURE_ACTION);
		syncIntentFilter.addAction(SyncIntentService.SYNC_TIMEOUT_ACTION);
		syncIntentFilter.addAction(SyncIntentService.ADAPTER_STARTED_ACTION);
		syncIntentFilter.addAction(SyncIntentService.ADAPTER_SUCCESS_ACTION);
		syncIntentFilter.addAction(SyncIntentService.ADAPTER_FAILURE_ACTION);
		// Only broadcasts whose data is a package URI for this app match, and only senders holding
		// the app's signature permission (declared in the manifest) are delivered here.
		syncIntentFilter.addDataScheme("package");
		syncIntentFilter.addDataAuthority(context.getPackageName(), null);
		// The null scheduler argument means onReceive runs on the main thread.
		mContext.registerReceiver(new SyncServiceBroadcastReceiver(), syncIntentFilter,
				context.getPackageName() + ".permission.SYNC_STATUS", null);

	}

	@Override
	public void addListener(SyncListener listener) {
		synchronized (mListeners) {
			// No duplicate check: adding the same listener twice makes it get each callback twice,
			// and one removeListener call drops only one occurrence.
			mListeners.add(listener);
		}
	}

	@Override
	public void removeListener(SyncListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}

	@Override
	public void allowSyncOf(SyncAdapterCategory ... categoriesToAllow) {
		// We will take the complement of the given adapters, and store that
		// as the blocked adapters.

		List<SyncAdapterCategory> categoriesToBlock = new ArrayList<SyncAdapterCategory>();
		// Example: allowing Catalog and Promotions leaves UserDataUp, UserDataDown and
		// Notifications to be stored as blocked; allowing nothing blocks all five. Duplicate
		// arguments do no harm because removeAll drops every match.
		categoriesToBlock.addAll(Arrays.asList(SyncAdapterCategory.values()));
		categoriesToBlock.removeAll(Arrays.asList(categoriesToAllow));
		String blockedCateory = StringUtils.join(categoriesToBlock, ",");

		if (L.isEnabled()) {
			String allowedCategory = StringUtils.join(Arrays.asList(categoriesToAllow), ",");
			L.d("Updating sync of categories :: blocked: %s, allowed: %s", blockedCateory, allowedCategory);
		}

		FilePref syncServicePref = new FilePref(mContext, "norrolio.SyncIntentService.prefs");
		// Overwrites the whole stored set on each call, so the latest allow or disallow call fully
		// replaces earlier ones.
		syncServicePref.edit().putString("blocked.adapters", blockedCateory).commit();
	}

	@Override
	public void disallowSyncOf(SyncAdapterCategory ... categoriesToDisallow) {
		// We will take the complement of the categoriesToDisallow and allow those
		List<SyncAdapterCategory> categoriesToAllow = new ArrayList<SyncAdapterCategory>();
		categoriesToAllow.addAll(Arrays.asList(SyncAdapterCategory.values()));
		// Double complement: disallowing Catalog allows the other four, and allowSyncOf then
		// stores only Catalog as blocked, so the stored set is the distinct disallowed categories
		// in enum order.
		categoriesToAllow.removeAll(Arrays.asList(categoriesToDisallow));
		SyncAdapterCategory[] categoriesToAllowArr = new SyncAdapterCategory[categoriesToAllow.size()];
		categoriesToAllowArr = categoriesToAllow.toArray(categoriesToAllowArr);

		allowSyncOf(categoriesToAllowArr);
	}

	@Override
	public List<SyncAdapterCategory> getBlockedCategories() {
		FilePref syncServicePref = new FilePref(mContext, "norrolio.SyncIntentService.prefs");
		// With nothing stored the value is null, which parseAdapterCategories turns into an empty
		// list, meaning no category is blocked.
		String csvList = syncServicePref.getString(
			"blocked.adapters", null);

		return parseAdapterCategories(csvList);
	}

	@Override
	public final List<SyncAdapterCategory> parseAdapterCategories(String csvList) {
		 List<SyncAdapterCategory> categories;
		// Null and empty input both yield an empty, modifiable list.
		if (csvList == null || csvList.length() == 0) {
			categories = new ArrayList<SyncAdapterCategory>();
		} else {
			String[] categoriesStr = csvList.split(",");
			categories = new ArrayList<SyncAdapterCategory>(categoriesStr.length);
			for (int i = 0, len = categoriesStr.length; i < len; i++) {
				// Each piece must match a constant name exactly, case and spacing included:
				// "Catalog,Promotions" gives [Catalog, Promotions], while "Catalog, Promotions"
				// makes Enum.valueOf throw IllegalArgumentException for " Promotions".
				categories.add(Enum.valueOf(SyncAdapterCategory.class, categoriesStr[i]));
			}
		}
		return categories;
	}

	@Override
	public void syncNow(int id, boolean force, long timeoutMillis) {
		// The default implementation sends all adapter categories.
		String adapterCategory = StringUtils.join(Arrays.asList(SyncAdapterCategory.values()), ",");
		if (L.isEnabled()) {
			L.d("Sync. requested (timeout: %d, id: %d, forceSync: %b, adapters: %s)",
				timeoutMillis, id, force, adapterCategory);
		}

		// Values are boxed here and unboxed by startServiceWithAction, so timeoutMillis travels as
		// a long extra and id as an int.
		Map<String, Object> extras = new HashMap<String, Object>();
		extras.put(SyncIntentService.KEY_SYNC_ADAPTER_CATEGORY, adapterCategory);
		extras.put(SyncIntentService.KEY_SYNC_TIMEOUT, timeoutMillis);
		extras.put(SyncIntentService.KEY_SYNC_ID, id);
		// When force is false the key is left out entirely rather than set to false.
		if (force) {
			extras.put(SyncIntentService.KEY_FORCE_SYNC, true);
		}

		startServiceWithAction(Intent.ACTION_SYNC, extras);
	}

	@Override
	public void schedulePeriodicSync() {
		// Passes no extras, so the intent carries only the action and the target class.
		startServiceWithAction(SyncIntentService.SCHEDULE_PERIODIC_SYNC_ACTION, null);
	}

	@Override
	public void cancelSync() {
		AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		Intent intentToCancel = new Intent();
		intentToCancel.setClass(mContext, SyncIntentService.class);
		intentToCancel.setAction(Intent.ACTION_SYNC);
		// PendingIntents match on action, component, data and categories but not extras, so this
		// one (request code 0, ACTION_SYNC, SyncIntentService) matches any created with the same
		// fields whatever their extras, and am.cancel removes alarms set with it.
		PendingIntent pi = PendingIntent.getService(mContext, 0, intentToCancel, PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(pi);


	}

	protected void startServiceWithAction(final String action, Map<String, Object> extras) {
		Intent service = new Intent();
		service.setClass(mContext, SyncIntentService.class);
		service.setAction(action);

		if (extras != null) {
			for (Iterator<Map.Entry<String, Object>> iter = extras.entrySet().iterator(); iter.hasNext();) {
				Map.Entry<String, Object> e = iter.next();

				// Only String, Integer, Long and Boolean values are supported; any other type
				// throws IllegalArgumentException before startService, so that call starts no
				// service.
				if (e.getValue() instanceof String)
					service.putExtra(e.getKey(), (String) e.getValue());
				else if (e.getValue() instanceof Integer)
					service.putExtra(e.getKey(), ((Integer) e.getValue()).intValue());
				else if (e.getValue() instanceof Long)
					service.putExtra(e.getKey(), ((Long) e.getValue()).longValue());
				else if (e.getValue() instanceof Boolean)
					service.putExtra(e.getKey(), ((Boolean) e.getValue()).booleanValue());
				else
				    throw new IllegalArgumentException("Unknown extra type: "
				    	+ e.getValue().getClass().getName());
			}
		}

		mContext.startService(service);
	}

	private class SyncServiceBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			String classExtra = intent.getStringExtra(SyncIntentService.KEY_ADAPTER_CLASS);
			Class<?> clazz = null;
			// Falls back to AUTOMATIC_SYNC_ID when the broadcast carries no id.
			int syncId = intent.getIntExtra(SyncIntentService.KEY_SYNC_ID, SyncService.AUTOMATIC_SYNC_ID);
			if (classExtra != null) {

				try {
					// If the class cannot be loaded the error is logged and clazz stays null, so
					// adapter callbacks still fire but receive a null class.
					clazz = Class.forName(classExtra);
					L.d("SyncServiceBroadcastReceiver got class extra: " + clazz);
				} catch (ClassNotFoundException e) {
					L.e(e, "SyncServiceBroadcastReceiver failed in finding class name: %s", classExtra);
				}

				L.d("%s Triggered broadcast: %s",
					AndroidUtils.getShortenedPackageName(classExtra),
					AndroidUtils.getShortenedPackageName(action));

			} else {
				L.d("SyncIntentService Triggered broadcast: %s",
					AndroidUtils.getShortenedPackageName(action));
			}

            try {
                List<SyncListener> listeners;
                synchronized (mListeners) {
                    // Copying under the lock and dispatching outside it lets a callback add or
                    // remove listeners without a ConcurrentModificationException, and keeps other
                    // threads from waiting on the lock while callbacks run.
                    listeners = new ArrayList<SyncListener>();
                    listeners.addAll(mListeners);
                }

                for (SyncListener listener : listeners) {
                    // Each listener gets at most one callback per broadcast, and an action outside
                    // these seven reaches nobody. SYNC actions pass only the id; ADAPTER actions
                    // also pass the adapter class.
                    if (SyncIntentService.SYNC_STARTED_ACTION.equals(action)) {
                        reportToLog("Dispatching: onSyncStarted(%d)", syncId);
                        listener.onSyncStarted(syncId);
                    }
                    else if (SyncIntentService.SYNC_SUCCESS_ACTION.equals(action)) {
                        reportToLog("Dispatching: onSyncSuccess(%d)", syncId);
                        listener.onSyncSuccess(syncId);
                    }
                    else if (SyncIntentService.SYNC_FAILURE_ACTION.equals(action)) {
                        reportToLog("SyncServiceBroadcastReceiver Dispatching: onSyncFailure(%d)", syncId);
                        listener.onSyncFailure(syncId);
                    }
                    else if (SyncIntentService.SYNC_TIMEOUT_ACTION.equals(action)) {
                        reportToLog("SyncServiceBroadcastReceiver Dispatching: onSyncTimeout(%d)", syncId);
                        listener.onSyncTimeout(syncId);
                    }
                    else if (SyncIntentService.ADAPTER_STARTED_ACTION.equals(action)) {
                        reportToLog("Dispatching: onAdapterStart(%d, %s)", syncId,
                                clazz == null ? "(null)" : clazz.getName());
                        listener.onAdapterStart(syncId, clazz);
                    }
                    else if (SyncIntentService.ADAPTER_SUCCESS_ACTION.equals(action)) {
                        reportToLog("Dispatching: onAdapterSuccess(%d, %s)", syncId,
                                clazz == null ? "(null)" : clazz.getName());
                        listener.onAdapterSuccess(syncId, clazz);
                    }
                    else if (SyncIntentService.ADAPTER_FAILURE_ACTION.equals(action)) {
                        reportToLog("Dispatching: onAdapterFailure(%d, %s)", syncId,
                                clazz == null ? "(null)" : clazz.getName());
                        listener.onAdapterFailure(syncId, clazz);
                    }
                }

            } catch (Exception e) {
                // An exception from any listener ends the loop, so listeners after it in the copy
                // miss this broadcast. The exception's class, message and stack trace are sent as
                // one text to RemoteLogger at ERROR level and also logged locally.
                StringBuilder sb = new StringBuilder();
                sb.append("Exception: ");
                sb.append(e.getClass().toString());
                sb.append("\nMessage: ");
                sb.append(e.getMessage());
                sb.append("\n");
                StackTraceElement[] els = e.getStackTrace();
                for (StackTraceElement el : els) {
                    sb.append(el.toString());
                    sb.append("\n");
                }
                RemoteLogger.getInstance().log(
                        RemoteLogger.LogLevel.ERROR,
                        "SyncServiceBroadcastReceiver", sb.toString(), null, false);
                L.e(e, "Exception in SyncServiceBroadcastReceiver");
            }
		}

		/**
		 * Formats the message first, then prefixes it with the receiver's name.
		 */
		private void reportToLog(String format, Object... args) {
			L.d(AndroidUtils.usFormat("SyncServiceBroadcastReceiver %s", AndroidUtils.usFormat(format, args)));
		}

	}
}
