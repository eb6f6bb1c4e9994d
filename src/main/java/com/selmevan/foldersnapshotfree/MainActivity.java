/*
 * Main screen of a folder-snapshot app: the user picks a folder, a BackgroundService scans it, and
 * the results appear in three tabbed views backed by the singleton ListAdapter, SectionAdapter and
 * GridAdapter. The static ScanState.running flag is shared with the service and gates most
 * actions. While it is set, updateHandler and showProgress form a 200 ms polling loop that shows
 * ScanState.currentFileName. The service reports back through a local broadcast that
 * serviceReceiver turns into a stop plus a toast. The sort and filter dialogs push one comparator
 * or one filter into all three adapters, so they stay in step.
 */
package com.selmevan.foldersnapshotfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.selmevan.foldersnapshotfree.model.CollatedNameComparator;
import com.selmevan.foldersnapshotfree.model.CollatedNameDescComparator;
import com.selmevan.foldersnapshotfree.model.DateComparator;
import com.selmevan.foldersnapshotfree.model.DateDescComparator;
import com.selmevan.foldersnapshotfree.model.NameComparator;
import com.selmevan.foldersnapshotfree.model.NameDescComparator;
import com.selmevan.foldersnapshotfree.model.SizeComparator;
import com.selmevan.foldersnapshotfree.model.SizeDescComparator;
import com.selmevan.foldersnapshotfree.ui.list.FileListFragment;
import com.selmevan.foldersnapshotfree.ui.list.GridAdapter;
import com.selmevan.foldersnapshotfree.ui.list.ListAdapter;
import com.selmevan.foldersnapshotfree.ui.list.SectionAdapter;
import com.selmevan.foldersnapshotfree.ui.widget.AdBanner;
import com.selmevan.foldersnapshotfree.ui.widget.TabPagerAdapter;
import com.selmevan.foldersnapshotfree.ui.widget.ViewCycler;
import com.selmevan.foldersnapshotfree.util.Format;
import com.selmevan.foldersnapshotfree.util.ImageLoader;
import com.selmevan.foldersnapshotfree.util.IntentHelper;
import com.selmevan.foldersnapshotfree.util.Storage;
import com.selmevan.foldersnapshotfree.util.StorageUtils;
import com.selmevan.foldersnapshotfree.util.StringUtils;
import com.selmevan.foldersnapshotfree.util.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * The activity is its own click listener for all five floating buttons and its own drawer
 * listener; onClick dispatches on view id.
 */
public final class MainActivity extends BaseActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {
	private ViewPager viewPager;
	private TabLayout tabLayout;
	private TabPagerAdapter pagerAdapter;
	private TextView statusText, fileNameText;
	private FloatingActionButton fabPickFile, fabPickFolder;
	private FloatingActionButton fabMenu, fabStart, fabStop;
	private DrawerLayout drawerLayout;
	private AdBanner adBanner;
	/**
	 * Drives the expanding FAB menu. setupViews adds fabPickFile and fabPickFolder to it, with
	 * fabMenu as the indicator. fabMenu toggles it, and every picker launch collapses it first.
	 */
	private final ViewCycler fabAnimator =
		new ViewCycler(80L, 100L, 3000L, true);
	/**
	 * Each 0x7BC message calls showProgress, which posts the next 0x7BC only while a scan runs, so
	 * the loop ends by itself. clearProgress and onDestroy remove any pending message.
	 */
	private final Handler updateHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			if (msg == null)
				return;
			if (msg.what == 0x7BC)
				showProgress();
		}
	};
	/**
	 * Any broadcast stops the service first; stopBackgroundService does nothing if no scan is
	 * flagged. A null intent or a missing BROADCAST_ACTION extra maps to -1, which shows no toast.
	 */
	private final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			MainActivity.this.stopBackgroundService();
			switch (intent == null ? -1 : intent.getIntExtra("BROADCAST_ACTION", -1)) {
			case 1:
				UiUtils.showToast(MainActivity.this, getString(
					Storage.isFolderMode() ? R.string.rn : R.string.xb),
					null, null);
				break;
			case 2:
				UiUtils.showToast(MainActivity.this, getString(R.string.eb), null, null);
				break;
			case 3:
				// Action 3 restores the tab titles with entry counts and resets the image cache
				// for the newly loaded items.
				updateTabLabels(true);
				UiUtils.showToast(MainActivity.this, getString(R.string.fb), null, null);
				ImageLoader.getInstance().reset(MainActivity.this);
				break;
			}
		}
	};
	/**
	 * Maps a Storage Access Framework tree document to a java.io.File. It creates a marker file
	 * through the DocumentFile API, then checks each storage path for a folder at the id's part
	 * after ':' that holds that marker. For example, id "X:DCIM" probes new File(p, "DCIM") for
	 * each path p, last path first.
	 */
	private File findFileOnSdcard(DocumentFile documentFile, String documentId) {
		if (documentFile == null || documentId == null)
			return null;
		// The random suffix keeps the marker name from matching a file already in the folder.
		final String NAME = "check_external_sdcard@" + Math.random();
		DocumentFile testFile = documentFile.createFile("*/*", NAME);
		// If the marker cannot be created, there is nothing to probe for, so null is returned with
		// nothing to delete.
		if (testFile == null || !testFile.exists())
			return null;
		File file = null;
		int i = documentId.indexOf(':');
		// An id with no ':' has no relative part to look up, so null is returned; testFile.delete()
		// still runs on this path, as in the other branch.
		if (i < 0)
			testFile.delete();
		else {
			String name = documentId.substring(i + 1);
			String[] paths = StorageUtils.getStoragePaths(this);
			// A null paths array gives -1, which skips the loop and leaves file null.
			i = paths == null ? -1 : paths.length - 1;
			for (; i > -1; i--) {
				if (StringUtils.isBlank(paths[i]))
					continue;
				file = new File(paths[i], name);
				if (new File(file, NAME).isFile())
					break;
				// Reset so a last candidate that fails the probe is not returned.
				file = null;
			}
			testFile.delete();
		}
		return file;
	}
	/**
	 * Builds a tab title, with the count on a second line when includeCount is set. Example:
	 * "Files" with 5 gives "Files\n(5)". A null title becomes "", and a negative count shows as 0.
	 * Without includeCount the title is returned as is.
	 */
	private CharSequence withCount(boolean includeCount, CharSequence title, int count) {
		if (title == null)
			title = "";
		if (count <= 0)
			count = 0;
		if (includeCount) {
			StringBuilder sb = new StringBuilder();
			sb.append(title);
			sb.append("\n(");
			sb.append(count);
			sb.append(')');
			return sb;
		} else
			return title;
	}
	/**
	 * The chooser hands over a raw adapter item, so anything that is not a FileItem is ignored.
	 * The item's name becomes the root path and its path the start path, and then the scan starts.
	 */
	private void onItemPicked(Object object) {
		if (!(object instanceof FileItem))
			return;
		FileItem item = (FileItem)object;
		Storage.setRootPath(item.name);
		Storage.setStartPath(item.path);
		startBackgroundService();
	}
	/**
	 * Only the ListView, not the whole inflated layout, becomes the dialog content. The observer
	 * closes the dialog once deletions empty the adapter. A tap picks an item and closes the
	 * dialog; a long press toggles delete mode.
	 */
	private void showItemChooser(ArrayList<FileItem> items) {
		View view = LayoutInflater.from(this).inflate(R.layout.b, null);
		if (view == null)
			return;
		ListView lv = (ListView)view.findViewById(R.id.jw);
		final Dialog dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.wn)
			.setView(lv)
			.show();
		final FileListAdapter adapter = new FileListAdapter();
		adapter.setItems(items, new ConfirmClickListener(adapter));
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public final void onChanged() {
				if (dialog == null)
					return;
				if (adapter.isEmpty())
					dialog.dismiss();
			}
		});
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new ChooserItemListener(dialog));
		lv.setOnItemLongClickListener(new ItemLongClickListener(adapter));
	}
	/**
	 * Tab indexes 0, 1 and 2 match the fragment and title order in setupViews. This is a no-op
	 * until setupViews has created pagerAdapter.
	 */
	private void updateTabLabels(boolean includeCount) {
		if (pagerAdapter == null)
			return;
		pagerAdapter.setTitle(0, withCount(
			includeCount,
			getString(R.string.g),
			ListAdapter.getInstance().countEntries()
		));
		pagerAdapter.setTitle(1, withCount(
			includeCount,
			getString(R.string.e),
			SectionAdapter.getInstance().countEntries()
		));
		pagerAdapter.setTitle(2, withCount(
			includeCount,
			getString(R.string.t),
			GridAdapter.getInstance().countEntries()
		));
	}
	/**
	 * Mode 202 lists the saved snapshots in the app files directory. None falls through to the
	 * failure toast, one is used directly, and more open the chooser. Any other mode goes to
	 * Storage.openFolderPicker, and a false return also reaches the toast.
	 */
	private void launchPicker(int pickMode) {
		if (pickMode == 202) {
			Storage.setPickMode(pickMode);
			ArrayList<FileItem> items = StorageUtils.listSnapshots(getFilesDir());
			switch (items.size()) {
			case 0:
				// no snapshot
				break;
			case 1:
				// only one snapshot
				onItemPicked(items.get(0));
				return;
			default:
				// choose one
				showItemChooser(items);
				return;
			}
		} else if (Storage.openFolderPicker(this, pickMode))
			return;
		UiUtils.showToast(this, getString(R.string.nb), null, null);
	}
	/**
	 * Must run after setContentView. The fields it assigns stay null until then, and the other
	 * methods null-check them for that reason.
	 */
	private void setupViews() {
		// 1. toolbar
		Toolbar toolbar = (Toolbar)findViewById(R.id.a);
		toolbar.setTitle(null);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				if (drawerLayout == null || drawerLayout.isDrawerOpen(Gravity.START))
					return;
				drawerLayout.openDrawer(Gravity.START);
			}
		});
		toolbar.inflateMenu(R.menu.v);
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public final boolean onMenuItemClick(MenuItem item) {
				// While a scan runs, sort and filter are swallowed, and the click is still
				// reported as handled.
				if (item == null || ScanState.running)
					return true;
				switch (item.getItemId()) {
				case R.id.mw:
					showSortDialog();
					break;
				case R.id.gw:
					showFilterDialog();
					break;
				}
				return true;
			}
		});
		// 2. drawer layout
		drawerLayout = (DrawerLayout)findViewById(R.id.vq);
		// false closes the drawer without animation, so it starts closed on creation.
		drawerLayout.closeDrawer(Gravity.START, false);
		((NavigationView)findViewById(R.id.iq))
			.setNavigationItemSelectedListener(this);
		// 3. floating action button
		fabPickFile = (FloatingActionButton)findViewById(R.id.bq);
		fabPickFile.setOnClickListener(this);
		fabPickFolder = (FloatingActionButton)findViewById(R.id.jq);
		fabPickFolder.setOnClickListener(this);
		fabMenu = (FloatingActionButton)findViewById(R.id.mq);
		fabMenu.setOnClickListener(this);
		fabStart = (FloatingActionButton)findViewById(R.id.gq);
		fabStart.setOnClickListener(this);
		fabStop = (FloatingActionButton)findViewById(R.id.hq);
		fabStop.setOnClickListener(this);
		fabAnimator.addView(fabPickFile);
		fabAnimator.addView(fabPickFolder);
		fabAnimator.setIndicatorView(fabMenu);
		// Reset after the views are added so the cycler starts from its initial state with both
		// pick buttons included.
		fabAnimator.reset();
		// 4. tab layout and view pager
		tabLayout = (TabLayout)findViewById(R.id.fq);
		tabLayout.addTab(tabLayout.newTab());
		tabLayout.addTab(tabLayout.newTab());
		tabLayout.addTab(tabLayout.newTab());
		ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(FileListFragment.newInstance(0));
		fragments.add(FileListFragment.newInstance(1));
		fragments.add(FileListFragment.newInstance(2));
		ArrayList<CharSequence> titles = new ArrayList<CharSequence>();
		titles.add(getString(R.string.g));
		titles.add(getString(R.string.e));
		titles.add(getString(R.string.t));
		viewPager = (ViewPager)findViewById(R.id.nq);
		viewPager.setAdapter(pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, titles));
		// The limit equals the page count, 3, so all three list fragments stay alive when
		// switching tabs.
		viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
		// The tabs take their labels from pagerAdapter's titles, which is why updateTabLabels
		// writes through pagerAdapter.
		tabLayout.setupWithViewPager(viewPager);
		// 5. status text views
		statusText = (TextView)findViewById(R.id.zq);
		fileNameText = (TextView)findViewById(R.id.eq);
	}
	/**
	 * The UI has four states, from whether a snapshot exists and whether a scan is running. Only
	 * the snapshot-and-idle state returns early, so fabMenu gets show() there and hide() in the other
	 * three states.
	 */
	private void updateButtons() {
		if (viewPager == null
			|| fabStart == null
			|| fabMenu == null
			|| fabStop == null)
			return;
		// Checked on every call, so deleting the last snapshot or finishing a scan changes the
		// buttons at the next updateButtons.
		if (StorageUtils.hasSnapshot(getFilesDir())) {
			fabStart.hide();
			if (!ScanState.running) {
				viewPager.setVisibility(View.VISIBLE);
				fabStop.hide();
				fabMenu.show();
				return;
			} else {
				viewPager.setVisibility(View.GONE);
				fabStop.show();
			}
		} else {
			if (!ScanState.running) {
				viewPager.setVisibility(View.VISIBLE);
				fabStart.show();
				fabStop.hide();
			} else {
				viewPager.setVisibility(View.GONE);
				fabStart.hide();
				fabStop.show();
			}
		}
		fabMenu.hide();
	}
	/**
	 * Only ListAdapter's comparator is read, because SortDialogListener always sets the same
	 * comparator on all three adapters. In each of the four rows, the plain comparator shows
	 * drawable mx, its Desc variant shows yx, and any other comparator hides that row's indicator.
	 */
	private void showSortDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.x, null);
		if (view == null)
			return;
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.q)
			.setView(view)
			.show();
		View.OnClickListener listener = new SortDialogListener(dialog);
		view.findViewById(R.id.ky).setOnClickListener(listener);
		view.findViewById(R.id.yw).setOnClickListener(listener);
		view.findViewById(R.id.iw).setOnClickListener(listener);
		view.findViewById(R.id.zw).setOnClickListener(listener);
		Comparator comparator = ListAdapter.getInstance().getComparator();
		if (comparator instanceof NameComparator) {
			view.findViewById(R.id.uy).setVisibility(View.VISIBLE);
			((ImageView)view.findViewById(R.id.qw)).setImageResource(R.drawable.mx);
		} else if (comparator instanceof NameDescComparator) {
			view.findViewById(R.id.uy).setVisibility(View.VISIBLE);
			((ImageView)view.findViewById(R.id.qw)).setImageResource(R.drawable.yx);
		} else {
			view.findViewById(R.id.uy).setVisibility(View.INVISIBLE);
			((ImageView)view.findViewById(R.id.qw)).setImageDrawable(null);
		}
		if (comparator instanceof SizeComparator) {
			view.findViewById(R.id.ww).setVisibility(View.VISIBLE);
			((ImageView)view.findViewById(R.id.vw)).setImageResource(R.drawable.mx);
		} else if (comparator instanceof SizeDescComparator) {
			view.findViewById(R.id.ww).setVisibility(View.VISIBLE);
			((ImageView)view.findViewById(R.id.vw)).setImageResource(R.drawable.yx);
		} else {
			view.findViewById(R.id.ww).setVisibility(View.INVISIBLE);
			((ImageView)view.findViewById(R.id.vw)).setImageDrawable(null);
		}
		if (comparator instanceof DateComparator) {
			view.findViewById(R.id.fw).setVisibility(View.VISIBLE);
			((ImageView)view.findViewById(R.id.sw)).setImageResource(R.drawable.mx);
		} else if (comparator instanceof DateDescComparator) {
			view.findViewById(R.id.fw).setVisibility(View.VISIBLE);
			((ImageView)view.findViewById(R.id.sw)).setImageResource(R.drawable.yx);
		} else {
			view.findViewById(R.id.fw).setVisibility(View.INVISIBLE);
			((ImageView)view.findViewById(R.id.sw)).setImageDrawable(null);
		}
		if (comparator instanceof CollatedNameComparator) {
			view.findViewById(R.id.ew).setVisibility(View.VISIBLE);
			((ImageView)view.findViewById(R.id.nw)).setImageResource(R.drawable.mx);
		} else if (comparator instanceof CollatedNameDescComparator) {
			view.findViewById(R.id.ew).setVisibility(View.VISIBLE);
			((ImageView)view.findViewById(R.id.nw)).setImageResource(R.drawable.yx);
		} else {
			view.findViewById(R.id.ew).setVisibility(View.INVISIBLE);
			((ImageView)view.findViewById(R.id.nw)).setImageDrawable(null);
		}
	}
	/**
	 * A blank filter marks the "all" row. Every other row is marked only on an exact string match
	 * with the filter held by ListAdapter.
	 */
	private void showFilterDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.s, null);
		if (view == null)
			return;
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.f)
			.setView(view)
			.show();
		View.OnClickListener listener = new FilterDialogListener(dialog);
		view.findViewById(R.id.iy).setOnClickListener(listener);
		view.findViewById(R.id.oy).setOnClickListener(listener);
		view.findViewById(R.id.ey).setOnClickListener(listener);
		view.findViewById(R.id.by).setOnClickListener(listener);
		view.findViewById(R.id.xy).setOnClickListener(listener);
		view.findViewById(R.id.dy).setOnClickListener(listener);
		String mimeType = ListAdapter.getInstance().getFilter();
		view.findViewById(R.id.ty).setVisibility(StringUtils.isBlank(mimeType) ? View.VISIBLE : View.INVISIBLE);
		view.findViewById(R.id.zy).setVisibility("image/".equals(mimeType) ? View.VISIBLE : View.INVISIBLE);
		view.findViewById(R.id.py).setVisibility("audio/".equals(mimeType) ? View.VISIBLE : View.INVISIBLE);
		view.findViewById(R.id.jy).setVisibility("video/".equals(mimeType) ? View.VISIBLE : View.INVISIBLE);
		view.findViewById(R.id.gy).setVisibility("text/".equals(mimeType) ? View.VISIBLE : View.INVISIBLE);
		view.findViewById(R.id.hy).setVisibility("application/vnd.android.package-archive".equals(mimeType) ? View.VISIBLE : View.INVISIBLE);
	}
	/**
	 * The flag is set only if startService does not throw. The adapters are emptied and the counts
	 * dropped from the labels only on success. showProgress and updateButtons run either way, and
	 * showProgress does nothing when the start failed.
	 */
	private void startBackgroundService() {
		if (ScanState.running)
			return;
		Intent service = new Intent(this, BackgroundService.class);
		try {
			startService(service);
			ScanState.running = true;
		} catch (Exception ignoreMe) {
			ScanState.running = false;
		}
		if (ScanState.running) {
			ListAdapter.getInstance().setItems(null);
			SectionAdapter.getInstance().setItems(null);
			GridAdapter.getInstance().setItems(null);
			updateTabLabels(false);
		}
		showProgress();
		updateButtons();
	}
	/**
	 * clearProgress must run while ScanState.running is still true, because it returns early once
	 * the flag is cleared. The flag is cleared even if stopService throws.
	 */
	private void stopBackgroundService() {
		if (ScanState.running) {
			clearProgress();
			Intent service = new Intent(this, BackgroundService.class);
			try {
				stopService(service);
				ScanState.running = false;
			} catch (Exception ignoreMe) {
				ScanState.running = false;
			}
			updateButtons();
		}
	}
	/**
	 * The status line joins the mode-dependent label with the root path. The handler repost makes
	 * this run again 200 ms later until the scan ends or clearProgress removes the message.
	 */
	private void showProgress() {
		if (!ScanState.running)
			return;
		if (statusText != null)
			statusText.setText(Format.join(new CharSequence[] {
				getString(Storage.isFolderMode()
					? R.string.db : R.string.sb),
				Storage.getRootPath()
			}));
		if (fileNameText != null)
			fileNameText.setText(ScanState.currentFileName);
		updateHandler.sendEmptyMessageDelayed(0x7BC, 200L);
	}
	private void clearProgress() {
		if (!ScanState.running)
			return;
		if (statusText != null)
			statusText.setText(null);
		if (fileNameText != null)
			fileNameText.setText(null);
		updateHandler.removeMessages(0x7BC);
	}
	/**
	 * The drawer closes after any item, including unknown ids, and the event is always reported as
	 * handled.
	 */
	@Override // NavigationView.OnNavigationItemSelectedListener
	public final boolean onNavigationItemSelected(MenuItem menuItem) {
		if (menuItem == null)
			return true;
		switch (menuItem.getItemId()) {
		case R.id.ac:
			IntentHelper.shareLink(this, null);
			break;
		case R.id.kw:
			IntentHelper.rateApp(this);
			break;
		case R.id.qc:
			IntentHelper.showAbout(this);
			break;
		case R.id.hw:
			IntentHelper.sendFeedback(this);
			break;
		}
		if (drawerLayout != null)
			drawerLayout.closeDrawer(Gravity.START);
		return true;
	}
	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results for the two picker request codes are handled. Every failed check
		// inside falls through to the same toast.
		if (resultCode == Activity.RESULT_OK
			&& (requestCode == 201
			|| requestCode == 202)) {
			if (data != null) {
				Uri treeUri = data.getData();
				if (treeUri != null) {
					grantUriPermission(getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
					DocumentFile documentFile = DocumentFile.fromTreeUri(this, treeUri);
					Uri documentUri;
					if (documentFile != null && (documentUri = documentFile.getUri()) != null) {
						String documentId = DocumentsContract.getDocumentId(documentUri);
						if (!StringUtils.isBlank(documentId)) {
							File pickedFolder;
							// Primary storage ids map directly. For example, "primary:DCIM" minus
							// its 8-character prefix gives DCIM under the external storage
							// directory. Other volumes need the marker-file probe.
							if (documentId.startsWith("primary:"))
								pickedFolder = new File(Environment.getExternalStorageDirectory(), documentId.substring(8));
							else
								pickedFolder = findFileOnSdcard(documentFile, documentId);
							if (pickedFolder != null && pickedFolder.isDirectory()) {
								Storage.setRootPath(pickedFolder.getAbsolutePath());
								// The pick mode is stored before isFolderMode() is read below, so
								// the saved key follows the mode just picked.
								Storage.setPickMode(requestCode);
								SharedPreferences.Editor editor = getSharedPreferences("preferences", MODE_PRIVATE).edit();
								editor.putString(
									Storage.isFolderMode() ? "dfp" : "dfc",
									documentUri.getEncodedPath()
								);
								// commit writes synchronously, so the URI is stored before the
								// scan starts.
								editor.commit();
								// Only the read and write grant bits from the result intent are
								// passed, since takePersistableUriPermission accepts only those.
								int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
								ContentResolver resolver = getContentResolver();
								if (resolver != null)
									resolver.takePersistableUriPermission(treeUri, takeFlags);
								startBackgroundService();
								return;
							}
						}
					}
				}
			}
			UiUtils.showToast(this, getString(R.string.nb), null, null);
		}
	}
	@Override
	public final void onBackPressed() {
		// With the drawer open, back only closes it; otherwise the normal back handling runs.
		if (drawerLayout == null || !drawerLayout.isDrawerOpen(Gravity.START)) {
			super.onBackPressed();
			return;
		}
		drawerLayout.closeDrawer(Gravity.START);
	}
	@Override // View.OnClickListener
	public final void onClick(View view) {
		if (view == null)
			return;
		switch (view.getId()) {
		case R.id.mq:
			fabAnimator.toggle(true);
			break;
		case R.id.jq:
			fabAnimator.setExpanded(false);
			// A true return means permissions were requested, and onRequestPermissionsResult
			// launches the picker later under code 102.
			if (Storage.requestPermissions(
				this, Storage.STORAGE_PERMISSIONS, 102))
				return;
			launchPicker(202);
			break;
		// The pick-file button and the start button both lead to the folder picker with mode 201.
		case R.id.bq:
		case R.id.gq:
			fabAnimator.setExpanded(false);
			if (Storage.requestPermissions(
				this, Storage.STORAGE_PERMISSIONS, 101))
				return;
			launchPicker(201);
			break;
		case R.id.hq:
			// The stop button clears root path, start path and pick mode before stopping the
			// service, and the toast text is read before that reset.
			String title = getString(Storage.isFolderMode() ? R.string.yb : R.string.hb);
			Storage.setRootPath(null);
			Storage.setStartPath(null);
			Storage.setPickMode(-1);
			stopBackgroundService();
			UiUtils.showToast(this, title, null, null);
			break;
		}
	}
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.w);
		setupViews();
		// Counts appear only in file mode with no scan running. During a scan the adapters are
		// still filling.
		updateTabLabels(Storage.isFileMode() && !ScanState.running);
		updateButtons();
		// Registered here and unregistered in onDestroy, so broadcasts reach the activity only
		// while it exists.
		LocalBroadcastManager.getInstance(getApplicationContext())
			.registerReceiver(serviceReceiver, new IntentFilter("BROADCAST_MESSAGE"));
		ImageLoader.getInstance().reset(this);
		try {
			// If construction throws, adBanner stays null. The lifecycle methods below wrap
			// every use of it in try blocks for that reason.
			adBanner = new AdBanner(this, true, true);
			adBanner.attach(this, findViewById(R.id.uq), findViewById(R.id.qy));
		} catch (Exception ignoreMe) {
		}
	}
	@Override
	public final void onDestroy() {
		try {
			adBanner.destroy();
		} catch (Exception ignoreMe) { }
		// Removing pending messages stops the showProgress loop from touching views after
		// destruction.
		if (updateHandler != null)
			updateHandler.removeCallbacksAndMessages(null);
		if (fabAnimator != null)
			fabAnimator.reset();
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(serviceReceiver);
		ImageLoader.getInstance().reset(this);
		super.onDestroy();
	}
	@Override
	public final void onPause() {
		try { adBanner.pause(); }
		catch (Throwable th) { }
		// Stops the polling loop while in the background; onResume restarts it through
		// showProgress.
		clearProgress();
		super.onPause();
	}
	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The picker launches only when filterDeniedPermissions returns null. Code 101 resumes
		// mode 201 and 102 resumes mode 202, matching onClick.
		switch (requestCode) {
		case 101:
			if (Storage.filterDeniedPermissions(
				this, permissions, grantResults) != null) return;
			launchPicker(201);
			break;
		case 102:
			if (Storage.filterDeniedPermissions(
				this, permissions, grantResults) != null) return;
			launchPicker(202);
			break;
		}
	}
	@Override
	public final void onResume() {
		super.onResume();
		try { adBanner.resume(); }
		catch (Throwable th) { }
		showProgress();
	}

	// ----------------------------------------------------------------------

	private final class ConfirmClickListener implements View.OnClickListener {
		private final FileListAdapter adapter;
		public ConfirmClickListener(FileListAdapter adapter) {
			this.adapter = adapter;
		}
		/**
		 * Stores the tapped view's tag as the selection, then asks for confirmation. Confirm
		 * deletes the selection, refreshes the buttons on success since the last snapshot may be
		 * gone, and shows a toast on failure. Both buttons clear the selection before dismissing.
		 */
		@Override
		public final void onClick(View view) {
			if (adapter != null && view != null)
				adapter.setSelected(view.getTag());
			final DialogInterface.OnClickListener confirm = new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface iface, int which) {
					if (iface == null)
						return;
					if (adapter != null) {
						if (adapter.deleteSelected())
							updateButtons();
						else
							UiUtils.showToast(MainActivity.this, getString(R.string.cb), null, null);
						adapter.setSelected(null);
					}
					iface.dismiss();
				}
			};
			final DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface iface, int which) {
					if (iface == null)
						return;
					if (adapter != null)
						adapter.setSelected(null);
					iface.dismiss();
				}
			};
			new AlertDialog.Builder(MainActivity.this)
				.setCancelable(true)
				.setMessage(R.string.kn)
				.setPositiveButton(R.string.p, confirm)
				.setNegativeButton(R.string.d, cancel)
				.show();
		}
	}
	private final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
		private final FileListAdapter adapter;
		public ItemLongClickListener(FileListAdapter adapter) {
			this.adapter = adapter;
		}
		/**
		 * Toggles delete mode and invalidates the list so every row redraws. Returning true
		 * consumes the press so no item click follows.
		 */
		@Override
		public final boolean onItemLongClick(
			AdapterView<?> parent, View view, int position, long id) {
			if (adapter == null)
				return false;
			adapter.setDeleteMode(!adapter.isDeleteMode());
			adapter.notifyDataSetInvalidated();
			return true;
		}
	}
	private final class ChooserItemListener implements AdapterView.OnItemClickListener {
		private final Dialog dialog;
		public ChooserItemListener(Dialog dialog) {
			this.dialog = dialog;
		}
		/**
		 * Passes the tapped item, or null without an adapter; onItemPicked ignores anything that
		 * is not a FileItem.
		 */
		@Override
		public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			MainActivity.this.onItemPicked(
				adapterView == null || adapterView.getAdapter() == null ?
				null : adapterView.getAdapter().getItem(position)
			);
			if (dialog != null)
				dialog.dismiss();
		}
	}
	private final class SortDialogListener implements View.OnClickListener {
		private final Dialog dialog;
		public SortDialogListener(Dialog dialog) {
			this.dialog = dialog;
		}
		/**
		 * Tapping the active plain order switches to its Desc variant; from any other state the
		 * plain order is chosen. Example: Name, tap name, NameDesc; tap name again, Name. One
		 * instance goes to all three adapters. An unknown id changes nothing, and the dialog
		 * closes either way.
		 */
		@Override
		public final void onClick(View view) {
			if (view == null) {
				if (dialog != null)
					dialog.dismiss();
				return;
			}
			Comparator<com.selmevan.foldersnapshotfree.model.FileItem> comparator = null;
			switch (view.getId()) {
			case R.id.ky:
				if (ListAdapter.getInstance().getComparator() instanceof NameComparator) {
					comparator = new NameDescComparator();
				} else {
					comparator = new NameComparator();
				}
				ListAdapter.getInstance().setComparator(comparator);
				SectionAdapter.getInstance().setComparator(comparator);
				GridAdapter.getInstance().setComparator(comparator);
				break;
			case R.id.iw:
				if (ListAdapter.getInstance().getComparator() instanceof DateComparator) {
					comparator = new DateDescComparator();
				} else {
					comparator = new DateComparator();
				}
				ListAdapter.getInstance().setComparator(comparator);
				SectionAdapter.getInstance().setComparator(comparator);
				GridAdapter.getInstance().setComparator(comparator);
				break;
			case R.id.yw:
				if (ListAdapter.getInstance().getComparator() instanceof SizeComparator) {
					comparator = new SizeDescComparator();
				} else {
					comparator = new SizeComparator();
				}
				ListAdapter.getInstance().setComparator(comparator);
				SectionAdapter.getInstance().setComparator(comparator);
				GridAdapter.getInstance().setComparator(comparator);
				break;
			case R.id.zw:
				if (ListAdapter.getInstance().getComparator() instanceof CollatedNameComparator) {
					comparator = new CollatedNameDescComparator();
				} else {
					comparator = new CollatedNameComparator();
				}
				ListAdapter.getInstance().setComparator(comparator);
				SectionAdapter.getInstance().setComparator(comparator);
				GridAdapter.getInstance().setComparator(comparator);
				break;
			}
			if (dialog != null)
				dialog.dismiss();
		}
	}
	private final class FilterDialogListener implements View.OnClickListener {
		private final Dialog dialog;
		public FilterDialogListener(Dialog dialog) {
			this.dialog = dialog;
		}
		@Override
		public final void onClick(View view) {
			if (view == null) {
				if (dialog != null)
					dialog.dismiss();
				return;
			}
			// Computed once before filtering, with the same rule onCreate uses for showing counts.
			boolean includeCount = Storage.isFileMode() && !ScanState.running;
			switch (view.getId()) {
			case R.id.iy:
				ListAdapter.getInstance().filter(null, false);
				SectionAdapter.getInstance().filter(null, false);
				GridAdapter.getInstance().filter(null, false);
				updateTabLabels(includeCount);
				break;
			case R.id.oy:
				// The media-type prefixes are passed with true, while the full APK type and the
				// "all" choice pass false. The labels are refreshed afterwards so the counts
				// reflect the filtered entries.
				ListAdapter.getInstance().filter("image/", true);
				SectionAdapter.getInstance().filter("image/", true);
				GridAdapter.getInstance().filter("image/", true);
				updateTabLabels(includeCount);
				break;
			case R.id.ey:
				ListAdapter.getInstance().filter("audio/", true);
				SectionAdapter.getInstance().filter("audio/", true);
				GridAdapter.getInstance().filter("audio/", true);
				updateTabLabels(includeCount);
				break;
			case R.id.by:
				ListAdapter.getInstance().filter("video/", true);
				SectionAdapter.getInstance().filter("video/", true);
				GridAdapter.getInstance().filter("video/", true);
				updateTabLabels(includeCount);
				break;
			case R.id.xy:
				ListAdapter.getInstance().filter("text/", true);
				SectionAdapter.getInstance().filter("text/", true);
				GridAdapter.getInstance().filter("text/", true);
				updateTabLabels(includeCount);
				break;
			case R.id.dy:
				ListAdapter.getInstance().filter("application/vnd.android.package-archive", false);
				SectionAdapter.getInstance().filter("application/vnd.android.package-archive", false);
				GridAdapter.getInstance().filter("application/vnd.android.package-archive", false);
				updateTabLabels(includeCount);
				break;
			}
			if (dialog != null)
				dialog.dismiss();
		}
	}
}
