// Stand-in for the older Dalrodex console app (package dalrodex.norrolio.gameconsole.com, versionCode <= 37),
// whose social service and provider the SDK reads once to migrate the player's coins, XP and badges.
package norrolio.stubs.oldconsole;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The older app's player account: coins, XP, badges unlocked per game and cloud variables per
 * scope ("shared" or a game package), kept in the shared preferences "dalrodex.old.console".
 * A run sets up the player with setCoins / setXp / unlockBadge.
 */
public class OldConsoleAccount {

    private static final String PREFS_NAME = "dalrodex.old.console";

    private final SharedPreferences mPrefs;

    public OldConsoleAccount(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public int getCoins() {
        return mPrefs.getInt("coins", 0);
    }

    public void setCoins(int coins) {
        mPrefs.edit().putInt("coins", coins).commit();
    }

    public int getXp() {
        return mPrefs.getInt("xp", 0);
    }

    public void setXp(int xp) {
        mPrefs.edit().putInt("xp", xp).commit();
    }

    public boolean isBadgeUnlocked(String game, String badge) {
        return mPrefs.getStringSet("badges:" + game, new HashSet<String>()).contains(badge);
    }

    public void unlockBadge(String game, String badge) {
        Set<String> badges = new HashSet<String>(mPrefs.getStringSet("badges:" + game, new HashSet<String>()));
        badges.add(badge);
        mPrefs.edit().putStringSet("badges:" + game, badges).commit();
    }

    public float getCloudVariable(String scope, String name) {
        return mPrefs.getFloat("cv:" + scope + ":" + name, 0f);
    }

    public void setCloudVariable(String scope, String name, float value) {
        mPrefs.edit().putFloat("cv:" + scope + ":" + name, value).commit();
    }
}
