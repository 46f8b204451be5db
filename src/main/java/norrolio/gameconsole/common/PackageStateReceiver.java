/*
 * Turns package install and removal broadcasts into PackageStateEventArgs and posts them to the
 * package state observable taken from the injector. Broadcasts with no data URI, or with any other
 * action, are dropped before the injector is asked.
 */
package norrolio.gameconsole.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import norrolio.common.utils.MoDi;
import norrolio.gameconsole.common.PackageStateEventArgs.PackageState;

/**
 * Manifest receiver for PACKAGE_ADDED / PACKAGE_REMOVED; hands each change to the
 * IPackageStateReceiverObservable, whose observers update the app's state in the local catalog.
 */
public class PackageStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The data URI has the "package" scheme; getSchemeSpecificPart below yields the bare
        // package name.
        Uri data = intent.getData();
        if (data == null) {
            return;
        }

        PackageState state;
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            state = PackageState.ADDED;
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            state = PackageState.REMOVED;
        } else {
            return;
        }

        // The cast is needed because the interface has no notify method; it assumes the injector
        // binds the interface to PackageStateReceiverObservable.
        IPackageStateReceiverObservable observable = MoDi.getInjector(context).getInstance(IPackageStateReceiverObservable.class);
        ((PackageStateReceiverObservable) observable).notifyPackageStateChanged(
                new PackageStateEventArgs(data.getSchemeSpecificPart(), state));
    }
}
