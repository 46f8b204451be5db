/*
 * Hosts the game page screen by wiring injected controllers to injected views and driving them
 * through the activity lifecycle. onCreate fetches all collaborators from the MoDi injector,
 * inflates the layout so the views can bind to it, reads the launch intent, and only then builds
 * the creation bundle the controllers start from. Each later lifecycle callback fans out to the
 * same controllers, and the resume/pause pair also toggles sync categories and registers the sync
 * view's listeners. On resume it polls for awards and, depending on how the result dialog closes,
 * finishes or opens the catalog.
 */
package norrolio.gameconsole.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.sync.SyncAdapterProvider;
import norrolio.common.utils.Ln;
import norrolio.common.utils.MoDi;
import norrolio.gameconsole.controllers.CatalogController;
import norrolio.gameconsole.controllers.UserDataSyncController;
import norrolio.gameconsole.controllers.impl.GamePageControllerImpl;
import norrolio.gameconsole.controllers.impl.GamePageMissionWallControllerImpl;
import norrolio.gameconsole.controllers.impl.PersonalBarControllerImpl;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.services.IAppLaunchProvider;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.views.IGamePageView;
import norrolio.gameconsole.views.IMissionWallView;
import norrolio.gameconsole.views.IPersonalBarView;
import norrolio.gameconsole.views.IUserDataSyncView;
import norrolio.gameconsole.views.impl.Catalog;

public class GamePageActivity extends BaseActivity {
    /**
     * Bundle key under which the launch intent's action is handed to the controllers in the
     * creation bundle.
     */
    public static final String BUNDLED_ACTION_KEY = "action";

    private GamePageControllerImpl mGamePageController;
    private CatalogController mCatalogController;
    private PersonalBarControllerImpl mPersonalBarController;
    private GamePageMissionWallControllerImpl mMissionWallController;
    private UserDataSyncController mUserDayaSyncController;
    private IGamePageView mGamePageView;
    private IMissionWallView mMissionWallView;
    private IPersonalBarView mPersonalBarView;
    private IUserDataSyncView mUserDataSyncView;
    private IAwardsManager mAwardsManager;

    private String mGamePackageName;
    private String mLaunchEvent;
    private String mIntentAction;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);

        // The order matters: views must exist before initLayout binds them to the root, and
        // handleLaunchIntent must run before buildCreationArgs, which reads the package name,
        // launch event and action it sets.
        MoDi injector = MoDi.getInjector(this);
        instansiateControllers(injector);
        instansiateViews(injector);
        instansiateManagers(injector);

        initLayout();
        handleLaunchIntent(getIntent());

        Bundle creationArgs = buildCreationArgs();
        configureControllers(creationArgs);
    }

    private Bundle buildCreationArgs() {
        // Starts from the package-name bundle, then adds the launch event and the intent action,
        // either of which may be null when the intent lacks them.
        Bundle creationArgs = getControllersCreationBundle(mGamePackageName);
        creationArgs.putString(DalrodexSdk.BUNDLED_LAUNCH_EVENT_KEY, mLaunchEvent);
        creationArgs.putString(BUNDLED_ACTION_KEY, mIntentAction);
        return creationArgs;
    }

    private void initLayout() {
        // The layout id is looked up by name at runtime rather than through a generated R
        // constant; the three views then share android.R.id.content as their root.
        setContentView(getResources().getIdentifier("game_page", "layout", getPackageName()));
        View rootLayout = findViewById(android.R.id.content);

        mGamePageView.setRootLayout(rootLayout);
        mMissionWallView.setRootLayout(rootLayout);
        mPersonalBarView.setRootLayout(rootLayout);
    }

    private void instansiateViews(MoDi injector) {
        mGamePageView = injector.getInstance(IGamePageView.class);
        mMissionWallView = injector.getInstance(IMissionWallView.class);
        mPersonalBarView = injector.getInstance(IPersonalBarView.class);
        mUserDataSyncView = injector.getInstance(IUserDataSyncView.class);
    }

    private void instansiateControllers(MoDi injector) {
        mGamePageController = injector.getInstance(GamePageControllerImpl.class);
        mMissionWallController = injector.getInstance(GamePageMissionWallControllerImpl.class);
        mPersonalBarController = injector.getInstance(PersonalBarControllerImpl.class);
        mCatalogController = injector.getInstance(CatalogController.class);
        mUserDayaSyncController = injector.getInstance(UserDataSyncController.class);
    }

    private void instansiateManagers(MoDi injector) {
        mAwardsManager = injector.getInstance(IAwardsManager.class);
    }

    private void configureControllers(Bundle creationArgs) {
        // Views are attached before the controllers' onCreate so that creation already has a view
        // to work with.
        mMissionWallController.setView(mMissionWallView);
        mUserDayaSyncController.setView(mUserDataSyncView);
        mGamePageController.setView(mGamePageView);
        mPersonalBarController.setView(mPersonalBarView);

        mGamePageController.onCreate(creationArgs);
        mMissionWallController.onCreate(creationArgs);
        mPersonalBarController.onCreate(creationArgs);

        // App launches requested from the mission wall are routed through the game page
        // controller, so both screens share one launch path.
        mMissionWallController.setAppLaunchProvider(new IAppLaunchProvider() {
            @Override
            public void launchApp(Application app) {
                mGamePageController.launchApp(app);
            }
        });

        mUserDayaSyncController.setOwnerActivity(this);

        mCatalogController.setActivityControlProvider(this);
        mGamePageController.setActivityControlProvider(this);
        mMissionWallController.setActivityControlProvider(this);
        mPersonalBarController.setActivityControlProvider(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-inflating replaces the view hierarchy, so the views are re-bound to the new root
        // before the controllers are told the orientation changed.
        initLayout();
        onOrientationChanged();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The pause disallows the UserDataUp category, while onResume allows Notifications; the
        // two calls touch different categories.
        DalrodexSdk.getSyncService().disallowSyncOf(SyncAdapterProvider.SyncAdapterCategory.UserDataUp);

        mMissionWallController.onPause();
        mGamePageController.onPause();
        mPersonalBarController.onPause();
        mUserDayaSyncController.onPause();

        // Listeners come off here so the sync view stops notifying the mission wall and personal
        // bar controllers while the activity is paused.
        unregisterViewListeners();
    }

    @Override
    public void onResume() {
        super.onResume();

        DalrodexSdk.getSyncService().allowSyncOf(SyncAdapterProvider.SyncAdapterCategory.Notifications);

        // Controllers are told the orientation first on every resume, since it may have changed
        // while the activity was in the background.
        onOrientationChanged();

        mMissionWallController.onResume();
        mGamePageController.onResume();
        mPersonalBarController.onResume();
        mUserDayaSyncController.onResume();

        pollForAwards();
        registerViewListeners();

        // A user data sync is triggered only when the launch event is not the mission page,
        // sLastActivity is null and this is not the first resume after creation; for example the
        // first resume after onCreate never syncs, but returning to this screen later does.
        if (!DalrodexSdk.LAUNCH_EVENT_MISSION_PAGE.equals(mLaunchEvent) &&
                sLastActivity == null &&
                !mCreatedForTheFirstTime) {
            mUserDayaSyncController.triggerSync();
        }

        // Clearing these makes later resumes skip the launch-event check and count as non-first
        // resumes.
        sLastActivity = null;
        mCreatedForTheFirstTime = false;
        mLaunchEvent = null;
    }

    private void registerViewListeners() {
        // Paired with unregisterViewListeners in onPause, so each resume/pause cycle adds and
        // removes the same two listeners.
        mUserDataSyncView.addListener(mMissionWallController);
        mUserDataSyncView.addListener(mPersonalBarController);
    }

    private void unregisterViewListeners() {
        mUserDataSyncView.removeListener(mMissionWallController);
        mUserDataSyncView.removeListener(mPersonalBarController);
    }

    private void pollForAwards() {
        // The first runnable opens the dialog activity and the second only logs; which one runs is
        // decided by the awards manager.
        mAwardsManager.pollForAwards(
                new Runnable() {
                    @Override
                    public void run() {
                        // runOnUiThread makes the dialog activity start on the UI thread whichever
                        // thread the awards manager calls back on.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startLocalActivityForResult(GameDialogActivity.class,
                                        new ActivityControlProvider.ActivityResultCallback() {
                                            @Override
                                            public void onResult(int resultCode, Bundle bundleExtra) {
                                                // Three result codes are handled: one finishes this
                                                // activity, one opens the catalog filtered to
                                                // promoted games, one opens the local Catalog with
                                                // its mission wall; any other code, including a
                                                // plain cancel, leaves the page as it is.
                                                switch (resultCode) {
                                                    case 57346:
                                                        finish();
                                                        break;
                                                    case 57347:
                                                        // The catalog gets the promoted-games filter name
                                                        // plus a launch event saying it came from the
                                                        // more-games menu.
                                                        Bundle extras = new Bundle();
                                                        extras.putString(Catalog.BUNDLED_CATEGORY_EXTRA,
                                                                CatalogController.CatalogFilterMode.PROMOTED_GAMES.toString());
                                                        extras.putString(DalrodexSdk.BUNDLED_LAUNCH_EVENT_KEY,
                                                                DalrodexSdk.LAUNCH_EVENT_GOTO_MENU_MORE_GAMES);
                                                        DalrodexSdk.showCatalog(GamePageActivity.this, extras);
                                                        break;
                                                    case 57601:
                                                        // Open the catalog with the mission wall shown
                                                        Bundle data = new Bundle();
                                                        data.putBoolean(Catalog.BUNDLED_PARAM_OPEN_MISSION_WALL, true);
                                                        // Passing this app's own package name lets the
                                                        // catalog know which game it was opened from.
                                                        data.putString(DalrodexSdk.BUNDLED_PACKAGE_NAME_KEY, getPackageName());
                                                        startLocalActivity(Catalog.class, data);
                                                        break;
                                                }
                                            }
                                        });
                            }
                        });
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        Ln.d("No awards");
                    }
                });
    }

    private void onOrientationChanged() {
        mMissionWallController.onOrientationChanged();
        mGamePageController.onOrientationChanged();
        mPersonalBarController.onOrientationChanged();
        mUserDayaSyncController.onOrientationChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The sync controller is not part of this teardown; only these four controllers get
        // onDestroy.
        mMissionWallController.onDestroy();
        mGamePageController.onDestroy();
        mPersonalBarController.onDestroy();
        mCatalogController.onDestroy();
    }

    /**
     * Helper method which creats a <code>Bundle</code> instance wrapping the parameters.
     *
     * @return Creation bundle necessary to create the controllers.
     */
    private static final Bundle getControllersCreationBundle(String packageName) {
        // Both controller classes write the package name into the same bundle through their own
        // setters, so each finds it under the key it expects.
        Bundle creationArgs = new Bundle();
        GamePageControllerImpl.setBundlePackageName(creationArgs, packageName);
        GamePageMissionWallControllerImpl.setBundlePackageName(creationArgs, packageName);
        return creationArgs;
    }

    private void handleLaunchIntent(Intent intent) {
        // Understand how we were launched
        mLaunchEvent = intent.getStringExtra(DalrodexSdk.BUNDLED_LAUNCH_EVENT_KEY);
        mIntentAction = intent.getAction();

        if (intent.hasExtra(DalrodexSdk.BUNDLED_PACKAGE_NAME_KEY)) {
            // When the extra is absent, the page falls back to this app's own package, so the game
            // page shows the hosting game.
            mGamePackageName = intent.getStringExtra(DalrodexSdk.BUNDLED_PACKAGE_NAME_KEY);
        } else {
            mGamePackageName = this.getPackageName();
        }

        if (Ln.isVerboseEnabled())
            Ln.v("Got package name: %s", mGamePackageName);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the launch fields are refreshed; controllers keep the bundle built in onCreate,
        // while onResume reads the new mLaunchEvent.
        handleLaunchIntent(intent);
    }
}
