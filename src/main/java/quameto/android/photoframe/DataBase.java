/*
 * Stores the photo frame's catalogue in an SQLite database with three tables: folders with a check
 * flag, files with path, name, date, orientation, square and check flags, and server accounts.
 * DBAdapter is a lazily created singleton, and open() must succeed before anything else works.
 * Every data method first tests baseOpened and, when it is unset, returns false, -1, 0 or null, or
 * does nothing. updateGlobalCursor builds the shared globalCursor of checked file ids, filtered by
 * orientation and by local versus network paths, and either sorts it or fills rnd with a shuffled
 * list of positions. Folder and file trees are matched by path prefix with LIKE, so checking,
 * unchecking and removal act on every row under a path.
 */
package quameto.android.photoframe;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.Random;
import java.util.Vector;

public class DataBase {

	/**
	 * Names of tables and columns shared by the queries and by schema creation. The row id columns
	 * use their own names rather than BaseColumns' _ID, and the private constructor keeps the
	 * class from being instantiated.
	 */
	public static final class columns implements BaseColumns{
		private columns(){}
		
		public static final String TABLE_NAME_FOLDERS = "folders";
		public static final String FOLDER_ROW_ID = "foldID";
		public static final String COLUMN_NAME_FOLDERPATH = "folder_path";
		public static final String COLUMN_NAME_FOLDERCHECK = "folder_check";
		
		public static final String TABLE_NAME_FILES = "files";
		public static final String FILE_ROW_ID = "fileID";
		public static final String COLUMN_NAME_FILEPATH = "path";
		public static final String COLUMN_NAME_NAME = "name";
		public static final String COLUMN_NAME_DATE = "date";
		public static final String COLUMN_NAME_ORIENTATIONHOR = "orientHor";
		public static final String COLUMN_NAME_SQUARE = "square";
		public static final String COLUMN_NAME_FILECHECK = "file_check";
		/**
		 * Added to the files table by the version 2 upgrade; new databases get it directly from
		 * onCreate.
		 */
		public static final String COLUMN_NAME_DLNAPATH = "DLNA_Path";
		
		public static final String TABLE_NAME_SERVERS = "servers";
		public static final String SERVER_ROW_ID = "serverID";
		public static final String COLUMN_NAME_DISPLAYNAME = "displayname";
		public static final String COLUMN_NAME_SERVERURL = "serverurl";
		public static final String COLUMN_NAME_USERNAME = "username";
		public static final String COLUMN_NAME_USERPASSWORD = "userpassword";
	}
	
	public static class DBAdapter {
		/**
		 * Set by open() and cleared by close() or by a failed open. Every data method checks it
		 * before touching mDb.
		 */
		public boolean baseOpened;
		/**
		 * Holds only FILE_ROW_ID values of the current selection. It is closed and replaced on
		 * each updateGlobalCursor call, and close() and clear() also close it.
		 */
		public Cursor globalCursor;
		public int globalCursorCount = 0;
		public Random r = new Random();
		/**
		 * In random mode, a permutation of the positions 0 to globalCursorCount-1 of globalCursor.
		 * It is cleared and rebuilt only when the sort mode is random; otherwise it keeps its
		 * previous contents.
		 */
		public Vector<Integer> rnd = new Vector<Integer>();
		private static DBAdapter S_mInstance;
		
		
		/**
		 * Stored databases below this version go through onUpgrade, while a fresh install runs
		 * onCreate, which builds the version 3 schema directly.
		 */
		static final int DATABASE_VERSION = 3;
		static final String DATABASE_NAME = "PhotoFrameDB";

		private final Context mCtx;
		private DatabaseHelper mDbHelper;
		private SQLiteDatabase mDb;
		
		public DBAdapter(Context ctx) {
			mCtx = ctx;			
		}
		
		/**
		 * Creates the shared adapter on the first call only. Later calls return that adapter and
		 * ignore ctx, so the first context given is kept for the adapter's lifetime.
		 */
		public static DBAdapter getInstance(Context ctx)
		{
			if (S_mInstance == null)
				S_mInstance = new DBAdapter(ctx);
			return S_mInstance;			
		}
		
		/**
		 * Returns null until getInstance(Context) has been called once.
		 */
		public static DBAdapter getInstance()
		{
			return S_mInstance;			
		}
		
		/**
		 * Returns null instead of throwing when opening fails, and baseOpened then stays false.
		 * Repeated calls reuse the existing helper and database, and reopen it after close().
		 */
		public DBAdapter open() throws SQLException {
			try {
				if (mDbHelper == null)
					mDbHelper = new DatabaseHelper(mCtx);
				// After close() the helper has closed mDb, but the field still refers to it, so
				// isOpen() decides whether a new handle is fetched.
				if (mDb == null || !mDb.isOpen())
					mDb = mDbHelper.getWritableDatabase();
				baseOpened = true;
			}
			catch (Exception e) {
				baseOpened = false;
				e.printStackTrace();
				return null;
			}
			return this;
		}

		public void close() {
			if (baseOpened == true)
			{
				if (globalCursor != null)
					globalCursor.close();
				// Closing the helper closes mDb; the helper object itself is kept and reused by
				// the next open().
				mDbHelper.close();
				baseOpened = false;
			}
		}

		public boolean updateGlobalCursor(boolean checkOrientation, boolean curHorOrientation, int sortMode, boolean netEnable)
		{		
			if (baseOpened == false) return false;
			
			boolean random = false;
			
			if (globalCursor != null) globalCursor.close();

			// Each filter string begins with AND so it can be appended to the check = 1 clause; an
			// empty string adds nothing.
			String orientation = "";
			String net = "";
			String sort = null;
			String[] sortColumns = {columns.COLUMN_NAME_FILEPATH, columns.COLUMN_NAME_NAME, columns.COLUMN_NAME_DATE};
			// local files only: their paths start with "/"
			if (!netEnable)
				net = " AND " + columns.COLUMN_NAME_FILEPATH + " LIKE \"/%\"";
			
			// Keeps files that match the current orientation, plus any square file. A row whose
			// orientHor is NULL, as addDLNAFile leaves it, passes only when square is 1.
			if (checkOrientation)
				orientation = " AND ("+columns.COLUMN_NAME_ORIENTATIONHOR+(curHorOrientation ? " = 1" : " = 0")+" OR "+columns.COLUMN_NAME_SQUARE+" = 1 )";
			// Modes 1 to 3 sort by path, name or date ascending and 5 to 7 the same descending.
			// Modes 4 and 8 leave the order unsorted and shuffle it afterwards. Any other value
			// leaves sort null, so SQLite returns rows in no guaranteed order.
			switch (sortMode)
			{
			case 1:
			case 2:
			case 3:
				// Example: mode 2 gives index (2 - 1) % 4 = 1, so the sort is name ASC.
				sort = sortColumns[(sortMode - 1) % 4] + " ASC";
				break;
			case 4:
			case 8:
				random = true;
				break;
			case 5:
			case 6:
			case 7:
				// The modulo maps modes 5, 6 and 7 to indexes 0, 1 and 2. For mode 7, (7 - 1) % 4
				// = 2, so the sort is date DESC.
				sort = sortColumns[(sortMode - 1) % 4] + " DESC";
				break;
			default:
				break;
			}
			
			// lite version: only the first 20 checked network files stay checked
			if (D.LITE && netEnable)
			{
				// Network rows are those whose path does not start with /, the opposite of the net
				// filter above.
				String selectionLite = " AND " + columns.COLUMN_NAME_FILEPATH + " NOT LIKE \"/%\""; 
				String sort1 = columns.FILE_ROW_ID + " ASC";
				
				String[] projection=new String[] {
						columns.FILE_ROW_ID
				};
				
				// Fetches the ids of checked network files in the current orientation, lowest id
				// first, so the 20 lowest ids are the ones kept.
				Cursor mCursor = mDb.query(columns.TABLE_NAME_FILES, projection,
								columns.COLUMN_NAME_FILECHECK + " = 1" + orientation + selectionLite, null, 
								null, null, sort1);
				if (mCursor != null)
				{
					int dbsize = mCursor.getCount();
					if (dbsize > 20)
					{
						// Position 19 is the 20th row. With 25 matches, the 5 rows after it have
						// larger ids and get unchecked.
						mCursor.moveToPosition(19);
						long id = mCursor.getLong(mCursor.getColumnIndex(columns.FILE_ROW_ID));
						mCursor.close();
						
						ContentValues cv = new ContentValues();
						cv.put(columns.COLUMN_NAME_FILECHECK, 0);
						// This clause leaves out the orientation filter, so it also unchecks
						// checked network files of the other orientation whose id is above the
						// cut-off.
						String q = columns.FILE_ROW_ID+" > "+id+selectionLite+" AND "+columns.COLUMN_NAME_FILECHECK+"=1";
						mDb.update(columns.TABLE_NAME_FILES, cv, q, null);
					}
					else mCursor.close();
				}
			}
			
			
			String[] projection=new String[] {
					columns.FILE_ROW_ID
			};

			// Uses the selection built above. In random mode sort stays null, so the display order
			// there comes only from rnd.
			globalCursor = mDb.query(columns.TABLE_NAME_FILES, projection, columns.COLUMN_NAME_FILECHECK + " = 1" + orientation + net, null, 
									null, null, sort);
			
			

			if (globalCursor == null)
				return false;
			// On an empty result moveToFirst leaves the cursor before any row, and
			// globalCursorCount becomes 0.
			globalCursor.moveToFirst();
			globalCursorCount = globalCursor.getCount();
			
			// random mode: shuffled order of cursor positions
			if (random)
			{
				Vector<Integer> av = new Vector<Integer>();
				rnd.clear(); 
				for (int i=0; i<globalCursorCount; i++)
					av.add(i);
				
				if (av.size() > 0)
				{
					do
					{
						// Draws a random remaining position and removes it, so each position
						// appears exactly once. With 3 rows, draws of 2, 0 and 0 give rnd = 2, 0,
						// 1.
						int idx = r.nextInt(av.size());
						rnd.add(av.elementAt(idx));
						av.removeElementAt(idx);
					}while (av.size() > 0);
				}
			}
			
			return true;
		}

		/**
		 * Each int equal to -1 and each null string leaves its column out of the insert, so that
		 * column stays NULL. Returns the new row id, or -1 when the database is not open or the
		 * insert fails.
		 */
		public long addFile(String filepath, String name, String date, int orientatationhor, int iSquare, int isChecked, int folderID){

			if(baseOpened == false) return -1;
			ContentValues initialValues = new ContentValues();
			if(filepath != null)
				initialValues.put(columns.COLUMN_NAME_FILEPATH, filepath);
			if(name != null)
				initialValues.put(columns.COLUMN_NAME_NAME, name);
			if(date != null)
				initialValues.put(columns.COLUMN_NAME_DATE, date);
			if(orientatationhor != -1)
				initialValues.put(columns.COLUMN_NAME_ORIENTATIONHOR, orientatationhor);
			if(iSquare != -1)
				initialValues.put(columns.COLUMN_NAME_SQUARE, iSquare);
			if(isChecked != -1)
				initialValues.put(columns.COLUMN_NAME_FILECHECK, isChecked);
			if(folderID != -1)
				initialValues.put(columns.FOLDER_ROW_ID, folderID);

			return mDb.insert(columns.TABLE_NAME_FILES, null, initialValues);
		}
		
		/**
		 * A serverID other than -1 deletes that row first and then inserts a new one. An edit is
		 * therefore a delete plus an insert, and the returned id is whatever the insert assigns.
		 */
		public long saveServer(int serverID, String name, String server, String username, String password)
		{
			if(baseOpened == false) return -1;
			ContentValues cv = new ContentValues();
			if (serverID != -1)
				this.removeAccount(serverID);
			if (name != null)
				cv.put(columns.COLUMN_NAME_DISPLAYNAME, name);
			if (server != null)
				cv.put(columns.COLUMN_NAME_SERVERURL, server);
			if (username != null)
				cv.put(columns.COLUMN_NAME_USERNAME, username);
			if (password != null)
				cv.put(columns.COLUMN_NAME_USERPASSWORD, password);
			return mDb.insert(columns.TABLE_NAME_SERVERS, null, cv);
		}

		/**
		 * Works like addFile, but date and orientation are never set and stay NULL, and the DLNA
		 * path is stored as well.
		 */
		public long addDLNAFile(String filepath, String name, int iSquare, int isChecked, int folderID, String dlna_path){

			if(baseOpened == false) return -1;
			ContentValues initialValues = new ContentValues();
			if(filepath != null)
				initialValues.put(columns.COLUMN_NAME_FILEPATH, filepath);
			if(name != null)
				initialValues.put(columns.COLUMN_NAME_NAME, name);
			if(iSquare != -1)
				initialValues.put(columns.COLUMN_NAME_SQUARE, iSquare);
			if(isChecked != -1)
				initialValues.put(columns.COLUMN_NAME_FILECHECK, isChecked);
			if(folderID != -1)
				initialValues.put(columns.FOLDER_ROW_ID, folderID);
			if (dlna_path != null)
				initialValues.put(columns.COLUMN_NAME_DLNAPATH, dlna_path);

			return mDb.insert(columns.TABLE_NAME_FILES, null, initialValues);
		}
		
		/**
		 * Inserts a folder only when no row has exactly this path. Otherwise it passes ischecked
		 * unchanged to setFolderChecked for the existing row.
		 */
		public void addFolder(String path, int ischecked)
		{
			if (baseOpened == false) return;
			
			if (getFolderID(path) < 0)
			{
				ContentValues initialValues = new ContentValues();
				if(path != null)
					initialValues.put(columns.COLUMN_NAME_FOLDERPATH, path);
				if(ischecked != -1)
					initialValues.put(columns.COLUMN_NAME_FOLDERCHECK, ischecked);
				
				mDb.insert(columns.TABLE_NAME_FOLDERS, null, initialValues);
			}else
				setFolderChecked(path, ischecked);
		}

		public boolean removeFile(long rowId){
			if(baseOpened == false) return false;
			// rowId is a long, so concatenating it into the clause needs no quoting. Returns true
			// when at least one row was deleted.
			return mDb.delete(columns.TABLE_NAME_FILES, columns.FILE_ROW_ID + "=" + rowId, null) > 0;
		}
		
		public boolean removeFile(String path){
			if(baseOpened == false) return false;
			return mDb.delete(columns.TABLE_NAME_FILES, columns.COLUMN_NAME_FILEPATH + "=?", new String[] {String.valueOf(path)}) > 0;
		}

		public boolean removeFiles(String path){
			if(baseOpened == false) return false;
			// This is a prefix match: removing "/a/b" also removes files under "/a/bc". LIKE also
			// treats _ and % inside the path as wildcards and matches ASCII letters
			// case-insensitively.
			String d = path + "%";
			return mDb.delete(columns.TABLE_NAME_FILES, columns.COLUMN_NAME_FILEPATH + " LIKE ?", new String[] {d}) > 0;
		}
		
		public boolean removeFolders(String path)
		{
			if(baseOpened == false) return false;
			String d = path + "%";
			// Applies the same prefix rule as removeFiles to folder rows.
			return mDb.delete(columns.TABLE_NAME_FOLDERS, columns.COLUMN_NAME_FOLDERPATH + " LIKE ?", new String[] {d}) > 0;
		}
		
		public boolean removeFolder(String path)
		{
			if(baseOpened == false) return false;
			return mDb.delete(columns.TABLE_NAME_FOLDERS, columns.COLUMN_NAME_FOLDERPATH + "=?", new String[] {String.valueOf(path)}) > 0;
		}
		
		public boolean removeFolder(long rowId)
		{
			if(baseOpened == false) return false;
			return mDb.delete(columns.TABLE_NAME_FOLDERS, columns.FOLDER_ROW_ID + "=" + rowId, null) > 0;
		}
		
		/**
		 * Deletes one server row; saveServer also uses it to replace an entry.
		 */
		public boolean removeAccount(long rowId)
		{
			if(baseOpened == false) return false;
			return mDb.delete(columns.TABLE_NAME_SERVERS, columns.SERVER_ROW_ID + "=" + rowId, null) > 0;
		}

		public Cursor fetchFile(long rowId) throws SQLException {
			Cursor mCursor = null;
			if(baseOpened == true)
			{
				// A query on the primary key yields at most one row. The cursor is placed on that
				// row when it exists, and the caller must close it.
				mCursor = mDb.query(true, columns.TABLE_NAME_FILES, new String[] {
						columns.FILE_ROW_ID,
						columns.COLUMN_NAME_FILEPATH, columns.COLUMN_NAME_NAME, columns.COLUMN_NAME_DATE,
						columns.COLUMN_NAME_ORIENTATIONHOR, columns.COLUMN_NAME_SQUARE, columns.COLUMN_NAME_FILECHECK,
						columns.COLUMN_NAME_DLNAPATH}, columns.FILE_ROW_ID + "=" + rowId,
						null, null, null, null, null);
				if (mCursor != null && mCursor.getCount() > 0)
					mCursor.moveToFirst();
			}
			return mCursor;
		}	
		
		public Cursor fetchCheckedFile(long rowId) throws SQLException {
			Cursor mCursor = null;
			if(baseOpened == true)
			{
				// Returns an empty cursor, not null, when the row exists but is unchecked.
				mCursor = mDb.query(true, columns.TABLE_NAME_FILES, new String[] {
						columns.FILE_ROW_ID,
						columns.COLUMN_NAME_FILEPATH, columns.COLUMN_NAME_NAME, columns.COLUMN_NAME_DATE,
						columns.COLUMN_NAME_ORIENTATIONHOR, columns.COLUMN_NAME_SQUARE, columns.COLUMN_NAME_FILECHECK,
						columns.COLUMN_NAME_DLNAPATH
						}, columns.FILE_ROW_ID + "=" + rowId + " AND " + columns.COLUMN_NAME_FILECHECK + "=1",
						null, null, null, null, null);
				if (mCursor != null && mCursor.getCount() > 0)
					mCursor.moveToFirst();
			}
			return mCursor;
		}

		public Cursor fetchFilesByFolder(String path) throws SQLException {
			Cursor mCursor = null;
			if(baseOpened == true)
			{
				String d = path + "%";
				// Unlike the two fetches above, this leaves the cursor before the first row, so
				// callers must move it themselves.
				mCursor = mDb.query(true, columns.TABLE_NAME_FILES, new String[] {
						columns.FILE_ROW_ID,
						columns.COLUMN_NAME_FILEPATH, columns.COLUMN_NAME_NAME, columns.COLUMN_NAME_DATE,
						columns.COLUMN_NAME_ORIENTATIONHOR, columns.COLUMN_NAME_SQUARE, columns.COLUMN_NAME_FILECHECK,
						columns.COLUMN_NAME_DLNAPATH
				}, columns.COLUMN_NAME_FILEPATH + " LIKE ?",
				new String[] {d}, null, null, null, null);
			}
			return mCursor;
		}
		
		public Cursor fetchFoldersByFolder(String path) throws SQLException {
			Cursor mCursor = null;
			if(baseOpened == true)
			{
				String d = path + "%";
				mCursor = mDb.query(true, columns.TABLE_NAME_FOLDERS, new String[] {
						columns.FOLDER_ROW_ID,
						columns.COLUMN_NAME_FOLDERPATH
						}, columns.COLUMN_NAME_FOLDERPATH + " LIKE ?",
						new String[] {d}, null, null, null, null);
				// Moves to the first row without checking the count; when nothing matches, the
				// cursor stays before the first row.
				mCursor.moveToFirst();
			}
			return mCursor;
		}
		
		public int getFolderID(String folder) throws SQLException {
			int id = -1;
			if(baseOpened == true)
			{	
				// String.valueOf turns a null folder into the text "null", which is then looked up
				// as a path. Returns -1 when no row matches or the database is not open, and takes
				// the first row's id if several rows share the path.
				Cursor c = mDb.query(true, columns.TABLE_NAME_FOLDERS, new String[] {
						columns.FOLDER_ROW_ID,
						columns.COLUMN_NAME_FOLDERPATH
						}, columns.COLUMN_NAME_FOLDERPATH + "=?",
						new String[] {String.valueOf(folder)}, null, null, null, null);
				if (c != null && c.getCount() > 0)
				{
					c.moveToFirst();
					id = c.getInt(c.getColumnIndex(columns.FOLDER_ROW_ID));
					c.close();
				}
				else
					c.close();
			}
			return id;
		}
		
		
		public boolean isPathExists(String path)
		{
			if(baseOpened == true)
			{
				boolean r = false;
				Cursor mCursor = mDb.query(true, columns.TABLE_NAME_FILES, new String[] {
						columns.FILE_ROW_ID}, columns.COLUMN_NAME_FILEPATH + "=?", new String[] {String.valueOf(path)},
						null, null, null, null);
				
				if (mCursor != null && mCursor.getCount() > 0)
					r = true;
				mCursor.close();
				
				return r;
			}
			return false;
		}
		
		public boolean isFileChecked(String path)
		{
			if(baseOpened == true)
			{
				boolean r = false;
				Cursor mCursor = mDb.query(true, columns.TABLE_NAME_FILES, new String[] {
						columns.FILE_ROW_ID}, columns.COLUMN_NAME_FILEPATH + "=? AND " + columns.COLUMN_NAME_FILECHECK + "=1", new String[] {String.valueOf(path)},
						null, null, null, null);
				
				if (mCursor != null && mCursor.getCount() > 0)
					r = true;
				mCursor.close();
				
				return r;
			}
			return false;
		}
		
		public boolean isFolderChecked(String path)
		{
			if(baseOpened == true)
			{
				boolean r = false;
				// The limit "1" stops after the first matching folder, since only presence is
				// tested.
				Cursor mCursor = mDb.query(true, columns.TABLE_NAME_FOLDERS, new String[] {
						columns.FOLDER_ROW_ID},
						columns.COLUMN_NAME_FOLDERPATH + " = ? AND " + columns.COLUMN_NAME_FOLDERCHECK + "=1",
						new String[] {String.valueOf(path)}, null, null, null, "1");
				
				if (mCursor != null && mCursor.getCount() > 0)
					r = true;
				mCursor.close();
				
				return r;
			}
			return false;
		}
		
		/**
		 * Updates every file row with exactly this path and returns true if at least one row
		 * changed.
		 */
		public boolean setFileChecked(String path, int val)
		{
			if(baseOpened == true)
			{
				boolean r = false;
				ContentValues cv = new ContentValues();
				cv.put(columns.COLUMN_NAME_FILECHECK, val);
				r = mDb.update(columns.TABLE_NAME_FILES, cv,
						columns.COLUMN_NAME_FILEPATH + " = ?", new String[] {String.valueOf(path)}) > 0;
				return r;
			}
			return false;
		}
		
		public boolean setFolderChecked(String path, int val)
		{
			if(baseOpened == true)
			{
				boolean r = false;
				ContentValues cv = new ContentValues();
				cv.put(columns.COLUMN_NAME_FOLDERCHECK, val);
				r = mDb.update(columns.TABLE_NAME_FOLDERS, cv,
						columns.COLUMN_NAME_FOLDERPATH + " = ?", new String[] {String.valueOf(path)}) > 0;
				return r;
			}
			return false;
		}

		/**
		 * Unchecks the folder itself and every file and folder whose path starts with path. Rows
		 * already at 0 or NULL are left alone.
		 */
		public void uncheckTree(String path)
		{
			if(baseOpened == true)
			{
				String d = path + "%";
				
				ContentValues cv = new ContentValues();
				cv.put(columns.COLUMN_NAME_FILECHECK, 0);
				String q = columns.COLUMN_NAME_FILEPATH + " LIKE ? AND " + columns.COLUMN_NAME_FILECHECK + "=1";
				mDb.update(columns.TABLE_NAME_FILES, cv, q, new String[] {d});
				
				cv = new ContentValues();
				cv.put(columns.COLUMN_NAME_FOLDERCHECK, 0);
				q = columns.COLUMN_NAME_FOLDERPATH + " LIKE ? AND " + columns.COLUMN_NAME_FOLDERCHECK + "=1";
				mDb.update(columns.TABLE_NAME_FOLDERS, cv, q, new String[] {d});
			}
		}
		
		/**
		 * Returns false and changes nothing unless a folder row with exactly this path exists. It
		 * then sets the flag to 1 only on rows under the prefix that hold 0, so NULL flags stay
		 * NULL.
		 */
		public boolean checkTree(String path)
		{
			if(baseOpened == true)
			{
				if (getFolderID(path) < 0)
					return false;
				
				String d = path + "%";
				
				ContentValues cv = new ContentValues();
				cv.put(columns.COLUMN_NAME_FILECHECK, 1);
				String q = columns.COLUMN_NAME_FILEPATH + " LIKE ? AND " + columns.COLUMN_NAME_FILECHECK + "=0";
				mDb.update(columns.TABLE_NAME_FILES, cv, q, new String[] {d});
				
				cv = new ContentValues();
				cv.put(columns.COLUMN_NAME_FOLDERCHECK, 1);
				q = columns.COLUMN_NAME_FOLDERPATH + " LIKE ? AND " + columns.COLUMN_NAME_FOLDERCHECK + "=0";
				mDb.update(columns.TABLE_NAME_FOLDERS, cv, q, new String[] {d});
				
				return true;
			}
			return false;
		}

		
		public void clear()
		{
			// Empties files and folders but keeps servers. globalCursor is closed but not set to
			// null, and globalCursorCount keeps its old value until the next updateGlobalCursor.
			if(baseOpened == false) return;
			
			if (globalCursor!=null)
				globalCursor.close();
			mDb.delete(columns.TABLE_NAME_FILES, null, null);
			mDb.delete(columns.TABLE_NAME_FOLDERS, null, null);
			PhotoFrame.dbSize = 0;
		}
		
		public int size()
		{
			if(baseOpened == true)
			{
				Cursor mCursor = null;
				try{
				// COUNT(*) returns a single row, so the total is read from column 0 of that row.
				// The method returns 0 when the database is not open or no cursor is produced.
				mCursor = mDb.rawQuery("SELECT COUNT (*) FROM files", null);
				}catch (NullPointerException e)
				{
					e.printStackTrace();
				}
				if (mCursor != null && mCursor.getCount() != 0)
				{
					mCursor.moveToFirst();
					int res = mCursor.getInt(0);
					mCursor.close();
					return res;
				}
			}
			return 0;
		}
		
		public int sizeChecked()
		{
			if(baseOpened == true)
			{
				Cursor mCursor = null;
				try{
					// Counts by fetching every checked id and taking the cursor size; DISTINCT on
					// the primary key removes no rows.
					mCursor = mDb.query(true, columns.TABLE_NAME_FILES, new String [] {columns.FILE_ROW_ID}, columns.COLUMN_NAME_FILECHECK + "=1", null, null, null, null, null);
				}catch (NullPointerException e)
				{
					e.printStackTrace();
				}
				if (mCursor != null)
				{
					int res = mCursor.getCount();
					mCursor.close();
					return res;
				}
			}
			return 0;
		}
		
		public Cursor fetchAllServers() {
			Cursor mCursor = null;
			if (baseOpened == true) {
				try {
			// Returns every server row, including the stored password column. The cursor is
			// unpositioned and the caller must close it; the method returns null when the database
			// is not open.
			mCursor = mDb.query(true, columns.TABLE_NAME_SERVERS, new String[] {
					columns.SERVER_ROW_ID, columns.COLUMN_NAME_DISPLAYNAME, columns.COLUMN_NAME_SERVERURL, 
					columns.COLUMN_NAME_USERNAME, columns.COLUMN_NAME_USERPASSWORD
				}, null,
				null, null, null, null, null);
			}catch (NullPointerException e)
			{e.printStackTrace();}
			} 
			return mCursor;
		}
		
		public Cursor getServerByID(int id) {
			Cursor mCursor = null;
			if (baseOpened == true) {
				try {
			// id is an int concatenated into the clause, and at most one row can match the primary
			// key.
			mCursor = mDb.query(true, columns.TABLE_NAME_SERVERS, new String[] {
					columns.SERVER_ROW_ID, columns.COLUMN_NAME_DISPLAYNAME, columns.COLUMN_NAME_SERVERURL, 
					columns.COLUMN_NAME_USERNAME, columns.COLUMN_NAME_USERPASSWORD
				}, columns.SERVER_ROW_ID + "=" + id,
				null, null, null, null, null);
			}catch (NullPointerException e)
			{e.printStackTrace();}
			} 
			return mCursor;
		}
		
		
		
		
		/**
		 * As an inner class of DBAdapter it reads DATABASE_NAME and DATABASE_VERSION.
		 * SQLiteOpenHelper runs onCreate or onUpgrade from the getWritableDatabase() call in
		 * open().
		 */
		private class DatabaseHelper extends SQLiteOpenHelper {
			
			DatabaseHelper(Context context) {
				super(context, DATABASE_NAME, null, DATABASE_VERSION);
			}
			
			public boolean upgradeToVersion2(SQLiteDatabase db) {
				String sql = "ALTER TABLE " + columns.TABLE_NAME_FILES +
						" ADD COLUMN " + columns.COLUMN_NAME_DLNAPATH + " TEXT;";
					// Adds the DLNA path column to a version 1 files table.
					db.execSQL(sql);
				return true;
			}
			
			public boolean upgradeToVersion3(SQLiteDatabase db) {
				String sql = "CREATE TABLE " + columns.TABLE_NAME_SERVERS + " ("
						+ columns.SERVER_ROW_ID + " INTEGER PRIMARY KEY," + columns.COLUMN_NAME_DISPLAYNAME
						+ " TEXT," + columns.COLUMN_NAME_SERVERURL + " TEXT," + columns.COLUMN_NAME_USERNAME + " TEXT,"
						+ columns.COLUMN_NAME_USERPASSWORD
						+ " TEXT);";
				// Creates the servers table and its display name index, the same ones onCreate
				// builds.
				db.execSQL(sql);
				sql = "CREATE INDEX serverindex ON " + columns.TABLE_NAME_SERVERS + "(" + columns.COLUMN_NAME_DISPLAYNAME + ")";
				db.execSQL(sql);
				return true;
			}
			
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Builds the full version 3 schema in one step, so a fresh database never runs the
				// upgrade methods.
				db.execSQL("CREATE TABLE " + columns.TABLE_NAME_FOLDERS + " ("
						+ columns.FOLDER_ROW_ID + " INTEGER PRIMARY KEY," + columns.COLUMN_NAME_FOLDERPATH
						+ " TEXT," + columns.COLUMN_NAME_FOLDERCHECK + " INTEGER" + ");");
				db.execSQL("CREATE INDEX folderpathindex ON " + columns.TABLE_NAME_FOLDERS + "(" + columns.COLUMN_NAME_FOLDERPATH + ")");
				db.execSQL("CREATE TABLE " + columns.TABLE_NAME_SERVERS + " ("
						+ columns.SERVER_ROW_ID + " INTEGER PRIMARY KEY," + columns.COLUMN_NAME_DISPLAYNAME
						+ " TEXT," + columns.COLUMN_NAME_SERVERURL + " TEXT," + columns.COLUMN_NAME_USERNAME + " TEXT,"
						+ columns.COLUMN_NAME_USERPASSWORD
						+ " TEXT);");
				db.execSQL("CREATE INDEX serverindex ON " + columns.TABLE_NAME_SERVERS + "(" + columns.COLUMN_NAME_DISPLAYNAME + ")");
				db.execSQL("CREATE TABLE " + columns.TABLE_NAME_FILES + " ("
						+ columns.FILE_ROW_ID + " INTEGER PRIMARY KEY," + columns.FOLDER_ROW_ID + " INTEGER,"
						+ columns.COLUMN_NAME_FILEPATH + " TEXT,"
						+ columns.COLUMN_NAME_NAME + " TEXT," + columns.COLUMN_NAME_DATE + " TEXT," + 
						columns.COLUMN_NAME_ORIENTATIONHOR + " INTEGER," + columns.COLUMN_NAME_SQUARE + " INTEGER," +
						columns.COLUMN_NAME_FILECHECK + " INTEGER," + columns.COLUMN_NAME_DLNAPATH + " INTEGER" + ");");
				// Index names are built from column names, giving nameindex, dateindex and
				// pathindex.
				db.execSQL("CREATE INDEX " + columns.COLUMN_NAME_NAME + "index ON " + columns.TABLE_NAME_FILES + "(" + columns.COLUMN_NAME_NAME + ")");
				db.execSQL("CREATE INDEX " + columns.COLUMN_NAME_DATE + "index ON " + columns.TABLE_NAME_FILES + "(" + columns.COLUMN_NAME_DATE + ")");
				db.execSQL("CREATE INDEX " + columns.COLUMN_NAME_FILEPATH + "index ON " + columns.TABLE_NAME_FILES + "(" + columns.COLUMN_NAME_FILEPATH + ")");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				if (newVersion > oldVersion)
				{
					db.beginTransaction();
					// There is no break between the cases: from version 1 both upgrades run in
					// order, and from version 2 only the second runs.
					switch (oldVersion)
					{
					case 1:
						upgradeToVersion2(db);
					case 2:
						upgradeToVersion3(db);
					}
					// Marking the transaction successful lets endTransaction commit all the
					// upgrade steps together.
					db.setTransactionSuccessful();
					db.endTransaction();
				}else{
					db.execSQL("DROP TABLE IF EXISTS " + columns.TABLE_NAME_FILES);
					onCreate(db);
				}
			}
		}
	}
}
