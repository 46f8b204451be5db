package norrolio.gameconsole.common;

import norrolio.common.mvc.IObservable;

/**
 * Tells its observers about packages added to or removed from the device (fed by PackageStateReceiver).
 */
public interface IPackageStateReceiverObservable extends IObservable<PackageStateEventArgs> {
}
