/*
 * Tells whether a package is installed by asking the package manager for its info, and treats
 * NameNotFoundException as not installed.
 */
package com.meta.base.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class SystemInstallUtil {

    /**
     * True when the package manager knows the package.
     */
    public static boolean isInstalled(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
