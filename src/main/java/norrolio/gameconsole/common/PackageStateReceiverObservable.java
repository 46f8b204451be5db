/*
 * Wraps a BaseObservable so observers register and unregister through the interface, while
 * notifying needs the concrete class. Each notification is logged at debug level, then handed to
 * the BaseObservable's observers.
 */
package norrolio.gameconsole.common;

import norrolio.common.mvc.BaseObservable;
import norrolio.common.mvc.IObserver;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;

/**
 * Process-wide observable of package install state; PackageStateReceiver posts each broadcast here.
 */
public class PackageStateReceiverObservable implements IPackageStateReceiverObservable {

    private final BaseObservable<PackageStateEventArgs> mObservable;

    @Inject
    public PackageStateReceiverObservable() {
        mObservable = new BaseObservable<PackageStateEventArgs>(this);
    }

    @Override
    public void registerObserver(IObserver<PackageStateEventArgs> observer) {
        mObservable.registerObserver(observer);
    }

    @Override
    public void unregisterObserver(IObserver<PackageStateEventArgs> observer) {
        mObservable.unregisterObserver(observer);
    }

    public void notifyPackageStateChanged(PackageStateEventArgs eventArgs) {
        // The check skips the log call when debug logging is off.
        if (Ln.isDebugEnabled()) {
            Ln.d("Package state changed: %s", eventArgs);
        }
        mObservable.notifyObservers(eventArgs);
    }
}
