/*
 * Tests how SourceSelector routes its rows and results, how DirectoryBrowser lists, ticks and
 * climbs folders, and how FS2DBBridge scans and syncs a tree. Listing and bridge work run
 * asynchronously, so the tests wait for row counts or for the activity to finish.
 */
package quameto.android.photoframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.Color;
import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class BrowseTest extends FrameTest {

	@Test
	public void sourceSelectorOpensBrowsersAndClosesWithThem() {
		ActivityController<SourceSelector> c = Robolectric.buildActivity(SourceSelector.class).setup();
		ListView list = c.get().findViewById(R.id.list);
		assertEquals(app.getString(R.string.dlna), text(list, 0));
		// Row 0 is DLNA and opens DLNABrowser; row 1 opens DirectoryBrowser.
		shadowOf(list).performItemClick(0);
		assertEquals(DLNABrowser.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
		shadowOf(list).performItemClick(1);
		Intent browser = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(DirectoryBrowser.class.getName(), browser.getComponent().getClassName());

		// RESULT_OK, which a browser's back gives, keeps the selector open; RESULT_CANCELED, which
		// exit gives, closes it.
		shadowOf(c.get()).receiveResult(browser, Activity.RESULT_OK, null);
		assertFalse(c.get().isFinishing());
		shadowOf(c.get()).receiveResult(browser, Activity.RESULT_CANCELED, null);
		assertTrue(c.get().isFinishing());
	}

	/**
	 * Waits for the asynchronous listing to reach the expected row count.
	 */
	private ListView open(DirectoryBrowser browser, final int rows) throws InterruptedException {
		final ListView list = browser.findViewById(R.id.list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		return list;
	}

	@Test
	public void directoryBrowserTicksPicturesAndFolders() throws Exception {
		File root = tmp.newFolder("root");
		File turned = jpeg(root, "turned.jpg", 40, 30, Color.BLUE, "6", "2020:01:02 03:04:05");
		jpeg(new File(root, "sub"), "b.jpg");
		new File(root, "notes.txt").createNewFile();
		new File(root, ".hidden.jpg").createNewFile();

		Intent intent = new Intent(app, DirectoryBrowser.class).putExtra("PhotoFrame.SDpath", root.getPath());
		DirectoryBrowser browser = Robolectric.buildActivity(DirectoryBrowser.class, intent).setup().get();
		// Two rows remain because the text file and the dot-named picture are left out, leaving
		// turned.jpg and sub in either order, so the picture's index is found by its text.
		ListView list = open(browser, 2);
		int pic = text(list, 0).equals("turned.jpg") ? 0 : 1;
		assertEquals(View.GONE, list.getAdapter().getView(pic, null, list).findViewById(R.id.sync).getVisibility());

		// Each getView builds a fresh row, so every click acts on a new check box bound to the
		// same file.
		list.getAdapter().getView(pic, null, list).findViewById(R.id.select).performClick();
		Cursor c = db.fetchFilesByFolder(turned.getPath());
		c.moveToFirst();
		assertEquals("2020:01:02 03:04:05", c.getString(c.getColumnIndex("date")));
		// The picture is 40 by 30, wider than tall, yet it is stored with orientHor 0.
		assertEquals(0, c.getInt(c.getColumnIndex("orientHor")));
		c.close();
		assertTrue(db.isFileChecked(turned.getPath()));
		list.getAdapter().getView(pic, null, list).findViewById(R.id.select).performClick();
		assertFalse(db.isFileChecked(turned.getPath()));

		// a folder the DB doesn't hold goes to FS2DBBridge, one it holds is checked with its tree
		String sub = new File(root, "sub").getPath();
		list.getAdapter().getView(1 - pic, null, list).findViewById(R.id.select).performClick();
		Intent scan = shadowOf(browser).getNextStartedActivity();
		assertEquals("addFolderContent", scan.getStringExtra("PhotoFrame.command"));
		assertEquals(sub, scan.getStringExtra("PhotoFrame.path"));
		// Adding the folder and its file by hand makes the second click tick them in place without
		// starting the bridge.
		db.addFolder(sub, 0);
		db.addFile(sub + "/b.jpg", "b.jpg", null, 1, 0, 0, -1);
		list.getAdapter().getView(1 - pic, null, list).findViewById(R.id.select).performClick();
		assertNull(shadowOf(browser).getNextStartedActivity());
		assertTrue(db.isFileChecked(sub + "/b.jpg"));

		// Opening sub shows its one picture; the back key returns to root's two rows, and the back
		// button then moves above root, as the path title shows.
		shadowOf(list).performItemClick(1 - pic);
		list = open(browser, 1);
		assertEquals("b.jpg", text(list, 0));
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		open(browser, 2);
		browser.findViewById(R.id.back).performClick();
		assertEquals(root.getParent(), ((TextView) browser.findViewById(R.id.path)).getText().toString());
	}

	@Test
	public void backAtTheRootLeavesTheBrowser() throws Exception {
		Intent intent = new Intent(app, DirectoryBrowser.class).putExtra("PhotoFrame.SDpath", "/");
		DirectoryBrowser browser = Robolectric.buildActivity(DirectoryBrowser.class, intent).setup().get();
		final ListView list = browser.findViewById(R.id.list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// At "/" back closes the browser and leaves the list as it was.
		int rows = list.getAdapter().getCount();
		browser.findViewById(R.id.back).performClick();
		assertTrue(browser.isFinishing());
		assertEquals(rows, list.getAdapter().getCount());
	}

	/**
	 * Runs one bridge command and waits until the activity finishes by itself before tearing it
	 * down.
	 */
	private void bridge(String command, String path) throws InterruptedException {
		Intent intent = new Intent(app, FS2DBBridge.class).putExtra("PhotoFrame.command", command).putExtra("PhotoFrame.path", path);
		final ActivityController<FS2DBBridge> c = Robolectric.buildActivity(FS2DBBridge.class, intent).setup();
		waitFor(() -> c.get().isFinishing());
		c.pause().stop().destroy();
	}

	@Test
	public void bridgeScansAndSyncsATree() throws Exception {
		// Without a command the bridge finishes during create.
		ActivityController<FS2DBBridge> none = Robolectric.buildActivity(FS2DBBridge.class, new Intent(app, FS2DBBridge.class)).create();
		assertTrue(none.get().isFinishing());
		none.destroy();

		File root = tmp.newFolder("100%");
		File a = jpeg(root, "a.jpg");
		File b = jpeg(new File(root, "sub"), "b.jpeg");
		jpeg(root, ".hidden.jpg");
		jpeg(new File(root, ".hiddendir"), "c.jpg");
		new File(root, "notes.txt").createNewFile();

		// Only a.jpg and sub/b.jpeg count, because the dot-named file, the file in the dot-named
		// folder and the text file are skipped; the sub folder is ticked too.
		bridge("addFolderContent", root.getPath());
		assertEquals(2, db.size());
		assertTrue(db.isFileChecked(a.getPath()));
		assertTrue(db.isFileChecked(b.getPath()));
		assertTrue(db.isFolderChecked(b.getParent()));

		a.delete();
		// Sync drops the deleted file from the DB, leaving one entry.
		bridge("syncFolder", root.getPath());
		assertEquals(1, db.size());
		assertFalse(db.isPathExists(a.getPath()));
	}
}
