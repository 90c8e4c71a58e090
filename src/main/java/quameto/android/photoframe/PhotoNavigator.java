/*
 * Steps through the picture list held by the database adapter's shared cursor and loads the
 * selected picture off the UI thread. The current position lives in SharedPreferences, so GoBack,
 * GoForward and tryCurrent only adjust and store it, then start a ShowFilesTask unless one is
 * already running. The task reads the stored position, resolves the file row and downloads a
 * network picture when enabled. It builds the bitmap with PhotoFramePicture, and onPostExecute
 * hands it to the OnReadyListener. Outcomes are reported through the static errorStatus code.
 */
package quameto.android.photoframe;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Random;

public class PhotoNavigator {
	static int OK = 0;
	static int filesMissing = 1;
	static int fileOrMissing = 2;
	static int fileBroken = 3;
	static int outOfVector = 4;
	static int busy = 5;

	/**
	 * Static and written both from the UI thread and from the background task; holds one of the
	 * codes above.
	 */
	static int errorStatus;
	/**
	 * Non-null while a load runs; onPostExecute clears it, which lets the next navigation call
	 * start a new task.
	 */
	ShowFilesTask task;

	static boolean DLNAEnabled;

	static String filePath = "";

	protected OnReadyListener mOnReadyListener;

	Random random;

	public PhotoNavigator() {
		task = null;
		random = new Random();
	}

	private void storeIndex(int index) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PhotoFrame.ctx);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(getIndexTitle(), index);
		editor.commit();
	}

	private int getIndex() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PhotoFrame.ctx);
		return sp.getInt(getIndexTitle(), 0);
	}

	/**
	 * With orientation checking on, landscape and portrait screens keep separate positions under
	 * their own keys.
	 */
	private String getIndexTitle() {
		String indexTitle;
		if (PhotoFrame.checkOrient)
			indexTitle = (PhotoFrame.screenOrHor) ? "horIndex" : "vertIndex";
		else
			indexTitle = "storedIndex";
		return indexTitle;
	}

	public boolean GoBack() {
		boolean switched = false;
		DataBase.DBAdapter db = DataBase.DBAdapter.getInstance();
		int position = getIndex();

		errorStatus = OK;
		if (db.globalCursor == null) {
			errorStatus = filesMissing;
		} else {
			// Wraps from the first entry to the last. If a task is already running, no new one
			// starts, and the stored position is used by whichever load next reads it.
			if (--position < 0) {
				position = db.globalCursorCount - 1;
			}
			storeIndex(position);
			if (task == null) {
				task = new ShowFilesTask();
				task.execute();
			}
			switched = true;
		}

		return switched;
	}

	public boolean GoForward() {
		boolean switched = false;
		DataBase.DBAdapter db = DataBase.DBAdapter.getInstance();
		int position = getIndex();

		errorStatus = OK;
		if (db.globalCursor == null) {
			errorStatus = filesMissing;
		} else {
			if (++position >= db.globalCursorCount) {
				position = 0;
			}
			storeIndex(position);
			if (task == null) {
				task = new ShowFilesTask();
				task.execute();
			}
			switched = true;
		}

		return switched;
	}

	public boolean tryCurrent() {
		boolean tried = false;
		DataBase.DBAdapter db = DataBase.DBAdapter.getInstance();
		int position = getIndex();

		errorStatus = OK;
		if (db.globalCursor == null) {
			errorStatus = filesMissing;
		} else {
			// A stored position at or past the end of the list resets to 0 and is saved.
			if (position >= db.globalCursorCount) {
				position = 0;
				storeIndex(position);
			}
			if (task == null) {
				task = new ShowFilesTask();
				task.execute();
			}
			tried = true;
		}

		return tried;
	}

	public void setOnReadyListener(OnReadyListener r) {
		mOnReadyListener = r;
	}

	private class ShowFilesTask extends AsyncTask<Bitmap, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(Bitmap... params) {
			Bitmap b = null;

			// The static PhotoFrame.busy flag lets only one load through at a time; it is set here
			// and cleared in onPostExecute.
			if (!PhotoFrame.busy && PhotoFrame._isActive) {
				final PhotoFramePicture p;
				DataBase.DBAdapter db = PhotoFrame.db;

				errorStatus = OK;
				PhotoFrame.busy = true;
				p = new PhotoFramePicture();

				int position = getIndex();
				// An empty list or a stored position at or past the count yields outOfVector.
				if (db.globalCursorCount > 0 && db.globalCursorCount > position) {
					// in random order the stored index points into the shuffled list
					final int pos = ((PhotoFrame.sortMode & 0xf3) > 0) ? position : db.rnd.elementAt(position);
					db.globalCursor.moveToPosition(pos);
					long nextFileId = db.globalCursor.getLong(db.globalCursor.getColumnIndex("fileID"));
					Cursor nextFile = db.fetchFile(nextFileId);
					if (nextFile != null && nextFile.getCount() > 0) {
						String uri = nextFile.getString(nextFile.getColumnIndex("DLNA_Path"));
						// Network entries need a DLNA_Path longer than two characters. The
						// download runs on its own thread and this task waits at most
						// pictureChangeInterval milliseconds for it; the callback sets the picture
						// path only when the download reports no errors.
						if (DLNAEnabled && uri != null && uri.length() > 2) {
							p.setNetPath(nextFile.getString(nextFile.getColumnIndex("path")));
							final DownloadFile download = new DownloadFile(PhotoFrame.ctx, "picture.jpg", uri);
							download.setOnReadyListener(new DownloadFile.OnReadyListener() {

								@Override
								public void onReady() {
									if (!download.errors())
										p.setPath(PhotoFrame.ctx.getFilesDir().getPath() + "/picture.jpg");
								}
							});
							download.start();
							try {
								download.join(PhotoFrame.pictureChangeInterval);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						else {
							p.setPath(nextFile.getString(nextFile.getColumnIndex("path")));
						}
					}
					if (nextFile != null)
						nextFile.close();
					try {
						b = p.processSelectedPicture();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// The network path is preferred for display, since every downloaded picture is
					// stored under the same local file name.
					filePath = p.getNetPath();
					if (filePath == null) {
						filePath = p.getPath();
					}
					// A null bitmap counts as broken unless the picture step reported busy; every
					// other outcome, including a null bitmap after a busy report, ends as OK.
					if ((errorStatus != busy) && b == null)
						errorStatus = fileBroken;
					else
						errorStatus = OK;
				} else {
					errorStatus = outOfVector;
				}
			} else {
				errorStatus = busy;
			}
			return b;
		}

		/**
		 * Runs on the UI thread and always calls the listener, even with a null bitmap, so
		 * setOnReadyListener must be called before any navigation.
		 */
		protected void onPostExecute(Bitmap b) {
			mOnReadyListener.onReady(b);

			PhotoFrame.busy = false;
			task.cancel(true);
			task = null;
			System.gc();
		}
	}

	/**
	 * Prefers DLNA_Path when it is longer than two characters and parses as a URI. Otherwise, or
	 * on any exception, it falls back to the path column, and it returns null if both fail.
	 */
	private File getFileFromCursor(Cursor c) {
		File test = null;
		try {
			String URIString = c.getString(c.getColumnIndex("DLNA_Path"));
			if (URIString != null && URIString.length() > 2) {
				new URI(URIString);
				test = new File(URIString);
				return test;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			test = new File(c.getString(c.getColumnIndex("path")));
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		return test;
	}

	public interface OnReadyListener {
		void onReady(Bitmap nextImage);
	}
}
