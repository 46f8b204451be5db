/*
 * Immutable data for one package change, the package name and whether it was added or removed,
 * built by PackageStateReceiver for the package state observers.
 */
package norrolio.gameconsole.common;

/**
 * A package was installed on or removed from the device.
 */
public class PackageStateEventArgs {

    public enum PackageState {
        ADDED,
        REMOVED
    }

    private final String mPackageName;
    private final PackageState mPackageState;

    public PackageStateEventArgs(String packageName, PackageState packageState) {
        mPackageName = packageName;
        mPackageState = packageState;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public PackageState getPackageState() {
        return mPackageState;
    }

    @Override
    public String toString() {
        // Used by the debug log line, e.g. "a.b ADDED".
        return mPackageName + " " + mPackageState;
    }
}
