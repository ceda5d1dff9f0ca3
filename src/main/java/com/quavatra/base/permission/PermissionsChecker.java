/*
 * Answers whether any permission in a set is still missing, using the application context.
 */
package com.quavatra.base.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * 检查权限是否已授予
 */
public class PermissionsChecker {

    private final Context mContext;

    public PermissionsChecker(Context context) {
        // Only the application context is kept, so a checker created with an activity does not
        // hold that activity.
        mContext = context.getApplicationContext();
    }

    /**
     * 任何一个权限未授予就返回 true
     */
    public boolean lacksPermissions(String... permissions) {
        // Stops at the first missing permission. An empty argument list returns false, meaning
        // nothing is lacking.
        for (String permission : permissions) {
            if (lacksPermission(permission)) {
                return true;
            }
        }
        return false;
    }

    private boolean lacksPermission(String permission) {
        // Only PERMISSION_DENIED counts as lacking, so every other result is treated as granted.
        return ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_DENIED;
    }
}
