/*
 * Drives whole scans the way a user would. It clicks gq or jq on MainActivity, answers the
 * permission prompt and the folder picker by hand, then runs the BackgroundService the activity
 * started until ScanState.running drops. Fixture files sit under the external storage folder
 * Photos, and snapshots are written to the activity's files dir. Tests check the outcome through
 * snapshot rows, adapter contents, tab labels, toasts and view visibility. Statics are reset
 * before each test, and the activity is destroyed after it.
 */
package com.selmevan.foldersnapshotfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.selmevan.foldersnapshotfree.task.Worker;
import com.selmevan.foldersnapshotfree.ui.list.GridAdapter;
import com.selmevan.foldersnapshotfree.ui.list.ListAdapter;
import com.selmevan.foldersnapshotfree.ui.list.SectionAdapter;
import com.selmevan.foldersnapshotfree.util.Storage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** The scan jobs (J2-J6, J13), started from MainActivity or BackgroundService. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * Also used by RulesTest; reset writes them back into Storage.STORAGE_PERMISSIONS.
     */
    static final String READ = "android.permission.READ_EXTERNAL_STORAGE";
    static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";

    private File dir;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        reset();
        // The folder the tree URI in clickAndPick resolves to; three files in two subfolders give
        // the scan nested content.
        dir = new File(Environment.getExternalStorageDirectory(), "Photos");
        write(new File(dir, "a/1.txt"), "one");
        write(new File(dir, "a/2.txt"), "two");
        write(new File(dir, "b/3.txt"), "three");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Registers an activity for OPEN_DOCUMENT_TREE so the folder-picker intent started by the
        // click has somewhere to resolve.
        ComponentName picker = new ComponentName("com.android.documentsui", "Picker");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(picker,
            new IntentFilter("android.intent.action.OPEN_DOCUMENT_TREE"));
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** The app keeps its state in statics, which live on from one test to the next. */
    static void reset() {
        ScanState.running = false;
        ScanState.currentFileName = null;
        Storage.setRootPath(null);
        Storage.setStartPath(null);
        Storage.setPickMode(-1);
        // STORAGE_PERMISSIONS is a shared array, so its slots are written back in case a test
        // changed them.
        Storage.STORAGE_PERMISSIONS[0] = READ;
        Storage.STORAGE_PERMISSIONS[1] = WRITE;
        ListAdapter.getInstance().setItems(null);
        SectionAdapter.getInstance().setItems(null);
        GridAdapter.getInstance().setItems(null);
    }

    static void write(File file, String text) throws Exception {
        // Parents are created first so nested paths such as a/1.txt work; FileWriter replaces any
        // existing content, which is how the folder test grows 1.txt.
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }

    static void idle(long millis) {
        // Advances the main looper's clock by this many milliseconds, running any delayed posts
        // that fall due, such as animations and hide timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Clicks a button, then answers the permission request and the folder picker as Android would. */
    private void clickAndPick(int button, int permissionCode) {
        activity.findViewById(button).performClick();
        // Callers pass 101 with gq and 102 with jq; both permissions are answered as granted (0),
        // and only the 101 path goes on to the folder picker.
        assertEquals(permissionCode, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(permissionCode, new String[] {READ, WRITE}, new int[] {0, 0});
        if (permissionCode == 101) {
            Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals("android.intent.action.OPEN_DOCUMENT_TREE", picker.getAction());
            // The tree URI names Photos on primary storage, which the activity turns into dir as
            // its root path.
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(
                "content://com.android.externalstorage.documents/tree/primary%3APhotos")));
        }
    }

    /** Runs the service that MainActivity started until its broadcast has reached MainActivity. */
    private ServiceController<BackgroundService> runService() throws Exception {
        return runService(shadowOf(activity).getNextStartedService());
    }

    private static ServiceController<BackgroundService> runService(Intent intent) throws Exception {
        assertNotNull(intent);
        ServiceController<BackgroundService> service =
            Robolectric.buildService(BackgroundService.class, intent).create().startCommand(0, 1);
        // Up to 2000 rounds of 5 ms, about ten seconds in all. Each round idles the main looper,
        // so the results and broadcasts the worker thread posts are delivered while it runs.
        for (int i = 0; i < 2000 && ScanState.running; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A scan still running after the wait fails here, not in some later assertion.
        assertFalse(ScanState.running);
        return service;
    }

    private File[] snapshots() {
        // Snapshot files start with p; other files in the dir, such as c0, are left out.
        return activity.getFilesDir().listFiles((d, name) -> name.startsWith("p"));
    }

    private static String line(File file) {
        // Builds the row a snapshot holds for a file, in the form parent|name|lastModified|length.
        return file.getParent() + "|" + file.getName() + "|" + file.lastModified() + "|" + file.length();
    }

    @Test
    public void startButtonTakesSnapshotOfPickedFolder() throws Exception {
        clickAndPick(R.id.gq, 101);
        assertEquals(dir.getAbsolutePath(), Storage.getRootPath());
        // The picked folder is kept in the preferences under dfp.
        assertNotNull(activity.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("dfp", null));
        runService();
        File[] snapshots = snapshots();
        assertEquals(1, snapshots.length);
        assertTrue(snapshots[0].getName().matches("p\\d{13}"));
        List<String> lines = Files.readAllLines(snapshots[0].toPath());
        assertEquals(dir.getAbsolutePath(), lines.get(0));
        // One root line plus a row for each of the three files; folders get no row of their own.
        assertEquals(4, lines.size());
        assertTrue(lines.contains(line(new File(dir, "a/1.txt"))));
        assertTrue(lines.contains(line(new File(dir, "a/2.txt"))));
        assertTrue(lines.contains(line(new File(dir, "b/3.txt"))));
        assertEquals("Snapshot taken", ShadowToast.getTextOfLatestToast());
        // After 1000 ms, gq is hidden and mq is shown.
        idle(1000);
        assertEquals(View.GONE, activity.findViewById(R.id.gq).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mq).getVisibility());
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void folderButtonComparesFolderWithItsSnapshot() throws Exception {
        clickAndPick(R.id.gq, 101);
        runService();
        File one = new File(dir, "a/1.txt"), three = new File(dir, "b/3.txt");
        // 1.txt grows from 3 to 11 bytes and 3.txt keeps its size but moves back 60 s; 2.txt goes
        // and 4.txt is added, giving one new, one deleted and two changed.
        write(one, "one, longer");
        three.setLastModified(three.lastModified() - 60000);
        new File(dir, "a/2.txt").delete();
        write(new File(dir, "b/4.txt"), "four");

        // The second scan starts from jq with code 102 and compares against the snapshot just
        // taken, without opening a picker.
        clickAndPick(R.id.jq, 102);
        runService();
        assertEquals("[b] 4.txt", ScreenTest.names(ListAdapter.getInstance()));
        assertEquals("[a] 2.txt", ScreenTest.names(SectionAdapter.getInstance()));
        assertEquals("[a] 1.txt [b] 3.txt", ScreenTest.names(GridAdapter.getInstance()));
        // Item 1 is 1.txt, right after the [a] header; its old size is the 3 bytes of "one".
        assertEquals(3, GridAdapter.getInstance().getItem(1).oldSize);
        TabLayout tabs = activity.findViewById(R.id.fq);
        // Each tab label adds its count on a second line.
        assertEquals("New\n(1)", tabs.getTabAt(0).getText().toString());
        assertEquals("Deleted\n(1)", tabs.getTabAt(1).getText().toString());
        assertEquals("Changed\n(2)", tabs.getTabAt(2).getText().toString());
        idle(1000);
        for (int i = 0; i < 3; i++) {
            // Reaches into the TabLayout's strip for each tab's text view; an ellipsis count of 0
            // on the last line means the two-line label fits unshortened.
            Layout label = ((TextView) ((ViewGroup) ((ViewGroup) tabs.getChildAt(0)).getChildAt(i)).getChildAt(1)).getLayout();
            assertEquals(0, label.getEllipsisCount(label.getLineCount() - 1));
        }
        int[] pager = new int[2], status = new int[2], banner = new int[2];
        activity.findViewById(R.id.nq).getLocationInWindow(pager);
        activity.findViewById(R.id.zq).getLocationInWindow(status);
        activity.findViewById(R.id.qy).getLocationInWindow(banner);
        // zq starts at the same height as the pager nq, and qy sits directly below the pager.
        assertEquals(pager[1], status[1]);
        assertEquals(banner[1], pager[1] + activity.findViewById(R.id.nq).getHeight());
        // The comparison leaves the file c0 in the files dir.
        assertTrue(new File(activity.getFilesDir(), "c0").isFile());
        assertEquals("Comparison done", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanWithoutFolderReportsBadStart() throws Exception {
        Storage.setPickMode(201);
        // Set true so runService really waits until the service clears it; with false, the wait
        // loop would end at once.
        ScanState.running = true;
        runService(new Intent());
        assertEquals("No folder to take a snapshot of", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void folderButtonWithoutSnapshotShowsToast() {
        clickAndPick(R.id.jq, 102);
        // With no snapshot to compare, jq starts no service and only shows a toast.
        assertNull(shadowOf(activity).getNextStartedService());
        assertEquals("Nothing to open", ShadowToast.getTextOfLatestToast());
    }

    private ListView openChooserOfTwoSnapshots() throws Exception {
        // Two snapshots holding only a root line, one of dir and one of dir/a; their file times
        // are set to match the numbers in their names.
        write(new File(activity.getFilesDir(), "p1600000000000"), dir.getPath() + "\r\n");
        write(new File(activity.getFilesDir(), "p1700000000000"), new File(dir, "a").getPath() + "\r\n");
        new File(activity.getFilesDir(), "p1600000000000").setLastModified(1600000000000L);
        new File(activity.getFilesDir(), "p1700000000000").setLastModified(1700000000000L);
        shadowOf(activity.getApplication()).grantPermissions(READ, WRITE);
        activity.findViewById(R.id.jq).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.jw);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // Row 0 is the later snapshot, the one of dir/a; its delete control wq stays hidden until
        // a long press.
        assertEquals(new File(dir, "a").getPath(), ((TextView) row.findViewById(R.id.d)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.wq).getVisibility());
        // The long press makes the wq controls visible, which deleteFirstRow then expects.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        return list;
    }

    private void deleteFirstRow(ListView list) {
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.wq).getVisibility());
        row.findViewById(R.id.wq).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    @Test
    public void longPressInChooserDeletesSnapshots() throws Exception {
        ListView list = openChooserOfTwoSnapshots();
        android.app.Dialog chooser = ShadowDialog.getShownDialogs().get(0);
        deleteFirstRow(list);
        // The first removal takes p1700000000000, and the chooser stays open with one row left.
        assertFalse(new File(activity.getFilesDir(), "p1700000000000").exists());
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(chooser.isShowing());
        deleteFirstRow(list);
        assertEquals(0, snapshots().length);
        // Deleting the last snapshot closes the chooser, and after the delay gq is visible again.
        assertFalse(chooser.isShowing());
        idle(1000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gq).getVisibility());
    }

    @Test
    public void failedSnapshotDeleteShowsToast() throws Exception {
        ListView list = openChooserOfTwoSnapshots();
        // The file is removed beforehand, so the delete fails, the row stays and a toast reports
        // it.
        new File(activity.getFilesDir(), "p1700000000000").delete();
        deleteFirstRow(list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("The snapshot could not be deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopButtonStopsScan() {
        clickAndPick(R.id.gq, 101);
        // hq stops the service the pick started, before it has run, and clears the running flag,
        // the root path and both modes.
        activity.findViewById(R.id.hq).performClick();
        assertNotNull(shadowOf(activity).getNextStoppedService());
        assertFalse(ScanState.running);
        assertNull(Storage.getRootPath());
        assertFalse(Storage.isFolderMode() || Storage.isFileMode());
        assertEquals("Snapshot stopped", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void progressShowsModeFolderAndCurrentFile() {
        clickAndPick(R.id.gq, 101);
        // idle(0) applies the progress state: the pager nq is hidden and zq shows the mode and the
        // folder.
        idle(0);
        assertEquals(View.GONE, activity.findViewById(R.id.nq).getVisibility());
        assertEquals("Taking a snapshot of\n" + dir.getAbsolutePath(),
            ((TextView) activity.findViewById(R.id.zq)).getText().toString());
        // Set by hand the way the worker would set it; 250 ms of looper time lets the screen show
        // it in eq.
        ScanState.currentFileName = "3.txt";
        idle(250);
        assertEquals("3.txt", ((TextView) activity.findViewById(R.id.eq)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hq).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.gq).getVisibility());
    }

    @Test
    public void serviceRunsScannerInForegroundAndStopsItOnDestroy() throws Exception {
        // Sets the statics a pick would leave, so the service can be driven without the activity.
        Storage.setPickMode(201);
        Storage.setRootPath(dir.getAbsolutePath());
        ServiceController<BackgroundService> controller = Robolectric.buildService(BackgroundService.class, new Intent()).create();
        // create() alone already puts the service in the foreground, with a notification on a
        // channel that exists.
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Taking a snapshot of", notification.extras.getString(Notification.EXTRA_TEXT));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        controller.startCommand(0, 1);
        // Reflection reaches the private scanner, a Worker thread, so the test can wait for it
        // with join for up to 10 s.
        Field field = BackgroundService.class.getDeclaredField("scanner");
        field.setAccessible(true);
        Worker scanner = (Worker) field.get(controller.get());
        scanner.join(10000);
        assertEquals(dir.getAbsolutePath(), Files.readAllLines(snapshots()[0].toPath()).get(0));
        controller.destroy();
        // Destroying the service must set the worker's private cancelled flag and end the
        // foreground state.
        Field cancelled = Worker.class.getDeclaredField("cancelled");
        cancelled.setAccessible(true);
        assertTrue((Boolean) cancelled.get(scanner));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }
}
