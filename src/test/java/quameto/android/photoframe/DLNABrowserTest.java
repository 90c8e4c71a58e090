/*
 * Serves a temporary folder with two pictures as a media server and drives DLNABrowser through it.
 * One path goes from the server list to a ticked picture that PhotoFrame then plays and downloads;
 * the other is a browse that fails after the folder is removed. It also checks that DownloadFile's
 * checkConn sees a connected Wi-Fi.
 */
package quameto.android.photoframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.lanvalia.activity.WireUpnpService;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

public class DLNABrowserTest extends FrameTest {
	private File media;

	@Before
	public void serveFolder() throws Exception {
		media = tmp.newFolder("media");
		jpeg(media, "a.jpg");
		jpeg(media, "b.jpg");
		// The system property points the service at the folder, which the tests then find as a
		// server titled "media".
		System.setProperty("upnp.mediaservers", media.getPath());
		// the host's part: bindService connects to the running service's binder
		WireUpnpService service = Robolectric.buildService(WireUpnpService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WireUpnpService.class), service.onBind(null));
	}

	@Test
	public void downloadSeesAConnectedWifi() {
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		DownloadFile download = new DownloadFile(app, "picture.jpg", "file:/none");
		assertTrue(download.checkConn(app));
		// checkConn stays true when the mobile network has no info at all.
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertTrue(download.checkConn(app));
	}

	@Test
	public void tickedServerPicturePlaysInTheSlideshow() throws Exception {
		ActivityController<DLNABrowser> c = Robolectric.buildActivity(DLNABrowser.class).setup();
		// Idling the main looper runs the posted deviceAdded work, so the server row appears.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = c.get().findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("media", text(list, 0));

		shadowOf(list).performItemClick(0);
		// Browse results are posted to the UI thread too, so the looper is idled again before
		// counting.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("a.jpg", text(list, 0));
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.select).performClick();

		// The key is the opened server's title followed by the picture's title, and DLNA_Path
		// keeps the picture's URL, here its file URI.
		assertTrue(db.isFileChecked("media/a.jpg"));
		Cursor cursor = db.fetchFilesByFolder("media/");
		cursor.moveToFirst();
		assertEquals(1, cursor.getCount());
		assertEquals(new File(media, "a.jpg").toURI().toString(), cursor.getString(cursor.getColumnIndex("DLNA_Path")));
		cursor.close();

		// Unticking clears the tick; the picture is then ticked again on a fresh row so that
		// PhotoFrame has something to play.
		row.findViewById(R.id.select).performClick();
		assertFalse(db.isFileChecked("media/a.jpg"));
		((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.select)).performClick();

		// The first back returns to the server list, and the second leaves with RESULT_OK.
		c.get().findViewById(R.id.back).performClick();
		assertEquals(1, list.getAdapter().getCount());
		c.get().findViewById(R.id.back).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();

		// PhotoFrame shows the ticked picture and leaves the download as picture.jpg in the files
		// folder.
		Robolectric.buildActivity(PhotoFrame.class).setup();
		waitShown("media/a.jpg");
		assertTrue(new File(app.getFilesDir(), "picture.jpg").exists());
	}

	@Test
	public void failedBrowseLeavesListAndDB() throws Exception {
		ActivityController<DLNABrowser> c = Robolectric.buildActivity(DLNABrowser.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = c.get().findViewById(R.id.list);
		// Removing the folder after the server is listed makes the browse fail.
		for (File f : media.listFiles())
			f.delete();
		media.delete();

		shadowOf(list).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		// A failed browse only logs, so the server list stays and nothing reaches the DB.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("media", text(list, 0));
		assertEquals(0, db.size());
		// exit closes with RESULT_CANCELED, unlike back.
		c.get().findViewById(R.id.exit).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
	}
}
