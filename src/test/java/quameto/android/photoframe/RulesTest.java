/*
 * Checks the rules the activities rest on. It covers DataBase ordering, orientation filtering, the
 * network-picture limit, prefix queries, reopening and schema upgrades. It also covers
 * PhotoFramePicture scaling and cropping against a 320x480 screen that screen() fixes,
 * PictureAnimation's scale types, and PhotoNavigator's stepping and error status. Pictures are
 * JPEGs written into the temporary folder. Navigator steps finish asynchronously, so step() waits
 * on PhotoFrame.busy and the ready listener.
 */
package quameto.android.photoframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The rules the jobs rest on: DataBase's queries, PhotoFramePicture's scaling and PhotoNavigator's
 * stepping.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest extends FrameTest {

	/** The paths of the global cursor's rows, in the order the slideshow takes them. */
	private List<String> order(int sortMode) {
		db.updateGlobalCursor(false, true, sortMode, true);
		List<String> paths = new ArrayList<String>();
		for (int i = 0; i < db.globalCursorCount; i++) {
			// The mask 0xf3 clears the bits worth 4 and 8. So modes 4 and 8 give 0 and rows are
			// read through db.rnd, a shuffled index list, while modes 1, 2, 3, 5, 6 and 7 give a
			// non-zero value and are read in cursor order. For example, 5 & 0xf3 = 1 and 8 & 0xf3
			// = 0.
			db.globalCursor.moveToPosition((sortMode & 0xf3) > 0 ? i : db.rnd.elementAt(i));
			// Column 0 of the global cursor holds a file id. The path is fetched separately, and
			// that cursor is closed on each pass.
			Cursor c = db.fetchFile(db.globalCursor.getLong(0));
			paths.add(c.getString(c.getColumnIndex("path")));
			c.close();
		}
		return paths;
	}

	@Test
	public void dataBaseSortsAndShuffles() {
		db.addFile("/p/a", "c", "2020:03:01 00:00:00", 1, 0, 1, -1);
		db.addFile("/p/b", "a", "2020:01:01 00:00:00", 1, 0, 1, -1);
		db.addFile("/p/c", "b", "2020:02:01 00:00:00", 1, 0, 1, -1);
		db.addFile("/p/d", "d", "2020:04:01 00:00:00", 1, 0, 0, -1);
		// Names are c, a, b and dates are March, January, February, both in the same relative
		// order, so modes 2 and 3 both give b, c, a. Modes 5, 6 and 7 give the reverse of 1, 2 and
		// 3. The unticked /p/d never appears in any mode.
		assertEquals(List.of("/p/a", "/p/b", "/p/c"), order(1));
		assertEquals(List.of("/p/b", "/p/c", "/p/a"), order(2));
		assertEquals(List.of("/p/b", "/p/c", "/p/a"), order(3));
		assertEquals(List.of("/p/c", "/p/b", "/p/a"), order(5));
		assertEquals(List.of("/p/a", "/p/c", "/p/b"), order(6));
		assertEquals(List.of("/p/a", "/p/c", "/p/b"), order(7));
		// Shuffled modes can only be checked for count and membership. They must still leave out
		// the unticked row.
		for (int mode : new int[] {4, 8}) {
			List<String> shuffled = order(mode);
			assertEquals(3, shuffled.size());
			assertTrue(shuffled.containsAll(List.of("/p/a", "/p/b", "/p/c")));
		}
	}

	@Test
	public void dataBaseFiltersOrientationKeepingSquares() {
		// The fourth argument marks a row horizontal and the fifth marks it square. With the
		// filter on, wide plus square gives 2 for horizontal, and tall plus square gives 2 for
		// vertical, so squares pass both. With the filter off, all 3 count.
		db.addFile("/wide", "wide", null, 1, 0, 1, -1);
		db.addFile("/tall", "tall", null, 0, 0, 1, -1);
		db.addFile("/square", "square", null, 0, 1, 1, -1);
		db.updateGlobalCursor(true, true, 1, false);
		assertEquals(2, db.globalCursorCount);
		db.updateGlobalCursor(true, false, 1, false);
		assertEquals(2, db.globalCursorCount);
		db.updateGlobalCursor(false, false, 1, false);
		assertEquals(3, db.globalCursorCount);
	}

	@Test
	public void dataBaseKeepsTwentyNetworkPicturesInLite() {
		// 25 network rows plus 1 local row. With the last argument false only the local row counts
		// (1). With true, 20 network rows join it (21). Rows 0 to 19 end up ticked and row 20 does
		// not.
		for (int i = 0; i < 25; i++)
			db.addDLNAFile("server/" + i + ".jpg", i + ".jpg", 1, 1, -1, "file:/x/" + i + ".jpg");
		db.addFile("/local.jpg", "local.jpg", null, 1, 0, 1, -1);
		db.updateGlobalCursor(false, true, 1, false);
		assertEquals(1, db.globalCursorCount);
		db.updateGlobalCursor(false, true, 1, true);
		assertEquals(21, db.globalCursorCount);
		assertTrue(db.isFileChecked("server/19.jpg"));
		assertFalse(db.isFileChecked("server/20.jpg"));
	}

	@Test
	public void dataBasePrefixQueries() {
		// checkTree on an unknown folder returns false. On /a it ticks /a, /a/b and their files.
		// uncheckTree on /a/b unticks only that subtree. The /a prefix matches both files, so
		// fetchFilesByFolder counts 2. Removing by /a deletes both levels and leaves only
		// /c/3.jpg.
		db.addFolder("/a", 0);
		db.addFolder("/a/b", 0);
		db.addFolder("/c", 1);
		db.addFile("/a/1.jpg", "1.jpg", null, 1, 0, 0, -1);
		db.addFile("/a/b/2.jpg", "2.jpg", null, 1, 0, 0, -1);
		db.addFile("/c/3.jpg", "3.jpg", null, 1, 0, 1, -1);
		assertFalse(db.checkTree("/x"));
		assertTrue(db.checkTree("/a"));
		assertTrue(db.isFileChecked("/a/b/2.jpg") && db.isFolderChecked("/a/b"));
		db.uncheckTree("/a/b");
		assertFalse(db.isFileChecked("/a/b/2.jpg"));
		assertTrue(db.isFileChecked("/a/1.jpg"));
		assertEquals(2, db.fetchFilesByFolder("/a").getCount());
		db.removeFiles("/a");
		db.removeFolders("/a");
		assertEquals(1, db.size());
		assertEquals(-1, db.getFolderID("/a/b"));
		assertTrue(db.getFolderID("/c") >= 0);
	}

	@Test
	public void dataBaseReopensAfterClose() {
		// The same adapter is closed and reopened, and the row written before closing must still
		// be there.
		db.addFile("/a.jpg", "a.jpg", null, 1, 0, 1, -1);
		db.close();
		db.open();
		assertTrue(db.isFileChecked("/a.jpg"));
	}

	@Test
	public void dataBaseUpgradesFromVersions1And2() throws Exception {
		// For each old version, a DB with the old schema is built by hand (version 2 adds
		// DLNA_Path). newAdapter then opens it, so the upgrade runs. The old row must survive, and
		// network-file and server writes must succeed afterwards.
		for (int version = 1; version <= 2; version++) {
			db.close();
			// The file is deleted first, so the second pass does not start from the tables the
			// first pass upgraded.
			app.deleteDatabase("PhotoFrameDB");
			SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("PhotoFrameDB"), null);
			old.execSQL("CREATE TABLE folders (foldID INTEGER PRIMARY KEY, folder_path TEXT, folder_check INTEGER)");
			old.execSQL("CREATE TABLE files (fileID INTEGER PRIMARY KEY, foldID INTEGER, path TEXT, name TEXT, date TEXT,"
					+ " orientHor INTEGER, square INTEGER, file_check INTEGER" + (version == 2 ? ", DLNA_Path TEXT)" : ")"));
			old.execSQL("INSERT INTO files (path, file_check) VALUES ('/kept.jpg', 1)");
			old.setVersion(version);
			old.close();

			db = newAdapter();
			assertTrue(db.isFileChecked("/kept.jpg"));
			assertTrue(db.addDLNAFile("server/a.jpg", "a.jpg", 1, 1, -1, "file:/a.jpg") > 0);
			assertTrue(db.saveServer(-1, "name", "https://", "user", "pw") > 0);
		}
	}

	/** What PhotoFrame sets before pictures are loaded: shown, on a 320x480 screen. */
	private static void screen() {
		PhotoFrame._isActive = true;
		PhotoFrame.SCREEN_WIDTH = 320;
		PhotoFrame.SCREEN_HEIGHT = 480;
	}

	/**
	 * Runs PhotoFramePicture synchronously with the given crop mode and upscale flag, against the
	 * screen set by screen().
	 */
	private Bitmap picture(String path, int cropMode, boolean noUpscale) throws Exception {
		screen();
		PhotoFramePicture p = new PhotoFramePicture();
		p.setCropMode(cropMode);
		p.setUpscaleDisable(noUpscale);
		p.setPath(path);
		return p.processSelectedPicture();
	}

	/** A JPEG whose top half is red and bottom half blue. */
	private String halves(int w, int h) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, w, h / 2);
		g.setColor(Color.BLUE);
		g.fillRect(0, h / 2, w, h - h / 2);
		File f = new File(tmp.getRoot(), w + "x" + h + ".jpg");
		ImageIO.write(img, "jpg", f);
		return f.getPath();
	}

	private static boolean red(Bitmap b, int x, int y) {
		int c = b.getPixel(x, y);
		// Thresholds rather than exact values, because JPEG compression shifts colours. The pixel
		// must have a high red channel and a low blue one.
		return ((c >> 16) & 0xff) > 200 && (c & 0xff) < 60;
	}

	@Test
	public void pictureCropModes() throws Exception {
		// 640x240 on 320x480: mode 1 scales by 0.5 to 320x120, mode 2 stretches to 320x480, and
		// CROP fills the whole 320x480 screen.
		String wide = halves(640, 240);
		Bitmap fit = picture(wide, 1, true);
		assertEquals(320, fit.getWidth());
		assertEquals(120, fit.getHeight());
		Bitmap stretched = picture(wide, 2, true);
		assertEquals(320, stretched.getWidth());
		assertEquals(480, stretched.getHeight());
		Bitmap crop = picture(wide, PhotoFramePicture.CROP, true);
		assertEquals(320, crop.getWidth());
		assertEquals(480, crop.getHeight());

		// 320x960 needs no scaling at width 320. CROP keeps rows 240 to 720, so y 400 maps to
		// source row 640, in the blue half. CROP_TOP keeps rows 0 to 480, so y 400 is red.
		String tall = halves(320, 960);
		Bitmap centre = picture(tall, PhotoFramePicture.CROP, true);
		Bitmap top = picture(tall, PhotoFramePicture.CROP_TOP, true);
		assertEquals(480, top.getHeight());
		assertFalse(red(centre, 160, 400));
		assertTrue(red(top, 160, 400));
	}

	@Test
	public void pictureSmallerThanTheScreenIsNotUpscaled() throws Exception {
		// 100x50 stays as it is when upscaling is off. When it is on, it is scaled by 3.2 to
		// 320x160.
		String small = halves(100, 50);
		Bitmap b = picture(small, 1, true);
		assertEquals(100, b.getWidth());
		assertEquals(50, b.getHeight());
		b = picture(small, 1, false);
		assertEquals(320, b.getWidth());
		assertEquals(160, b.getHeight());
	}

	@Test
	public void pictureTurnedByExif() throws Exception {
		// EXIF orientation 6 means the stored image is turned a quarter, so a 640x480 file must
		// come out taller than wide. The same file without the tag stays wide.
		File turned = jpeg(tmp.getRoot(), "turned.jpg", 640, 480, Color.GREEN, "6", null);
		File plain = jpeg(tmp.getRoot(), "plain.jpg", 640, 480, Color.GREEN, null, null);
		Bitmap b = picture(turned.getPath(), 1, true);
		assertTrue(b.getHeight() > b.getWidth());
		b = picture(plain.getPath(), 1, true);
		assertTrue(b.getWidth() > b.getHeight());
	}

	@Test
	public void animationFitsPicturesLargerThanTheScreen() {
		screen();
		// The main layout is inflated only for its image and background views. Two passes with a
		// 640x960 bitmap must both give FIT_CENTER. A 32x48 bitmap, smaller than the screen, gives
		// CENTER.
		View root = LayoutInflater.from(app).inflate(R.layout.main, null);
		ImageView image = root.findViewById(R.id.image);
		ImageView back = root.findViewById(R.id.background);
		PictureAnimation animation = new PictureAnimation();
		ScrollImageView view = new ScrollImageView();
		for (int i = 0; i < 2; i++) {
			animation.animate(Bitmap.createBitmap(640, 960, Bitmap.Config.RGB_565), view, image, back, PictureAnimation.AnimationNone);
			assertEquals(ImageView.ScaleType.FIT_CENTER, image.getScaleType());
			assertEquals(ImageView.ScaleType.FIT_CENTER, back.getScaleType());
		}
		animation.animate(Bitmap.createBitmap(32, 48, Bitmap.Config.RGB_565), view, image, back, PictureAnimation.AnimationNone);
		assertEquals(ImageView.ScaleType.CENTER, image.getScaleType());
	}

	private Bitmap shown;

	private PhotoNavigator navigator() {
		screen();
		PhotoFrame.sortMode = 1;
		PhotoNavigator n = new PhotoNavigator();
		n.setOnReadyListener(b -> shown = b);
		return n;
	}

	private String step(java.util.function.BooleanSupplier move) throws InterruptedException {
		shown = null;
		assertTrue(move.getAsBoolean());
		// && binds tighter than ||, so the wait ends either when a bitmap arrived and busy is
		// cleared, or when the broken-file status is set.
		waitFor(() -> !PhotoFrame.busy && shown != null || PhotoNavigator.errorStatus == PhotoNavigator.fileBroken);
		return PhotoNavigator.filePath;
	}

	@Test
	public void navigatorWrapsAndKeepsAPositionPerOrientation() throws Exception {
		String a = jpeg(tmp.getRoot(), "a.jpg").getPath();
		String b = jpeg(tmp.getRoot(), "b.jpg").getPath();
		String c = jpeg(tmp.getRoot(), "c.jpg").getPath();
		// All three rows are horizontal and square, so they pass either orientation filter. GoBack
		// from the start wraps to c, and GoForward then wraps to a. With orientation checking on,
		// the horizontal position moves to b. The vertical position stays at a, and switching back
		// returns b. horIndex is saved as 1.
		for (String p : new String[] {a, b, c})
			db.addFile(p, null, null, 1, 1, 1, -1);
		db.updateGlobalCursor(false, true, 1, false);
		PhotoNavigator n = navigator();
		assertEquals(c, step(n::GoBack));
		assertEquals(a, step(n::GoForward));

		PhotoFrame.checkOrient = true;
		PhotoFrame.screenOrHor = true;
		assertEquals(b, step(n::GoForward));
		PhotoFrame.screenOrHor = false;
		assertEquals(a, step(n::tryCurrent));
		PhotoFrame.screenOrHor = true;
		assertEquals(b, step(n::tryCurrent));
		PhotoFrame.checkOrient = false;
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("horIndex", -1));
	}

	@Test
	public void navigatorReportsABrokenFile() throws Exception {
		// Text bytes under a .jpg name must give no bitmap and set fileBroken.
		File broken = new File(tmp.getRoot(), "broken.jpg");
		FileOutputStream out = new FileOutputStream(broken);
		out.write("not a picture".getBytes());
		out.close();
		db.addFile(broken.getPath(), null, null, 1, 0, 1, -1);
		db.updateGlobalCursor(false, true, 1, false);
		PhotoNavigator n = navigator();
		step(n::tryCurrent);
		assertNull(shown);
		assertEquals(PhotoNavigator.fileBroken, PhotoNavigator.errorStatus);
	}
}
