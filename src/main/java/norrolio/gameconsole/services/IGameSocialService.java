/*
 * Binder interface with three calls and the Stub and Proxy pair that carries them between
 * processes. A client calls the Proxy, which writes the interface token and the arguments into a
 * Parcel and transacts with the call's numbered code. The remote Stub's onTransact checks the
 * token, dispatches to the service's own implementation and writes the result back into the reply.
 * asInterface hands back the local object itself when the binder lives in the same process, so no
 * parceling happens in that case.
 */
package norrolio.gameconsole.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the older console app's social service (bound through SocialServiceFactory):
 * the player's coins and the badges unlocked in one game. Written the way aidl generates it.
 */
public interface IGameSocialService extends IInterface {

    int queryCoinBalance() throws RemoteException;

    /** Selects the game (package name) that isBadgeUnlocked refers to. */
    void setGameUID(String gameUID) throws RemoteException;

    boolean isBadgeUnlocked(String badgeName) throws RemoteException;

    /** Service side: the older app extends this; clients get a proxy from asInterface. */
    abstract class Stub extends Binder implements IGameSocialService {
        /**
         * Both sides must use the same descriptor: the proxy writes it as the interface token,
         * enforceInterface rejects any transaction whose token differs, and queryLocalInterface
         * looks the local object up by it.
         */
        private static final String DESCRIPTOR = "norrolio.gameconsole.services.IGameSocialService";
        /**
         * Codes are numbered upward from FIRST_CALL_TRANSACTION, and the service side must use the
         * same numbers; reordering or inserting a call changes which method an installed service
         * runs.
         */
        static final int TRANSACTION_queryCoinBalance = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_setGameUID = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_isBadgeUnlocked = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            // Registers this object under the descriptor, so queryLocalInterface in the same
            // process returns it and asInterface skips the proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static IGameSocialService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Null means the binder comes from another process, so calls must go through a Proxy.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IGameSocialService) {
                return (IGameSocialService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the built-in descriptor query with the descriptor alone, without
                // checking a token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_queryCoinBalance: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = queryCoinBalance();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_setGameUID: {
                    data.enforceInterface(DESCRIPTOR);
                    setGameUID(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isBadgeUnlocked: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isBadgeUnlocked(data.readString());
                    reply.writeNoException();
                    // Booleans travel as an int, 1 or 0; the proxy reads any non-zero value as
                    // true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
            }
            // Unknown codes fall back to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IGameSocialService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // The proxy's binder is the remote one, not this object.
                return mRemote;
            }

            @Override
            public int queryCoinBalance() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_queryCoinBalance, data, reply, 0);
                    // Rethrows an exception the service wrote in place of a result; it must be
                    // read before readInt because the reply holds its values in the same order
                    // writeNoException and writeInt put them there.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    // Parcels come from a shared pool; the finally block returns both even when
                    // transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setGameUID(String gameUID) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(gameUID);
                    mRemote.transact(TRANSACTION_setGameUID, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isBadgeUnlocked(String badgeName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(badgeName);
                    mRemote.transact(TRANSACTION_isBadgeUnlocked, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
