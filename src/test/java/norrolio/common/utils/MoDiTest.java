/*
 * Checks how the injector turns a requested type into an instance: interfaces resolve to their
 * bound implementation, an unbound interface is refused, and the injector reached from any context
 * of the app answers the same shared instances. Classes requested per screen, such as the user
 * data sync controller, are built anew on each request.
 */
package norrolio.common.utils;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import norrolio.common.services.sync.SyncService;
import norrolio.common.services.sync.impl.SyncIntentService;
import norrolio.common.services.sync.impl.SyncServiceImpl;
import norrolio.gameconsole.controllers.UserDataSyncController;
import norrolio.gameconsole.core.repositories.AppRepository;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.core.repositories.IReadableAppRepository;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The injector's binding rule (MoDi_mapper) and its one-instance-per-application rule. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MoDiTest {

    @Test
    public void interfacesAreBuiltAsTheirMappedImplementation() {
        MoDi injector = MoDi.getInjector(RuntimeEnvironment.getApplication());
        assertTrue(injector.getInstance(SyncService.class) instanceof SyncServiceImpl);
        assertTrue(injector.getInstance(IReadableAppRepository.class) instanceof AppRepository);
        try {
            // Runnable has no binding, so the request must throw IllegalStateException; any
            // instance returned reaches fail.
            injector.getInstance(Runnable.class);
            fail("an unbound interface must not be built");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void everyContextSharesTheApplicationsInstancesButPerScreenClassesAreNew() {
        Application app = RuntimeEnvironment.getApplication();
        Activity screen = Robolectric.buildActivity(Activity.class).get();
        MoDi injector = MoDi.getInjector(screen);
        // An Activity context leads to the same injector object as the application, so state set
        // through either is seen through both.
        assertSame(MoDi.getInjector(app), injector);

        // configured through one request, used through another (DalrodexSdk.initSync, SyncIntentService)
        assertSame(injector.getInstance(SyncIntentService.Configurator.class),
                MoDi.getInjector(app).getInstance(SyncIntentService.Configurator.class));
        // two interfaces bound to one implementation answer the same object
        assertSame(injector.getInstance(IAppRepository.class), injector.getInstance(IReadableAppRepository.class));
        // Context itself resolves to the application, not to the Activity the injector was reached
        // through.
        assertSame(app, injector.getInstance(android.content.Context.class));

        // Two requests must give two distinct objects, unlike the shared types checked above.
        assertNotSame(injector.getInstance(UserDataSyncController.class), injector.getInstance(UserDataSyncController.class));
    }
}
