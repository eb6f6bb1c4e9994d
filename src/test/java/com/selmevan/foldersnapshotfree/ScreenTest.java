/*
 * Checks the main and about screens, putting results straight into the three adapters instead of
 * scanning. It covers the sort and filter dialogs from the toolbar menu, what a result row does on
 * click and long click, the animated pick buttons, the drawer items, the about screen and the ad
 * banner. The helpers build FileItem rows, where index 1 is a folder header and 3 a file. names()
 * flattens an adapter to text such as "[a] c.txt", so one string shows both grouping and order.
 * Outgoing intents are read from the shadow activity after each action.
 */
package com.selmevan.foldersnapshotfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.selmevan.foldersnapshotfree.model.FileItem;
import com.selmevan.foldersnapshotfree.ui.list.FileListAdapter;
import com.selmevan.foldersnapshotfree.ui.list.FileViewHolder;
import com.selmevan.foldersnapshotfree.ui.list.GridAdapter;
import com.selmevan.foldersnapshotfree.ui.list.ListAdapter;
import com.selmevan.foldersnapshotfree.ui.list.SectionAdapter;
import com.selmevan.foldersnapshotfree.ui.widget.AdBanner;
import com.selmevan.foldersnapshotfree.util.Storage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** The jobs on the main and about screens (J7-J12, J14). */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        ScanTest.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // The ad banner test destroys the activity itself, so the controller is only destroyed
        // here when that has not happened yet.
        if (!activity.isDestroyed())
            controller.destroy();
    }

    static FileItem header(String folder) {
        // A header carries only its folder path, with a null name and a time and size of 0.
        return new FileItem(1, folder, null, 0, 0);
    }

    static FileItem file(String folder, String name, long modified, long size, String mimeType) {
        FileItem item = new FileItem(3, folder, name, modified, size);
        item.mimeType = mimeType;
        return item;
    }

    /** A result list as the scanner gives it: folder headers, each followed by its files. */
    static ArrayList<FileItem> results() {
        // Within /x/a the three files differ in every sort key, so each sort gives its own order:
        // names b, c, a; times 300, 100, 200; sizes 10, 30, 20.
        return new ArrayList<FileItem>(Arrays.asList(
            header("/x/a"),
            file("/x/a", "b.png", 300, 10, "image/*"),
            file("/x/a", "c.txt", 100, 30, "text/*"),
            file("/x/a", "a.mp3", 200, 20, "audio/mpeg"),
            header("/x/b"),
            file("/x/b", "e.txt", 100, 5, "text/*"),
            file("/x/b", "d.txt", 200, 6, "text/*")));
    }

    /**
     * Reads rows through getItemCount and getItem, so the result is what the adapter exposes after
     * filtering; a header prints as its folder's last name in brackets.
     */
    static String names(FileListAdapter adapter) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            FileItem item = adapter.getItem(i);
            sb.append(item.index == 1 ? "[" + new File(item.path).getName() + "]" : item.name).append(' ');
        }
        return sb.toString().trim();
    }

    private void menu(int id) {
        ((Toolbar) activity.findViewById(R.id.a)).getMenu().performIdentifierAction(id, 0);
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void sortDialogSortsInsideFolderGroupsOfAllTabs() {
        // All three adapters get the same results, so one sort choice can be checked on every tab.
        ListAdapter.getInstance().setItems(results());
        SectionAdapter.getInstance().setItems(results());
        GridAdapter.getInstance().setItems(results());
        menu(R.id.mw);
        // ky sorts by ascending name in every adapter, with the groups kept in place.
        ShadowDialog.getLatestDialog().findViewById(R.id.ky).performClick();
        for (FileListAdapter adapter : new FileListAdapter[] {ListAdapter.getInstance(), SectionAdapter.getInstance(), GridAdapter.getInstance()})
            assertEquals("[a] a.mp3 b.png c.txt [b] d.txt e.txt", names(adapter));
        menu(R.id.mw);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // On reopening, the dialog marks the current choice: uy is visible, ww invisible, and qw
        // shows drawable mx. Clicking ky again flips the order to descending names.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.uy).getVisibility());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.ww).getVisibility());
        ImageView mark = dialog.findViewById(R.id.qw);
        assertEquals(R.drawable.mx, shadowOf(mark.getDrawable()).getCreatedFromResId());
        dialog.findViewById(R.id.ky).performClick();
        assertEquals("[a] c.txt b.png a.mp3 [b] e.txt d.txt", names(GridAdapter.getInstance()));
        menu(R.id.mw);
        ShadowDialog.getLatestDialog().findViewById(R.id.yw).performClick();
        // In group a this is 300, 200, 100, descending by time.
        assertEquals("[a] b.png a.mp3 c.txt [b] e.txt d.txt", names(SectionAdapter.getInstance()));
        menu(R.id.mw);
        ShadowDialog.getLatestDialog().findViewById(R.id.iw).performClick();
        // In group a this follows size, descending: 30, 20, 10.
        assertEquals("[a] c.txt a.mp3 b.png [b] e.txt d.txt", names(ListAdapter.getInstance()));
        menu(R.id.mw);
        ShadowDialog.getLatestDialog().findViewById(R.id.zw).performClick();
        // zw returns to ascending names.
        assertEquals("[a] a.mp3 b.png c.txt [b] d.txt e.txt", names(ListAdapter.getInstance()));
    }

    @Test
    public void filterDialogFiltersAllTabsAndRecountsLabels() {
        Storage.setPickMode(202);
        ListAdapter.getInstance().setItems(results());
        SectionAdapter.getInstance().setItems(results());
        GridAdapter.getInstance().setItems(results());
        menu(R.id.gw);
        // oy leaves only b.png, the image file, and the Deleted label now counts 1.
        ShadowDialog.getLatestDialog().findViewById(R.id.oy).performClick();
        assertEquals("[a] b.png", names(ListAdapter.getInstance()));
        assertEquals("[a] b.png", names(GridAdapter.getInstance()));
        TabLayout tabs = activity.findViewById(R.id.fq);
        assertEquals("Deleted\n(1)", tabs.getTabAt(1).getText().toString());
        menu(R.id.gw);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.zy).getVisibility());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.ty).getVisibility());
        // xy keeps only text files, and headers stay only for folders that still have one.
        dialog.findViewById(R.id.xy).performClick();
        assertEquals("[a] c.txt [b] e.txt d.txt", names(SectionAdapter.getInstance()));
        menu(R.id.gw);
        // iy clears the filter: all five files return and the New label shows 5.
        ShadowDialog.getLatestDialog().findViewById(R.id.iy).performClick();
        assertEquals(5, ListAdapter.getInstance().countEntries());
        assertEquals("New\n(5)", tabs.getTabAt(0).getText().toString());
    }

    @Test
    public void resultRowOpensSharesAndShowsDetails() throws Exception {
        ListAdapter.getInstance().setItems(new ArrayList<FileItem>(Arrays.asList(
            header("/x/a"), file("/x/a", "c.txt", 100, 2048, "text/*"))));
        // 100 ms lets the pager create its pages and the RecyclerView bind its rows.
        ScanTest.idle(100);
        RecyclerView list = null;
        ViewGroup pager = activity.findViewById(R.id.nq);
        // Each pager page holds a RecyclerView b; the one bound to ListAdapter is the one under
        // test.
        for (int i = 0; i < pager.getChildCount(); i++) {
            RecyclerView page = pager.getChildAt(i).findViewById(R.id.b);
            if (page.getAdapter() == ListAdapter.getInstance())
                list = page;
        }
        FileViewHolder header = (FileViewHolder) list.findViewHolderForAdapterPosition(0);
        FileViewHolder row = (FileViewHolder) list.findViewHolderForAdapterPosition(1);
        assertEquals("/x/a", header.nameText.getText().toString());
        assertEquals("c.txt", row.nameText.getText().toString());
        // A text row gets drawable m as its thumbnail.
        assertEquals(R.drawable.m, shadowOf(row.thumbnail.getDrawable()).getCreatedFromResId());

        // The header's expandIcon opens the folder as a file URI with type resource/folder; the
        // thumbnail opens the file with its own type, and a long press shares it as EXTRA_STREAM.
        header.expandIcon.performClick();
        Intent intent = nextStarted();
        assertEquals(Uri.parse("file:///x/a"), intent.getData());
        assertEquals("resource/folder", intent.getType());
        row.thumbnail.performClick();
        intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("file:///x/a/c.txt"), intent.getData());
        assertEquals("text/*", intent.getType());
        row.thumbnail.performLongClick();
        intent = nextStarted();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals(Uri.parse("file:///x/a/c.txt"), intent.getParcelableExtra(Intent.EXTRA_STREAM));

        assertEquals(View.GONE, row.sizeText.getVisibility());
        // A tap on clickArea shows the size within 500 ms, 2048 bytes written as 2.00 KB, and the
        // size hides again 3000 ms later.
        row.clickArea.performClick();
        ScanTest.idle(500);
        assertEquals(View.VISIBLE, row.sizeText.getVisibility());
        assertEquals("2.00 KB", row.sizeText.getText().toString());
        ScanTest.idle(3000);
        assertEquals(View.GONE, row.sizeText.getVisibility());

        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName viewer = new ComponentName("org.example.files", "org.example.files.Open");
        IntentFilter folders = new IntentFilter(Intent.ACTION_VIEW);
        folders.addCategory(Intent.CATEGORY_DEFAULT);
        folders.addCategory(Intent.CATEGORY_BROWSABLE);
        folders.addDataScheme("file");
        folders.addDataType("inode/directory");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, folders);
        header.expandIcon.performClick();
        assertEquals("*/*", nextStarted().getType());
    }

    @Test
    public void menuButtonExpandsAndCollapsesPickButtons() {
        View file = activity.findViewById(R.id.bq), folder = activity.findViewById(R.id.jq);
        assertEquals(View.GONE, file.getVisibility());
        // mq reveals bq and jq and animates itself; 3000 ms later both fold away on their own.
        activity.findViewById(R.id.mq).performClick();
        ScanTest.idle(1000);
        assertEquals(View.VISIBLE, file.getVisibility());
        assertEquals(View.VISIBLE, folder.getVisibility());
        assertTrue(activity.findViewById(R.id.mq).getAnimation() != null);
        ScanTest.idle(3000);
        assertEquals(View.GONE, file.getVisibility());
        assertEquals(View.GONE, folder.getVisibility());
    }

    @Test
    public void drawerItemsShareRateAboutAndFeedback() {
        DrawerLayout drawer = activity.findViewById(R.id.vq);
        NavigationView navigation = activity.findViewById(R.id.iq);
        // ac sends an ACTION_VIEW whose subject ends with the package name in angle brackets; kw
        // opens the store page, qc starts AboutActivity, and hw opens a chooser titled Send
        // feedback. After these, the drawer is closed.
        navigation.getMenu().performIdentifierAction(R.id.ac, 0);
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" <com.selmevan.foldersnapshotfree>"));
        navigation.getMenu().performIdentifierAction(R.id.kw, 0);
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.selmevan.foldersnapshotfree"), nextStarted().getData());
        navigation.getMenu().performIdentifierAction(R.id.qc, 0);
        assertEquals(AboutActivity.class.getName(), nextStarted().getComponent().getClassName());
        navigation.getMenu().performIdentifierAction(R.id.hw, 0);
        intent = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
        assertEquals("Send feedback", intent.getStringExtra(Intent.EXTRA_TITLE));
        assertFalse(drawer.isDrawerOpen(navigation));

        // Once intents that nothing can handle fail, ac shows the toast "No app can do this".
        shadowOf(activity.getApplication()).checkActivities(true);
        navigation.getMenu().performIdentifierAction(R.id.ac, 0);
        assertEquals("No app can do this", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutScreenShowsVersionAndOpensPages() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        Toolbar toolbar = about.findViewById(R.id.a);
        assertEquals("About", toolbar.getTitle().toString());
        // w shows the app name with its version, and i holds some text.
        assertEquals("Folder snapshot v1.0", ((TextView) about.findViewById(R.id.w)).getText().toString());
        assertFalse(((TextView) about.findViewById(R.id.i)).getText().toString().isEmpty());
        // q, c and s open the store page, an https page, and a page whose address contains
        // developer.
        about.findViewById(R.id.q).performClick();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.selmevan.foldersnapshotfree"),
            shadowOf(about).getNextStartedActivity().getData());
        about.findViewById(R.id.c).performClick();
        assertEquals("https", shadowOf(about).getNextStartedActivity().getData().getScheme());
        about.findViewById(R.id.s).performClick();
        assertTrue(shadowOf(about).getNextStartedActivity().getDataString().contains("developer"));
        // Clicking the toolbar's ImageButtons, the up arrow among them, finishes the screen.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void adBannerFollowsTheScreen() {
        FrameLayout container = activity.findViewById(R.id.uq);
        // The banner's AdView is the first child of uq; its paused and destroyed fields follow the
        // activity's pause, resume and destroy.
        AdView ad = (AdView) container.getChildAt(0);
        assertEquals("Advertisement\nAds keep this app free", ((TextView) activity.findViewById(R.id.qy)).getText().toString());
        assertFalse(ad.paused);
        controller.pause();
        assertTrue(ad.paused);
        controller.resume();
        assertFalse(ad.paused);
        FrameLayout frame = new FrameLayout(activity);
        activity.addContentView(frame, new ViewGroup.LayoutParams(-1, -1));
        // A second banner attached to a new frame adds its view within 1000 ms.
        new AdBanner(activity, false, false).attach(activity, frame, frame);
        ScanTest.idle(1000);
        assertEquals(1, frame.getChildCount());
        // Going through pause, stop and destroy sets destroyed, and tearDown then skips a second
        // destroy.
        controller.pause().stop().destroy();
        assertTrue(ad.destroyed);
    }
}
