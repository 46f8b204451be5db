package norrolio.gameconsole.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import norrolio.common.DalrodexSdk;
import norrolio.common.utils.Ln;

/**
 * Binds to the social service of the older console app (package
 * DalrodexSdk.DALRODEX_STANDALONE_PACKAGE_NAME, action SOCIAL_SERVICE_ACTION) and hands it to the
 * callback. The binding is dropped once the callback's onServiceConnected returns.
 */
public class SocialServiceFactory {

    public static final String SOCIAL_SERVICE_ACTION = "norrolio.gameconsole.services.IGameSocialService";

    public interface IConnectionCallback {
        /** Called on the main thread with the connected service. */
        void onServiceConnected(IGameSocialService socialService);

        void onServiceDisconnected();
    }

    /**
     * @return false if the service could not be bound (not installed), in which case the callback
     * is never called
     */
    public static boolean getSocialService(final Context context, final IConnectionCallback callback) {
        Intent intent = new Intent(SOCIAL_SERVICE_ACTION);
        // The package is set explicitly because recent Android versions reject implicit service
        // intents.
        intent.setPackage(DalrodexSdk.DALRODEX_STANDALONE_PACKAGE_NAME);

        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    callback.onServiceConnected(IGameSocialService.Stub.asInterface(service));
                } finally {
                    // Unbinds after the callback returns, even if it throws, so the service must
                    // be used inside onServiceConnected; a reference kept for later is left
                    // unbound.
                    context.unbindService(this);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                callback.onServiceDisconnected();
            }
        };

        boolean bound = false;
        try {
            // BIND_AUTO_CREATE starts the service if it is not running.
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Ln.e(e, "Not allowed to bind the social service of %s", DalrodexSdk.DALRODEX_STANDALONE_PACKAGE_NAME);
        }

        if (Ln.isDebugEnabled()) {
            Ln.d("Binding the social service of %s: %b", DalrodexSdk.DALRODEX_STANDALONE_PACKAGE_NAME, bound);
        }
        return bound;
    }
}
