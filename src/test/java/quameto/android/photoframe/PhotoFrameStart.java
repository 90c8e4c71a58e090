package quameto.android.photoframe;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The README's start, not part of the test run: runs the app in its host, Robolectric, over the
 * pictures of the folder named by -Dpictures, and saves what the screen shows to
 * target/photoframe.png. Only the host's part is done here: storage, launching, the clock.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoFrameStart extends FrameTest {

	@Test
	public void start() throws Exception {
		// Without a mounted state the external storage, and so DCIM, would not be reachable.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
		dcim.mkdirs();
		// -Dpictures must name an existing folder, or listFiles gives null and the loop throws.
		// Subfolders are skipped.
		for (File f : new File(System.getProperty("pictures")).listFiles())
			if (f.isFile())
				Files.copy(f.toPath(), new File(dcim, f.getName()).toPath());

		ActivityController<PhotoFrame> frame = Robolectric.buildActivity(PhotoFrame.class).setup();
		// the sync at start: FS2DBBridge comes to the front until it finishes
		Intent started = shadowOf(app).getNextStartedActivity();
		frame.pause();
		final ActivityController<FS2DBBridge> bridge = Robolectric.buildActivity(FS2DBBridge.class, started).setup();
		waitFor(() -> bridge.get().isFinishing());
		bridge.pause().stop().destroy();
		frame.resume();

		// after each interval, waits until the frame has been handed the next picture
		String shown = "";
		for (int i = 0; i < 4; i++) {
			// The first picture comes without an interval having passed.
			if (i > 0)
				shadowOf(Looper.getMainLooper()).idleFor(PhotoFrame.pictureChangeInterval, TimeUnit.MILLISECONDS);
			final String last = shown;
			// With fewer than two pictures the same path comes back every time, so it also counts
			// as the next one; otherwise the wait would run out.
			waitFor(() -> !PhotoFrame.busy && !PhotoNavigator.filePath.isEmpty()
					&& (PhotoFrame.dbSize < 2 || !PhotoNavigator.filePath.equals(last)));
			shown = PhotoNavigator.filePath;
			System.out.println("Showing " + shown);
		}
		// The clock runs two more seconds before the clock text is read and the screen saved.
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		System.out.println(PhotoFrame.dbSize + " pictures in the DB, clock "
				+ ((TextView) frame.get().findViewById(R.id.time)).getText());

		View screen = frame.get().getWindow().getDecorView();
		// createBitmap throws on a zero width or height, so the decor view must already be laid
		// out.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// The path is relative to the working directory.
		File png = new File("target/photoframe.png");
		FileOutputStream out = new FileOutputStream(png);
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
