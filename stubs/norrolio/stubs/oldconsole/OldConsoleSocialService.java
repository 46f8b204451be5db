// Stand-in for the older Dalrodex console app (package dalrodex.norrolio.gameconsole.com, versionCode <= 37),
// whose social service and provider the SDK reads once to migrate the player's coins, XP and badges.
package norrolio.stubs.oldconsole;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import norrolio.gameconsole.services.IGameSocialService;

/**
 * The older app's bound social service (action SocialServiceFactory.SOCIAL_SERVICE_ACTION):
 * the player's coin balance and the badges unlocked in the game chosen by setGameUID.
 */
public class OldConsoleSocialService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        final OldConsoleAccount account = new OldConsoleAccount(this);
        return new IGameSocialService.Stub() {
            private volatile String mGameUID;

            @Override
            public int queryCoinBalance() {
                return account.getCoins();
            }

            @Override
            public void setGameUID(String gameUID) {
                mGameUID = gameUID;
            }

            @Override
            public boolean isBadgeUnlocked(String badgeName) {
                return mGameUID != null && account.isBadgeUnlocked(mGameUID, badgeName);
            }
        };
    }
}
