package norrolio.gameconsole.views.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import norrolio.common.DalrodexSdk;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.AspectRatioImageView;
import norrolio.common.utils.DropDownAnimation;
import norrolio.common.utils.Ln;
import norrolio.common.utils.MoDi;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.activities.BaseActivity;
import norrolio.gameconsole.activities.GameDialogActivity;
import norrolio.gameconsole.common.IPackageStateReceiverObservable;
import norrolio.gameconsole.controllers.CatalogController;
import norrolio.gameconsole.controllers.UserDataSyncController;
import norrolio.gameconsole.controllers.impl.CatalogMissionWallControllerImpl;
import norrolio.gameconsole.controllers.impl.PersonalBarControllerImpl;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.models.messages.LevelUpMessage;
import norrolio.gameconsole.core.models.messages.MissionCompletedMessage;
import norrolio.gameconsole.core.repositories.AppRepository;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.core.repositories.impl.MissionRepositoryImpl;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAppLaunchProvider;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.TutorialManager;
import norrolio.gameconsole.services.impl.AwardsManagerImpl;
import norrolio.gameconsole.views.ICatalogView;
import norrolio.gameconsole.views.IMissionWallDrawerView;
import norrolio.gameconsole.views.IMissionWallView;
import norrolio.gameconsole.views.IPersonalBarView;
import norrolio.gameconsole.views.IUserDataSyncView;

@SuppressLint("NewApi")
public class Catalog extends BaseActivity implements ICatalogView,
		android.view.View.OnClickListener, View.OnTouchListener {
	/**
	 * getNumAppsInScreen returns this fixed count instead of measuring the grid.
	 */
	private static final int GESTIMATED_APPS_IN_SCREEN = 4;

	// layouts
	private ViewGroup mTopLevelLayout;
	private LinearLayout mCategoriesToolbar;
	private RelativeLayout mCategoriesTabs;
	private RelativeLayout mCategoryTab1;
	private RelativeLayout mCategoryTab2;
	private RelativeLayout mCategoryTab3;
	private RelativeLayout mCategoryTab4;
	private RelativeLayout mCategoryTab5;

	/**
	 * Index into mCategories of the category in the centre tab. It starts at 1, matching the
	 * initial labels set in setCategories.
	 */
	private int mCategorySelectedTabIndex = 1;

	// text views
	private TextView mCategoryTab1Text;
	private TextView mCategoryTab2Text;
	private TextView mCategoryTab3Text;
	private TextView mCategoryTab4Text;
	private TextView mCategoryTab5Text;

	// images
	private ImageView mCategoryTab1Image;
	private ImageView mCategoryTab2Image;
	private ImageView mCategoryTab3Image;
	private ImageView mCategoryTab4Image;
	private ImageView mCategoryTab5Image;
	private ImageView mCategoryTab1ImageSelected;
	private ImageView mCategoryTab2ImageSelected;
	private ImageView mCategoryTab3ImageSelected;
	private ImageView mCategoryTab4ImageSelected;
	private ImageView mCategoryTab5ImageSelected;

	private ArrayList<String> mCategories = new ArrayList<String>();

	// used to control animation of toolbar sliding
	private Animation mCategoriesToolbarUpAnimation;
	private Animation mCategoriesToolbarDownAnimation;
	private boolean mIsCategoryToolbarShowing;

	// used to handle rotation of tabs
	private boolean mFirstCategoryRun;

	// alpha fade in animation of tabs
	private Animation mCategoryTabFadeIn;
	private Animation mCategoryTabFadeOut;

	private Animation mCategoryTabLeftToCenterAnimation;
	private Animation mCategoryTabCenterToRightAnimation;
	private Animation mCategoryTabRightToExitAnimation;
	private Animation mCategoryTabExitToLeftAnimation;
	private Animation mCategoryTabCenterToLeftAnimation;
	private Animation mCategoryTabRightToCenterAnimation;
	private Animation mCategoryTabExitToRightAnimation;
	private Animation mCategoryTabLeftToExitAnimation;

	private ActivityControlProvider.Listener mDebugMenuListener;

	// Top toolbar buttons.
	private AspectRatioImageView mTopToolbarPlaybox;
	private AspectRatioImageView mTopToolbarMyGames;
	private AspectRatioImageView mTopToolbarCategories;

	// The grid view.
	private ConsoleGridView mGrid;

	// The views of this activity.
	private IMissionWallView mMissionWallView;
	private IMissionWallDrawerView mMissionWallDrawerView;
	private IPersonalBarView mPersonalBarView;
	private IUserDataSyncView mUserDataSyncView;

	// The controllers.
	private CatalogController mController;
	private CatalogMissionWallControllerImpl mCatalogMissionWallController;
	private PersonalBarControllerImpl mPersonalBarController;
	private UserDataSyncController mUserDataSyncController;
	private TutorialManager mTutorialManager;
	private IAnalyticsManager mAnalyticsManager;
	private IAwardsManager mAwardsManager;

	private Context mContext;
	private boolean mIsLaunchEventOverlay;

	/**
	 * Whether the current event is a "more games" launch event.
	 */
	private boolean mIsLaunchEventMoreGames;

	/**
	 * Whether the current event is an "exit game" launch event.
	 */
	private boolean mIsLaunchEventExitGame;

	/**
	 * Whether the current event is a "go to menu more games" launch event.
	 */
	private boolean mIsLaunchEventGoToMenuMoreGames;

	/**
	 * Whether the mission wall should be opened as soon as the activity resumes.
	 */
	private boolean mOpenMissionWallOnLaunch;

	/**
	 * Whether the welcome tutorial should be prevented from showing for this catalog launch.
	 */
	private boolean mPreventWelcomeTutorial;

	/**
	 * the progress dialog for the purchase
	 */
	private ProgressDialog mPurchaseLoadingDialog;

	/**
	 * The bundled category should be used as initial category when preparing the catalog.
	 */
	public static final String BUNDLED_CATEGORY_EXTRA = "bundledCategoryExtra";

	/**
	 * Whether the mission wall should be opened on launch.
	 */
	public static final String BUNDLED_PARAM_OPEN_MISSION_WALL = "openMissionWall";

	/**
	 * The current selected category
	 */
	private CatalogController.CatalogFilterMode mCurrentSelectedCategory;

	private IPackageStateReceiverObservable mPackageStateReceiverObservable;

	private CatalogController.CatalogFilterMode mInitialCategory = CatalogController.CatalogFilterMode.PROMOTED_GAMES;

	/**
	 * Called when the activity is first created. This is where most initialization should go:
	 * calling setContentView(int) to inflate the activity's UI, using findViewById(int) to
	 * programmatically interact with widgets in the UI, calling
	 * managedQuery(android.net.Uri, String[], String, String[], String) to retrieve cursors for
	 * data being displayed, etc.
	 *
	 * You can call finish() from within this function, in which case onDestroy() will be
	 * immediately called without any of the rest of the activity lifecycle (onStart(),
	 * onResume(), onPause(), etc) executing.
	 *
	 * <em>Derived classes must call through to the super class's implementation of this method.
	 * If they do not, an exception will be thrown.</em></p>
	 *
	 * @param savedInstanceState If the activity is being re-initialized after previously being
	 *                           shut down then this Bundle contains the data it most recently
	 *                           supplied in onSaveInstanceState(Bundle).  <b>Note: Otherwise
	 *                           it is null.</b>
	 *
	 * @see #onStart
	 * @see #onSaveInstanceState
	 * @see #onRestoreInstanceState
	 * @see #onPostCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = getApplicationContext();
		MoDi iocContainer = MoDi.getInjector(this);

		mController = iocContainer.getInstance(CatalogController.class);

		mFirstCategoryRun = true;
		mIsCategoryToolbarShowing = false;

		Ln.v("onCreate called - setting the content view");

		// set up the grid passing in only controller
		mController.init(this);

		initLayout();

		instansiateAnimations();

		instansiateManagers(iocContainer);

		instansiateViews(iocContainer);

		instansiateControllers(iocContainer);

		// The launch intent is read before setSelectedCategory, so a bundled initial category
		// takes effect.
		handleLaunchIntent(getIntent());

		hideCategoryToolbar();

		setSelectedCategory(mInitialCategory);

		refreshViews();

		configureViews();

		configureControllers();

		// Make sure we observe apps being installed/uninstalled from the package state receiver service.
		observeNewlyInstalledApps(iocContainer);

		// Apply workaround for launch from history if possible.
		workaroundLaunchFromHistory();
	}

	/**
	 * Applies a workaround for the activity not being recreated when launching from history.
	 */
	private void workaroundLaunchFromHistory() {
		// Check the API level and if the activity has been launched from standalone and the launch from history flag is set.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB &&
				!DalrodexSdk.isStandalone(this) &&
				getIntent() != null &&
				(getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
			if (Ln.isDebugEnabled())
				Ln.d("Launched from history, API level < 11 - using workaround - forcing launch of main game activity");

			// Force start the main activity.
			Intent intent = new Intent();
			PackageManager manager = getPackageManager();
			// The Intent built just above is replaced by the package's launch intent.
			intent = manager.getLaunchIntentForPackage(getPackageName());
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			mContext.startActivity(intent);

			// Finish the catalog to prevent it from remaining in the task stack.
			this.finish();
		}
	}

	/**
	 * show the tutorial
	 */
	private void showTutorial() {
		// The tutorial is skipped for "more games" launches that carry a package name and for
		// launches that open the mission wall.
		if(!mPreventWelcomeTutorial)
		{
			// The awards manager calls this from its own callback, so the tutorial is posted to
			// the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mTutorialManager.setOnCompletedAction(new Runnable() {
						@Override
						public void run() {
							mController.openGotoMenu(true);
						}
					});
					mTutorialManager.setOnCanceledAction(new Runnable() {
						@Override
						public void run() {
							// Cancelling refreshes the grid before opening the menu; completing
							// only opens the menu.
							refreshGrid();
							mController.openGotoMenu(true);
						}
					});
					mTutorialManager.showTutorial(mTopLevelLayout, mIsLaunchEventExitGame ? TutorialManager.LaunchEvent.ExitGame : TutorialManager.LaunchEvent.Desktop);
				}
			});
		}
	}

	/**
	 * Observe apps being added/removed.
	 * @param iocContainer
	 */
	private void observeNewlyInstalledApps(MoDi iocContainer) {
		mPackageStateReceiverObservable =
				iocContainer.getInstance(IPackageStateReceiverObservable.class);

		// Both observers are unregistered in onDestroy, which needs this same field.
		mPackageStateReceiverObservable.registerObserver(mCatalogMissionWallController.getPackageStateChangedObserver());
		mPackageStateReceiverObservable.registerObserver(mController.getPackageStateChangedObserver());
	}

	/**
	 * instantiate the singletons
	 *
	 * @param iocContainer ioc container to use
	 */
	private void instansiateManagers(MoDi iocContainer) {
		mTutorialManager = iocContainer.getInstance(TutorialManager.class);
		mAnalyticsManager = iocContainer.getInstance(IAnalyticsManager.class);
		mAwardsManager = iocContainer.getInstance(IAwardsManager.class);
	}

	/**
	 * instantiate the controllers
	 *
	 * @param iocContainer ioc container to use
	 */
	private void instansiateControllers(MoDi iocContainer) {
		mCatalogMissionWallController = iocContainer.getInstance(CatalogMissionWallControllerImpl.class);
		mPersonalBarController = iocContainer.getInstance(PersonalBarControllerImpl.class);
		mUserDataSyncController = iocContainer.getInstance(UserDataSyncController.class);
	}

	/**
	 * set up links between the views and their listeners
	 */
	private void configureViews() {
		mMissionWallView.setSortBarContextMenuProvider(this);
	}

	/**
	 * set up the listeners for the views
	 */
	private void registerViewListeners() {
		mUserDataSyncView.addListener(mCatalogMissionWallController);
		mUserDataSyncView.addListener(mPersonalBarController);
		addListener(mMissionWallDrawerView);
		addListener(mMissionWallView);
		mMissionWallDrawerView.addListener(mCatalogMissionWallController);
		mPersonalBarView.addListener(mMissionWallDrawerView);
		mMissionWallView.addListener(mMissionWallDrawerView);
	}

	/**
	 * clean up listeners from the views
	 */
	private void unregisterViewListeners()
	{
		mUserDataSyncView.removeListener(mCatalogMissionWallController);
		mUserDataSyncView.removeListener(mPersonalBarController);
		removeListener(mMissionWallDrawerView);
		removeListener(mMissionWallView);
		mMissionWallDrawerView.removeListener(mCatalogMissionWallController);
		mPersonalBarView.removeListener(mMissionWallDrawerView);
		mMissionWallView.removeListener(mMissionWallDrawerView);
	}

	/** pass the views to the controllers*/
	private void configureControllers() {
		// Controllers receive their onCreate before their views are attached.
		mCatalogMissionWallController.onCreate(null);
		mPersonalBarController.onCreate(null);

		mCatalogMissionWallController.setView(mMissionWallView);
		mPersonalBarController.setView(mPersonalBarView);
		mUserDataSyncController.setView(mUserDataSyncView);

		mCatalogMissionWallController.setAppLaunchProvider(new IAppLaunchProvider() {
			@Override
			public void launchApp(Application app) {
				// Market apps in the Remote state are installed and started; other market apps are
				// launched. Non-market apps are activated, and an IOException there is ignored.
				if(app.isMarketApp()) {
					if(app.getState() == Application.State.Remote) {
						mController.launchMarketAppAndStart(app);
					}
					else {
						mController.launchApp(app);
					}
				} else {
					try {
						mController.appActivated(app);
					} catch (IOException ex) {

					}
				}
			}
		});
		mUserDataSyncController.setOwnerActivity(this);
		mController.setActivityControlProvider(this);
		mCatalogMissionWallController.setActivityControlProvider(this);
		mPersonalBarController.setActivityControlProvider(this);
		mController.setDrawerView(mMissionWallDrawerView);
	}

	/**
	 * Creates all views.
	 */
	private void instansiateViews(MoDi iocContainer) {
		mMissionWallView = iocContainer.getInstance(IMissionWallView.class);
		mMissionWallDrawerView = iocContainer.getInstance(IMissionWallDrawerView.class);
		mPersonalBarView = iocContainer.getInstance(IPersonalBarView.class);
		mUserDataSyncView = iocContainer.getInstance(IUserDataSyncView.class);
	}

	/** Find different views*/
	private void findViews() {
		mGrid = (ConsoleGridView) findViewById(getResources().getIdentifier("gridview", "id", getPackageName()));

		mTopLevelLayout =
				(ViewGroup) findViewById(getResources().getIdentifier("top_level_layout", "id",
				                                                      getPackageName()));
		mTopToolbarPlaybox =
				(AspectRatioImageView) findViewById(getResources().getIdentifier("top_toolbar_playbox", "id",
				                                                                 getPackageName()));
		mTopToolbarMyGames =
				(AspectRatioImageView) findViewById(getResources().getIdentifier("top_toolbar_my_games", "id",
				                                                                 getPackageName()));
		mTopToolbarCategories =
				(AspectRatioImageView) findViewById(getResources().getIdentifier("top_toolbar_categories", "id",
				                                                                 getPackageName()));

		// categories bar
		mCategoriesToolbar =
				(LinearLayout) findViewById(getResources().getIdentifier("categories_toolbar", "id",
				                                                         getPackageName()));
		mCategoriesTabs =
				(RelativeLayout) findViewById(getResources().getIdentifier("categories_tabs", "id",
				                                                           getPackageName()));

		// categories tabs
		mCategoryTab1 =
				(RelativeLayout) findViewById(getResources().getIdentifier("category_tab1", "id",
				                                                           getPackageName()));
		mCategoryTab1Text =
				(TextView) findViewById(getResources().getIdentifier("category_tab1_text", "id",
				                                                     getPackageName()));
		mCategoryTab1Image =
				(ImageView) findViewById(getResources().getIdentifier("category_tab1_image", "id",
				                                                      getPackageName()));
		mCategoryTab1ImageSelected =
				(ImageView) findViewById(getResources().getIdentifier("category_tab1_image_selected", "id",
				                                                      getPackageName()));

		mCategoryTab2 =
				(RelativeLayout) findViewById(getResources().getIdentifier("category_tab2", "id",
				                                                           getPackageName()));
		mCategoryTab2Text =
				(TextView) findViewById(getResources().getIdentifier("category_tab2_text", "id",
				                                                     getPackageName()));
		mCategoryTab2Image =
				(ImageView) findViewById(getResources().getIdentifier("category_tab2_image", "id",
				                                                      getPackageName()));
		mCategoryTab2ImageSelected =
				(ImageView) findViewById(getResources().getIdentifier("category_tab2_image_selected", "id",
				                                                      getPackageName()));

		mCategoryTab3 =
				(RelativeLayout) findViewById(getResources().getIdentifier("category_tab3", "id",
				                                                           getPackageName()));
		mCategoryTab3Text =
				(TextView) findViewById(getResources().getIdentifier("category_tab3_text", "id",
				                                                     getPackageName()));
		mCategoryTab3Image =
				(ImageView) findViewById(getResources().getIdentifier("category_tab3_image", "id",
				                                                      getPackageName()));
		mCategoryTab3ImageSelected =
				(ImageView) findViewById(getResources().getIdentifier("category_tab3_image_selected", "id",
				                                                      getPackageName()));

		mCategoryTab4 =
				(RelativeLayout) findViewById(getResources().getIdentifier("category_tab4", "id",
				                                                           getPackageName()));
		mCategoryTab4Text =
				(TextView) findViewById(getResources().getIdentifier("category_tab4_text", "id",
				                                                     getPackageName()));
		mCategoryTab4Image =
				(ImageView) findViewById(getResources().getIdentifier("category_tab4_image", "id",
				                                                      getPackageName()));
		mCategoryTab4ImageSelected =
				(ImageView) findViewById(getResources().getIdentifier("category_tab4_image_selected", "id",
				                                                      getPackageName()));

		mCategoryTab5 =
				(RelativeLayout) findViewById(getResources().getIdentifier("category_tab5", "id",
				                                                           getPackageName()));
		mCategoryTab5Text =
				(TextView) findViewById(getResources().getIdentifier("category_tab5_text", "id",
				                                                     getPackageName()));
		mCategoryTab5Image =
				(ImageView) findViewById(getResources().getIdentifier("category_tab5_image", "id",
				                                                      getPackageName()));
		mCategoryTab5ImageSelected =
				(ImageView) findViewById(getResources().getIdentifier("category_tab5_image_selected", "id",
				                                                      getPackageName()));

		// set up animations for the tabs
		mCategoriesToolbarUpAnimation =
				new DropDownAnimation(mCategoriesToolbar, true,
				                      getResources().getIdentifier("categories_toolbar_height", "dimen",
				                                                   getPackageName()));
		// The toolbar slides up over 600 ms and down over 200 ms.
		mCategoriesToolbarUpAnimation.setDuration(600);

		mCategoriesToolbarDownAnimation =
				new DropDownAnimation(mCategoriesToolbar, false,
				                      getResources().getIdentifier("categories_toolbar_height", "dimen",
				                                                   getPackageName()));
		mCategoriesToolbarDownAnimation.setDuration(200);
	}

	/**
	 * Called when the user decides to close the catalog.
	 */
	@Override
	protected void onDestroy() {
		// Teardown after super: package observers first, then the child controllers, then the grid
		// and the main controller.
		super.onDestroy();

		Ln.v("destroying catalog view and cleaning resources");

		// Stop receiving events about installed/uninstalled apps.
		mPackageStateReceiverObservable.unregisterObserver(mCatalogMissionWallController.getPackageStateChangedObserver());
		mPackageStateReceiverObservable.unregisterObserver(mController.getPackageStateChangedObserver());

		// Release terminate all controllers, important to make sure images are invalidated
		mPersonalBarController.onDestroy();
		mCatalogMissionWallController.onDestroy();

		// Release and terminate the rest of the grid.
		if(mGrid != null) {
			mGrid.release();
			mGrid = null;
		}

		if(mController != null) {
			mController.onDestroy();
			mController = null;
		}
	}

	/**
	 * This will initialize all of the layout objects.
	 */
	@SuppressWarnings("deprecation")
	private void initLayout() {
		setContentView(mContext.getResources().getIdentifier("catalog", "layout", mContext.getPackageName()));

		// The layout can be re-inflated on a configuration change, so any existing grid is
		// released before the new views are looked up.
		if (mGrid != null) {
			mGrid.release();
			mGrid = null;
		}

		// find the views
		findViews();

		aggregateCategories();

		Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		Ln.v("initializing grid and controller");

		mController.setView(this);
		// Column width is taken from the display width at inflation time, and it is recomputed on
		// every re-inflation.
		mGrid.setColumnWidth(disp.getWidth());
		mGrid.setController(mController);

		// set the top button click listeners
		mTopToolbarPlaybox.setOnClickListener(this);
		mTopToolbarMyGames.setOnClickListener(this);
		mTopToolbarCategories.setOnClickListener(this);

		// The debug context menu is only registered in debug builds.
		if (DalrodexSdk.isDebug())
			initDebugMenu();
	}

	/**
	 * Aggregates category tabs and labels, and attaches event handlers.
	 */
	private void aggregateCategories() {
		mCategoryTabs = new RelativeLayout[]{
				mCategoryTab1,
				mCategoryTab2,
				mCategoryTab3,
				mCategoryTab4,
				mCategoryTab5
		};

		mCategoryTabsLabels = new TextView[]{
				mCategoryTab1Text,
				mCategoryTab2Text,
				mCategoryTab3Text,
				mCategoryTab4Text,
				mCategoryTab5Text
		};

		mCategoryTabsImage = new ImageView[]{
				mCategoryTab1Image,
				mCategoryTab2Image,
				mCategoryTab3Image,
				mCategoryTab4Image,
				mCategoryTab5Image
		};

		mCategoryTabsImageSelected = new ImageView[]{
				mCategoryTab1ImageSelected,
				mCategoryTab2ImageSelected,
				mCategoryTab3ImageSelected,
				mCategoryTab4ImageSelected,
				mCategoryTab5ImageSelected
		};

		// set the touch event handler for the whole category tabs
		mCategoriesTabs.setOnTouchListener(this);
	}

	/**
	 * Passes the root layout to every view that needs it.
	 */
	private void refreshViews() {
		View rootLayout = findViewById(android.R.id.content);

		mMissionWallView.setRootLayout(rootLayout);
		mMissionWallDrawerView.setRootLayout(rootLayout);
		mPersonalBarView.setRootLayout(rootLayout);
	}

	// categories animations

	// animations' arrays of the tabs
	private RelativeLayout[] mCategoryTabs;
	private TextView[] mCategoryTabsLabels;
	private ImageView[] mCategoryTabsImage;
	private ImageView[] mCategoryTabsImageSelected;

	/**
	 * Instantiates the category tab animations.
	 */
	private void instansiateAnimations() {
		// exit to left animation
		mCategoryTabExitToLeftAnimation =
				AnimationUtils.loadAnimation(mContext,
				                             mContext.getResources()
						                             .getIdentifier("cat_tab_exit_to_left_animation", "anim",
				                                                    mContext.getPackageName()));

		// left to center animation
		mCategoryTabLeftToCenterAnimation =
				AnimationUtils.loadAnimation(mContext,
				                             mContext.getResources()
						                             .getIdentifier("cat_tab_left_to_center_animation", "anim",
				                                                    mContext.getPackageName()));
		// center to right animation
		mCategoryTabCenterToRightAnimation =
				AnimationUtils.loadAnimation(mContext,
				                             mContext.getResources()
						                             .getIdentifier("cat_tab_center_to_right_animation", "anim",
				                                                    mContext.getPackageName()));
		// right to exit animation
		mCategoryTabRightToExitAnimation =
				AnimationUtils.loadAnimation(mContext,
				                             mContext.getResources()
						                             .getIdentifier("cat_tab_right_to_exit_animation", "anim",
				                                                    mContext.getPackageName()));

		// left to exit animation
		mCategoryTabLeftToExitAnimation =
				AnimationUtils.loadAnimation(mContext,
				                             mContext.getResources()
						                             .getIdentifier("cat_tab_left_to_exit_animation", "anim",
				                                                    mContext.getPackageName()));
		// center to left animation
		mCategoryTabCenterToLeftAnimation =
				AnimationUtils.loadAnimation(mContext,
				                             mContext.getResources()
						                             .getIdentifier("cat_tab_center_to_left_animation", "anim",
				                                                    mContext.getPackageName()));

		// right to center animation
		mCategoryTabRightToCenterAnimation =
				AnimationUtils.loadAnimation(mContext,
				                             mContext.getResources()
						                             .getIdentifier("cat_tab_right_to_center_animation", "anim",
				                                                    mContext.getPackageName()));
		// exit to right animation
		mCategoryTabExitToRightAnimation =
				AnimationUtils.loadAnimation(mContext,
				                             mContext.getResources()
						                             .getIdentifier("cat_tab_exit_to_right_animation", "anim",
				                                                    mContext.getPackageName()));

		// fading in animation for the newly added tab to the center
		mCategoryTabFadeIn =
				AnimationUtils.loadAnimation(mContext,
				                             mContext.getResources().getIdentifier("cat_tab_fade_in", "anim",
				                                                                   mContext.getPackageName()));
		// fading out animation for the tab leaving the center
		mCategoryTabFadeOut =
				AnimationUtils.loadAnimation(mContext,
				                             mContext.getResources()
						                             .getIdentifier("cat_tab_fade_out", "anim",
				                                                    mContext.getPackageName()));
	}

	/**
	 * execute on resume lifecycle event
	 */
	@Override
	public void onResume() {
		super.onResume();

		// This is set again on every resume, not only in configureControllers.
		mController.setActivityControlProvider(this);

		mController.onResume();

		// Refresh rotation-dependent components.
		onOrientationChanged();

		mPersonalBarController.onResume();

		mCatalogMissionWallController.onResume();

		// Listeners are added here and removed in onPause, so the views only talk to the
		// controllers while the activity is in the foreground.
		registerViewListeners();

		refreshAwards();

		// The mission wall opens only on the resume that follows a launch requesting it.
		if (mOpenMissionWallOnLaunch) {
			mMissionWallDrawerView.openDrawerDelayed();

			//Prevent the catalog from opening the mission wall on subsequent resumes.
			mOpenMissionWallOnLaunch = false;
		} else {
			mMissionWallDrawerView.close();
		}

		// Only trigger a full sync if there is no external launch event and this isn't the first creation.
		if (mIsLaunchEventGoToMenuMoreGames ||
				mIsLaunchEventExitGame ||
				mIsLaunchEventMoreGames ||
				sLastActivity != null ||
				mCreatedForTheFirstTime) {
			mController.syncOnResume();
		} else {
			mUserDataSyncController.triggerSync();
		}

		// These per-launch markers are cleared after use, so the next resume is treated as a plain
		// return to the catalog.
		sLastActivity = null;
		mCreatedForTheFirstTime = false;

		mIsLaunchEventExitGame = false;
		mIsLaunchEventMoreGames = false;
		mIsLaunchEventGoToMenuMoreGames = false;
	}

	/**
	 * set the state according to the new orientation
	 */
	private void onOrientationChanged() {
		mMissionWallView.registerSortBarContextMenuProvider();
		mCatalogMissionWallController.setView(mMissionWallView);
		mPersonalBarController.onOrientationChanged();
		mCatalogMissionWallController.onOrientationChanged();
		mTutorialManager.onOrientationChanged(mTopLevelLayout);
	}

	/** Show awards if needed. */
	private void refreshAwards() {
		// The first callback runs when awards are found; the second shows the tutorial.
		mAwardsManager.pollForAwards(new Runnable() {
			@Override
			public void run() {
				// Update UI elements on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Refresh stats.
						mPersonalBarController.updatePlayerStats();
						mCatalogMissionWallController.lazyRefresh();

						// Show awards if needed.
						showAwardDialog();
					}
				});
			}
		}, new Runnable() { // show tutorial
			@Override
			public void run() {
				showTutorial();
			}
		});
	}

	/**
	 * Show the award dialog.
	 */
	private void showAwardDialog() {
		Bundle extras = new Bundle();

		// The overlay marker is passed to the dialog once and then cleared below, so later award
		// dialogs are not tagged with it.
		if (mIsLaunchEventOverlay)
			extras.putString("norrolio.gameconsole.services.SocialServiceFactory.LAUNCH_EVENT_KEY", "launchEvent_overlay");

		extras.putString("DialogType", "AwardDialog");

		// Show awards via a dialog.
		startLocalActivityForResult(GameDialogActivity.class, new ActivityControlProvider.ActivityResultCallback() {
			@Override
			public void onResult(int resultCode, Bundle data) {
				mController.handleGoToMenuResult(resultCode);
			}
		}, extras);

		mIsLaunchEventOverlay = false;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();

		mController.onPause();

		unregisterViewListeners();

		mPersonalBarController.onPause();

		mCatalogMissionWallController.onPause();

		mController.syncOnPause();
	}

	/**
	 * Handles orientation change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (Ln.isVerboseEnabled()) {
			Ln.v("onConfigurationChanged start");
			// Checks the orientation of the screen
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
				Ln.v("onConfigurationChanged landscape");
			else
				Ln.v("onConfigurationChanged portrait");
		}

		configurationChangedReinit();
	}

	/**
	 * Re-inits all layout objects and views.
	 */
	private void configurationChangedReinit() {
		// Save the selected category.
		CatalogController.CatalogFilterMode selectedCategory = mCurrentSelectedCategory;

		// Determine whether the toolbar was showing.
		final boolean isCategoriesShowing = mIsCategoryToolbarShowing;

		// Make sure this is issued as a new turn around animation.
		mFirstCategoryRun = true;

		if (mGrid != null) {
			mGrid.release();
			mGrid = null;
		}

		//destroy the old view and create a new one
		initLayout();

		// Refresh all components with root layout.
		refreshViews();

		// Reselect the selected category.
		setSelectedCategory(selectedCategory);

		// Re-show toolbar if it was showing before.
		if (isCategoriesShowing) {
			// The new toolbar starts in the hidden state and gets its labels from the stored
			// selected index before it is shown again.
			hideCategoryToolbar();
			getTabsTextsFromController();

			// Add the toolbar view on the end of the message queue to allow the above to process.
			Handler handler = new Handler(Looper.getMainLooper());
			// The 200 ms delay lets the new layout settle before the slide-up animation starts.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showCategoryToolbar();
				}
			}, 200);
		}

		// The tutorial is re-attached to the newly inflated top-level layout.
		mTutorialManager.onOrientationChanged(mTopLevelLayout);

		onOrientationChanged();
	}

	/**
	 * sets the tab labels around the selected category
	 */
	private void getTabsTextsFromController() {
		// Fills all five labels around the selected index, wrapping both ways. For example, with 6
		// categories and selected index 0, the labels show categories 4, 5, 0, 1, 2.
		int textIndex = mCategorySelectedTabIndex - 2;
		// Adding the size once is enough only while the selected index is at least -size + 2. It
		// holds as long as the index stays in [0, size) and there are at least 5 categories.
		if (textIndex < 0)
			textIndex += mCategories.size();

		//0
		mCategoryTabsLabels[0].setText(mCategories.get(textIndex));

		//1
		textIndex = mCategorySelectedTabIndex - 1;
		if (textIndex < 0)
			textIndex += mCategories.size();
		mCategoryTabsLabels[1].setText(mCategories.get(textIndex));

		//2
		textIndex = mCategorySelectedTabIndex;
		// Label 2 is the centre tab, so it always shows the selected category itself.
		mCategoryTabsLabels[2].setText(mCategories.get(textIndex));

		//3
		textIndex = (mCategorySelectedTabIndex + 1) % mCategories.size();
		mCategoryTabsLabels[3].setText(mCategories.get(textIndex));

		//4
		textIndex = (mCategorySelectedTabIndex + 2) % mCategories.size();
		mCategoryTabsLabels[4].setText(mCategories.get(textIndex));
	}

	/**
	 * Handle the new intent of the catalog.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		handleLaunchIntent(intent);
	}

	/**
	 * Handles launch intents.
	 */
	private void handleLaunchIntent(Intent intent) {
		// Check the launch event type.
		String launchEvent = intent.getStringExtra("norrolio.gameconsole.services.SocialServiceFactory.LAUNCH_EVENT_KEY");

		// Assume the welcome tutorial displays by default.
		mPreventWelcomeTutorial = false;

		// Get the bundled package name and set it as the last game started in the controller.
		String packageName = intent.getStringExtra("norrolio.gameconsole.services.SocialServiceFactory.BUNDLED_PACKAGE_NAME_KEY");
		// Called even when the extra is missing, in which case the last game is set to null.
		mController.setLastGame(packageName);

		if (Ln.isDebugEnabled())
			Ln.d("launch event is: %s", launchEvent);

		// Record the launch event.
		if ("launchEvent_moreGames".equals(launchEvent)) {
			mIsLaunchEventMoreGames = true;

			if (packageName != null) {
				Ln.d("Catalog start by package name: %s", packageName);
				mAnalyticsManager.launched("Home", "MoreGames", packageName);

				// The "more games" event happens when the game opens the catalog after the user taps on
				// "more games" in the dialogs. At this point, there is no value in showing the welcome tutorial.
				mPreventWelcomeTutorial = true;
			}
		} else if ("launchEvent_drawer".equals(launchEvent)) {
			if (packageName != null) {
				Ln.d("Catalog start by package name: %s", packageName);
				mAnalyticsManager.launched("Home", "Missions", packageName);
			}
		} else if ("launchEvent_exitGame".equals(launchEvent)) {
			mIsLaunchEventExitGame = true;
			// Unlike the "more games" and "drawer" branches, this one logs the launch even when no
			// package name is given.
			mAnalyticsManager.launched("Home", "ExitGame", packageName);
		} else if ("launchEvent_overlay".equals(launchEvent)) {
			mIsLaunchEventOverlay = true;
			if (Ln.isDebugEnabled())
				Ln.d("detected launch from overlays");
		} else if ("launchEvent_gotoMenuMoreGames".equals(launchEvent)) {
			mIsLaunchEventGoToMenuMoreGames = true;

			// The category is written through to mInitialCategory, so onCreate's later
			// setSelectedCategory applies it. When this runs from onNewIntent, the direct call
			// applies it immediately.
			String category = intent.getStringExtra(BUNDLED_CATEGORY_EXTRA);
			if (category != null) {
				// valueOf throws for a name that is not a constant of the filter enum.
				mInitialCategory = CatalogController.CatalogFilterMode.valueOf(category);
				setSelectedCategory(mInitialCategory);

				Ln.d("Initial category: %s", mInitialCategory);
			}
		} else {
			mAnalyticsManager.launched("Home", "Desktop", null);
		}

		// Read for every launch type, and it overrides the tutorial setting when true.
		mOpenMissionWallOnLaunch = intent.getBooleanExtra(BUNDLED_PARAM_OPEN_MISSION_WALL, false);
		if (mOpenMissionWallOnLaunch) {
			mPreventWelcomeTutorial = true;
		}
	}

	/**
	 * Used in the Debug menu, shows a debug award dialog.
	 *
	 * @param withLevelUp indicates whether or not to include a level-up message
	 */
	private void showAwardDialogInDebug(boolean withLevelUp) {
		// Debug only: this assumes the awards manager is the concrete AwardsManagerImpl.
		AwardsManagerImpl awm = ((AwardsManagerImpl) mAwardsManager);

		MissionCompletedMessage completedMsg = new MissionCompletedMessage();
		// The second message below has no bonus percent, so the dialog shows one message with a
		// bonus and one without.
		completedMsg.MissionId = 1;
		completedMsg.BonusPercent = 42;
		completedMsg.CurrentLevel = 1;

		awm.offerAwardMessage(completedMsg);

		completedMsg = new MissionCompletedMessage();
		completedMsg.MissionId = 2;
		completedMsg.CurrentLevel = 1;

		awm.offerAwardMessage(completedMsg);

		if (withLevelUp) {
			LevelUpMessage levelUpMsg = new LevelUpMessage();
			levelUpMsg.FromLevel = 1;
			levelUpMsg.ToLevel = 2;
			levelUpMsg.NewBonusPercent = 20;
			levelUpMsg.MissionIdThatTriggeredLevelUp = 1;

			awm.offerAwardMessage(levelUpMsg);
		}

		showAwardDialog();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Ln.d("onActivityResult: %d", requestCode);

		// Request code 100 forwards the download result to the controller. Request code 103 closes
		// the catalog only when resultCode is 0.
		if (requestCode == 100) {
			mController.onDownloadResult(resultCode);
		} else if (requestCode == 103) {
			if (resultCode == 0)
			{
				finish();
			}
		}
	}

	@Override
	public void refreshGrid() {
		mGrid.refreshAdapter();
	}

	@Override
	public void showCategoryToolbar() {
		// on first run, animate the categories from
		// left to center, then center to right
		if (mFirstCategoryRun) {
			moveCategoriesToLeft();
			moveCategoriesToRight();
			mFirstCategoryRun = false;
		}

		mIsCategoryToolbarShowing = true;

		mCategoriesToolbar.setVisibility(View.VISIBLE);
		mCategoriesToolbar.startAnimation(mCategoriesToolbarUpAnimation);
		mCategoriesToolbar.invalidate();
	}

	@Override
	public void hideCategoryToolbar() {
		// The flag is cleared before the animation starts, because configurationChangedReinit
		// reads it to decide whether to re-show the toolbar.
		mIsCategoryToolbarShowing = false;

		// Any running slide-up is cancelled so the slide-down starts from the current state.
		mCategoriesToolbar.clearAnimation();
		mCategoriesToolbar.startAnimation(mCategoriesToolbarDownAnimation);
		// The toolbar is marked invisible straight away. onCreate calls this method to start with
		// the toolbar hidden.
		mCategoriesToolbar.setVisibility(View.INVISIBLE);
		mCategoriesToolbar.invalidate();
	}

	@Override
	public void onRefreshAlreadyExecuting() {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				setStatusText(mContext.getResources()
						              .getIdentifier("catalog_refresh_already_executing", "string",
		                                             mContext.getPackageName()));
			}
		});
	}

	@Override
	public void onRefreshCatalogStart() {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				setStatusText(getResources().getString(mContext.getResources()
						                                      .getIdentifier("refresh_dialog_text", "string",
				                                                             mContext
						                                                             .getPackageName())));
			}
		});
	}

	@Override
	public void onRefreshCatalogComplete() {
	}

	@Override
	public void showOfflineModeMessage() {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				String warningTitle =
						getResources().getString(mContext.getResources()
								                         .getIdentifier("catalog_offline_mode_title",
						                                                "string",
						                                                mContext.getPackageName()));
				String text =
						getResources().getString(mContext.getResources()
								                         .getIdentifier("catalog_offline_mode_text", "string",
						                                                mContext
								                                                .getPackageName()));

				showMessage(Catalog.this, warningTitle, text, true);
			}
		});
	}

	@Override
	public void showInstallUpdateMessage() {
		// Dialogs cannot be shown on a destroyed activity, so the update prompt is dropped.
		if (isDestroyed()) {
			Ln.w("shoWinstallUpdateMessage called after catalog view has been destroyed - dialog display canceled");
			return;
		}

		// send to controller update request
		DialogInterface.OnClickListener onUpdate = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// controller action needs to run on ui thread
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// activation of update controller
						mController.onInstallUpdate();
					}
				});
			}
		};

		final Activity catalog = this;

		// exit application
		DialogInterface.OnClickListener onExit = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// controller action needs to run on ui thread
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						try {
							catalog.finish();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		};

		// button texts
		ArrayList<String> buttonTexts = new ArrayList<String>();
		buttonTexts.add(getResources().getString(mContext.getResources()
				                                         .getIdentifier("update_message_button_update", "string",
		                                        mContext.getPackageName())));
		buttonTexts.add(getResources().getString(mContext.getResources()
				                                         .getIdentifier("update_message_button_exit", "string",
		                                        mContext.getPackageName())));

		// The dialog is posted through the activity's handler so it is shown on the UI thread.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				// calls to UI thread
				showCustomMessage(Catalog.this, getResources().getString(
								mContext.getResources()
										.getIdentifier("update_message_title",
								               "string", mContext.getPackageName())),
				                  getResources().getString(mContext.getResources()
						                  .getIdentifier("update_message_text", "string",
				                                         mContext.getPackageName())),
				                  buttonTexts, onUpdate, onExit, false);
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * @see norrolio.gameconsole.views.ICatalogView#getNumAppsInScreen()
	 */
	@Override
	public int getNumAppsInScreen() {
		// number of cells that will be operated upon should be equal to the number of cells in a
		// screen. since we can't dynamically know the layout of the cells, we shall use the
		// smallest - 4 cells in the worst case. user will need to scroll a bit to see images no-
		// matter what are the real numbers but since the lazy thread loads background images first,
		// the possibility that they'll need to scroll is very low)
		return GESTIMATED_APPS_IN_SCREEN;
	}

	@Override
	public void setCategories(ArrayList<String> categories) {
		//copy the categories
		mCategories = (ArrayList<String>) categories.clone();

		int numCategories = mController.getNumCategories();

		Ln.v("setCategories: %s", mCategories.toString());

		// The five labels need at least five categories. With fewer, the labels keep their
		// previous text.
		if (numCategories >= 5) {
			// set the 5 visible views, laid out for selected index 1 (the centre shows category
			// 1), so the index left from an earlier visit is set back to match them
			mCategorySelectedTabIndex = 1;

			//the last category should be on the most leftward position
			mCategoryTabsLabels[0].setText(mCategories.get(mCategories.size() - 1));
			//0th is the most leftward position between the visible ones
			mCategoryTabsLabels[1].setText(mCategories.get(0));
			//1st is in the center
			mCategoryTabsLabels[2].setText(mCategories.get(1));
			//2nd between center and right
			mCategoryTabsLabels[3].setText(mCategories.get(2));
			//3rd is the most right ward
			mCategoryTabsLabels[4].setText(mCategories.get(3));

			StringBuilder output = new StringBuilder();
			for (int i = 0; i < 5; i++) {
				output.append(AndroidUtils.usFormat("Label %d: %s", i, mCategoryTabsLabels[i].getText()));
			}

			Ln.v("setCategories: %s", output.toString());
		} else {
			Ln.e("There are %d categories, but >= 5 are required!", numCategories);
		}
	}


	/**
	 * Selects a market state for the catalog.
	 * @param filter mode to set to.
	 */
	@Override
	public void setSelectedCategory(CatalogController.CatalogFilterMode filter) {
		mCurrentSelectedCategory = filter;
		if (filter == CatalogController.CatalogFilterMode.PROMOTED_GAMES) {
			mTopToolbarPlaybox.setImageResource(mContext.getResources()
					                                    .getIdentifier("logo_selected", "drawable",
			                                                           mContext.getPackageName()));
			mTopToolbarCategories.setImageResource(mContext.getResources()
					                                       .getIdentifier("link_cats", "drawable",
			                                                              mContext.getPackageName()));
			mTopToolbarMyGames.setImageResource(mContext.getResources()
					                                    .getIdentifier("link_my_games", "drawable",
			                                                           mContext.getPackageName()));
			mTopToolbarMyGames.setVisibility(View.VISIBLE);
			mTopToolbarCategories.setVisibility(View.VISIBLE);
			mController.setFilterModePromotedGames();
		} else if (filter == CatalogController.CatalogFilterMode.OFFLINE_GAMES) {
			mTopToolbarMyGames.setImageResource(mContext.getResources()
					                                    .getIdentifier("link_my_games_selected", "drawable",
			                                                           mContext.getPackageName()));
			mTopToolbarPlaybox.setImageResource(mContext.getResources()
					                                    .getIdentifier("logo_idle", "drawable",
			                                                           mContext.getPackageName()));
			mTopToolbarCategories.setImageResource(mContext.getResources()
					                                       .getIdentifier("link_cats", "drawable",
			                                                              mContext.getPackageName()));
			mController.setFilterModeOfflineGames();

		} else if (filter == CatalogController.CatalogFilterMode.ONLINE_GAMES_BY_CATEGORY) {
			mTopToolbarCategories
					.setImageResource(mContext.getResources()
							                  .getIdentifier("link_cats_selected", "drawable",
					                                         mContext.getPackageName()));
			mTopToolbarPlaybox.setImageResource(mContext.getResources()
					                                    .getIdentifier("logo_idle", "drawable",
			                                                           mContext.getPackageName()));
			// On small screens in landscape, category mode hides the "my games" and categories
			// buttons. Other modes set them visible again.
			if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation && getScreenSize() == Configuration.SCREENLAYOUT_SIZE_SMALL) {
				mTopToolbarMyGames
						.setImageResource(mContext.getResources()
								                  .getIdentifier("empty_picture", "drawable",
						                                         mContext.getPackageName()));
				mTopToolbarMyGames.setVisibility(View.GONE);
				mTopToolbarCategories.setVisibility(View.GONE);
			} else {
				mTopToolbarMyGames
						.setImageResource(mContext.getResources()
								                  .getIdentifier("link_my_games", "drawable",
						                                         mContext.getPackageName()));
			}
			// Category mode reopens the last category the controller used, not the centre tab.
			mController.setFilterModeOnlineGamesByCategory(mController.getLastUsedFilterCategory());
		}
	}

	/**
	 * @return the precise size of the screen
	 */
	private int getScreenSize() {
		Configuration conf = getResources().getConfiguration();

		// If reflection fails, the small size is assumed, which only affects the landscape layout
		// check in setSelectedCategory.
		int screenLayout = Configuration.SCREENLAYOUT_SIZE_SMALL;
		try {
			Field field = conf.getClass().getDeclaredField("screenLayout");
			screenLayout = field.getInt(conf);
		} catch (Exception e) {
			// do nothing
		}
		// Masks out the size bits of screenLayout and leaves the other layout flags.
		return screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	@Override
	public void refreshMissionWall() {
		mCatalogMissionWallController.lazyRefresh();
	}

	@Override
	public void onClick(View v) {
		if (v == mTopToolbarPlaybox) {
			setSelectedCategory(CatalogController.CatalogFilterMode.PROMOTED_GAMES);
		} else if (v == mTopToolbarMyGames) {
			setSelectedCategory(CatalogController.CatalogFilterMode.OFFLINE_GAMES);
		} else if (v == mTopToolbarCategories) {
			setSelectedCategory(CatalogController.CatalogFilterMode.ONLINE_GAMES_BY_CATEGORY);
		}
	}

	@Override
	public void onCategoryFinishedLoading() {
		Ln.v("onCategoryFinishedLoading: Setting selection to 0");

		getHandler().post(new Runnable() {
			public void run() {
				// Scrolls the grid back to the first item on the UI thread whenever a category
				// finishes loading.
				mGrid.setSelection(0);
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int numCategories = mController.getNumCategories();

		// Below five categories the tab arrays cannot wrap correctly, so touches on the bar do
		// nothing.
		if (numCategories < 5) {
			Ln.e("There are %d categories, but >= 5 are required!", numCategories);
			return false;
		}

		if (v == mCategoriesTabs) {
			// clicking near the center doesn't move
			// a click on left half of tabs moves the tabs to right
			// a click on the right half of the tabs move the tabs to left
			float x = event.getX();
			int width = mCategoriesTabs.getWidth();
			// Taps within 35% of the centre tab's width on either side of the bar's middle are
			// ignored. For example, with a 600 px bar and a 200 px centre tab, only x < 230
			// rotates right and only x > 370 rotates left.
			if (x < width / 2 - mCategoryTabs[2].getWidth() * 0.35) {
				moveCategoriesToRight();
			} else if (x > width / 2 + mCategoryTabs[2].getWidth() * 0.35) {
				moveCategoriesToLeft();
			}
		}
		// Returning false leaves the event unconsumed, so other touch handling on the bar still
		// runs.
		return false;
	}

	/**
	 * move the categories such that the tab at exit position to right moves to exit to left, the
	 * tab on right to center, the tab on center into a left position, and the tab on the left to be
	 * exit on the right
	 *
	 * will also set new current category index in controller
	 */
	private void moveCategoriesToRight() {
		// Tab rotation assumes five tab views and at least five categories. With fewer, the wrap
		// arithmetic below could repeat labels, so the method returns without moving anything.
		int numCategories = mController.getNumCategories();
		if (numCategories < 5) {
			Ln.e("There are %d categories, but >= 5 are required!", numCategories);
			return;
		}

		// switch models on the tab
		// [1][2][3][4][5][.] -> [.][5][1][2][3][4]

		// clean up the tabs
		for (int i = 0; i < 5; i++) {
			mCategoryTabs[i].clearAnimation();
			mCategoryTabsImage[i].clearAnimation();
			mCategoryTabsImageSelected[i].clearAnimation();

			// the last tab should be hidden, since it's going to be moved
			// to the left
			if (i == 4) {
				// Tab 4 becomes the new leftmost off-screen tab after the shift, so it is hidden
				// to avoid a visible jump across the bar.
				mCategoryTabs[i].setVisibility(View.INVISIBLE);
			}
		}

		// animate the tabs (in the same order)
		moveCategoryTabExitToLeft(mCategoryTabs[0], mCategoryTabsImage[0],
		                          mCategoryTabsImageSelected[0]);
		moveCategoryTabLeftToCenter(mCategoryTabs[1], mCategoryTabsImage[1],
		                            mCategoryTabsImageSelected[1]);
		moveCategoryTabCenterToRight(mCategoryTabs[2], mCategoryTabsImage[2],
		                             mCategoryTabsImageSelected[2]);
		moveCategoryTabRightToExit(mCategoryTabs[3], mCategoryTabsImage[3],
		                           mCategoryTabsImageSelected[3]);

		// invalidate the views
		for (int i = 0; i < 5; i++) {
			mCategoryTabs[i].invalidate();
			mCategoryTabsImage[i].invalidate();
			mCategoryTabsImageSelected[i].invalidate();
		}

		// hold the last tab model values
		RelativeLayout tempTab = mCategoryTabs[4];
		ImageView tempTabImage = mCategoryTabsImage[4];
		ImageView tempTabImageSelected = mCategoryTabsImageSelected[4];
		TextView tempTabText = mCategoryTabsLabels[4];

		// shift all tabs right and put the last tab in the first place
		// [1][2][3][4][5] -> [5][1][2][3][4]
		for (int i = 4; i > 0; i--) {
			mCategoryTabs[i] = mCategoryTabs[i - 1];
			mCategoryTabsImage[i] = mCategoryTabsImage[i - 1];
			mCategoryTabsImageSelected[i] = mCategoryTabsImageSelected[i - 1];
			mCategoryTabsLabels[i] = mCategoryTabsLabels[i - 1];
		}
		mCategoryTabs[0] = tempTab;
		mCategoryTabsImage[0] = tempTabImage;
		mCategoryTabsImageSelected[0] = tempTabImageSelected;
		mCategoryTabsLabels[0] = tempTabText;

		if (Ln.isDebugEnabled()) {
			StringBuilder output = new StringBuilder();
			for (int i = 0; i < 5; i++) {
				output.append(AndroidUtils.usFormat("Label %d: %s", i, mCategoryTabsLabels[i].getText()));
			}

			Ln.d("moveCategoriesToRight: Before: Selected index: %d; %s", mCategorySelectedTabIndex, output.toString());
		}

		// set the left item text
		mCategorySelectedTabIndex--;
		if (mCategorySelectedTabIndex < 0) {
			mCategorySelectedTabIndex = mCategories.size() + mCategorySelectedTabIndex;
		}

		// Only label 0, the re-used tab, needs new text. The other labels travelled with their
		// views. For example, with 6 categories and a new index of 5, this gives 3.
		int textIndex = mCategorySelectedTabIndex - 2;
		if (textIndex < 0)
			textIndex = textIndex + mCategories.size();
		mCategoryTabsLabels[0].setText(mCategories.get(textIndex));

		if (Ln.isDebugEnabled()) {
			StringBuilder output = new StringBuilder();
			for (int i = 0; i < 5; i++) {
				output.append(AndroidUtils.usFormat("Label %d: %s", i, mCategoryTabsLabels[i].getText()));
			}

			Ln.d("moveCategoriesToRight: After: Selected index: %d; %s", mCategorySelectedTabIndex, output.toString());
		}

		// set the current selected category index to the one on the left
		mController.onFilterCategorySelected(mCategories.get(mCategorySelectedTabIndex));
	}

	/**
	 * move the categories such that the tab at exit position to left moves to exit to right, the
	 * tab on left to center, the tab on center into a right position, and the tab on the right to
	 * be exit on the left
	 *
	 * will also set new current category index in controller
	 */
	private void moveCategoriesToLeft() {

		// Mirror of moveCategoriesToRight. This method has no category-count check of its own; its
		// callers are onTouch, which checks first, and showCategoryToolbar.
		for (int i = 0; i < 5; i++) {
			mCategoryTabs[i].clearAnimation();
			mCategoryTabsImage[i].clearAnimation();
			mCategoryTabsImageSelected[i].clearAnimation();

			// first tab should be hidden, since it's moving to right
			if (i == 0) {
				// Tab 0 is hidden because it wraps round to become the rightmost off-screen tab.
				mCategoryTabs[i].setVisibility(View.INVISIBLE);
			}
		}

		// start animations (note that order is different)
		moveCategoryTabExitToRight(mCategoryTabs[4], mCategoryTabsImage[4],
		                           mCategoryTabsImageSelected[4]);
		moveCategoryTabRightToCenter(mCategoryTabs[3], mCategoryTabsImage[3],
		                             mCategoryTabsImageSelected[3]);
		moveCategoryTabCenterToLeft(mCategoryTabs[2], mCategoryTabsImage[2],
		                            mCategoryTabsImageSelected[2]);
		moveCategoryTabLeftToExit(mCategoryTabs[1], mCategoryTabsImage[1],
		                          mCategoryTabsImageSelected[1]);

		// invalidate all views
		for (int i = 0; i < 5; i++) {
			mCategoryTabs[i].invalidate();
			mCategoryTabsImage[i].invalidate();
			mCategoryTabsImageSelected[i].invalidate();
		}

		// hold the first tab model values
		RelativeLayout tempTab = mCategoryTabs[0];
		ImageView tempTabImage = mCategoryTabsImage[0];
		ImageView tempTabImageSelected = mCategoryTabsImageSelected[0];
		TextView tempTabText = mCategoryTabsLabels[0];

		// shift all the tabs by one left, placing the old first tab at the end
		// [1][2][3][4][5] -> [2][3][4][5][1]
		for (int i = 0; i < 4; i++) {
			mCategoryTabs[i] = mCategoryTabs[i + 1];
			mCategoryTabsImage[i] = mCategoryTabsImage[i + 1];
			mCategoryTabsImageSelected[i] = mCategoryTabsImageSelected[i + 1];
			mCategoryTabsLabels[i] = mCategoryTabsLabels[i + 1];
		}
		mCategoryTabs[4] = tempTab;
		mCategoryTabsImage[4] = tempTabImage;
		mCategoryTabsImageSelected[4] = tempTabImageSelected;
		mCategoryTabsLabels[4] = tempTabText;

		// set the right item text
		mCategorySelectedTabIndex = (mCategorySelectedTabIndex + 1) % mCategories.size();
		int textIndex = mCategorySelectedTabIndex + 2;
		textIndex %= mCategories.size();
		mCategoryTabsLabels[4].setText(mCategories.get(textIndex));

		// set the current selected category index to the one on the right
		mController.onFilterCategorySelected(mCategories.get(mCategorySelectedTabIndex));
	}

	/**
	 * move the category such that the center tab moves to left
	 *
	 * @param tab              category tab to change position
	 * @param tabImage         the tab's image view
	 * @param tabImageSelected the tab's selected image view
	 */
	private void moveCategoryTabCenterToLeft(RelativeLayout tab, ImageView tabImage,
			ImageView tabImageSelected) {
		// animate to left
		tab.startAnimation(mCategoryTabCenterToLeftAnimation);

		// switch the images
		tabImageSelected.setVisibility(View.INVISIBLE);
		tabImage.setVisibility(View.VISIBLE);
	}

	/**
	 * move the category such that the tab on right moves to center
	 *
	 * @param tab              category tab to change position
	 * @param tabImage         the tab's image view
	 * @param tabImageSelected the tab's selected image view
	 */
	private void moveCategoryTabRightToCenter(RelativeLayout tab, ImageView tabImage,
			ImageView tabImageSelected) {
		tab.bringToFront();
		tab.startAnimation(mCategoryTabRightToCenterAnimation);

		// cross-fade images
		tabImage.startAnimation(mCategoryTabFadeOut);
		tabImageSelected.startAnimation(mCategoryTabFadeIn);
	}

	/**
	 * move the category such that the tab on right exit moves to exit to right
	 *
	 * @param tab              category tab to change position
	 * @param tabImage         the tab's image view
	 * @param tabImageSelected the tab's selected image view
	 */
	@SuppressWarnings("unused")
	private void moveCategoryTabExitToRight(RelativeLayout tab, ImageView tabImage,
			ImageView tabImageSelected) {
		// animate to right
		tab.startAnimation(mCategoryTabExitToRightAnimation);
	}

	/**
	 * move the category such that the tab on left moves to center
	 *
	 * @param tab              category tab to change position
	 * @param tabImage         the tab's image view
	 * @param tabImageSelected the tab's selected image view
	 */
	private void moveCategoryTabLeftToCenter(RelativeLayout tab, ImageView tabImage,
			ImageView tabImageSelected) {
		tab.bringToFront();
		tab.startAnimation(mCategoryTabLeftToCenterAnimation);

		// cross-fade images
		tabImage.startAnimation(mCategoryTabFadeOut);
		tabImageSelected.startAnimation(mCategoryTabFadeIn);
	}

	/**
	 * move the category such that the tab on center moves to right
	 *
	 * @param tab              category tab to change position
	 * @param tabImage         the tab's image view
	 * @param tabImageSelected the tab's selected image view
	 */
	private void moveCategoryTabCenterToRight(RelativeLayout tab, ImageView tabImage,
			ImageView tabImageSelected) {
		tab.startAnimation(mCategoryTabCenterToRightAnimation);

		// switch the images
		tabImageSelected.setVisibility(View.INVISIBLE);
		tabImage.setVisibility(View.VISIBLE);
	}

	/**
	 * move the category such that the tab on right moves to exit
	 *
	 * @param tab              category tab to change position
	 * @param tabImage         the tab's image view
	 * @param tabImageSelected the tab's selected image view
	 */
	private void moveCategoryTabRightToExit(RelativeLayout tab, ImageView tabImage,
			ImageView tabImageSelected) {
		tab.startAnimation(mCategoryTabRightToExitAnimation);
	}

	/**
	 * move the category such that the tab on left exit moves to exit to left
	 *
	 * @param tab              category tab to change position
	 * @param tabImage         the tab's image view
	 * @param tabImageSelected the tab's selected image view
	 */
	private void moveCategoryTabExitToLeft(RelativeLayout tab, ImageView tabImage,
			ImageView tabImageSelected) {
		tab.startAnimation(mCategoryTabExitToLeftAnimation);
	}

	/**
	 * move the category such that the tab on left moves to exit
	 *
	 * @param tab              category tab to change position
	 * @param tabImage         the tab's image view
	 * @param tabImageSelected the tab's selected image view
	 */
	private void moveCategoryTabLeftToExit(RelativeLayout tab, ImageView tabImage,
			ImageView tabImageSelected) {
		tab.startAnimation(mCategoryTabLeftToExitAnimation);
	}

	/**
	 * Registers the debug context menu on the playbox logo.
	 */
	private void initDebugMenu() {
		// Unregistering first keeps repeated layout inflations from stacking registrations. The
		// listener is created only once.
		unregisterForContextMenu(mTopToolbarPlaybox);
		registerForContextMenu(mTopToolbarPlaybox);
		if (mDebugMenuListener == null) {
			mDebugMenuListener = new ActivityControlProvider.Listener() {

				@Override
				public boolean onKeyDown(int keyCode, KeyEvent event) {
					return false;
				}

				@Override
				public void onActivityResult(int requestCode, int resultCode, Intent data) {
					// no-op
				}

				@Override
				public boolean onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, MenuInflater menuInflater) {
					if (v == mTopToolbarPlaybox) {
						menuInflater.inflate(mContext.getResources()
								                      .getIdentifier("debug_menu", "menu",
						                                             mContext.getPackageName()),
						                      menu);
						return true;
					} else {
						return false;
					}
				}

				@Override
				public boolean onContextItemSelected(MenuItem aItem) {
					if (aItem.getItemId() == mContext.getResources()
							.getIdentifier("refresh", "id", mContext.getPackageName())) {
						mController.onRefresh(false);
						return true;
					} else if (aItem.getItemId() == mContext.getResources()
							.getIdentifier("award_dialog_in_debug", "id", mContext.getPackageName())) {
						showAwardDialogInDebug(false);
						return true;
					} else if (aItem.getItemId() == mContext.getResources()
							.getIdentifier("award_dialog_in_debug_levelup", "id", mContext.getPackageName())) {
						showAwardDialogInDebug(true);
						return true;
					} else if (aItem.getItemId() == mContext.getResources()
							.getIdentifier("exception", "id", mContext.getPackageName())) {
						// Deliberately crashes the app for debug testing.
						throw new RuntimeException("Simulating Exception");
					} else if (aItem.getItemId() == mContext.getResources()
							.getIdentifier("show_goto_menu", "id", mContext.getPackageName())) {
						mController.openGotoMenu(false);
						return true;
					} else if (aItem.getItemId() == mContext.getResources()
							.getIdentifier("show_goto_menu_mini", "id", mContext.getPackageName())) {
						mController.openGotoMenu(true);
						return true;
					}  else if (aItem.getItemId() == mContext.getResources()
							.getIdentifier("unlock_badge", "id", mContext.getPackageName())) {
						// Manually unlock the first uncompleted mission's badge.
						AwardsManagerImpl awm = ((AwardsManagerImpl) mAwardsManager);

						// Get mission repository.
						MissionRepositoryImpl missionRepo = (MissionRepositoryImpl) MoDi.getInjector(mContext).getInstance(IMissionRepository.class);
						AppRepository appRepo = (AppRepository) MoDi.getInjector(mContext).getInstance(IAppRepository.class);

						List<Mission> allMissions = new ArrayList<Mission>();
						try {
							allMissions = missionRepo.getAll();
						} catch (IOException e) {
							e.printStackTrace();
						}

						Mission mission;
						for (Iterator<Mission> iterator = allMissions.iterator(); iterator.hasNext();) {
							mission = iterator.next();

							if (!mission.isCompleted()) {
								Application relatedApp = null;
								try {
									relatedApp = appRepo.getByExternalId(mission.getGameId());
								} catch (IOException e) {
									e.printStackTrace();
								}

								if (relatedApp != null) {
									Toast.makeText(Catalog.this, "Unlocking mission " + mission.getTitle() + " badge = " + mission.getBadgeId(), Toast.LENGTH_SHORT).show();
									awm.unlockBadge(relatedApp, mission.getBadgeId());
									refreshAwards();
									mPersonalBarController.onResume();
								}

								// Only the first incomplete mission is handled, whether or not its
								// app was found.
								return true;
							}
						}
					}

					return false;
				}
			};
			addListener(mDebugMenuListener);

		}
	}

	/**
	 * Interpolator that plays an animation backwards by mirroring its progress: an input of 0.25
	 * returns 0.75, and an input of 1 returns 0.
	 */
	public class ReverseInterpolator implements Interpolator {
		@Override
		public float getInterpolation(float input) {
			// The input runs from 0 to 1, so input - 1 is never positive and its absolute value is
			// 1 - input.
			return AndroidUtils.abs(input - 1f);
		}
	}
}
