/*
 * Queries ActivityManager to tell whether the app is in the foreground and which activity is on
 * top.
 */
package calnorex.abeasy.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ActivityUtil {

    /**
     * True when the app's process is not in the foreground.
     */
    public static boolean isBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // With no process list, or no process named after the package, it returns false, so an
        // unknown state counts as foreground.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(context.getPackageName())) {
                    // Any importance other than foreground counts as background, so a visible but
                    // unfocused app returns true.
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    /**
     * True when the top activity of the current task has the simple class name activityName.
     */
    public static boolean isTopActivy(Context context, String activityName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return false;
        }
        // Matches on "." plus the simple name: "MainActivity" matches
        // calnorex.abeasy.activity.MainActivity but not a class ending in OtherMainActivity.
        return tasks.get(0).topActivity.getClassName().endsWith("." + activityName);
    }
}
