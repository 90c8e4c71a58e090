/*
 * Drives the PhotoFrame activity under Robolectric. The tests cover the slideshow over ticked DB
 * rows, the toast shown when no picture exists, the buttons that open the source and settings
 * screens, and how saved settings are read at start. Each test relies on the static state that
 * FrameTest resets before it.
 */
package quameto.android.photoframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class PhotoFrameTest extends FrameTest {

	@Test
	public void showsTickedPicturesInTurn() throws Exception {
		final String first = jpeg(tmp.getRoot(), "a.jpg").getPath();
		final String second = jpeg(tmp.getRoot(), "b.jpg").getPath();
		// Both rows are ticked, and sortMode is 1 from the reset, so the first added row is the
		// one shown first.
		db.addFile(first, "a.jpg", "2020:01:01 00:00:00", 1, 0, 1, -1);
		db.addFile(second, "b.jpg", "2020:01:02 00:00:00", 1, 0, 1, -1);

		ActivityController<PhotoFrame> c = Robolectric.buildActivity(PhotoFrame.class).setup();
		PhotoFrame frame = c.get();
		waitShown(first);
		assertTrue(PhotoFrame._isActive);

		// Moving the main looper's clock on by one interval lets the timer hand over the next
		// picture.
		shadowOf(Looper.getMainLooper()).idleFor(PhotoFrame.pictureChangeInterval, TimeUnit.MILLISECONDS);
		waitShown(second);

		// The play button pauses the show, so only next and prev move it from here. With two
		// pictures, next from the second wraps to the first, and prev goes back.
		frame.findViewById(R.id.play).performClick();
		frame.findViewById(R.id.next).performClick();
		waitShown(first);
		frame.findViewById(R.id.prev).performClick();
		waitShown(second);

		// The stop-alarm broadcast must finish the frame. idle() runs the receiver that the
		// broadcast queues.
		frame.sendBroadcast(new Intent("com.quameto.photoframe.stopalarm"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(frame.isFinishing());
	}

	@Test
	public void saysSoWithoutPicturesAndOpensSourcesAndSettings() throws Exception {
		PhotoFrame frame = Robolectric.buildActivity(PhotoFrame.class).setup().get();
		// The no-pictures toast is posted asynchronously, so the test waits for it before reading
		// its text.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.noPictures), ShadowToast.getTextOfLatestToast());

		frame.findViewById(R.id.files_op).performClick();
		assertEquals(SourceSelector.class.getName(), shadowOf(frame).getNextStartedActivity().getComponent().getClassName());
		frame.findViewById(R.id.optoins_op).performClick();
		assertEquals(Preferences.class.getName(), shadowOf(frame).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void readsItsSettings() {
		// Settings are stored as strings and read at start. sortMode "4" with descending gives 8,
		// an interval of "5" becomes 5000 ms, cropMode "5" maps to PANA, and a false clockEn hides
		// the clock view.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sortMode", "4").putBoolean("descending", true)
				.putString("interval", "5").putString("cropMode", "5").putBoolean("orientation", true)
				.putBoolean("clockEn", false).commit();
		PhotoFrame frame = Robolectric.buildActivity(PhotoFrame.class).setup().get();
		assertEquals(8, PhotoFrame.sortMode);
		assertEquals(5000, PhotoFrame.pictureChangeInterval);
		assertEquals(PhotoFramePicture.PANA, PhotoFramePicture._cropMode);
		assertTrue(PhotoFrame.checkOrient);
		assertEquals(View.GONE, frame.findViewById(R.id.time).getVisibility());
	}
}
