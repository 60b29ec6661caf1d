/*
 * Checks a permission against the current access-control context, but only when a security manager
 * is installed. A denial is logged rather than thrown, so callers continue either way.
 */
package com.lzy.okserver;

import com.tencent.mars.xlog.Log;

import java.security.AccessController;
import java.security.Permission;

public class CoverityUtil {

    public static void checkPermission(Permission permission) {
        if (System.getSecurityManager() != null) {
            try {
                AccessController.getContext().checkPermission(permission);
            } catch (Exception e) {
                Log.d("CoverityUtil", permission.toString());
            }

        }
    }
}
