/*
 * Tests how the app finds pictures on storage. SDSelector lists mounted storages and their
 * folders, ticks a storage the DB already holds or sends an unknown one to FS2DBBridge, and opens
 * a storage in DirectoryBrowser. FileModificationService watches the user folder and, after a file
 * is added and one deleted, requests a syncFolder run. That run, done by FS2DBBridge, updates the
 * DB.
 */
package quameto.android.photoframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

public class StorageTest extends FrameTest {

	@Test
	public void sdSelectorTicksAndOpensStorages() throws Exception {
		// The storage must report mounted to be listed. Its DCIM folder holds one JPEG.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String storage = Environment.getExternalStorageDirectory().getPath();
		jpeg(new File(storage, "DCIM"), "a.jpg");

		SDSelector selector = Robolectric.buildActivity(SDSelector.class).setup().get();
		ListView list = selector.findViewById(R.id.list);
		// The first row is the storage itself and the last row is its DCIM folder.
		int last = list.getAdapter().getCount() - 1;
		assertEquals("Internal storage", text(list, 0));
		assertEquals("DCIM", text(list, last));

		// a storage the DB doesn't hold goes to FS2DBBridge, one it holds is checked
		list.getAdapter().getView(0, null, list).findViewById(R.id.select).performClick();
		Intent scan = shadowOf(selector).getNextStartedActivity();
		assertEquals(FS2DBBridge.class.getName(), scan.getComponent().getClassName());
		assertEquals("addFolderContent", scan.getStringExtra("PhotoFrame.command"));
		assertEquals(storage, scan.getStringExtra("PhotoFrame.path"));
		// Once the DB holds the storage, the same click ticks it in place and starts no activity.
		db.addFolder(storage, 0);
		list.getAdapter().getView(0, null, list).findViewById(R.id.select).performClick();
		assertNull(shadowOf(selector).getNextStartedActivity());
		assertTrue(db.isFolderChecked(storage));

		// A row click opens DirectoryBrowser on the storage. The listing fills asynchronously, so
		// the test waits until DCIM, its only entry, is listed.
		shadowOf(list).performItemClick(0);
		Intent open = shadowOf(selector).getNextStartedActivity();
		DirectoryBrowser browser = Robolectric.buildActivity(DirectoryBrowser.class, open).setup().get();
		final ListView files = browser.findViewById(R.id.list);
		waitFor(() -> files.getAdapter() != null && files.getAdapter().getCount() == 1);
		assertEquals(storage, ((TextView) browser.findViewById(R.id.path)).getText().toString());
		assertEquals("DCIM", text(files, 0));
	}

	@Test
	public void watchedFolderFollowsTheDisk() throws Exception {
		File folder = tmp.newFolder("pictures");
		File old = jpeg(folder, "old.jpg");
		db.addFolder(folder.getPath(), 1);
		db.addFile(old.getPath(), "old.jpg", "2020:01:01 00:00:00", 1, 0, 1, db.getFolderID(folder.getPath()));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("userFolder", folder.getPath()).commit();

		// Creating new.jpg and deleting old.jpg after the service starts must both reach the
		// access log.
		ServiceController<FileModificationService> service = Robolectric.buildService(FileModificationService.class).create().startCommand(0, 1);
		File added = jpeg(folder, "new.jpg");
		old.delete();
		waitFor(() -> FileAccessLogStatic.accessLogMsg.contains("new.jpg") && FileAccessLogStatic.accessLogMsg.contains("old.jpg"));
		// Drains the started-activity queue and keeps only the last intent, which must be the sync
		// request.
		Intent sync = null;
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
			sync = i;
		assertEquals("syncFolder", sync.getStringExtra("PhotoFrame.command"));

		// Running the bridge to completion ticks the added file and removes the deleted file's
		// row.
		final ActivityController<FS2DBBridge> bridge = Robolectric.buildActivity(FS2DBBridge.class, sync).setup();
		waitFor(() -> bridge.get().isFinishing());
		assertTrue(db.isFileChecked(added.getPath()));
		assertFalse(db.isPathExists(old.getPath()));
		service.destroy();
	}
}
