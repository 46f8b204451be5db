package norrolio.gameconsole.services;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import norrolio.common.utils.Countdown;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.bootstrap.AbstractBootstrapper;

/**
 * Runs the first-start bootstrappers, in the order they were added, until each has succeeded once.
 */
public class BootstrapService {
    /**
     * Handed to every bootstrapper in isBootstrapped and bootstrap.
     */
    private static final String PREFS_NAME = "norrolio.bootstrap";

    /**
     * CopyOnWriteArrayList lets isBootstrapped iterate without the lock while addBootstrapper
     * adds.
     */
    private final List<AbstractBootstrapper> mBootstrappers = new CopyOnWriteArrayList<AbstractBootstrapper>();
    private final SharedPreferences mPrefs;

    @Inject
    public BootstrapService(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void addBootstrapper(AbstractBootstrapper bootstrapper) {
        // A bootstrapper added twice, as judged by equals, runs only once.
        if (!mBootstrappers.contains(bootstrapper)) {
            mBootstrappers.add(bootstrapper);
        }
    }

    /**
     * @return true when every added bootstrapper has succeeded
     */
    public boolean isBootstrapped() {
        // True for an empty list.
        for (AbstractBootstrapper bootstrapper : mBootstrappers) {
            if (!bootstrapper.isBootstrapped(mPrefs)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs every bootstrapper not done yet, all within the given time.
     * @throws IOException when one of them failed or the time ran out
     */
    public synchronized void bootstrap(long timeoutMs) throws IOException {
        // One countdown for the whole run, handed to every bootstrapper, so time taken by earlier
        // ones shortens what is left for the rest.
        final Countdown countdown = new Countdown(timeoutMs);
        final List<String> failed = new ArrayList<String>();
        for (AbstractBootstrapper bootstrapper : mBootstrappers) {
            if (bootstrapper.isBootstrapped(mPrefs)) {
                continue;
            }
            // Checked only between bootstrappers; a running one is not stopped here.
            if (countdown.expired()) {
                throw new IOException("Bootstrap timed out before " + bootstrapper.getClass().getSimpleName());
            }
            if (Ln.isDebugEnabled()) {
                Ln.d("Running bootstrapper %s", bootstrapper.getClass().getSimpleName());
            }
            // A failure does not end the run: later bootstrappers still run, and all failures are
            // reported together.
            if (!bootstrapper.bootstrap(mPrefs, countdown)) {
                failed.add(bootstrapper.getClass().getSimpleName());
            }
        }
        // Bootstrappers that succeeded stay done, so the next call runs only the failed ones and
        // any not reached.
        if (!failed.isEmpty()) {
            throw new IOException("Bootstrap failed: " + failed);
        }
    }
}
