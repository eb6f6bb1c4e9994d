/*
 * Checks, without going through the UI, the rules the scan jobs rely on. These cover how
 * FileScanner pairs a snapshot file with the folder on disk and splits the result over the three
 * adapters, how old snapshots are pruned, and how ListAdapter filters and sorts. They also cover
 * the comparators, path prefixes, Format texts, MIME detection and the permission helpers. Scanner
 * outcomes are collected from local broadcasts into a list, so a test can assert the exact
 * sequence of codes sent.
 */
package com.selmevan.foldersnapshotfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selmevan.foldersnapshotfree.model.CollatedNameComparator;
import com.selmevan.foldersnapshotfree.model.CollatedNameDescComparator;
import com.selmevan.foldersnapshotfree.model.DateDescComparator;
import com.selmevan.foldersnapshotfree.model.FileItem;
import com.selmevan.foldersnapshotfree.model.NameComparator;
import com.selmevan.foldersnapshotfree.model.NameDescComparator;
import com.selmevan.foldersnapshotfree.model.SizeDescComparator;
import com.selmevan.foldersnapshotfree.task.FileScanner;
import com.selmevan.foldersnapshotfree.ui.list.GridAdapter;
import com.selmevan.foldersnapshotfree.ui.list.ListAdapter;
import com.selmevan.foldersnapshotfree.ui.list.SectionAdapter;
import com.selmevan.foldersnapshotfree.util.Format;
import com.selmevan.foldersnapshotfree.util.MimeTypes;
import com.selmevan.foldersnapshotfree.util.Storage;
import com.selmevan.foldersnapshotfree.util.StorageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.GregorianCalendar;

/** The rules that the jobs rest on: scanner pairing, snapshot pruning, lists, comparators and texts. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds the BROADCAST_ACTION code of each BROADCAST_MESSAGE in order of arrival; -1 marks a
     * message that lacks the extra.
     */
    private final ArrayList<Integer> broadcasts = new ArrayList<Integer>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getIntExtra("BROADCAST_ACTION", -1));
        }
    };

    @Before
    public void setUp() {
        // Statics are cleared first so adapter contents from an earlier test cannot reach these
        // assertions; the receiver added here is removed again in tearDown, so registrations do
        // not pile up on the shared manager.
        ScanTest.reset();
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("BROADCAST_MESSAGE"));
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Runs the scanner on the calling thread instead of starting it, then idles the main looper so
     * any broadcast it posted reaches the receiver before the caller asserts. The files t and c0
     * under the files dir fill the constructor's two further file arguments; with cancel set,
     * cancel() comes before run().
     */
    private void scan(String root, File snapshot, boolean cancel) {
        FileScanner scanner = new FileScanner(root, false, LocalBroadcastManager.getInstance(context),
            new File(context.getFilesDir(), "t"), snapshot, new File(context.getFilesDir(), "c0"));
        if (cancel)
            scanner.cancel();
        scanner.run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scannerPairsSnapshotWithFolder() throws Exception {
        File dir = new File(context.getCacheDir(), "root");
        File same = new File(dir, "same.txt"), grown = new File(dir, "grown.txt"), touched = new File(dir, "touched.txt");
        ScanTest.write(same, "1");
        ScanTest.write(grown, "12");
        ScanTest.write(touched, "1");
        ScanTest.write(new File(dir, "new.txt"), "1");
        // The snapshot format used throughout: a first line with the root folder, then one
        // folder|name|lastModified|size row per file, each ending in CRLF.
        File snapshot = new File(context.getFilesDir(), "p1600000000000");
        // Expected pairing, traced: same.txt matches in both time and size and is left out.
        // grown.txt keeps its time, but 1 byte became 2. touched.txt keeps size 1, but its time of
        // 1000 differs from the file's. gone.txt has no file on disk. short.txt has only three
        // fields and appears in no list. new.txt exists only on disk.
        ScanTest.write(snapshot, dir + "\r\n"
            + dir + "|same.txt|" + same.lastModified() + "|1\r\n"
            + dir + "|grown.txt|" + grown.lastModified() + "|1\r\n"
            + dir + "|touched.txt|1000|1\r\n"
            + dir + "|gone.txt|1000|1\r\n"
            + dir + "|short.txt|1000\r\n");
        scan(dir.getPath(), snapshot, false);
        // Code 3 is the single broadcast of this finished comparison.
        assertEquals(Arrays.asList(3), broadcasts);
        // ListAdapter receives the new files, SectionAdapter the missing ones and GridAdapter the
        // changed ones, each group headed by its folder.
        assertEquals("[root] new.txt", ScreenTest.names(ListAdapter.getInstance()));
        assertEquals("[root] gone.txt", ScreenTest.names(SectionAdapter.getInstance()));
        assertEquals("[root] grown.txt touched.txt", ScreenTest.names(GridAdapter.getInstance()));
        assertEquals(dir.getPath(), GridAdapter.getInstance().getItem(0).path);
        FileItem grownItem = GridAdapter.getInstance().getItem(1), touchedItem = GridAdapter.getInstance().getItem(2);
        // A changed item carries both sides: the old size 1 from the snapshot next to 2 from disk,
        // and the old time 1000 next to the file's real time.
        assertEquals(1, grownItem.oldSize);
        assertEquals(2, grownItem.size);
        assertEquals(1000, touchedItem.oldLastModified);
        assertEquals(touched.lastModified(), touchedItem.modified);
        assertEquals("text/*", touchedItem.mimeType);
    }

    @Test
    public void scannerReportsBadStartAndStaysQuietWhenCancelled() {
        File snapshot = new File(context.getFilesDir(), "p1600000000000");
        // A null root is a bad start and sends code 1.
        scan(null, snapshot, false);
        assertEquals(Arrays.asList(1), broadcasts);
        ListAdapter.getInstance().setItems(ScreenTest.results());
        // When cancelled before run, the scanner sends nothing and leaves ListAdapter as it was,
        // still counting the five files of results(); the headers are not counted.
        scan(context.getCacheDir().getPath(), snapshot, true);
        assertEquals(Arrays.asList(1), broadcasts);
        assertEquals(5, ListAdapter.getInstance().countEntries());
    }

    @Test
    public void newSnapshotNameKeepsThreeSnapshotsAFolder() throws Exception {
        File dir = new File(context.getCacheDir(), "snapshots");
        // Eight snapshots: odd numbers (1, 3, 5, 7) name /x/a and even numbers (2, 4, 6, 8) name
        // /x/b.
        for (int i = 1; i <= 8; i++)
            ScanTest.write(new File(dir, "p100000000000" + i), (i % 2 == 1 ? "/x/a" : "/x/b") + "\r\n");
        String name = StorageUtils.newSnapshotName(dir, "/x/a");
        // The name is p plus 13 digits, the same shape as the snapshot files, yet it is absent
        // from the listing below, so no file is made for it here.
        assertTrue(name.matches("p\\d{13}"));
        // Traced: p…1, p…2 and p…3 are removed. That leaves /x/a with 5 and 7 beside the new name,
        // three in all, and /x/b with 4, 6 and 8, so the lowest numbers go first.
        String[] left = dir.list();
        Arrays.sort(left);
        assertArrayEquals(new String[] {"p1000000000004", "p1000000000005", "p1000000000006", "p1000000000007", "p1000000000008"}, left);
    }

    @Test
    public void filterKeepsFoldersWithFilesAndSortingKeepsFilter() {
        ListAdapter adapter = ListAdapter.getInstance();
        adapter.setItems(ScreenTest.results());
        // No item has the APK type, so every header drops along with its files and nothing is
        // counted.
        adapter.filter("application/vnd.android.package-archive", false);
        assertEquals(0, adapter.countEntries());
        adapter.filter("text/", true);
        assertEquals("text/", adapter.getFilter());
        // Setting a comparator re-sorts within each folder and keeps the text/ filter, so a.mp3
        // and b.png stay hidden.
        adapter.setComparator(new NameDescComparator());
        assertEquals("[a] c.txt [b] e.txt d.txt", ScreenTest.names(adapter));
        // Clearing the filter brings those two back, placed in the current descending name order.
        adapter.filter(null, false);
        assertEquals("[a] c.txt b.png a.mp3 [b] e.txt d.txt", ScreenTest.names(adapter));
        // An empty filter string is stored as no filter at all.
        adapter.filter("", true);
        assertNull(adapter.getFilter());
        adapter.setItems(new ArrayList<FileItem>(Arrays.asList(ScreenTest.header("/x"), ScreenTest.file("/x", "a.txt", 0, 0, "text/plain"))));
        // After these two filters in a row on a one-file list, no filter is set and the text/plain
        // row is shown.
        adapter.filter("image/", true);
        adapter.filter("text/", true);
        assertNull(adapter.getFilter());
        assertEquals("[x] a.txt", ScreenTest.names(adapter));
    }

    /**
     * Each item is a file row (index 3) in the same folder, so only name, time and size can decide
     * the order.
     */
    private static FileItem item(String name, long modified, long size) {
        return new FileItem(3, "/x", name, modified, size);
    }

    @Test
    public void comparatorsOrderFilesAndBreakTiesByName() {
        FileItem a = item("a.txt", 2, 5), b = item("b", 2, 5), c = item("c.doc", 1, 9), n = item(null, 1, 1);
        ArrayList<FileItem> list = new ArrayList<FileItem>(Arrays.asList(c, b, a));
        // A raw array lets all five comparators run in one loop; the list is sorted in place each
        // round, starting from the order the previous round left.
        Comparator[] comparators = {new NameComparator(), new SizeDescComparator(), new DateDescComparator(),
            new CollatedNameComparator(), new CollatedNameDescComparator()};
        // Expected orders, traced. By name: a.txt, b, c.doc. By size descending: c (9) first, then
        // the 5-byte tie with a before b by name. By date descending: the time-2 tie with a before
        // b, then c (1). The collated order gives b, c.doc, a.txt, and its descending form gives
        // the reverse.
        FileItem[][] orders = {{a, b, c}, {c, a, b}, {a, b, c}, {b, c, a}, {a, c, b}};
        for (int i = 0; i < comparators.length; i++) {
            list.sort(comparators[i]);
            assertEquals(comparators[i].getClass().getSimpleName(), Arrays.asList(orders[i]), list);
        }
        // A null name compares as equal instead of failing; in the size order, sizes 1 and 1 tie,
        // so the name tie-break meets the null and also returns 0.
        assertEquals(0, new NameComparator().compare(a, n));
        assertEquals(0, new SizeDescComparator().compare(item("a", 0, 1), n));
    }

    @Test
    public void isPathPrefixIgnoresOneTrailingSlash() {
        // A path is a prefix of itself even when one side ends in a slash; a longer name or a
        // child path is not, and null or two empty strings give false.
        assertTrue(StorageUtils.isPathPrefix("/x/a", "/x/a"));
        assertTrue(StorageUtils.isPathPrefix("/x/a/", "/x/a"));
        assertTrue(StorageUtils.isPathPrefix("/x/a", "/x/a/"));
        assertFalse(StorageUtils.isPathPrefix("/x/a", "/x/ab"));
        assertFalse(StorageUtils.isPathPrefix("/x/a", "/x/a/b"));
        assertFalse(StorageUtils.isPathPrefix(null, "/x/a"));
        assertFalse(StorageUtils.isPathPrefix("", ""));
    }

    @Test
    public void formatWritesSizesDatesAndLines() {
        // Units change at 1024: 1023 stays in bytes, 1536 is 1.5 × 1024, and 5L << 20 and 2L << 30
        // are 5 and 2 times 1024² and 1024³, each shown with two decimals.
        assertEquals("1023 B", Format.formatSize(1023).toString());
        assertEquals("1.50 KB", Format.formatSize(1536).toString());
        assertEquals("5.00 MB", Format.formatSize(5L << 20).toString());
        assertEquals("2.00 GB", Format.formatSize(2L << 30).toString());
        // Month 0 is January, and the calendar builds the time in the default time zone.
        assertEquals("2020-01-02 03:04:05",
            Format.formatDateTime(new GregorianCalendar(2020, 0, 2, 3, 4, 5).getTimeInMillis()).toString());
        // A negative time gives empty text.
        assertEquals("", Format.formatDateTime(-1).toString());
        // An empty middle part adds no line, yet an empty last part still leaves the newline after
        // a.
        assertEquals("a\nb", Format.join("a", "", "b").toString());
        assertEquals("a\n", Format.join("a", "").toString());
    }

    @Test
    public void mimeTypesComeFromHeaderThenExtension() throws Exception {
        File dir = context.getCacheDir();
        File image = new File(dir, "photo");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // The hex text is written out as raw bytes, two digits per byte.
            String png = "89504e470d0a1a0a0000000d4948445200000001000000010802000000907753de"
                + "0000000c49444154789c63f8cfc0000003010100c9fe92ef0000000049454e44ae426082";
            for (int i = 0; i < png.length(); i += 2)
                out.write(Integer.parseInt(png.substring(i, i + 2), 16));
        }
        assertEquals("image/*", MimeTypes.getMimeType(image));
        String[] names = {"song.MP3", "clip.mkv", "notes.txt", "app.apk", "data.unknownext"};
        String[] types = {"audio/*", "video/*", "text/*", "application/vnd.android.package-archive", "*/*"};
        for (int i = 0; i < names.length; i++) {
            File file = new File(dir, names[i]);
            ScanTest.write(file, "plain text");
            assertEquals(names[i], types[i], MimeTypes.getMimeType(file));
        }
    }

    @Test
    public void permissionHelpersKeepOnlyWhatIsMissing() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        String[] asked = {ScanTest.READ, ScanTest.WRITE};
        // Only the permissions whose result is -1 come back; 0 counts as granted.
        assertArrayEquals(new String[] {ScanTest.WRITE}, Storage.filterDeniedPermissions(activity, asked, new int[] {0, -1}));
        // When nothing is denied, the result is null rather than an empty array.
        assertNull(Storage.filterDeniedPermissions(activity, new String[] {ScanTest.READ}, new int[] {0}));
        shadowOf(activity.getApplication()).grantPermissions(ScanTest.READ, ScanTest.WRITE);
        // Both permissions are already granted, so requestPermissions reports false.
        assertFalse(Storage.requestPermissions(activity, new String[] {ScanTest.READ, ScanTest.WRITE}, 101));
        // No activity for the folder-tree action is registered in this class, unlike
        // ScanTest.setUp, and here the click starts nothing and shows the toast.
        activity.findViewById(R.id.gq).performClick();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("Nothing to open", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The activity is destroyed here because this class has no tearDown for it.
        controller.destroy();
    }
}
