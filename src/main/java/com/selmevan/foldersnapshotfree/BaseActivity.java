/*
 * Base for the app's activities: each onCreate first sets the thumbnail size through BitmapUtils,
 * then on API 24 and above replaces the VM StrictMode policy with an empty one.
 */
package com.selmevan.foldersnapshotfree;

import android.os.Bundle;
import android.os.StrictMode;

import androidx.appcompat.app.AppCompatActivity;

import com.selmevan.foldersnapshotfree.util.BitmapUtils;
import com.selmevan.foldersnapshotfree.util.IntentHelper;

/**
 * Activity基类，提供一些通用功能
 */
public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BitmapUtils.initThumbSize(this);

        if (IntentHelper.supportsApi24()) {
            // An empty builder enables no VM checks, so detections such as file URI exposure are
            // off for the whole process.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }
    }
}
