/*
 * Global scan status; scanner threads write currentFileName as they go.
 */
package com.selmevan.foldersnapshotfree;

/**
 * 保存当前扫描状态
 */
public final class ScanState {
    /**
     * 当前扫描的文件名
     */
    public static String currentFileName;

    public static boolean running;
}
