package norrolio.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Locale;

/**
 * Static helpers over the Android APIs the SDK uses.
 */
public class AndroidUtils {
    /**
     * Installer package names compared in getPackageOrigin.
     */
    private static final String GOOGLE_PLAY_INSTALLER = "com.android.vending";
    private static final String AMAZON_APPSTORE_INSTALLER = "com.amazon.venezia";

    /**
     * Process-wide; getPackageOrigin detects the store until setOriginMode is called.
     */
    private static OriginMode sOriginMode = OriginMode.Detect;

    /**
     * How {@link #getPackageOrigin} answers: Detect reads the installer of the package; Google and
     * Amazon report every package as coming from that store (for builds made for one store).
     */
    public enum OriginMode {
        Detect, Google, Amazon
    }

    /**
     * The store a package was installed from.
     */
    public static class PackageOrigin {
        public enum Origin {
            Google, Amazon, Unknown
        }

        private final Origin mOrigin;

        PackageOrigin(Origin origin) {
            mOrigin = origin;
        }

        public Origin getOrigin() {
            return mOrigin;
        }
    }

    /**
     * String.format in Locale.US, so numbers never come out in another locale's digits or
     * separators.
     */
    public static String usFormat(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    public static String exceptionToString(Throwable t) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        // The text includes the "Caused by" chain of nested causes.
        t.printStackTrace(printWriter);
        printWriter.flush();
        return writer.toString();
    }

    /**
     * @return the type name of the active network ("WIFI", "MOBILE"...), or "NONE" without one.
     */
    public static String getConnectionType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info == null ? "NONE" : info.getTypeName();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isRoaming(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isRoaming();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like having no active network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * @return the last dot-separated part of a package, class or action name
     *         ("norrolio.Generic_Android.bighut_candy_maze" gives "bighut_candy_maze").
     */
    public static String getShortenedPackageName(String name) {
        if (name == null) {
            return null;
        }
        // A name without a dot comes back whole, since lastIndexOf gives -1. A trailing dot gives
        // "".
        return name.substring(name.lastIndexOf('.') + 1);
    }

    public static float abs(float value) {
        // -0.0f is not below 0 and comes back as -0.0f; NaN comes back unchanged.
        return value < 0 ? -value : value;
    }

    public static int abs(int value) {
        // As with Math.abs, Integer.MIN_VALUE has no positive counterpart and comes back negative.
        return value < 0 ? -value : value;
    }

    /**
     * @return the SIM's subscriber id (IMSI), or null when there is none or it may not be read.
     */
    public static String getSubscriberId(Context context) {
        // getSubscriberId throws SecurityException when the app lacks the phone-state permission.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? null : tm.getSubscriberId();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static String getAndroidId(Context context) {
        // May be null on devices that do not provide the id.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * @return {major, minor, build, versionCode} of this package; the first three come from the
     *         version name "major.minor.build", missing or non-numeric parts being 0.
     */
    public static int[] getMyVersion(Context context) {
        // Starts all zero, so an unreadable package yields {0, 0, 0, 0}.
        int[] version = new int[4];
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version[3] = info.versionCode;
            if (info.versionName != null) {
                // "2.5" gives {2, 5, 0, code}; "1.2.3-beta" gives 0 for the third part, since
                // "3-beta" is not a number. Parts after the third are ignored.
                String[] parts = info.versionName.split("\\.");
                for (int i = 0; i < 3 && i < parts.length; i++) {
                    try {
                        version[i] = Integer.parseInt(parts[i]);
                    } catch (NumberFormatException e) {
                        version[i] = 0;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Ln.e(e, "Can't read the version of %s", context.getPackageName());
        }
        return version;
    }

    public static void setOriginMode(OriginMode mode) {
        // null resets the mode to Detect.
        sOriginMode = mode == null ? OriginMode.Detect : mode;
    }

    public static PackageOrigin getPackageOrigin(Context context, String packageName) {
        if (sOriginMode == OriginMode.Google) {
            return new PackageOrigin(PackageOrigin.Origin.Google);
        }
        if (sOriginMode == OriginMode.Amazon) {
            return new PackageOrigin(PackageOrigin.Origin.Amazon);
        }
        String installer = null;
        try {
            // Throws IllegalArgumentException when the package is not installed. A null installer,
            // as for side-loaded packages, ends as Unknown.
            installer = context.getPackageManager().getInstallerPackageName(packageName);
        } catch (IllegalArgumentException e) {
            // package not installed
        }
        if (GOOGLE_PLAY_INSTALLER.equals(installer)) {
            return new PackageOrigin(PackageOrigin.Origin.Google);
        }
        if (AMAZON_APPSTORE_INSTALLER.equals(installer)) {
            return new PackageOrigin(PackageOrigin.Origin.Amazon);
        }
        return new PackageOrigin(PackageOrigin.Origin.Unknown);
    }

    /**
     * Logs the collection's items at debug level after the given prefix.
     */
    public static void printCollection(String prefix, Collection<?> collection) {
        // Nothing is built unless debug logging is on.
        if (Ln.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder(prefix);
            sb.append('[');
            boolean first = true;
            for (Object o : collection) {
                if (!first) {
                    sb.append(", ");
                }
                sb.append(o);
                first = false;
            }
            Ln.d(sb.append(']').toString());
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean hasSdCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean hasPermission(Context context, String packageName, String permission) {
        // Checks the given package, not necessarily this one.
        return context.getPackageManager().checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED;
    }

    public static int getResLayoutIdByName(Context context, String name) {
        // Returns 0 when no layout has that name.
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }
}
