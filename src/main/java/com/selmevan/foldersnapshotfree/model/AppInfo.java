package com.selmevan.foldersnapshotfree.model;

/**
 * What BitmapUtils.parseApkInfo reads from an APK file; the icon is the resource id of its icon.
 */
public final class AppInfo {
    public final String packageName;
    public final int icon;
    public final int labelRes;
    public final String versionName;
    public final Integer versionCode;

    public AppInfo(String packageName, int icon, int labelRes, String versionName, Integer versionCode) {
        this.packageName = packageName;
        this.icon = icon;
        this.labelRes = labelRes;
        this.versionName = versionName;
        this.versionCode = versionCode;
    }
}
