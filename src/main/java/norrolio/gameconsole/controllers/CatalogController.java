/*
 * Drives the game catalog screen. It keeps a filtered, sorted list of applications from the local
 * repository and answers the view's requests for counts, entries and thumbnails by index. A filter
 * change (offline, promoted, or one category) stores a hashed digest of the new filter as
 * requested and clears the list. After a short quiet period it reloads every repository app on a
 * background task, keeps those passing applyFilter and notifies observers once with a Refresh.
 * Repository change events are posted to the main looper and merged into the same list. Clicks are
 * routed by application state to the game page, a launch or the install form, and the lifecycle
 * and sync callbacks manage listeners and reload the catalog after a refresh sync.
 */
package norrolio.gameconsole.controllers;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import norrolio.common.DalrodexSdk;
import norrolio.common.analytics.GoogleAnalytics;
import norrolio.common.mvc.BaseController;
import norrolio.common.mvc.INavigationManager;
import norrolio.common.mvc.IObservable;
import norrolio.common.mvc.IObserver;
import norrolio.common.mvc.ListChangedEventArgs;
import norrolio.common.mvc.ListChangedEventArgs.Action;
import norrolio.common.services.sync.SyncAdapterProvider.SyncAdapterCategory;
import norrolio.common.services.sync.SyncListener;
import norrolio.common.services.sync.SyncService;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.CollectionUtils;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.common.utils.MoDi;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.activities.GameDialogActivity;
import norrolio.gameconsole.activities.GamePageActivity;
import norrolio.gameconsole.common.IProcessListener;
import norrolio.gameconsole.common.IResourceHelper;
import norrolio.gameconsole.common.PackageStateEventArgs;
import norrolio.gameconsole.common.StringUtils;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.Application.State;
import norrolio.gameconsole.core.repositories.IReadableAppRepository;
import norrolio.gameconsole.services.AppManagerProgressEventArgs;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IConnectivityMonitor;
import norrolio.gameconsole.services.IWelcomeNotificationManager;
import norrolio.gameconsole.views.ICatalogView;
import norrolio.gameconsole.views.IMissionWallDrawerView;
import norrolio.gameconsole.views.impl.Catalog;
import norrolio.gameconsole.views.impl.GameCatalogView;

/**
 * Acts as repository observer, app manager progress listener and sync listener at once. onResume
 * registers it with the repository and the sync service, and onPause removes both registrations.
 */
public class CatalogController extends BaseController implements IProcessListener<AppManagerProgressEventArgs>, IObserver<ListChangedEventArgs>, SyncListener {
	
private static final String REDIRECT_DIALOG_SHOW_COUNT_KEY = "MARKET_REDIRECT_DIALOG_COUNT";
	
private static final String SHARED_PREF_NAME = "norrolio.gameconsole.controllers.CatalogController.PREFS";

public static final int DOWNLOADED_SUCCESSFULLY = 1;
/**
 * Used both as the timer's total length and as its tick interval, so onTick has nothing to do and
 * onFinish fires once per started timer.
 */
private static final int INIT_QUIESCENT_TIME_MS = 150; // length of quiescent time to wait before init into UI happens
/**
 * Sentinel written into mCurrentFilterMode by initApps, so the next load sees the applied and
 * requested digests differ and does its work.
 */
private static final int NO_FILTER_DIGEST = -1;

/**
 * Debounce timer: initApps cancels the previous one before starting a new one, so a burst of
 * filter changes ends in one load.
 */
private CountDownTimer mRefreshTimer;

private SyncService mSyncService;
private ICatalogView mView;
private IAppManager mAppMgr;
private IReadableAppRepository mAppRespository;
private IAnalyticsManager mAnalyticsMgr;
private IConnectivityMonitor mConnectivityMonitor;
private Context mContext;
/**
 * Guards init so its welcome check, first load and cleanup run once per controller instance.
 */
private boolean doOnce = false;
/**
 * Set by onEnd when an update download reaches 100 and read by onInstallUpdate, which therefore
 * depends on onEnd having run first.
 */
private Application mUpdate;
private IWelcomeNotificationManager mWelcomeNotificationManager;
private Executor mExecutor;
private Handler mHandler;
/**
 * Set on the main looper by the package observer when an added package is found in the repository;
 * onResume consumes it by refreshing the mission wall and clearing it.
 */
private boolean mNewAppInstalled;
/**
 * The application the user last acted on; registration, download result and market launch handling
 * continue with this object.
 */
private Application mLastGameClicked = null;
private IObserver<PackageStateEventArgs> mPackageStateChangedObserver;

public enum CatalogFilterMode 
{
	OFFLINE_GAMES,
	PROMOTED_GAMES,
	ONLINE_GAMES_BY_CATEGORY
}

private IMissionWallDrawerView mMissionWallDrawerView;

private final CatalogFilterMode DEFAULT_CATALOG_VIEW = CatalogFilterMode.PROMOTED_GAMES;

/**
 * Mode last chosen through one of the setFilterMode methods, used only for their "same view again"
 * no-op checks. It is null at start, so the first call of each setter does its work, while
 * mFilterMode is what filtering and sorting read.
 */
private CatalogFilterMode mPreviousFilterMode = null;
private CatalogFilterMode mFilterMode = DEFAULT_CATALOG_VIEW;
private String mFilterCategory = null;
 
/**
 * Categories holding at least one game, rebuilt by getCategories and setFilterModePromotedGames;
 * null until one of them runs.
 */
private List<String> mCategories = null;
/**
 * Category used by the promoted mode for filtering, sort order and the digest, and dropped from
 * the category bar in category mode.
 */
private String mPromotedCategory = null;

private ActivityControlProvider mActivityControlProvider;
/**
 * True from showGamePage until the next onResume; syncOnPause reads it to pick which syncs to run.
 */
private boolean mAboutToShowGamePage;
private boolean mShowingPurchaseDialog = false;
private int mPurchasePlanID = 0;
private boolean mLoadedPurchasePlans = false;
	

/**
 * Orders apps by a per-mode sort order: the app's own order offline, its order within the promoted
 * category, or within the selected category. mFilterMode is read on every compare, so the mode
 * must not change during a sort. Example: sort orders 3 and 1 give 3 - 1 = 2, so the app with
 * order 1 comes first.
 */
private Comparator<Application> mSortOrderComparator = new Comparator<Application>()
{

	@Override
	public int compare(Application one, Application two)
	{
		int result = 0;
		switch (mFilterMode)
		{
		case OFFLINE_GAMES:
			result =  one.getSortOrder() - two.getSortOrder();
			break;
		case PROMOTED_GAMES:
			result = one.getSortOrder(mPromotedCategory) - two.getSortOrder(mPromotedCategory);
			break;
		case ONLINE_GAMES_BY_CATEGORY:
			result = one.getSortOrder(mFilterCategory) - two.getSortOrder(mFilterCategory);
			break;
		}
		
		return result;
	}
};

/**
 * Member Vars
 */

private Map<Application, AppPresentation> mAppPresentations = new HashMap<Application, AppPresentation>();

/**
 * The digested/hashed filter mode that should
 * be used.
 */
private final AtomicInteger mRequestedFilterMode = new AtomicInteger(NO_FILTER_DIGEST);

/**
 * The digested/hashed filter mode that was last applied.
 */
private final AtomicInteger mCurrentFilterMode = new AtomicInteger(0);

/**
 * The applications currently presented, sorted according to how they 
 * should be shown.
 */
private List<Application> mSortedApps = new ArrayList<Application>();
/**
 * Set while initAppsWithPostAction adds a whole batch, so each add skips its own Refresh and a
 * single Refresh follows the batch.
 */
private boolean mSuppressObservableEvents = false;
/**
 * Becomes true once an app has been given the swipe hint, so at most one presentation per
 * controller gets it.
 */
private Boolean mShownSwipeHint = false;

/**
 * Should run before the promoted filter is used, since applyFilter, the comparator and the digest
 * all read this category.
 */
public void configure(String catalogCategory)
{
	mPromotedCategory = catalogCategory;
}

/**
 * Injecting Constructor
 * @throws IOException 
 */
@Inject
public CatalogController(IAppManager appMgr,INavigationManager navMgr, 
		IAnalyticsManager analyticsMgr, IConnectivityMonitor connectivityMonitor, Executor executer, IWelcomeNotificationManager welcomeNotificationManager, IResourceHelper res, Context context) 
				throws IOException
{
	super(navMgr);
	
	// The sync service comes from the injector for this context rather than from a constructor
	// parameter.
	MoDi injector = MoDi.getInjector(context);
	mSyncService = injector.getInstance(SyncService.class);
	
	mAppMgr = appMgr;
	mAnalyticsMgr = analyticsMgr;
	mConnectivityMonitor = connectivityMonitor;
	mContext = context;
	mWelcomeNotificationManager = welcomeNotificationManager;
	// Handler on the main looper, so posted repository events, task starts and post actions all
	// run on the UI thread.
	mHandler = new Handler(Looper.getMainLooper());
	mNewAppInstalled = false;
	mExecutor = executer;
	// All reads and observer registration below go through this local repository.
	mAppRespository = mAppMgr.getLocalRepository();
}

/**
 * Must be set before any call that touches the view, such as filter changes, refresh, download
 * results or install prompts.
 */
public void setView(ICatalogView view)
{
	mView = view;
}

/**
 * Loads and filters the catalog off the UI thread, starting the AsyncTask from a runnable posted
 * to the main looper. The task and its result step both compare the applied digest with the
 * requested one: when an earlier load already applied the request, the repository read and the
 * rebuild are skipped, and postAction does not run.
 */
private void initAppsWithPostAction(final Runnable postAction)
{
	
	mHandler.post(new Runnable()
	{

		@Override
		public void run()
		{
			new AsyncTask<Void, Void, List<Application>>()
			{
				@Override
				protected List<Application> doInBackground(Void... params)
				{
					List<Application> result = null;
					// Skips the repository read when the requested filter is already applied.
					if (mCurrentFilterMode.get() != mRequestedFilterMode.get())
					{
						try
						{
							// An IOException leaves result null, and onPostExecute then changes
							// nothing.
							result = mAppRespository.getAll();
						}
						catch (IOException e)
						{
							Ln.e("Problem initializing catalog: %s", e);
							e.printStackTrace();
						}
					}
					
					return result;
				}

				@Override
				protected void onPostExecute(List<Application> result)
				{
					// Checked again because another load may have applied the digest while this
					// one was reading in the background.
					if (mCurrentFilterMode.get() != mRequestedFilterMode.get() && result != null)
					{
						Ln.v("Got list of updated applications, filtering");
						
						// Recording the applied digest before the rebuild makes any other pending
						// task for the same request skip its own rebuild.
						mCurrentFilterMode.set(digestViewFilter(mFilterMode, mPromotedCategory, mFilterCategory));
						List<Application> filteredResult = CollectionUtils.where(result, new CollectionUtils.Predicate<Application>()
						{
							@Override
							public boolean accpet(Application item)
							{
								return applyFilter(item);
							}
						});
						// Each item still goes through handleRepositoryAddEvent, which filters
						// again and re-sorts; since the items are already filtered, that check
						// passes.
						mSuppressObservableEvents = true;
						for (Application app : filteredResult)
						{
							handleRepositoryAddEvent(new ListChangedEventArgs(Action.Add, 0, app));
						}
						mSuppressObservableEvents = false;
						
						// One Refresh carrying the whole sorted list stands in for the per-item
						// events suppressed above.
						notifyObservers(new ListChangedEventArgs(Action.Refresh, 0, mSortedApps));
						// The post action runs only when this call rebuilt the list.
						if (postAction != null)
						{
							postAction.run();
						}
					}
				}
			}.execute();
		}
	});
}

/**
 * Starts a filter change: stores the new digest as requested, marks nothing as applied and empties
 * the list at once, then lets the timer start the load after 150 ms of quiet. Example: three
 * changes 50 ms apart cancel the first two timers, so one load runs 150 ms after the last change.
 */
private void initApps()
{
	if (mRefreshTimer != null)
	{
		mRefreshTimer.cancel();
	}
	mRefreshTimer = new CountDownTimer(INIT_QUIESCENT_TIME_MS, INIT_QUIESCENT_TIME_MS)
	{
		@Override
		public void onTick(long millisUntilFinished)
		{
		}
		
		@Override
		public void onFinish()
		{
			initAppsWithPostAction(null);
		}
	}.start();
	
	// Resetting the applied digest afterwards ensures the two differ even when the new digest
	// equals the old one, so reselecting the same filter still reloads.
	mRequestedFilterMode.set(digestViewFilter(mFilterMode, mPromotedCategory, mFilterCategory));
	mCurrentFilterMode.set(NO_FILTER_DIGEST);
	// Sends a Clear event with the removed presentations unless suppression is on.
	handleRepositoryClearEvent(new ListChangedEventArgs(Action.Clear, 0, null));
}

public String getLastUsedFilterCategory()
{
	return mFilterCategory;
}

/**
 * Gives the size of the filtered category list once it exists, and the repository's total before
 * that. A failed repository read returns zero only while mCategories is still null.
 */
public int getNumCategories()
{
	int allCategories = 0;
	
	try {
		allCategories = mAppRespository.getCategoriesCount();
	} catch (IOException e) {
		// Ignored, zero is returned
	}
	// Once a filter mode has set them, the categories with games are the ones the bar shows
	return mCategories != null ? mCategories.size() : allCategories;
}

/**
 * Keeps only categories for which getByCategory returns at least one app, stores them in
 * mCategories and returns a new list, so callers can change the result without touching the field.
 */
public ArrayList<String> getCategories()
{
	mCategories = CollectionUtils.where(mAppRespository.getCategories(), new CollectionUtils.Predicate<String>()
	{
		@Override
		public boolean accpet(String category)
		{
			return mAppRespository.getByCategory(category).size() > 0;
		}
	});				
	return new ArrayList<String>(mCategories);
}

/**
 * Returns true when promoted mode is now in place or already was. It returns false, after showing
 * the offline message, when no category holds games and there is no connection. The category list
 * is rebuilt first so that check uses current data.
 */
public boolean setFilterModePromotedGames()
{
	boolean rc = false;
	
	if (mPreviousFilterMode == CatalogFilterMode.PROMOTED_GAMES)
	{	
		rc = true; // no-op, as requested view is the same as current view
	}
	else	
	{	
		mCategories = CollectionUtils.where(mAppRespository.getCategories(), new CollectionUtils.Predicate<String>()
		{
			@Override
			public boolean accpet(String category)
			{
				return mAppRespository.getByCategory(category).size() > 0;
			}
		});
		Ln.v("setFilterModePromotedGames: Categories: %s", mCategories != null ? mCategories.toString() : "NULL");
		
		if (!isCategoryBasedListAvailable() && !mConnectivityMonitor.isConnected())
		{
			mView.showOfflineModeMessage();
		}
		else
		{
			mAnalyticsMgr.ChangedFilterMode(CatalogFilterMode.PROMOTED_GAMES,null);
			
			// The category toolbar belongs to category mode, so leaving that mode hides it.
			if (mFilterMode == CatalogFilterMode.ONLINE_GAMES_BY_CATEGORY)
				mView.hideCategoryToolbar();
			mFilterMode = CatalogFilterMode.PROMOTED_GAMES;
			mPreviousFilterMode = mFilterMode;
			initApps();
			rc = true;
		}
	}
	
	return rc;
}

/**
 * True only when the last computed list holds at least one category with games.
 */
public boolean isCategoryBasedListAvailable()
{
	return (mCategories !=null) && (mCategories.size() != 0);
}

/**
 * Changes the category inside category mode without touching mFilterMode or the toolbar; initApps
 * reloads because the category is part of the digest.
 */
public void onFilterCategorySelected(String category)
{
	mFilterCategory = category;
	mAnalyticsMgr.ChangedFilterMode(CatalogFilterMode.ONLINE_GAMES_BY_CATEGORY, category);
	initApps();
}

/**
 * The category argument is reported to analytics and then replaced, because the first non-promoted
 * category becomes the filter. Example: categories [A, P, B] with P promoted give a bar of [A, B]
 * and filter A. Returns false, with no message and nothing changed, when the only category is the
 * promoted one.
 */
public boolean setFilterModeOnlineGamesByCategory(String category)
{
	boolean rc = false;
	
	if (mPreviousFilterMode == CatalogFilterMode.ONLINE_GAMES_BY_CATEGORY)
	{
		rc = true; // no-op, as requested view is the same as current view
	}
	else
	{
		// getCategories also assigns mCategories itself; this line stores its returned list in its
		// place.
		mCategories = getCategories();
		
		if (!isCategoryBasedListAvailable() && !mConnectivityMonitor.isConnected())
		{
			mView.showOfflineModeMessage();
		}
		else if (mCategories != null && mCategories.size() != 0
				&& !(mCategories.size() == 1 && mCategories.contains(mPromotedCategory)))
		{
			mAnalyticsMgr.ChangedFilterMode(CatalogFilterMode.ONLINE_GAMES_BY_CATEGORY, category);
			
			mFilterMode = CatalogFilterMode.ONLINE_GAMES_BY_CATEGORY;
			mPreviousFilterMode = mFilterMode;
			mFilterCategory = category;

			ArrayList<String> categories = new ArrayList<String>(mCategories);
			
			// The promoted category is dropped from the category bar, and the first remaining
			// category replaces the one passed in; a promoted category alone leaves category mode
			// off, as no categories do.
			categories.remove(mPromotedCategory);
			mView.setCategories(categories);
			mFilterCategory = categories.get(0);
			mView.showCategoryToolbar();

			initApps();
			
			rc = true;
		}
	}
	
	return rc;
}

/**
 * Needs no categories or connection, since offline mode only keeps apps whose state is not Remote.
 */
public void setFilterModeOfflineGames()
{
	if (mPreviousFilterMode == CatalogFilterMode.OFFLINE_GAMES)
		return; // no-op, as requested view is the same as current view
	else
	{
		mAnalyticsMgr.ChangedFilterMode(CatalogFilterMode.OFFLINE_GAMES, null);
		
		if (mFilterMode == CatalogFilterMode.ONLINE_GAMES_BY_CATEGORY)
			mView.hideCategoryToolbar();
		mFilterMode = CatalogFilterMode.OFFLINE_GAMES;
		mPreviousFilterMode = mFilterMode;
		initApps();
	}
}

/**
 * Valid indexes for getApp and appActivated run from 0 to count() - 1.
 */
public int count()
{
	return mSortedApps.size();
}

/**
 * Indexes out of range are ignored. The presentation supplies only the id, and the repository's
 * copy of the app is what gets activated.
 */
public void appActivated(int selectedAppIndex) throws IOException
{
	if (selectedAppIndex >= 0 && selectedAppIndex < mSortedApps.size())
	{
		AppPresentation ap = mAppPresentations.get(mSortedApps.get(selectedAppIndex));
		
		appActivated(getRealApplication(ap));
		Ln.d("AppActivated: app activated with id %d, name %s (%s) and state %s", ap.getID(), ap.getName(),ap.getPackageName(), ap.getState().toString());
	}
}

public void appActivated(AppPresentation app) throws IOException
{
	appActivated(getRealApplication(app));
}

/**
 * Method that handles user's clicking on app icon
 * depending on application's state
 * @param app application user's clicked on
 */
public void appActivated(Application app) throws IOException 
{
	mLastGameClicked = app;
	Ln.d("AppActivated: mLastGameClicked activated with id %d, name %s (%s) and state %s", mLastGameClicked.getID(), mLastGameClicked.getName(),mLastGameClicked.getPackage(), mLastGameClicked.getState().toString());
	
	mAnalyticsMgr.gameCardClicked(app);
	
	mLastGameClicked.setLastUsed(new Date());
	// Installation is asked of the app manager instead of being taken from the stored state. The
	// branches below handle the two disagreeing, such as Installed while the package is absent.
	boolean isInstalled = mAppMgr.isInstalled(mLastGameClicked);	
	
	// Market apps open the game page when installed in Installed or Downloaded state, and whenever
	// they are Remote. Other apps launch when installed and go to the install form when
	// Downloaded. When stored as Installed but absent, they are reset to Remote with the
	// repository's APK path and id. A market app that is Installed or Downloaded but not on the
	// device gets no action.
	switch (mLastGameClicked.getState())
	{
		case Installed:
			if (app.isMarketApp())
			{
				if (isInstalled)
				{
					showGamePage(app);
				}
			}
			else
			{
				if (isInstalled)
				{
					// The state is refreshed before the launch so the launched object matches the
					// device.
					mLastGameClicked = mAppMgr.updateAppState(mLastGameClicked);
					launchApp(mLastGameClicked);
				}
				else
				{
					mLastGameClicked = mAppMgr.updateAppState(mLastGameClicked);
					Application updatedApp = mAppRespository.getByPackage(mLastGameClicked.getPackage());
					if (updatedApp != null)
					{
						// Only this in-memory object is changed, so a later click takes the Remote
						// branch.
						mLastGameClicked.setState(State.Remote);
						mLastGameClicked.setAPKPath(updatedApp.getAPKPath());
					 	mLastGameClicked.setID(updatedApp.getID());
					}
				}
			}
			break;
		case Remote:
			if (app.isMarketApp())
			{
				showGamePage(app);
			}
			break;
		case Downloaded:
			Ln.d("AppActivated: Game is downloaded: activated with id %d, name %s - isInstalled: %b", mLastGameClicked.getID(), mLastGameClicked.getName(),isInstalled);
			if (app.isMarketApp())
			{		
				if (isInstalled)
				{
					showGamePage(app);
				}
			}
			else
			{
				if (isInstalled)
				{
					mLastGameClicked = mAppMgr.updateAppState(mLastGameClicked);
					launchApp(mLastGameClicked);
				}
				else
				{
					mAnalyticsMgr.GameInstallStart(mLastGameClicked);
					// The string resource is looked up by name at run time.
					mView.setStatusText(mContext.getResources().getIdentifier("CC_Installing", "string", mContext.getPackageName()));
					try
					{
						if (mLastGameClicked != null)
						{
							// 101 is the request code given to the install form;
							// onRegistrationSuccess and onDownloadResult pass the same value.
							getNavigation().displayInstallationForm(mView, mLastGameClicked.getAPKPath(), 101);										
						}
					}
					catch (Exception e)
					{
						Ln.e("Application activation failed - " + e.toString());
					}
				}
			}
			break;
		
		default:
			Ln.e("application with unfamiliar state encountered");
			break;
	}
}

/**
 * Does nothing until setActivityControlProvider has run. The flag stays set until onResume, so the
 * pause caused by opening the page takes the game-page branch of syncOnPause.
 */
private void showGamePage(Application app)			
{
	if (mActivityControlProvider != null)
	{
		mAboutToShowGamePage = true;
		Bundle extra = new Bundle();
		extra.putString(DalrodexSdk.BUNDLED_PACKAGE_NAME_KEY, app.getPackage());
		mActivityControlProvider.startLocalActivity(GamePageActivity.class, extra);		
	}
}

/**
 * Launch failures are logged and not passed on to the caller.
 */
public void launchApp(Application app)
{
	mAnalyticsMgr.GameLaunched(app);	
	if(app!=null)
	{
		try
		{
			Ln.d("Launching app %s with id %d", app.getName(), app.getID());
			mAppMgr.launchApp(app);
		}
		catch (Exception e)
		{
			Ln.e("Application launch failed - " + e.toString());
		}
	}
}

/**
 * Marks every presentation available, sending one Update event per entry, and then resumes the
 * last clicked app. It launches the app if the package is installed, opens the market page for a
 * Remote market app, or opens the install form for a Downloaded app. With no app clicked, only the
 * reset happens.
 */
public void onRegistrationSuccess()
{
	resetAppsAvailabilityState();
	
	if(mLastGameClicked != null)
	{
		if(mAppMgr.isInstalled(mLastGameClicked))
		{		
			try
			{
				mLastGameClicked = mAppMgr.updateAppState(mLastGameClicked);
			}
			catch (IOException e)
			{
				Ln.e("Could not update application state after registration accepted");				
			}
			// The launch goes ahead even when the state refresh failed, using the object as it
			// was.
			launchApp(mLastGameClicked);
		}
		else
		{
			if (mLastGameClicked.getState() == State.Remote)
			{				
				if(mLastGameClicked.isMarketApp())
				{
					launchMarketAppAndStart(mLastGameClicked);
				}			
			}
			else if (mLastGameClicked.getState() == State.Installed)
			{
				launchApp(mLastGameClicked);
			}
			else if (mLastGameClicked.getState() == State.Downloaded)			
			{
				mAnalyticsMgr.GameInstallStart(mLastGameClicked);
				mView.setStatusText(mContext.getString(mContext.getResources().getIdentifier("CC_Installing", "string", mContext.getPackageName())));
				try
				{
					if (mLastGameClicked != null)
					{
						getNavigation().displayInstallationForm(mView, mLastGameClicked.getAPKPath(), 101);										
					}
				}
				catch (Exception e)
				{
					Ln.e("Application activation failed - " + e.toString());
				}
			}
		}
	}
}

/**
 * Method which handles download accepted msg 
 * with resultCode passed back to main activity
 * @param resultCode code of the result
 */
public void onDownloadResult(int resultCode)
{		
	Ln.v("onDownloadResult called");
	// Result code 901 leads to the install form for the clicked app, 902 to the canceled text, and
	// any other code to the failed text followed by a grid refresh.
	if(resultCode == 901)
	{		
		if (mLastGameClicked != null)
		{
			try
			{
				mView.setStatusText(mContext.getString(mContext.getResources().getIdentifier("game_download_success", "string", mContext.getPackageName())));
				String lastPackage = mLastGameClicked.getPackage();
				// The app is read back from the repository by package so its APK path is current;
				// null means the package is not known there.
				mLastGameClicked = mAppRespository.getByPackage(lastPackage);
				if(mLastGameClicked!=null)
				{
					mAnalyticsMgr.GameInstallStart(mLastGameClicked);
					getNavigation().displayInstallationForm(mView, mLastGameClicked.getAPKPath(), 101);
				}
				else
				{
					Ln.e("Could not find app for package name: %s", lastPackage);
				}				
			}
			catch (Exception e)
			{
				// Any failure in the lookup or the install form is shown as a failed download.
				e.printStackTrace();
				mView.setStatusText(mContext.getString(mContext.getResources().getIdentifier("game_download_failed_short", "string", mContext.getPackageName())));	
			}
		}
	}
	else
	{
		if(resultCode == 902)			
		{
			mView.setStatusText(mContext.getString(mContext.getResources().getIdentifier("game_download_canceled", "string", mContext.getPackageName())));
		}
		else
		{
			mView.setStatusText(mContext.getString(mContext.getResources().getIdentifier("game_download_failed_short", "string", mContext.getPackageName())));
		}		
		mView.refreshGrid();
	}
}

/**
 * Method that initializes Catalog controller
 * @param catalog
 */
public void init(final Catalog catalog)
{
	// The welcome check runs on the executor, and the first load runs with a post action that does
	// the app manager cleanup off the UI thread and then refreshes the mission wall.
	// onRefresh(true) starts no sync, because initialization skips it.
	if (!doOnce)
	{
		doOnce = true;
				
		mExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{		
				mWelcomeNotificationManager.checkForNewNotification();
				if(mWelcomeNotificationManager.isNewNotificationAvailable())
				{
					String welcomeMessage = mWelcomeNotificationManager.getMessage();
					if(StringUtils.isNotEmpty(welcomeMessage))
					{
						catalog.showMessage(catalog, mContext.getString(mContext.getResources().getIdentifier("welcome_caption", "string", mContext.getPackageName())), welcomeMessage,false);
					}
					// Deprecated whenever a new notification was found, even if its message was
					// empty and nothing was shown.
					mWelcomeNotificationManager.deprecateMessage();
				}
			}
		});
		initAppsWithPostAction(new Runnable()
		{

			@Override
			public void run()
			{
				// Posted to the main looper so the cleanup task is started from the UI thread, as
				// initAppsWithPostAction does with its load.
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						new AsyncTask<Void, Void, Void>()
						{
							@Override
							protected Void doInBackground(Void... params)
							{
								mAppMgr.cleanup();
								return null;
							}

							@Override
							protected void onPostExecute(Void result)
							{
								catalog.refreshMissionWall();
							}	
						}.execute();
					}
				});
			}
		});
		
		onRefresh(true);
	}
}

	/**
	 * Only the id is taken from the presentation; the returned application comes from the
	 * repository.
	 */
	private Application getRealApplication(AppPresentation app)
			throws IOException {
		return mAppRespository.get(app.getID());
	}

/**
 * Records the app as last clicked before opening its market page, so later callbacks refer to it.
 */
public void launchMarketAppAndStart(Application app)
{
	mLastGameClicked = app;
	mAnalyticsMgr.GameDownloadStart(mLastGameClicked);
	getNavigation().displayPackageInMarket(mLastGameClicked.getPackage());
}

/**
 * Posting to the main handler keeps every change to mSortedApps and mAppPresentations on the UI
 * thread, where the batch loads make theirs too.
 */
@Override
public void onChanged(IObservable<ListChangedEventArgs> sender, final ListChangedEventArgs eventArgs)
{	
	mHandler.post(new Runnable()
	{
		@Override
		public void run()
		{
			handleChangeEvent(eventArgs);
		}
	});
	
}

/**
 * Dispatches by action; Refresh and any other action are ignored.
 */
private void handleChangeEvent(ListChangedEventArgs event)
{
	if (Action.Add.equals(event.getAction()))
	{
		handleRepositoryAddEvent(event);
	}
	else if (Action.Update.equals(event.getAction()))
	{
		handleRepositorySetEvent(event);
	}
	else if (Action.Remove.equals(event.getAction()))
	{
		handleRepositoryRemoveEvent(event);
	}
	else if (Action.Clear.equals(event.getAction()))
	{
		handleRepositoryClearEvent(event);
	}
}

/**
 * Apps that fail the current filter are dropped. The list is re-sorted after every add, so a batch
 * of n adds costs n sorts.
 */
private void handleRepositoryAddEvent(ListChangedEventArgs event)
{
	Application app = (Application) event.getFirstAffected();
	if (!applyFilter(app))
	{
		return;
	}
	
	AppPresentation presentation = getAppPresentation(app);
	mAppPresentations.put(app, presentation);
	mSortedApps.add(app);
	Collections.sort(mSortedApps, mSortOrderComparator);
	if (!mSuppressObservableEvents)
	{
		notifyObservers(new ListChangedEventArgs(Action.Refresh, 0, mSortedApps));
	}
}

/**
 * Replaces the app's presentation and list entry and re-sorts. When the app fails the current
 * filter, it returns early and leaves the list untouched.
 */
private void handleRepositorySetEvent(ListChangedEventArgs event)
{
	final Application updatedApp = (Application) event.getFirstAffected();
	if (!applyFilter(updatedApp))
	{
		return;
	}
	
	AppPresentation newPresentation = getAppPresentation(updatedApp);
	AppPresentation prevPresentation = mAppPresentations.get(updatedApp);
	if (prevPresentation != null)
	{
		// The swipe flag is carried over so an update does not cancel a hint already given.
		newPresentation.setShowSwipeOnInit(prevPresentation.getShowSwipeOnInit());
	}

	mAppPresentations.put(updatedApp, newPresentation);
	
	// Drop the previous entry of the updated application before re-adding it
	mSortedApps.retainAll(CollectionUtils.where(mSortedApps, new CollectionUtils.Predicate<Application>()
	{

		@Override
		public boolean accpet(Application app)
		{
			// Keeps every entry with a different id, so each copy of this app is removed before it
			// is added once below.
			return app.getID() != updatedApp.getID();
		}
	}));
	mSortedApps.add(updatedApp);
	Collections.sort(mSortedApps, mSortOrderComparator);
	
	if (!mSuppressObservableEvents)
	{
		notifyObservers(new ListChangedEventArgs(Action.Refresh, 0, mSortedApps));
	}

	// Only an update to an app with sort order 0 can get the hint, and only the first such update.
	if (!mShownSwipeHint && updatedApp.getSortOrder() == 0)
	{
		Ln.v("UIUpdater: Set: Showing Swipe hint for %s", newPresentation.getName());
		mShownSwipeHint = true;
		newPresentation.setShowSwipeOnInit(true);
	}
}

private void handleRepositoryRemoveEvent(ListChangedEventArgs event)
{
	// Removals are not handled
}

/**
 * A snapshot of the presentations is taken before clearing, so the Clear event can carry them and
 * their count.
 */
private void handleRepositoryClearEvent(ListChangedEventArgs event)
{
	final Collection<AppPresentation> removed = new ArrayList<AppPresentation>(mAppPresentations.values());
	mAppPresentations.clear();
	mSortedApps.clear();
	if (!mSuppressObservableEvents)
	{
		notifyObservers(new ListChangedEventArgs(Action.Clear, 0, removed.size(), removed));	
	}
}

/**
 * Offline mode keeps anything not Remote, promoted mode keeps apps listing the promoted category,
 * and category mode keeps apps listing the selected one. Category membership is a key lookup in
 * the app's category map.
 */
protected boolean applyFilter(Application app)
{
	boolean rv = false;
	
	switch (mFilterMode)
	{
		case OFFLINE_GAMES:
			rv = app.getState() != State.Remote;
			break;
		case PROMOTED_GAMES:
			rv = app.getCategories().containsKey(mPromotedCategory);
			break;
		case ONLINE_GAMES_BY_CATEGORY:
			rv = app.getCategories().containsKey(mFilterCategory);
			break;
	}
	
	return rv;
}

/**
 * Joins the mode and both categories with '#', for example PROMOTED_GAMES#featured#action, and
 * returns the String hash code. Equal inputs always give equal digests, which the load skip in
 * initAppsWithPostAction relies on.
 */
protected static final int digestViewFilter(CatalogFilterMode filterMode, String category, String rootCategory)
{
	String digestString = AndroidUtils.usFormat("%s#%s#%s", filterMode.toString(),category,rootCategory);
	return digestString.hashCode();
}

/**
 * Each Update event's index comes from indexOf on the sorted list, so it matches the row the view
 * shows.
 */
private void resetAppsAvailabilityState()
{	
	for (Entry<Application, AppPresentation> entry : mAppPresentations.entrySet())
	{
		entry.getValue().setAvailability(AppPresentation.Availability.Available);
		if (!mSuppressObservableEvents)
		{
			notifyObservers(new ListChangedEventArgs(Action.Update, mSortedApps.indexOf(entry.getKey()), entry.getValue()));
		}
	}
	
}

/**
 * Method that maps application to application presentation
 * @param app application to be converted
 * @return application represented as application presentation
 */
private AppPresentation getAppPresentation(final Application app)
{
	// Category labels are hidden in category mode, where every shown app lists the selected
	// category.
	AppPresentation applicationPresentation = 
			AppPresentation.fromApplication(app, AppPresentation.Availability.Available, app.getState());	
	if(mFilterMode == CatalogFilterMode.ONLINE_GAMES_BY_CATEGORY)
	{
		applicationPresentation.setShowCategoryLabel(false);
	}
	else
	{
		applicationPresentation.setShowCategoryLabel(true);
	}
	return applicationPresentation;
}

/**
 * A manual refresh tells the view it has started, calls disallowSyncOf with no arguments and
 * starts a sync with id -2. onSyncSuccess for that id reloads the catalog and allows notification
 * syncs again.
 */
public void onRefresh(boolean isInitialization)
{
	if (!isInitialization)
	{
		mView.onRefreshCatalogStart();
		DalrodexSdk.getSyncService().disallowSyncOf();
		mSyncService.syncNow(-2, true, Integer.MAX_VALUE);
	}
}

/**
 * Returns null for an index out of range.
 */
public AppPresentation getApp(int index)
{
	AppPresentation result = null;
	if (index >= 0 && index < mSortedApps.size())
	{
		result = mAppPresentations.get(mSortedApps.get(index));
	}
	
	return result;
}

/* IProcessListener implementations */

@Override
public void OnProgress(Object sender, AppManagerProgressEventArgs args){}

@Override
public void onStart(Object sender, AppManagerProgressEventArgs args){}

/**
 * Only a finished download (progress 100) is kept as the pending update and prompts the install
 * message.
 */
@Override
public void onEnd(Object sender, AppManagerProgressEventArgs args)
{
	if(args.getProgress() == 100)
	{
		mUpdate = args.getApp();
		Ln.i("Update download has ended - showing install message dialog");
		mView.showInstallUpdateMessage();
	}	
}

/**
 * Uses request code 103 and the APK of the update kept by onEnd.
 */
public void onInstallUpdate()
{
	getNavigation().displayInstallationForm(mView, mUpdate.getAPKPath(), 103);		
}

/**
 * Only the repository observer is removed here; the sync listener is removed in onPause.
 */
public void onDestroy()
{
	Ln.v("unregistering remote and local observers");	
	
	mAppRespository.unregisterObserver(this);
}

/**
 * Clearing mAboutToShowGamePage ends the state set by showGamePage, and the two registrations here
 * are undone by onPause.
 */
public void onResume()
{
	Ln.v("on resume - freeing soft references");
	mAboutToShowGamePage = false;
	
	mSyncService.addListener(this);	
	mAppRespository.registerObserver(this);
	if (mNewAppInstalled)
	{
		Ln.v("Refreshed mission wall");
		mView.refreshMissionWall();
		mNewAppInstalled = false;
	}
}

/**
 * In standalone mode only notification syncs are allowed, otherwise promotions are allowed too;
 * onSyncSuccess makes the same choice after a refresh.
 */
public void syncOnResume()
{
	if (DalrodexSdk.isStandalone(mContext))
	{
		DalrodexSdk.getSyncService().allowSyncOf(SyncAdapterCategory.Notifications);
	}
	else
	{
		DalrodexSdk.getSyncService().allowSyncOf(SyncAdapterCategory.Notifications, SyncAdapterCategory.Promotions);
	}
}

/**
 * In standalone mode a user sync runs whether or not the game page is opening. Otherwise
 * UserDataUp syncs are disallowed, but only when the pause is not for the game page.
 */
public void syncOnPause()
{
	if (!isAboutToShowGamePage())
	{
		if (DalrodexSdk.isStandalone(mContext))
		{
			syncUserData(Arrays.asList(SyncAdapterCategory.Notifications,
					SyncAdapterCategory.UserDataDown,SyncAdapterCategory.Catalog));
		}
		else
		{
			DalrodexSdk.getSyncService().disallowSyncOf(SyncAdapterCategory.UserDataUp);
		}
	}
	else
	{
		if (DalrodexSdk.isStandalone(mContext))
		{
			syncUserData(Arrays.asList(SyncAdapterCategory.Notifications,
					SyncAdapterCategory.UserDataDown,SyncAdapterCategory.Catalog));
		}
	}
}

/**
 * Requests a user data sync, passing the given categories as the ones to unblock afterwards.
 * Success, failure and timeout are each reported as a page view tagged with the connection type.
 */
private void syncUserData(final List<SyncAdapterCategory> categoriesToUnblockAfter)
{
	Runnable onSuccess = new Runnable()
	{
		@Override
		public void run()
		{
			GoogleAnalytics.reportDalrodexAnalyticsPageView("Sync/Suspend/Success/conn=" + AndroidUtils.getConnectionType(mContext));
		}
	};
	
	Runnable onFailure = new Runnable()
	{
		@Override
		public void run()
		{
			GoogleAnalytics.reportDalrodexAnalyticsPageView("Sync/Suspend/Failure/conn=" + AndroidUtils.getConnectionType(mContext));
		}
	};

	Runnable onTimeout = new Runnable()
	{
		@Override
		public void run()
		{
			GoogleAnalytics.reportDalrodexAnalyticsPageView("Sync/Suspend/Timeout/conn=" + AndroidUtils.getConnectionType(mContext));
		}
	};

	DalrodexSdk.requestUserSync(false, categoriesToUnblockAfter, onSuccess, onFailure, onTimeout, Integer.MAX_VALUE);

}

public void onPause()
{
	Ln.v("onPause - freeing soft references");
	
	mSyncService.removeListener(this);
	mAppRespository.unregisterObserver(this);
}

/**
 * Flips the card; only a right swipe is reported as a description view, and a failed repository
 * read skips the report.
 */
public void onSwipe(GameCatalogView gameCatalogView, boolean isRight)
{
	if(gameCatalogView!=null)
	{		
		gameCatalogView.swipeFlipMode(isRight);
		if (isRight)
		{
			try {
				mAnalyticsMgr.DescriptionViewed(getRealApplication(gameCatalogView.getApp()), isRight);
			} catch (IOException e) {
				// Ignored
			}
		}
	}
}

@Override
public void onSyncStarted(int syncId)
{
	
}

/**
 * Only id -2, the refresh sync, is handled. The reload goes through initApps, so the debounce
 * applies and the current filter is kept.
 */
@Override
public void onSyncSuccess(int syncId)
{
	switch (syncId)
	{
		case -2:
			// The catalog sync requested by onRefresh has ended, reload the catalog
			initApps();
			
			if (DalrodexSdk.isStandalone(mContext))
			{
				DalrodexSdk.getSyncService().allowSyncOf(SyncAdapterCategory.Notifications);
			}
			else
			{
				DalrodexSdk.getSyncService().allowSyncOf(SyncAdapterCategory.Notifications, SyncAdapterCategory.Promotions);
			}
			break;
	}
}

@Override
public void onSyncFailure(int syncId)
{
	// Does the same thing as sync success
	onSyncSuccess(syncId);
}

@Override
public void onSyncTimeout(int syncId)
{
	// Does the same thing as sync success
	onSyncSuccess(syncId);
}

@Override
public void onAdapterStart(int syncId, Class<?> adapterClass)
{
	
}

@Override
public void onAdapterSuccess(int syncId, Class<?> adapterClass)
{
	
}

@Override
public void onAdapterFailure(int syncId, Class<?> adapterClass)
{
	
}

/**
 * Looks the thumbnail up by presentation id on every call, with no caching here.
 */
public byte[] getAppThumbnail(AppPresentation app)
{
	byte[] thumbnail = null;
	try
	{
		thumbnail = mAppRespository.getThumbnail(app.getID());
	}
	catch (IOException e)
	{
		// Swallowed, null is returned
	}
	
	return thumbnail;
}

/**
 * Created on first call and reused, so registering and unregistering use the same object. Each
 * event is handled on the main looper: an ADDED package known to the repository sets the flag for
 * onResume, and other states and unknown packages are ignored.
 */
public IObserver<PackageStateEventArgs> getPackageStateChangedObserver()
{
	if (mPackageStateChangedObserver == null)
	{
		mPackageStateChangedObserver = new IObserver<PackageStateEventArgs>()
		{
			@Override
			public void onChanged(IObservable<PackageStateEventArgs> sender,  final PackageStateEventArgs eventArgs)
			{
				Handler handler = new Handler(mContext.getMainLooper());
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Application application = null;
			
						try
						{
							application = mAppMgr.getLocalRepository().getByPackage(eventArgs.getPackageName());
						}
						catch (IOException e)
						{
							Ln.e(e);
						}
			
						if (application != null)
						{		
							if(eventArgs.getPackageState() == PackageStateEventArgs.PackageState.ADDED)
							{
								mNewAppInstalled = true;
							}
						}
					}
				});
			}
		};
	}
	return mPackageStateChangedObserver;
}


/**
 * Needed by showGamePage, openGotoMenu and the catalog case of handleGoToMenuResult, which casts
 * it to Activity.
 */
public void setActivityControlProvider(
		ActivityControlProvider activityControlProvider) {
	mActivityControlProvider = activityControlProvider;
	
}

public boolean isAboutToShowGamePage()
{
	return mAboutToShowGamePage;
}


/**
 * The dialog gets the GoToMenu type with AfterTutorial set, and its result code is handed to
 * handleGoToMenuResult.
 */
public void openGotoMenu(boolean withMoreMissions) 
{
	Bundle extra = new Bundle();
	extra.putString("DialogType", "GoToMenu");
	extra.putBoolean("AfterTutorial", true);
	
	mActivityControlProvider.startLocalActivityForResult(GameDialogActivity.class, new ActivityControlProvider.ActivityResultCallback()
	{
		@Override
		public void onResult(int resultCode, Bundle extra)
		{
			handleGoToMenuResult(resultCode);
		}
	}, extra);
}

/**
 * Stores the package name of the last visited game
 * @param packageName
 */
public void setLastGame(String packageName)
{
	mLastVisitedGame = packageName;
}

/**
 * Package read by handleGoToMenuResult; setLastGame has to run before a menu result arrives.
 */
private String mLastVisitedGame;

/**
 * Sets the drawer that should be opened in order to show loaded missions
 * @param view
 */
public void setDrawerView(IMissionWallDrawerView view) 
{
	mMissionWallDrawerView = view;
}

/**
 * Opens the missions wall side drawer with a slight delay
 */
private void openDrawer() {
	// Needs setDrawerView to have run first.
	mMissionWallDrawerView.openDrawerDelayed();	
}

/**
 * 57600 opens the last game's page, 57346 launches it, 57347 shows the catalog in promoted mode
 * and 57601 opens the mission drawer; other codes do nothing. A repository error is logged and
 * ends the case.
 */
public void handleGoToMenuResult(int resultCode)
{
	Application app;
	
	switch (resultCode)
	{
	case 57600:
		try
		{
			app = mAppRespository.getByPackage(mLastVisitedGame);
		}
		catch (IOException e)
		{
			Ln.e(e, "gotoMenu -> More Missions  - Failed getting game with package %s", mLastVisitedGame);
			break;
		}
		// A game that is not in the repository has no page to open, as when the lookup fails.
		if (app != null)
			showGamePage(app);
		break;
	case 57346:
		Ln.d("gotoMenu -> Returning to game %s", mLastVisitedGame);
		try
		{
			app = mAppRespository.getByPackage(mLastVisitedGame);
		}
		catch (IOException e)
		{
			Ln.e(e, "gotoMenu -> Return to game  - Failed getting game with package %s", mLastVisitedGame);
			break;
		}
		launchApp(app);
		break;
	case 57347:
		Bundle extra = new Bundle();
		extra.putString(Catalog.BUNDLED_CATEGORY_EXTRA, CatalogFilterMode.PROMOTED_GAMES.toString());
		extra.putString(DalrodexSdk.BUNDLED_LAUNCH_EVENT_KEY, DalrodexSdk.LAUNCH_EVENT_GOTO_MENU_MORE_GAMES);
		DalrodexSdk.showCatalog((Activity) mActivityControlProvider, extra);
		break;
	case 57601:
		openDrawer();
		break;
	default:
		break;
	}
}



}
