/*
 * Builds intents for the package installer and the store page and starts them, while the screen
 * registry only stores name-to-class pairs. The installer is started from the given Activity when
 * there is one, so its result can return there. Otherwise it is started from the injected context
 * as a new task. The store URI is the string resource market_uri, formatted with the package name.
 */
package norrolio.common.mvc.impl;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import norrolio.common.mvc.INavigationManager;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;

/**
 * Starts the package installer and the store page, and keeps the screen registry.
 */
public class NavigationManagerImpl implements INavigationManager {
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    private final Context mContext;
    private final Map<String, Class<?>> mViews = new ConcurrentHashMap<String, Class<?>>();

    @Inject
    public NavigationManagerImpl(Context context) {
        mContext = context;
    }

    @Override
    public void registerView(String name, Class<?> viewClass) {
        mViews.put(name, viewClass);
    }

    @Override
    public void displayInstallationForm(Object view, Uri apkPath, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkPath, APK_MIME_TYPE);
        // Lets the installer read the APK URI, for example a content URI, without holding a
        // permission of its own for it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Ln.d("Starting installer for %s with request %d", apkPath, requestCode);
        if (view instanceof Activity) {
            // The result comes back to the activity's onActivityResult with the request code.
            ((Activity) view).startActivityForResult(intent, requestCode);
        } else {
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    @Override
    public void displayPackageInMarket(String packageName) {
        String uriFormat = mContext.getString(mContext.getResources().getIdentifier("market_uri", "string", mContext.getPackageName()));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AndroidUtils.usFormat(uriFormat, packageName)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Ln.e("No store app to show package %s", packageName);
        }
    }
}
