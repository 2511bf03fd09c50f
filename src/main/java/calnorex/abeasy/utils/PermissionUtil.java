/*
 * Checks permission request results: true only when at least one result exists and every one is
 * PERMISSION_GRANTED.
 */
package calnorex.abeasy.utils;

import android.content.pm.PackageManager;

public class PermissionUtil {
    /**
     * 检测所有的权限是否都已授权
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // An empty array counts as not granted.
        if (grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
