/*
 * Follows one catalog game, Jelly Jump, through install and removal and checks its state in two
 * places: the tile the catalog controller shows and the entry in the app manager's local
 * repository. The package manager is changed through Robolectric's shadow, and the matching
 * package broadcast is then delivered to the app's manifest receivers, as the system would do.
 * Each change is awaited on the shown state first, after which the stored state must already
 * agree.
 */
package norrolio.gameconsole.common;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import norrolio.Generic_Android.bighut_candy_maze.SampleGameActivity;
import norrolio.Generic_Android.bighut_candy_maze.SampleGameHarness;
import norrolio.common.utils.MoDi;
import norrolio.gameconsole.controllers.AppPresentation;
import norrolio.gameconsole.controllers.CatalogController;
import norrolio.gameconsole.core.models.Application.State;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.views.impl.Catalog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 18: installing and removing a catalog game changes its state in the local catalog and on the open catalog screen. */
@RunWith(RobolectricTestRunner.class)
public class PackageInstallStateTest {

    private static final String JELLY_JUMP = "norrolio.Generic_Android.bighut_jelly_jump";

    private final SampleGameHarness mHarness = new SampleGameHarness();

    @After
    public void stopServer() {
        mHarness.stopServer();
    }

    @Test
    public void catalogFollowsInstallAndRemoval() throws Exception {
        mHarness.startServer();
        SampleGameActivity game = mHarness.launchGame().get();
        mHarness.awaitInit(game);
        game.findViewById(game.getResources().getIdentifier("sample_catalog", "id", game.getPackageName())).performClick();
        Intent show = shadowOf(SampleGameHarness.app()).getNextStartedActivity();
        Robolectric.buildActivity(Catalog.class, show).setup();
        // shownState returns null until the catalog holds the game's tile, so this wait also
        // covers the catalog loading.
        mHarness.runUntil(() -> shownState() == State.Remote, 10000);
        assertEquals(State.Remote, storedState());

        ShadowPackageManager pm = shadowOf(SampleGameHarness.app().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = JELLY_JUMP;
        // Besides the package, a launcher activity with a MAIN and LAUNCHER filter is registered,
        // so a lookup of the package's launchable activity finds one, as after a real install.
        pm.installPackage(info);
        ComponentName launcher = new ComponentName(JELLY_JUMP, JELLY_JUMP + ".MainActivity");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED);
        mHarness.runUntil(() -> shownState() == State.Installed, 10000);
        assertEquals(State.Installed, storedState());

        pm.deletePackage(JELLY_JUMP);
        // The package is deleted before the broadcast, so when the removal is handled the package
        // manager already reports it gone.
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED);
        mHarness.runUntil(() -> shownState() == State.Remote, 10000);
        assertEquals(State.Remote, storedState());
    }

    private void packageBroadcast(String action) {
        // Builds the intent as the system does, with the package named in a package: URI, and
        // hands it to the receivers declared in the manifest.
        mHarness.deliverToManifestReceivers(new Intent(action, Uri.parse("package:" + JELLY_JUMP)));
    }

    private static State storedState() throws Exception {
        // Reads the state as stored in the local repository, apart from what the catalog screen
        // shows.
        return MoDi.getInjector(SampleGameHarness.app()).getInstance(IAppManager.class)
                .getLocalRepository().getByPackage(JELLY_JUMP).getState();
    }

    /** The state of the game's tile on the catalog screen. */
    private static State shownState() {
        // Scans the controller's tiles by index and returns null when no tile has the package,
        // which keeps runUntil waiting rather than failing.
        CatalogController catalog = MoDi.getInjector(SampleGameHarness.app()).getInstance(CatalogController.class);
        for (int i = 0; i < catalog.count(); i++) {
            AppPresentation tile = catalog.getApp(i);
            if (JELLY_JUMP.equals(tile.getPackageName())) {
                return tile.getState();
            }
        }
        return null;
    }
}
