/*
 * Refreshes the locally stored application catalog, either from the server through sync() or from
 * bundled assets through bootstrap(), with a SyncDataRetrivalStrategy supplying every JSON
 * document and image. The data path runs performLocalCatalogUpdate, then updateCatalog
 * (categories, then resolution choice, then the catalog for that size), then updateApplications,
 * which builds Application objects, creates the unknown ones and queues thumbnail downloads. It
 * ends in updateLocalRepository, which runs those downloads on the injected executor and merges
 * every server app into its stored copy. configure() must run before either entry point. The
 * server timestamp held in mCurrentServerSyncTime is written back only after the whole update
 * succeeds.
 */
package norrolio.gameconsole.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.sync.SyncAdapter;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.Countdown;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.bootstrap.AbstractBootstrapper;
import norrolio.gameconsole.common.IResourceHelper;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IConnectivityMonitor;
import norrolio.gameconsole.sync.retrival.CatalogSize;
import norrolio.gameconsole.sync.retrival.LocalAssetsRetrivalStrategy;
import norrolio.gameconsole.sync.retrival.ServerRetrivalStrategy;
import norrolio.gameconsole.sync.retrival.SyncDataRetrivalStrategy;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogSyncAdapter extends AbstractBootstrapper implements SyncAdapter {
	private static final String ADAPTER_NAME = "CatalogSyncAdapter";
	
	protected final Context mContext;	
	protected final IAppRepository mAppRepository;
	protected final IResourceHelper mResourceHelper;
	protected final IConnectivityMonitor mConnMon;
	protected final IAppManager mAppManager;
	private final Executor mExecutor;
	private final SyncAdaptersUtils mAdapterUtil;
	
	/**
	 * Defaults to true and is passed to each ServerRetrivalStrategy built in sync(); bootstrap()
	 * never reads it.
	 */
	private boolean mBypassNetworkCache = true;
	/**
	 * Set only by configure(); until then sync() and bootstrap() return false without doing
	 * anything.
	 */
	private boolean mConfigured = false;
	/**
	 * Reset to 0 at the start of each sync() and overwritten by updateCatalog() right after the
	 * catalog download. It is persisted only if the whole update succeeds.
	 */
	private long mCurrentServerSyncTime;
	

	/**
	 * These URLs are handed unchanged to the server strategy; the local-assets strategy does not
	 * receive them.
	 */
	private String mCategoriesUrl;
	private String mResolutionsUrl;
	private String mCatalogUrl;
	private String mMissionsUrl;

	@Inject
	public CatalogSyncAdapter(Context context, IAppRepository appRepository,IResourceHelper resourceHelper, 
			IConnectivityMonitor connMon, IAppManager appManager, Executor executor) {
		super(UUID.fromString("d5a27fd2-b2e8-4c14-949a-58e81343537b"));
		Ln.v(ADAPTER_NAME + " Created");
		mContext = context;
		mAppRepository = appRepository;
		mResourceHelper = resourceHelper;
		mConnMon = connMon;
		mAppManager = appManager;
		mExecutor = executor;
		// Keyed by ADAPTER_NAME; loads and saves the timestamp that sync() sends to the server.
		mAdapterUtil = new SyncAdaptersUtils(mContext, ADAPTER_NAME);
		mCurrentServerSyncTime = 0;
	}
	
	@Override
	public boolean isForActiveUsersOnly() {
		return true;
	}
	
	/**
	 * Must be called before sync() or bootstrap(); calling it again replaces all four URLs.
	 */
	public void configure(String categoriesUrl, String resolutionsUrl, String catalogUrl, String missionsUrl) {
		mCategoriesUrl = categoriesUrl;
		mResolutionsUrl = resolutionsUrl;
		mCatalogUrl = catalogUrl;
		mMissionsUrl = missionsUrl;
		mConfigured = true;
	}
	
	@Override
	public String getAdapterName() {
		return "catalog";
	}
	
	@Override
	public boolean sync(Countdown timeout) {
		if (!mConfigured) {
			Ln.w(ADAPTER_NAME + " wasn't configured - will not sync");
			return false;
		}
		if (!mConnMon.isConnected()) {
			Ln.v("No data connection - cannot sync catalog");
			return false;
		}
		boolean success= false;
		// Clearing it means a run that fails before the catalog fetch cannot reuse an earlier
		// run's value. A failed run saves nothing in any case.
		mCurrentServerSyncTime =0;

		long timeStamp = mAdapterUtil.LoadAdapterTimestamp();
		if(Ln.isDebugEnabled())
			Ln.d("%s will use %d timestamp",ADAPTER_NAME,timeStamp);

		Ln.v("Updating catalog from server...");
		success = performLocalCatalogUpdate(new ServerRetrivalStrategy(timeStamp,isBypassNetworkCache(),mCategoriesUrl, mResolutionsUrl, mCatalogUrl, mMissionsUrl), timeout);

		if (success) {
			//save the server timestamp on the device. 
			if(Ln.isDebugEnabled())
				Ln.d("%s new timestamp %d retreived from server" ,ADAPTER_NAME,mCurrentServerSyncTime);
			
			// Saving only on success means a failed or timed-out run repeats from the previous
			// timestamp next time.
			mAdapterUtil.SaveAdapterTimestamp(mCurrentServerSyncTime);
			DalrodexSdk.setFullSyncPerformed(mContext, true);
		}
		return success;
	}
	
	@Override
	public boolean bootstrap(SharedPreferences sharedPreferences, Countdown timeout) throws IOException {
		if (!mConfigured) {
			Ln.w(ADAPTER_NAME + " wasn't configured - will not sync");
			return false;
		}
		Ln.v("Bootstrapping catalog...");
		boolean success = performLocalCatalogUpdate(new LocalAssetsRetrivalStrategy(mContext,mResourceHelper), timeout);
		if (success) {
			markBootstrapped(sharedPreferences);
		}
		
		return success;
	}
	
	/**
	 * Runs in two phases: collect the catalog and the download tasks, then persist them. Each call
	 * builds its own ExecutorCompletionService, so futures from different runs never mix in one
	 * queue.
	 */
	public boolean performLocalCatalogUpdate(SyncDataRetrivalStrategy syncDataRetrivalStrategy, Countdown timeout) {
		List<Application> serverApps = new ArrayList<Application>();
		List<Callable<Application>> thumbDownloadTasks = new ArrayList<Callable<Application>>(); 

		
		if (!updateCatalog(syncDataRetrivalStrategy, serverApps, thumbDownloadTasks, timeout)) {
			return false;
		}
		
		if (!updateLocalRepository(serverApps, thumbDownloadTasks, new ExecutorCompletionService<Application>(mExecutor))) {
			return false;
		}
		
		return true;
	}

	/**
	 * Categories are fetched first because updateApplications needs the category-to-ids map to tag
	 * apps. Any exception on this path ends in a false return. JSON parse errors are logged only
	 * when debug logging is on; other exceptions are always logged.
	 */
	public boolean updateCatalog(SyncDataRetrivalStrategy syncDataRetrivalStrategy,Collection<Application> catalogApps, List<Callable<Application>> thumbDownloadTasks, Countdown timeout) {
		try
		{
			Map<String,List<String>> categoryApps = new HashMap<String,List<String>>();
			if(!updateCategories(syncDataRetrivalStrategy, categoryApps, timeout))
			{
				return false;
			}
			if ((null != timeout) && timeout.expired()) {
    			Ln.d("Aborting sync - timeout");
    			return false;
    		}

			CatalogSize mySize = selectCatalog(syncDataRetrivalStrategy,timeout);
			if(mySize == null)
			{
				return false;
			}
			else
			{
				String jsonText = syncDataRetrivalStrategy.getCatalogJson(mySize, (int)timeout.remaining());
				
				//overrides the value reset at the start of the sync
				mCurrentServerSyncTime = syncDataRetrivalStrategy.getServerCurrentTimestamp();
				
				if ((null != timeout) && timeout.expired()) {
	    			Ln.d("Aborting sync - timeout");
	    			return false;
	    		}
				
				if(jsonText == null)
				{
					Ln.d("error getting catalog - content is missing or empty");
					return false;
				}

				Ln.v("raw data recieved - %s",jsonText);
				
				JSONObject jObject=new JSONObject(jsonText);
				return updateApplications(jObject, syncDataRetrivalStrategy, catalogApps, categoryApps, thumbDownloadTasks, timeout);

			}
		}
		catch(Exception e)
		{
			if(Ln.isDebugEnabled())
				Ln.e(e,"error reading apps data file");
			else if(!(e instanceof JSONException))
				Ln.e(e,"error reading apps data file"); //json failures are only logged in debug mode
		}

		// something went wrong
		return false;
	}
	
	/**
	 * select the best catalog by the device screen width and height
	 * @throws JSONException 
	 */
	public CatalogSize selectCatalog(SyncDataRetrivalStrategy syncDataRetrivalStrategy, Countdown timeout) throws JSONException
	{
		// The screen size is normalised to portrait (width ≤ height), so the match does not depend
		// on orientation. Example: a 1280x720 landscape display becomes 720x1280.
		WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		
		if(width > height)
		{
			int tmp = width;
			width = height;
			height = tmp;
		}
		
		Ln.v("Screen size: " + width + "x" + height);
		
		// Returns null when the strategy gives no text. A malformed document throws JSONException
		// to the caller instead.
		String jsonText = syncDataRetrivalStrategy.getResolutionsJson((int)timeout.remaining());
		if(jsonText != null)
		{		
			Ln.v("Raw data recieved - %s",jsonText);
			JSONObject jObjectReso = new JSONObject(jsonText);
			int bestDiff = Integer.MAX_VALUE;
			int bestW = 0;
			int bestH = 0;

			JSONArray resolutionsArray = jObjectReso.getJSONArray("d");

			final int resoLen = resolutionsArray.length();
			for(int i = 0 ; i< resoLen ; i++)
			{	
				if(!resolutionsArray.isNull(i))
				{

					final JSONObject resJson = resolutionsArray.getJSONObject(i);
					final int w = resJson.getInt("w");
					final int h = resJson.getInt("h");

					// Distance is the sum of the absolute width and height gaps. Example: for a
					// 720x1280 screen, 768x1280 scores 48 and 600x1024 scores 120+256=376, so
					// 768x1280 wins. Because the test is strictly less-than, ties keep the earlier
					// entry.
					final int diff = AndroidUtils.abs(width - w) + AndroidUtils.abs(height - h);
					
					if(diff < bestDiff)
					{
						bestDiff = diff;
						bestW = w;
						bestH = h;
					}
					
				}
			}
			
			// Both stay 0 when the "d" array is empty or holds only nulls; a listed 0x0 resolution
			// is treated the same way.
			if((bestW == 0) && (bestH == 0))
			{
				Ln.w("Can't find best resolution - maybe file has no supported resolutions?");
				return null;
			}
			else
			{
				Ln.v("Selected catalog size: " + bestW + "x" + bestH);
				CatalogSize size = new CatalogSize();
				size.Width = bestW;
				size.Height = bestH;
				return size;
			}
		}
		else
		{
			Ln.e("Error getting supported resolutions - content is missing or emptyd");
			return null;
		}
	}
	
	/**
	 * updates the category list
	 * @throws URISyntaxException
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws JSONException
	 */
	public boolean updateCategories(SyncDataRetrivalStrategy syncDataRetrivalStrategy, Map<String,List<String>> categoryApps, Countdown timeout) throws URISyntaxException, ClientProtocolException, IOException, JSONException
	{

		// Expects a "d" array of objects, each with a "Name" and an "Apps" array of external ids.
		// Null entries at either level are skipped. A repeated category name replaces the earlier
		// list in the map. Returns false only when no text is returned; parse errors propagate.
		String jsonText = syncDataRetrivalStrategy.getCategoriesJson((int)timeout.remaining());
		if(jsonText != null)
		{	
			Ln.v("raw data recieved - %s",jsonText);
			JSONObject jObjectCategories = new JSONObject(jsonText);
			
			JSONArray catArray = jObjectCategories.getJSONArray("d");
			
			final int catsLength = catArray.length();
			for(int i = 0 ; i < catsLength ; i++)
			{	
				if(!catArray.isNull(i))
				{

					final JSONObject catObj = catArray.getJSONObject(i);
					final String catName = catObj.getString("Name");

					final JSONArray catApps = catObj.getJSONArray("Apps");

					final List<String> Apps = new ArrayList<String>(); 
					for(int j = 0 ; j < catApps.length() ; j++)
					{
						if(!catApps.isNull(j))
						{
							final String newAppId = catApps.getString(j);
							Apps.add(newAppId);
						}
					}
					categoryApps.put(catName,Apps);
					Ln.v("Category: %s has apps: %s", catName, Apps);
				}
			}
			
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Builds one Application per non-null entry of the catalog "d" array and appends it to
	 * catalogApps. Unknown external ids are batch-created at once, while thumbnails are only
	 * queued as Callables to run later. A missing required key throws JSONException, which is
	 * caught here and yields false.
	 */
	public boolean updateApplications(JSONObject catFileObjects, SyncDataRetrivalStrategy syncDataRetrivalStrategy, Collection<Application> catalogApps, Map<String,List<String>> categoryApps, List<Callable<Application>> thumbDownloadTasks, final Countdown timeout) throws IOException
	{
 
		try
    	{
			boolean success = true;
			final Map<String, Application> idsToApps = new HashMap<String, Application>();
			final List<Application> toCreate = new ArrayList<Application>();

			// Installed package names decide whether each app starts in State.Installed or
			// State.Remote.
			Set<String> installedPackages = new HashSet<String>();
			PackageManager pm = mContext.getPackageManager();
			List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
			for (PackageInfo packageInfo : packages) {
				installedPackages.add(packageInfo.packageName);				
			}


				if ((null != timeout) && timeout.expired()) {
	    			Ln.d("Aborting sync - timeout");
	    			return false;
	    		}
				
				// External ids already stored decide whether a catalog entry is new (created here)
				// or an update (merged later in updateLocalRepository).
				Set<String> existingApps = new HashSet<String>();
				try {
					for (Application app : mAppRepository.getAll()) {
						existingApps.add(app.getExternalId());
					}
				}
				catch (IOException ex) {
					Ln.e(ex,"Can't query for all applications");
					return false;	
				}
						
				JSONArray AppArray = catFileObjects.getJSONArray("d");
			
				final int allAppsLength = AppArray.length();				
				for(int i = 0 ; i < allAppsLength ; i++)
				{	
					if(!AppArray.isNull(i))
					{

						final JSONObject AppJson = AppArray.getJSONObject(i);
									
						// "AppUri" may be null, "free" defaults to true when absent, and "new"
						// defaults to false; every other field is required.
						final String appUrl = (AppJson.isNull("AppUri") ? null : AppJson.getString("AppUri"));
						final String name = AppJson.getString("Name");
						final String pack = AppJson.getString("Package");
						final String description =  AppJson.getString("Description");
						final String externalId = AppJson.getString("ExternalId");
						final String thumnailUrl = AppJson.getString("ThumnailUrl");	
						final boolean isClientNeeedToUpdateImages = AppJson.getBoolean("IsUpdated");	
						final boolean isFree = (AppJson.has("free") ? AppJson.getBoolean("free") : true );
						final boolean isNew = AppJson.optBoolean("new", false);

						final Application current = new Application();
						current.setAPKPath(appUrl);
						current.setName(name);
						current.setThumbnailUrl(thumnailUrl);
						current.setPackage(pack);
						current.setViewable(true);
						current.setNew(isNew);
						current.setDescription(description);
						current.setExternalId(externalId);
						current.setState(installedPackages.contains(pack) ? Application.State.Installed : Application.State.Remote);				
						current.setFree(isFree);
						// The sort order is the 1-based array position, so null slots still use up
						// a number. Example: the entry at index 2 gets 3 even when index 1 is
						// null.
						current.setSortOrder(i+1);
    				
    				
						// Held in a final AtomicBoolean so the anonymous Callable below can read
						// it. It stays true for stored apps and becomes false for new ones.
						final AtomicBoolean isUpdate = new AtomicBoolean(true);
						
						if (!existingApps.contains(current.getExternalId())) {
						 Ln.v("Found new application: %s", current.getExternalId());
	
							isUpdate.set(false);	
							toCreate.add(current);
						}
		
						// A new app always gets a download task; a stored app gets one only when
						// the catalog marks "IsUpdated".
						if(!isUpdate.get() || isClientNeeedToUpdateImages)
						{
							thumbDownloadTasks.add(new Callable<Application>() {
								@Override
								public Application call() throws Exception {
									if ((null != timeout) && timeout.expired()) {
										throw new TimeoutException();
									}
									// The second argument is true only for new apps. A null image
									// fails the task with an IOException for a new app, but for a
									// stored app it just clears the thumbnail.
									byte[] thum = syncDataRetrivalStrategy.getImage(thumnailUrl, !isUpdate.get(), (int)timeout.remaining());
									if(thum == null) {
										if (!isUpdate.get()) {
											throw new IOException(AndroidUtils.usFormat("Can't download thumbnail for: %s", current.getExternalId()));
										}
										current.setThumbnail(null);
									} else {
										current.setThumbnail(thum);
									}
									return current;	
								}				
							});
						}
						
						// If two entries share an external id, the later one wins in this map, but
						// both remain in catalogApps.
						idsToApps.put(current.getExternalId(), current);
						catalogApps.add(current);
					}
				}
				try {
					// New apps are written before any download runs, so updateLocalRepository
					// finds them when it reloads the repository. A failure here only sets success
					// to false; category tagging still happens.
					mAppRepository.batchCreate(toCreate);
				} catch (IOException e) {
					Ln.e("Can't create applications: %s", toCreate.toString());
					e.printStackTrace();
	        		success = false;
	         	} 

            // update categories
            for (Map.Entry<String, List<String>> catApps : categoryApps.entrySet()) {
            	// Positions count only ids present in this catalog. Example: Apps [a, x, b] with x
            	// unknown gives a position 0 and b position 1. Tags go onto the same objects the
            	// download tasks and catalogApps hold.
            	int sort = 0;
            	for (String appId : catApps.getValue()) {
            		if (idsToApps.containsKey(appId)) {
            			Application app = idsToApps.get(appId);
            			app.setCategory(catApps.getKey(), sort++);
                		Ln.v("Adding category '%s' to app '%s'", catApps.getKey(), app.getExternalId());		                			
            		}
            	}
            }
			return success; 
    	} catch (JSONException e1) {
    		Ln.e(e1, "Cannot updateApplications");
    	}

	return false;
	}
	

	/**
	 * Submits every download first, then reloads stored apps keyed by external id, then merges
	 * server data into those stored instances. It finishes with a single batch update.
	 */
	public boolean updateLocalRepository(Collection<Application> serverApps, List<Callable<Application>> thumbDownloadTasks, CompletionService<Application> completionService) {
		Ln.v("Updating local repository...");
		boolean success = true;
		
		int downloadTasks = thumbDownloadTasks.size();
		Ln.v("Submitting %d download tasks...", downloadTasks);
		
		for (Callable<Application> downloadTask : thumbDownloadTasks) {
			completionService.submit(downloadTask);
		}

		
		Map<String, Application> idsToApps = new HashMap<String, Application>();
		try {
			for (Application app : mAppRepository.getAll()) {
				idsToApps.put(app.getExternalId(), app);
			}
		}
		catch (IOException ex) {
			Ln.e(ex,"Can't query for all applications");
			return false;	
		}
		
		Map<String,Application> toUpdate= new HashMap<String, Application>();
		// Results are taken in completion order. An interrupt returns false at once, skipping the
		// batch update. A failed task (timeout or missing image) only marks the run failed, and
		// its app is merged later without a downloaded thumbnail.
		for (int i=0;i< downloadTasks; ++i) {
			Future<Application> result;
			try {
				Ln.v("Waiting for next download to finish... (%d more to go)", downloadTasks - i);
				result = completionService.take();
			} catch (InterruptedException e) {
				Ln.d("Aborted!");
				success = false;
				return success;
			}

			Application app = null;
			try {
				app = result.get();	
			} catch (InterruptedException e) {
				Ln.v("Aborted!");
				success = false;
				return success;
			} catch (ExecutionException e) {
				Ln.e(e, "Can't download thumbnail for application");
				success = false;
				continue;
			}


			// A returned app missing from the repository means it was not created by
			// updateApplications, so the run is marked failed.
			if (idsToApps.containsKey(app.getExternalId())) {
				Application existing = idsToApps.get(app.getExternalId());
				updateApp(existing, app);
				toUpdate.put(app.getExternalId(), existing);
			}
			else {
				Ln.e("Error - did #updateApplications complete?");
				success = false;
			}
		}
		
		// Merges the server apps that had no successful download, whether they queued no task or
		// their task failed. Apps already merged from a download are skipped.
		for (Application updatedApp : serverApps) {
			if (toUpdate.containsKey(updatedApp.getExternalId())) continue;
			
			if (idsToApps.containsKey(updatedApp.getExternalId())) {
				Application existing = idsToApps.get(updatedApp.getExternalId());
				updateApp(existing, updatedApp);
				toUpdate.put(updatedApp.getExternalId(), existing);
			}
			else {
				Ln.e("Error - did #updateApplications complete?");
				success = false;
			}
		}
		
		try {
			Ln.d("Updating applications: %s", toUpdate.toString());
			// Runs even when earlier steps failed, so whatever merged successfully is still saved;
			// success only reports the outcome.
			mAppRepository.batchUpdate(toUpdate.values());
    	} catch (IOException e) {
    		Ln.e("Can't update application", e);
           	e.printStackTrace();
           	success = false;
        	} 

		
		Ln.d("Sync finished "+ (success?"successfully":"with errors"));
		return success;
	}
	
	/**
	 * Copies catalog fields onto the stored instance. External id, state, viewable flag and
	 * thumbnail URL stay as stored, and the thumbnail is replaced with the transient one even when
	 * that is null.
	 */
	private void updateApp(Application existing, Application updated)
	{
		existing.setName( updated.getName() );
		existing.setPackage( updated.getPackage() );
		existing.setAPKPath( updated.getAPKPath() );
		existing.setFree( updated.isFree() );
		existing.setNew( updated.isNew() );
		existing.setCategories(updated.getCategories());
		existing.setDescription(updated.getDescription());
		existing.setThumbnail(updated.getTransientThumbnail());
		existing.setSortOrder(updated.getSortOrder());	

	}

	public boolean isBypassNetworkCache() {
		return mBypassNetworkCache;
	}

	public void setBypassNetworkCache(boolean bypassNetworkCache) {
		mBypassNetworkCache = bypassNetworkCache;
	}
	
}
