/*
 * Holds storage state in static fields, the root path, start path and pick mode, and wraps the
 * platform calls for choosing a folder and asking for runtime permissions. The values are shared
 * process-wide: whatever the setters stored last is what the getters and mode checks return.
 * requestPermissions and filterDeniedPermissions both null out granted entries in the caller's
 * array and then compact the rest into a new array.
 */
package com.selmevan.foldersnapshotfree.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

public final class Storage {
    public static final String[] STORAGE_PERMISSIONS = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    private static int pickMode;
    private static String rootPath;
    private static String startPath;

    public static String getRootPath() {
        return rootPath;
    }

    public static void setPickMode(int mode) {
        pickMode = mode;
    }

    public static void setRootPath(String path) {
        rootPath = path;
    }

    /**
     * Starts the system folder-tree picker only if some activity resolves the intent, so a device
     * without one gets false instead of an exception; true means the picker launched and its
     * result returns to the activity under requestCode.
     */
    public static boolean openFolderPicker(Activity activity, int requestCode) {
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        PackageManager packageManager = activity.getPackageManager();
        if (packageManager != null) {
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
            if (!(list == null || list.isEmpty())) {
                try {
                    activity.startActivityForResult(intent, requestCode);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Requests only the entries for which checkSelfPermission does not return 0, and returns true only if a
     * request was sent. The caller's array is changed: entries for which checkSelfPermission returns 0 are set
     * to null.
     */
    public static boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
        int count = 0;
        if (!(activity == null || permissions == null)) {
            for (int index = 0; index < permissions.length; index++) {
                if (permissions[index] != null) {
                    if (ContextCompat.checkSelfPermission(activity, permissions[index]) == PackageManager.PERMISSION_GRANTED) {
                        permissions[index] = null;
                    } else {
                        count++;
                    }
                }
            }
            // The second pass copies the surviving names in order: with read storage already
            // granted and write not, the array becomes null then write, and only write is
            // requested.
            if (count > 0) {
                String[] filteredPermissions = new String[count];
                int filterIndex = 0;
                for (String permission : permissions) {
                    if (permission != null) {
                        filteredPermissions[filterIndex] = permission;
                        filterIndex++;
                    }
                }
                ActivityCompat.requestPermissions(activity, filteredPermissions, requestCode);
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the arrays from a permission result and returns the names whose grant result is not
     * PERMISSION_GRANTED, or null when there are none. Only indices present in both arrays are
     * checked, and granted entries in the caller's array are set to null.
     */
    public static String[] filterDeniedPermissions(Activity activity, String[] permissions, int[] grantResults) {
        if (!(activity == null || permissions == null || grantResults == null)) {
            int length = permissions.length;
            if (length > grantResults.length) {
                length = grantResults.length;
            }
            int count = 0;
            for (int index = 0; index < length; index++) {
                if (permissions[index] != null) {
                    if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                        permissions[index] = null;
                    } else {
                        count++;
                    }
                }
            }
            if (count > 0) {
                String[] deniedPermissions = new String[count];
                int deniedIndex = 0;
                for (String permission : permissions) {
                    if (permission != null) {
                        deniedPermissions[deniedIndex] = permission;
                        deniedIndex++;
                    }
                }
                return deniedPermissions;
            }
        }
        return null;
    }

    public static String getStartPath() {
        return startPath;
    }

    public static void setStartPath(String path) {
        startPath = path;
    }

    /**
     * True only when the last value given to setPickMode is 201; isFileMode checks 202 the same
     * way, and the default 0 matches neither.
     */
    public static boolean isFolderMode() {
        return pickMode == 201;
    }

    public static boolean isFileMode() {
        return pickMode == 202;
    }

}
