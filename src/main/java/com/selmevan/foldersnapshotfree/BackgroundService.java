/*
 * Foreground service that runs a file scan each time it receives a start command. onCreate posts
 * the foreground notification, whose text depends on folder mode. onStartCommand builds a
 * FileScanner over Storage's root path, using files in the app's private directory, and starts it;
 * onDestroy cancels it through stopScanner. onBind returns null, so results leave through the
 * scanner's local broadcasts and adapters, not through binding.
 */
package com.selmevan.foldersnapshotfree;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selmevan.foldersnapshotfree.task.FileScanner;
import com.selmevan.foldersnapshotfree.task.Worker;
import com.selmevan.foldersnapshotfree.util.Storage;
import com.selmevan.foldersnapshotfree.util.StorageUtils;
import com.selmevan.foldersnapshotfree.util.UiUtils;

import java.io.File;

/**
 * 扫描器服务类
 */
public final class BackgroundService extends Service {
    /**
     * 扫描器对象
     */
    private Worker scanner;

    /**
     * 停止扫描，如果当前没有扫描任务，什么也不做
     */
    public final void stopScanner() {
        if (scanner == null) {
            return;
        }

        // cancel only raises the flag; resumeWork then wakes a paused worker so it can notice the
        // cancellation.
        scanner.cancel();
        scanner.resumeWork();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        String contentText = getString(Storage.isFolderMode() ? R.string.db : R.string.sb);

        try {
            // Any failure from startForeground is swallowed, so the service keeps running without
            // a foreground notification.
            startForeground(11129, UiUtils.buildNotification(
                    getApplicationContext(), MainActivity.class, R.mipmap.ic_launcher,
                    contentText, getString(R.string.x), contentText));
        } catch (Exception ignore) {
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        stopScanner();
        stopForeground(true);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent starts no scan and returns the default start mode.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        // In folder mode the scanner writes a fresh snapshot under a name from
        // StorageUtils.newSnapshotName. Otherwise the file named by Storage.getStartPath is read
        // as the old snapshot and c0 receives the latest index; "t" is the temporary file in both
        // modes.
        boolean cacheMode = Storage.isFolderMode();
        String rootPath = Storage.getRootPath();
        File appDir = getFilesDir();
        File tempFile = new File(appDir, "t");
        File cacheFile = new File(appDir, cacheMode ? StorageUtils.newSnapshotName(appDir, rootPath) : Storage.getStartPath());
        File resultFile = new File(appDir, "c0");

        scanner = new FileScanner(
                rootPath,
                cacheMode,
                LocalBroadcastManager.getInstance(this),
                tempFile,
                cacheFile,
                resultFile);

        scanner.start();

        // Not sticky, so the system does not restart the service to rescan if the process is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
