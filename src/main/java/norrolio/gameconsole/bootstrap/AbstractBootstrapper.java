package norrolio.gameconsole.bootstrap;

import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

import norrolio.common.utils.Countdown;

/**
 * A first-start task run by BootstrapService. Each bootstrapper is known by a fixed id and marks
 * itself done once it succeeded, so it never runs again.
 */
public abstract class AbstractBootstrapper {
    /**
     * The flag key is this prefix plus the id's string form, so two bootstrappers given the same
     * id share one done flag.
     */
    private static final String KEY_PREFIX = "bootstrapped.";

    private final UUID mId;

    public AbstractBootstrapper(UUID id) {
        mId = id;
    }

    /**
     * Does the first-start work and calls markBootstrapped when it succeeded.
     * @return true on success
     */
    public abstract boolean bootstrap(SharedPreferences sharedPreferences, Countdown timeout) throws IOException;

    public boolean isBootstrapped(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean(KEY_PREFIX + mId, false);
    }

    protected void markBootstrapped(SharedPreferences sharedPreferences) {
        // commit writes synchronously, so the flag is stored before this returns.
        sharedPreferences.edit().putBoolean(KEY_PREFIX + mId, true).commit();
    }
}
