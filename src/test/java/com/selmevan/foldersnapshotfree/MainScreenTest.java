/*
 * Starts MainActivity with cleared static state and checks the main screen as it first appears:
 * three tabs, two toolbar menu items, four drawer items, a three-page pager, which of gq, hq and
 * bq are visible, and one child in uq. It then draws the whole window into a bitmap and saves it
 * as a PNG under target, printing the path so the picture can be looked at after the run.
 */
package com.selmevan.foldersnapshotfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Native graphics mode makes root.draw fill the bitmap with real pixels, which the saved picture
 * depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
    @Test
    public void mainScreenShowsTabsButtonsAndBanner() throws Exception {
        // The adapters and Storage keep their state in statics between tests, so these are cleared
        // before the activity reads them.
        ScanTest.reset();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.fq);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Changed", tabs.getTabAt(2).getText().toString());
        Menu menu = ((Toolbar) activity.findViewById(R.id.a)).getMenu();
        assertEquals("Sort", menu.findItem(R.id.mw).getTitle().toString());
        assertEquals("Filter", menu.findItem(R.id.gw).getTitle().toString());
        assertEquals(4, ((NavigationView) activity.findViewById(R.id.iq)).getMenu().size());
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.nq)).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gq).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.hq).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bq).getVisibility());
        assertTrue(activity.findViewById(R.id.zq) instanceof TextView);
        assertTrue(activity.findViewById(R.id.eq) instanceof TextView);
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.uq)).getChildCount());
        View root = activity.getWindow().getDecorView();
        // setup() has already laid out the decor view, so its width and height give the size of
        // the full-screen picture.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/main-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen: " + png);
        // A non-empty file shows that compress wrote image data; PNG is lossless, so the quality
        // argument of 100 has no effect on it.
        assertTrue(png.length() > 0);
    }
}
