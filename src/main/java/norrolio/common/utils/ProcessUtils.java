/*
 * Finds which of the given catalog applications are running: it gathers every running process name
 * and package into one set, then keeps the apps whose package is in that set, in their given
 * order.
 */
package norrolio.common.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import norrolio.gameconsole.core.models.Application;

public class ProcessUtils {
    /**
     * @return the catalog applications that have a running process (a process is matched by its
     *         name or by one of the packages it runs)
     */
    public static List<Application> getListOfRunningGameConsoleApps(Context context, List<Application> apps) {
        Set<String> runningPackages = new HashSet<String>();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // With no ActivityManager or no process list the set stays empty, so an empty list is
        // answered.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                runningPackages.add(process.processName);
                if (process.pkgList != null) {
                    for (String pkg : process.pkgList) {
                        runningPackages.add(pkg);
                    }
                }
            }
        }
        List<Application> running = new ArrayList<Application>();
        for (Application app : apps) {
            // An app without a package is skipped, and an app listed twice in apps is kept twice.
            if (app.getPackage() != null && runningPackages.contains(app.getPackage())) {
                running.add(app);
            }
        }
        return running;
    }
}
