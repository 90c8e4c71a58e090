/*
 * Synchronizes picture files on disk with the app database for one folder, chosen by the command
 * and path extras of the intent that starts this activity. "syncFolder" first deletes file and
 * folder rows under the path whose files are gone, then rescans; "addFolderContent" only scans.
 * Scans run on background threads and walk directories depth-first, flagging known files and
 * inserting new JPEG files with date, size and orientation read from EXIF. The threads and the UI
 * thread share the volatile counters, the _isActive flag and the progress fields. finActivity
 * polls every second until both counters are zero and then finishes, while secTimer refreshes the
 * progress message every 500 ms.
 */
package quameto.android.photoframe;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RelativeLayout;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifDirectory;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/* Bridge between file system and database */
public class FS2DBBridge extends Activity {

	/**
	 * Shared adapter from DBAdapter.getInstance, opened in onCreate only when not already open;
	 * the scan threads use it as well as the UI thread.
	 */
	private DataBase.DBAdapter db;
	public int dbSize = 0;
	
	private Handler mHandler = new Handler();
	
	// Flags for scanning and removing threads
	// If > 0 they will wait for finish
	private volatile int scanInProgress = 0, removeInProgress = 0;
	
	/**
	 * Id handed to showDialog; onCreateDialog builds the progress dialog only for this id.
	 */
	private int DIALOG_PROGRESS = 1;
	
	/**
	 * Cleared by onDestroy and by finActivity; the removal and scan loops check it and stop early,
	 * keeping whatever rows they have already written.
	 */
	private boolean _isActive;
	private RelativeLayout rootLayout;
	private FileFilter filter;

	
	// Exif directory
	private Directory exifDirectory = null;
	/**
	 * Reset for every JPEG in addPathToDB, so one file's EXIF data never carries over to the next.
	 */
	private Metadata metadata = null;
	// Format for Exif data. All metadata in files is stored in same format
	private SimpleDateFormat exifDatetimeFormat = 
			new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");	
	
	/**
	 * curFolder and curAdded are written by the scan thread and read by secTimer on the UI thread
	 * for the progress text; curAdded is reset only in finActivity.
	 */
	private String curFolder = "";
	private int curAdded = 0;
	private ProgressDialog dialog;
	private Activity activity;
	/**
	 * Each addFolderContent call replaces this with its new thread.
	 */
	private Thread read;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent parameters = getIntent();
		
		activity = this;
		// Determine operations to be done
		String command = parameters.getStringExtra("PhotoFrame.command");
		String path = parameters.getStringExtra("PhotoFrame.path");
		// finish only marks the activity to close, so it returns at once
		if ((command == null) || (path == null)) {
			finish();
			return;
		}
		if ((scanInProgress > 0) || (removeInProgress > 0)) {
			finish();
		}
		if (!(new File(path)).exists()) {
			finish();
		}
		
		// The adapter is reused, and open() is skipped when another user already opened it.
		db = DataBase.DBAdapter.getInstance(this);
		if (!db.baseOpened) {
			db.open();
		}

		_isActive = true;
		setContentView(R.layout.blank);
		// Locks the current orientation while the scan runs.
		mLockScreenRotation();

		
		rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
		// Keeps the display awake while this activity is shown, since a large tree can take long
		// to scan.
		rootLayout.setKeepScreenOn(true);
		
		// Accepts non-hidden files whose lowercased path ends in an image extension, and
		// non-hidden directories outside the listed system prefixes. Example: "/sdcard/DCIM/A.JPG"
		// lowercases to ".jpg" and is accepted; directory "/system/app" is rejected; a ".txt" file
		// is never accepted.
		filter = new FileFilter () { 
			public boolean accept(File pathname) {
				boolean res = false;
				if (pathname.isHidden()) {
					res = false;
				} else {
					String fPath = pathname.getPath().toLowerCase();
					if (fPath.endsWith(".jpg") || 
						fPath.endsWith(".jpeg") || 
						fPath.endsWith(".png") || 
						fPath.endsWith(".bmp")) {
						res = true;
					}
					else {
						if (pathname.isDirectory()) {
							res = true; 
							if (fPath.startsWith("/proc")) res = false;
							if (fPath.startsWith("/acct")) res = false;
							if (fPath.startsWith("/root")) res = false;
							if (fPath.startsWith("/dev")) res = false;
							if (fPath.startsWith("/etc")) res = false;
							if (fPath.startsWith("/sbin")) res = false;
							if (fPath.startsWith("/sys")) res = false;
							if (fPath.startsWith("/system")) res = false;
							if (fPath.startsWith("/cache")) res = false;
							if (fPath.startsWith("/.restore")) res = false;
							if (fPath.startsWith("/lib")) res = false;
							if (fPath.contains("/sdcard/lost.dir")) res = false;
							
							if (fPath.contains("/.thumbnails")) res = false;
							if (fPath.startsWith("/.driver")) res = false;

							if (fPath.startsWith("/init")) res = false;
							if (fPath.startsWith("/data")) res = false;
							if (fPath.startsWith("/busybox")) res = false;
							if (fPath.startsWith("/bin")) res = false;
							if (fPath.startsWith("/lost+found")) res = false;
							if (fPath.startsWith("/.vfat_dir")) res = false;
							if (fPath.startsWith("/config")) res = false;
							if (fPath.startsWith("/sqlite")) res = false;
						}
					}
				}
				
				return res;
			} 
		};	
		
		// If requested - synchronize content with database
		if (command.equals("syncFolder")) {
			syncFolder(path);
		}
		// if requested - add current folder pictures to DB
		if (command.equals("addFolderContent")) {
			try {
				addFolderContent(path);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Both counters are raised synchronously before their threads start, so this first check
		// after one second already sees the pending work.
		mHandler.postDelayed(finActivity, 1000);
	}

	/**
	 * Only removal starts here; the rescan is launched from the removal thread once stale rows are
	 * gone.
	 */
	private void syncFolder(String path) {
		removeOutdatedItemsByFolder(path);
	}
	
	private void removeOutdatedItemsByFolder(final String folder) {
		// Raised before the thread starts, so finActivity cannot see zero while removal is still
		// pending.
		removeInProgress++;
		
		Thread rm = new Thread () {
			
			@Override
			public void run() {
				// The dialog is touched only on the UI thread; the first message shows the folder
				// with a count of 0.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (dialog == null) {
							showDialog(DIALOG_PROGRESS);
						}
						if (dialog != null) {
							dialog.setMessage(getString(R.string.removingFromDB, folder, 0));
						}
					}
				});

				// First pass: every file row under the folder whose path no longer exists is
				// deleted by fileID. The loop ends at the last row through isLast, or earlier when
				// _isActive drops. Example: with three rows where only the second file is gone,
				// only that fileID is removed.
				Cursor files_in_folder = 
								db.fetchFilesByFolder(folder);
				int items_count = 0;
				String curPath = "";
				if (files_in_folder != null) {
					items_count = files_in_folder.getCount();
				}
				if (items_count > 0) {
					files_in_folder.moveToFirst();
					while (_isActive) {
						curPath = files_in_folder.getString(
								files_in_folder.getColumnIndex("path"));
						if (!(new File(curPath)).exists()) {
							db.removeFile(files_in_folder.getLong(
									files_in_folder.getColumnIndex("fileID")));
						}
						if (files_in_folder.isLast()) break;
						files_in_folder.moveToNext();
					} 
				}
				try {
					// When the cursor is null, the resulting exception is caught and printed here,
					// and the removal goes on.
					files_in_folder.close();
				} catch(Exception ex) {
					ex.printStackTrace();
				}
				System.gc();
				
				// Second pass does the same for folder rows, using folder_path and foldID.
				Cursor folders_in_folder = 
								db.fetchFoldersByFolder(folder);
				items_count = 0;
				curPath = "";
				if (folders_in_folder != null) {
					items_count = folders_in_folder.getCount();
				}
				if (items_count > 0) {
					folders_in_folder.moveToFirst();
					while (_isActive) {
						curPath = folders_in_folder.getString(
								folders_in_folder.getColumnIndex("folder_path"));
						if (!(new File(curPath)).exists()) {
							db.removeFolder(folders_in_folder.getLong(
									folders_in_folder.getColumnIndex("foldID")));
						}
						if (folders_in_folder.isLast()) break;
						folders_in_folder.moveToNext();
					}
				}
				try {
					folders_in_folder.close();
				} catch(Exception ex) {
					ex.printStackTrace();
				}
				System.gc();
				try {
					// Once stale rows are removed the folder is rescanned on a separate thread, which
					// counts in scanInProgress before removeInProgress drops.
					addFolderContent(folder);
				} catch (IOException e) {
					e.printStackTrace();
				}
	
				removeInProgress--;		
			}
		};
		rm.start();
	}

	/**
	 * Recursive walk on the scan thread: registers the folder with flag 1, lists its children
	 * through the filter, sends image-named entries to addPathToDB and recurses into the rest.
	 * Example: /a holding x.jpg and subfolder b with y.png adds folder /a, handles x, adds folder
	 * /a/b, handles y, and leaves curAdded at 2. Each level raises and lowers scanInProgress
	 * around its own work.
	 */
	private void addCurrentFolderContent(String path) {
		if (_isActive) {
			scanInProgress++;
			db.addFolder(path, 1);
			File curFolder = new File (path);
			this.curFolder = path;
			// listFiles returns null for a path that is not a readable directory; then only the
			// folder row is written.
			File[] folderContent = curFolder.listFiles(filter);
			String curPath = "";
			if (folderContent != null)  {
				for (int i = 0; i < folderContent.length; i++) {
					if (!_isActive) break;
					curPath = folderContent[i].getPath();
					String fPath = curPath.toLowerCase();
					if (fPath.endsWith(".jpg") || 
						fPath.endsWith(".jpeg") || 
						fPath.endsWith(".png") || 
						fPath.endsWith(".bmp")) {
						addPathToDB(curPath);
						curAdded++;
					} else {
						addCurrentFolderContent(curPath);
					}
					curPath = "";
				}
			}
			scanInProgress--;
		} 
	}	

	// Cache files from folder
	private void addFolderContent(String path) throws IOException {
		// Starts the secTimer progress loop; when inactive, nothing is scanned or scheduled.
		if (_isActive) {
			mHandler.post(secTimer);
			final String folder = path;
			// Raised before the thread starts and lowered at the end of run, so the counter stays
			// above zero for the whole walk.
			scanInProgress++;
			read = new Thread() {
				@Override
				public void run() {
					curFolder = folder;
					addCurrentFolderContent(folder);
					scanInProgress--;
				}
			};
			read.start();
		}
	}
	
	/**
	 * A known path is only flagged as checked (1). A new row is inserted only for an existing .jpg
	 * or .jpeg file; other accepted extensions that are not yet in the database get no row.
	 */
	private void addPathToDB(String path) {
		if (db.isPathExists(path)) {
			db.setFileChecked(path, 1);
		} else {
			int width = 0, height = 0;
			int exif_orientation = 0;
			Date pictDate = null;
			String fPath = path.toLowerCase();
			File pictFile = new File(path);
			// check needed extension
			if (pictFile.exists() && (fPath.endsWith("jpg") || fPath.endsWith("jpeg"))) {
				// Obtain exif data of the file 
				exifDirectory = null;
				metadata = null;
				// On a read error metadata stays null, and the date and size fall back to the file
				// time and the bitmap header.
				try {
					metadata = JpegMetadataReader.readMetadata(pictFile);
				} catch (JpegProcessingException e) {
					e.printStackTrace();
				}
				if (metadata != null) {
					exifDirectory = metadata.getDirectory(ExifDirectory.class);
				}
				if(exifDirectory != null){
					// Try to retrieve "Date/Time Original" tag, then "Date/Time", then "Date/Time Digitized"
					int[] tagsByPrior = new int[] {	
							ExifDirectory.TAG_DATETIME_ORIGINAL, 
							ExifDirectory.TAG_DATETIME, 
							ExifDirectory.TAG_DATETIME_DIGITIZED	};						
					int usedTag = -1;
					for (int i = 0; i < tagsByPrior.length; i++) {
						if (exifDirectory.containsTag(tagsByPrior[i])) {
							usedTag = tagsByPrior[i];
							break;
						}
					}
					// When none of the three tags is present, usedTag stays -1 and pictDate stays
					// null; a value that does not fit the format also leaves it null.
					if (usedTag != -1) {
						try {
							pictDate = exifDatetimeFormat
									.parse(exifDirectory.getString(usedTag));
						} catch (ParseException e) {
							e.printStackTrace();
						}
					} 
	
					try {
						// Exif image width
						if (exifDirectory != null && exifDirectory.containsTag(ExifDirectory.TAG_EXIF_IMAGE_WIDTH)) {
							width = exifDirectory.getInt(ExifDirectory.TAG_EXIF_IMAGE_WIDTH);
						}
						
						// Exif image height
						if (exifDirectory != null && exifDirectory.containsTag(ExifDirectory.TAG_EXIF_IMAGE_HEIGHT)) {
							height = exifDirectory.getInt(ExifDirectory.TAG_EXIF_IMAGE_HEIGHT);
						}
						
						// Orientation
						if (exifDirectory != null && exifDirectory.containsTag(ExifDirectory.TAG_ORIENTATION)) {
							exif_orientation = exifDirectory.getInt(ExifDirectory.TAG_ORIENTATION);
						}	
					} catch (MetadataException e) {
						e.printStackTrace();
					}		
				}
				// Falls back to the file's last-modified time, so every stored row has a date.
				if (pictDate == null) {
					pictDate = new Date(pictFile.lastModified());
				}		
				// A bounds-only decode reads the size from the image header without loading
				// pixels, and fills only the side EXIF did not give.
				if (width == 0 || height == 0) {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(path, opts);
					if (width == 0) width = opts.outWidth;
					if (height == 0) height = opts.outHeight;
				}
	
				// With no EXIF orientation, the picture is horizontal when width > height.
				// Otherwise a 90 or 270 rotation swaps the axes. Example: 4000x3000 with ROTATE_90
				// gives (true XOR false) = true, negated to false, so portrait; 4000x3000 with
				// orientation 1 gives (false XOR false) = false, negated to true, so horizontal.
				boolean orientHor = false;
				if (exif_orientation == 0) {
					// exif orientation not detected
					orientHor = (width > height);
				} else {
					// exif orientation detected
					orientHor = !((exif_orientation == ExifInterface.ORIENTATION_ROTATE_270 || exif_orientation == ExifInterface.ORIENTATION_ROTATE_90)^(height > width));
				}
	
				// add picture in database
				// The folder key here has no trailing slash, while addDLNAPathToDB keeps the
				// slash, so the same directory can map to two folder rows.
				String curFolder = path.substring(0, path.lastIndexOf("/"));
				// -1 means there is no such folder row yet; one is added with flag 0 and its id is
				// read back.
				int folderID = db.getFolderID(curFolder);
				if(folderID ==-1){
					db.addFolder(curFolder, 0);
					folderID = db.getFolderID(curFolder);
				}
				int isSquare = ((width == height) ? 1 : 0);
				// Stores path, the name after the last slash, the date in EXIF text form, the
				// horizontal and square flags, checked = 1 and the folder id.
				db.addFile(path, path.substring(path.lastIndexOf('/') + 1), exifDatetimeFormat
						.format(pictDate), (orientHor ? 1 : 0), isSquare, 1, folderID);
			}
		}		
	}
	
	/**
	 * Records a DLNA item without reading any image data. Example: "/dlna/x/pic.jpg" gives folder
	 * "/dlna/x/" and name "pic.jpg".
	 */
	static void addDLNAPathToDB(String path, String DLNA_Path) {
		DataBase.DBAdapter db = DataBase.DBAdapter.getInstance();
		if (db.isPathExists(path)) {
			db.setFileChecked(path, 1);
		} else {
			String curFolder = path.substring(0, path.lastIndexOf("/") + 1);
			int folderID = db.getFolderID(curFolder);
			if (folderID ==-1){
				db.addFolder(curFolder, 0);
				folderID = db.getFolderID(curFolder);
			}

			// add picture in database
			db.addDLNAFile(path, path.substring(
					path.lastIndexOf('/') + 1), 1, 1, 
					folderID, DLNA_Path);
		}
	}	
	
	/**
	 * Reposts itself every second while any counter is above zero; once both are zero it hides the
	 * dialog, clears the progress state, stops secTimer and finishes.
	 */
	private Runnable finActivity = new Runnable() {
		
		public void run() {
			// Background threads change these volatile counters; they are read here on the UI
			// thread.
			if (scanInProgress > 0 || removeInProgress > 0) {
				mHandler.postDelayed(finActivity, 1000);
			} else {
				if(dialog != null) {
					dialog.hide();
					dialog = null;
				}
				curAdded = 0;
				_isActive = false;
				mHandler.removeCallbacks(secTimer);
				activity.finish();
			}
		}
	};
	
	/**
	 * Repeats every 500 ms until removed; a run with no dialog creates it, and later runs update
	 * its text.
	 */
	private Runnable secTimer = new Runnable() {
		
		@Override
		public void run() {
			activity.runOnUiThread(new Runnable() {
					public void run() {
						if (dialog == null) {
							activity.showDialog(DIALOG_PROGRESS);
						} else {
							dialog.setMessage(activity.getString(R.string.addingToDB, curFolder, curAdded));
						}							
					}
			});
			mHandler.postDelayed(secTimer, 500);
		}
	};
	
	/**
	 * Returns null for other ids or when inactive; the created dialog is also kept in the field so
	 * the timers and threads can change its message.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;
		if (id == DIALOG_PROGRESS && _isActive) {
			this.dialog = new ProgressDialog(this);
			this.dialog.setCancelable(false);
			this.dialog.setIndeterminate(true);
			dialog = this.dialog;
		}
		return dialog;
	}
	
	/**
	 * Clearing _isActive stops the worker loops at their next check; the pending handler callbacks
	 * are dropped.
	 */
	@Override
	protected void onDestroy() {
		_isActive = false;
		mHandler.removeCallbacks(finActivity);
		mHandler.removeCallbacks(secTimer);
		dialog =null;
		super.onDestroy();
	}
	
	/**
	 * Restores what onPause removed: shows the dialog again and restarts secTimer and the finish
	 * polling.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		_isActive = true;
		showDialog(DIALOG_PROGRESS);
		mHandler.postDelayed(secTimer, 1000);
		mHandler.postDelayed(finActivity, 1000);

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mHandler.removeCallbacks(secTimer);
		if (dialog != null) {
			// Drops the managed dialog so it is rebuilt through onCreateDialog after a resume.
			removeDialog(DIALOG_PROGRESS);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	};	
	// make locked screen rotation
	
	private void mLockScreenRotation(){
		// Stop the screen orientation changing during an event 
		int ver = 0;
		try{
		 // Build.VERSION.SDK is a string; if parsing fails, ver stays 0 and the fixed, non-sensor
		 // orientations are used.
		 ver = Integer.parseInt(Build.VERSION.SDK);
		}catch (NumberFormatException e)
		{
			e.printStackTrace();
		}
		
		// Only portrait and landscape are locked; any other value leaves the orientation
		// unchanged.
		switch (this.getResources().getConfiguration().orientation)
		{
		case Configuration.ORIENTATION_PORTRAIT:
			if(ver >= Build.VERSION_CODES.GINGERBREAD){
			    OrientationHelper orientationHelper = new OrientationHelper();
				orientationHelper.setPortraitOrientation(this);
			}else{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		    break;
		case Configuration.ORIENTATION_LANDSCAPE:
			if(ver >= Build.VERSION_CODES.GINGERBREAD){
			    OrientationHelper orientationHelper = new OrientationHelper();
				orientationHelper.setLandscapeOrientation(this);
			}else{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		    break;
		}

	}
	
	/**
	 * Holds the sensor-based constants, which are used only when the API level is at least
	 * GINGERBREAD; they still allow a 180-degree flip.
	 */
	class OrientationHelper {

		public void setPortraitOrientation(Activity a){
			a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		public void setLandscapeOrientation(Activity a){
			a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}	

}
