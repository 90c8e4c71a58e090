package quameto.android.photoframe;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.ExifInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests: a fresh shared DB and frame state for each test, and the pictures they use.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FrameTest {
	/**
	 * Each test gets its own folder, which JUnit deletes afterwards, so file names may repeat
	 * across tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected Application app;
	protected DataBase.DBAdapter db;

	@Before
	public void resetState() throws Exception {
		app = RuntimeEnvironment.getApplication();
		db = newAdapter();
		// These fields are static and outlive a test, so each one is set back here; a busy flag or
		// path left by an earlier test would satisfy or block the waits.
		PhotoFrame.ctx = app;
		PhotoFrame.db = db;
		PhotoFrame._isActive = false;
		PhotoFrame.busy = false;
		PhotoFrame.playState = true;
		PhotoFrame.checkOrient = false;
		PhotoFrame.sortMode = 1;
		PhotoNavigator.filePath = "";
	}

	/** Drops the shared adapter, so that the next one opens the DB file anew. */
	protected DataBase.DBAdapter newAdapter() throws Exception {
		// getInstance hands back what this static field holds, so it is cleared first; otherwise
		// the adapter of an earlier test would be reused.
		Field instance = DataBase.DBAdapter.class.getDeclaredField("S_mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		return DataBase.DBAdapter.getInstance(app).open();
	}

	/** Writes a JPEG of one colour; orientation and date go into its EXIF when given. */
	protected static File jpeg(File dir, String name, int w, int h, Color color, String orientation, String date) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		ImageIO.write(img, "jpg", f);
		// ImageIO writes no EXIF, so the tags are added afterwards and saveAttributes rewrites the
		// file in place.
		if (orientation != null || date != null) {
			ExifInterface exif = new ExifInterface(f.getPath());
			if (orientation != null)
				exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
			if (date != null)
				exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, date);
			exif.saveAttributes();
		}
		return f;
	}

	protected static File jpeg(File dir, String name) throws Exception {
		return jpeg(dir, name, 40, 30, Color.RED, null, null);
	}

	/** The text of a list's row. */
	protected static String text(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.text)).getText().toString();
	}

	/** Waits until the frame has been handed the picture at this path. */
	protected static void waitShown(final String path) throws InterruptedException {
		// A matching path is not enough on its own; busy must also be clear, so the picture's work
		// has ended.
		waitFor(() -> PhotoNavigator.filePath.equals(path) && !PhotoFrame.busy);
	}

	/** Runs the main looper, its clock going on as the real one does, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// After 20 s of real time the test fails instead of hanging.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The main looper only runs its tasks when told to. Each pass moves its clock 10 ms
			// and sleeps 10 ms, so background threads get real time too.
			shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
	}
}
