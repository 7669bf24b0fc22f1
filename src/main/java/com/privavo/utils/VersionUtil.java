package com.privavo.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class VersionUtil {

    /**
     * The installed package's version code, or 0 when the package cannot be found.
     */
    public static int getVersionCode(Context context) {
        try {
            // Flags of 0 ask for no extra package details; only versionCode is read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.printStackTrace(e);
            return 0;
        }
    }
}
