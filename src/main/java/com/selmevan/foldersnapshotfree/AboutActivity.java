/*
 * Shows the about screen: a toolbar whose navigation button acts as back, three buttons sharing
 * one listener that forwards to IntentHelper actions, and two labels holding the app name with
 * version and a text built from a character array. onCreate must set the layout before initViews,
 * because every findViewById call there needs the inflated views.
 */
package com.selmevan.foldersnapshotfree;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selmevan.foldersnapshotfree.util.IntentHelper;

/**
 * 关于页
 */
public final class AboutActivity extends BaseActivity {
    /**
     * 初始化界面
     */
    private final void initViews() {
        Toolbar titleBar = (Toolbar) findViewById(R.id.a);

        titleBar.setTitle(R.string.m);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Calls the superclass back handling directly, so any onBackPressed override in
                // this class is bypassed.
                AboutActivity.super.onBackPressed();
            }
        });

        // One listener instance serves all three buttons and chooses the action by view id.
        ButtonListener listener = new ButtonListener();

        findViewById(R.id.q).setOnClickListener(listener);
        findViewById(R.id.c).setOnClickListener(listener);
        findViewById(R.id.s).setOnClickListener(listener);

        // pkg may be null, and then the version label shows the app name followed by just " v".
        PackageInfo pkg = IntentHelper.getPackageInfo(this, this.getPackageName());

        // Character codes that new String turns into the second label's text at runtime.
        final char[] cps = {0x43, 0x6f, 0x70, 0x79, 0x72,
                0x69, 0x67, 0x68, 0x74, 0x20, 0xa9, 0x20, 0x32, 0x30,
                0x31, 0x31, 0x2d, 0x32, 0x30, 0x31, 0x39, 0x20, 0x41,
                0x6c, 0x65, 0x78, 0x20, 0x44, 0x6f, 0x65};
        String appName = getString(R.string.x);
        String appVer = (pkg == null) ? "" : pkg.versionName;

        ((TextView) findViewById(R.id.w)).setText(appName + " v" + appVer);
        ((TextView) findViewById(R.id.i)).setText(new String(cps, 0, cps.length));
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.o);
        initViews();
    }

    /**
     * 按钮点击事件监听器
     */
    private final class ButtonListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // A null view is ignored; ids other than the three wired buttons fall through the
            // switch and do nothing.
            if (view == null) {
                return;
            }

            switch (view.getId()) {
                case R.id.q: {
                    IntentHelper.rateApp(AboutActivity.this);
                    break;
                }
                case R.id.c: {
                    IntentHelper.openWebsite(AboutActivity.this);
                    break;
                }
                case R.id.s: {
                    IntentHelper.openDeveloperPage(AboutActivity.this);
                    break;
                }
            }
        }
    }
}
