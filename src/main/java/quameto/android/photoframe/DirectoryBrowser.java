/*
 * Lets the user walk the filesystem, listing only folders and image files, and tick entries to
 * mark them in the shared photo database. Each listing runs on a background thread behind a
 * progress dialog, then the getFiles runnable builds a fresh adapter from the shared files array.
 * currentPath, files and the wait flag tie the listing thread, the item click handler and
 * directoryUp together. Ticking an image either re-checks its database row or reads its EXIF date,
 * size and orientation and inserts it. Ticking a folder marks its tree or hands the folder to
 * FS2DBBridge.
 */
package quameto.android.photoframe;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifDirectory;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DirectoryBrowser extends Activity {
	public DataBase.DBAdapter db;
	
    final int CONTEXTMENU_ADD = 1;
    
	/**
	 * Holds an absolute path with no trailing slash, except the root, which is "/"; directoryUp
	 * relies on this when it cuts at the last '/'.
	 */
	private String currentPath = "/";
	/**
	 * Written by the listing thread and read by the adapter and the item click handler, so row
	 * positions index straight into it.
	 */
	private File[] files;
	private Button back;
	private Button exit;
	protected ListView mFavList;
	private Handler mHandler = new Handler();
	private Context ctx = this;
	private EfficientAdapter fileList;
	private TextView titlePath;
	
	int selectedRow;
	private Thread getList;
	static final int DIALOG_PROGRESS = 1;    
	/**
	 * True from the start of getFilesList until the listing thread ends; getFiles keeps re-queuing
	 * itself while it is set.
	 */
	private boolean wait;
	private ProgressDialog dialog;
	private boolean thumbsEnabled;
	/**
	 * When true, pressing back at "/" closes the browser with RESULT_OK instead of the back button
	 * being disabled at the root.
	 */
	private boolean DLNAEnabled;

	/**
	 * Looked up by reflection in onCreate and used by GetThumbnailForFile; stays null if the
	 * lookup throws.
	 */
	private Method getThumbnail;
	private Class<?> thumbClass = null;
	private Class[] params;
	private ContentResolver contentResolver;
	
    @Override
    protected Dialog onCreateDialog(int id) {
        // Only DIALOG_PROGRESS builds a dialog; any other id returns null. The dialog is also kept
        // in this.dialog so the listing thread can set its message and hide it.
        Dialog dialog = null;
        if (id == DIALOG_PROGRESS) {
        	this.dialog = new ProgressDialog(this);
        	this.dialog.setCancelable(false);
        	this.dialog.setIndeterminate(true);
        	dialog = this.dialog;
        }
        return dialog;
    }
    private FileFilter filter;
    private RelativeLayout rootLayout;
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		db = DataBase.DBAdapter.getInstance(this);
		if(!db.baseOpened)
			db.open();
        setContentView(R.layout.fileman);
        rootLayout = (RelativeLayout) DirectoryBrowser.this.findViewById(R.id.tree);
        rootLayout.setKeepScreenOn(true);
        back=(Button)findViewById(R.id.back);
        exit = (Button) findViewById(R.id.exit);
        exit.bringToFront();
        titlePath = (TextView)findViewById(R.id.path);
    	contentResolver = getContentResolver();

	        try {
				// Any failure here is only printed, which leaves getThumbnail and params unset.
				thumbClass = Class.forName("android.provider.MediaStore$Images$Thumbnails");
				params = new Class[] {Class.forName("android.content.ContentResolver"),
						long.class, int.class, Class.forName("android.graphics.BitmapFactory$Options")};
				getThumbnail = thumbClass.getDeclaredMethod("getThumbnail", params);
			} catch (Exception e) {
				e.printStackTrace();
			}
        
        filter = new FileFilter() {
			
			@Override
			public boolean accept(File file) {
				// Hidden entries are always rejected. Image files are accepted by extension in any
				// folder. Directories are rejected when their lowercased path starts with a system
				// prefix or contains a lost.dir or .thumbnails part; all other files are rejected.
				// Prefix matching is literal, so "/sdcard/DCIM" passes while "/system/media" and
				// "/database" (it starts with "/data") are dropped.
				boolean accepted = true;
				if(file.isHidden())
					accepted = false;
				else {
					String path = file.getPath().toLowerCase();
					if (path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".png") || path.endsWith(".bmp"))
						accepted = true;
					else if (file.isDirectory())
						accepted = !(path.startsWith("/proc") || path.startsWith("/acct") || path.startsWith("/root")
			        		|| path.startsWith("/dev") || path.startsWith("/etc") || path.startsWith("/sbin")
			        		|| path.startsWith("/sys") || path.startsWith("/system") || path.startsWith("/cache")
			        		|| path.startsWith("/.restore") || path.startsWith("/lib") || path.contains("/sdcard/lost.dir")
			        		|| path.contains("/.thumbnails") || path.startsWith("/.driver") || path.startsWith("/init")
			        		|| path.startsWith("/data") || path.startsWith("/busybox") || path.startsWith("/bin")
			        		|| path.startsWith("/lost+found") || path.startsWith("/.vfat_dir") || path.startsWith("/config")
			        		|| path.startsWith("/sqlite"));
					else
						accepted = false;
				}
				return accepted;
			}
		};
		
		// Starts with an empty array so nothing indexes a null array before the first listing
		// finishes.
		if(files == null)
			files = new File[0];
		
     	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	// The preference key is spelled exactly as stored; the default is the negation of D.LITE.
    	thumbsEnabled = prefs.getBoolean("thubmsEnabled", !D.LITE);

    	// Only SDK level 8 and above may enable this mode, and the preference can still turn it
    	// off.
    	DLNAEnabled = Integer.parseInt(Build.VERSION.SDK) > 7;
    	if(DLNAEnabled)
    		DLNAEnabled = prefs.getBoolean("dlnaEnable", true);
		
		if (getIntent().getStringExtra("PhotoFrame.SDpath") != null)
			currentPath = getIntent().getStringExtra("PhotoFrame.SDpath");
		File root = new File(currentPath);
        getFilesList(root);

		titlePath.setText(currentPath);
		// Back stays enabled at the root only in DLNA mode, where directoryUp finishes the
		// activity.
		if(!DLNAEnabled && currentPath.length() <= 1)
			back.setEnabled(false);
		else
			back.setEnabled(true);

        
        back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				directoryUp();
			}
		});

        exit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        // Exit always reports RESULT_CANCELED, whereas backing out of the root in DLNA
		        // mode reports RESULT_OK.
		        DirectoryBrowser.this.setResult(RESULT_CANCELED);
		        DirectoryBrowser.this.finish();
			}
		});
	}

	/**
	 * A path already in the database is only re-marked as checked. A new image gets an EXIF date
	 * and size if it is a JPEG, with fallbacks to the file time and a bounds-only decode. It is
	 * then added as checked under its folder's id, and a missing folder row is created with flag 0
	 * first.
	 */
	private void addPathToDB(String picItem){
		if(db.isPathExists(picItem)){
			db.setFileChecked(picItem, 1);
		}
		else{
			  int w=0,h=0,exifOrient = 0;
			  String fileDate;
			  SimpleDateFormat exifDatetimeFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
		      Date datetime = null;
			  boolean pic = false;
		        String adaptedPic = picItem.toLowerCase();
		        pic = adaptedPic.endsWith("jpg") || adaptedPic.endsWith("jpeg") || adaptedPic.endsWith("bmp") || adaptedPic.endsWith("png");
		        if (pic) {
		        	File file = new File(picItem);
			        if(file.exists()) {
			        	if (picItem.toLowerCase().endsWith("jpg") || picItem.toLowerCase().endsWith("jpeg")) {
					        Metadata metadata = null;
							try {
								// Metadata getting
								metadata = JpegMetadataReader.readMetadata(file);
							} catch (JpegProcessingException e) {
								e.printStackTrace();
							}
					        Directory exifDirectory = null;
					        if (metadata!=null)
					        	exifDirectory = metadata.getDirectory(ExifDirectory.class);
					        if (exifDirectory != null) {
					        	// trying to get date
						        int datetimeTag = -1;
						        // Tags are tried in this order, and the first one present supplies
						        // the date.
						        int tags[] = { ExifDirectory.TAG_DATETIME_ORIGINAL, ExifDirectory.TAG_DATETIME, ExifDirectory.TAG_DATETIME_DIGITIZED };
						        for(int t: tags)
						        	if (exifDirectory.containsTag(t)) {
						        		datetimeTag = t;
						        		break;
						        	}
						        if (datetimeTag != -1) {
									try {
										// A value that doesn't match "yyyy:MM:dd HH:mm:ss" leaves
										// datetime null, so the file's modification time is used
										// below.
										datetime = exifDatetimeFormat.parse(exifDirectory.getString(datetimeTag));
									} catch (ParseException e) {
										e.printStackTrace();
									}
								}
							    // getting width height and orientation
								try {
									if (exifDirectory!=null && exifDirectory.containsTag(ExifDirectory.TAG_EXIF_IMAGE_WIDTH))
								    	w = exifDirectory.getInt(ExifDirectory.TAG_EXIF_IMAGE_WIDTH);
									if (exifDirectory!=null && exifDirectory.containsTag(ExifDirectory.TAG_EXIF_IMAGE_HEIGHT))
								    	h = exifDirectory.getInt(ExifDirectory.TAG_EXIF_IMAGE_HEIGHT);
									if (exifDirectory!=null && exifDirectory.containsTag(ExifDirectory.TAG_ORIENTATION))
								    	exifOrient = exifDirectory.getInt(ExifDirectory.TAG_ORIENTATION);
								} catch (MetadataException e) {
									e.printStackTrace();
								}
							}
			        	}
				        // if no date from exif used date of file
				        if (datetime == null)
				        	datetime = new Date(file.lastModified());
				        // if no width or height in exif, decode only the bounds to get them
				        if (w == 0 || h == 0) {
				        	BitmapFactory.Options o = new BitmapFactory.Options();
				        	// Only the header is decoded, so outWidth and outHeight are filled
				        	// without allocating pixels; any size already read from EXIF is kept.
				        	o.inJustDecodeBounds = true;
				        	BitmapFactory.decodeFile(picItem, o);
				        	if (w == 0)
				        		w = o.outWidth;
				        	if (h == 0)
				        		h = o.outHeight;
				        }
				        // determining orientation
				        boolean horOr;
				        // With no EXIF orientation, the image is landscape when it is wider than
				        // tall. Otherwise the stored shape is flipped by a 90 or 270 degree
				        // rotation. For example, 4000x3000 with ROTATE_90 gives !(false ^ true) =
				        // false, so it is portrait, while 3000x4000 with ROTATE_90 gives
				        // landscape.
				        if (exifOrient == 0)
				        	horOr = (w > h);
				        else
				        	horOr = !((h > w) ^ (exifOrient==ExifInterface.ORIENTATION_ROTATE_90 || exifOrient == ExifInterface.ORIENTATION_ROTATE_270));
				        // date2String conversion
						fileDate = exifDatetimeFormat.format(datetime);
					

			        	// file2DB
						String picLowerCase = picItem.toLowerCase();
						// The folder is everything before the last '/', so "/sdcard/DCIM/a.jpg"
						// gives "/sdcard/DCIM".
						String folder = picItem.substring(0, picItem.lastIndexOf("/"));
						int folderID = db.getFolderID(folder);
						if(folderID == -1) { // Folder not exists in DB
							db.addFolder(folder, 0);
							folderID = db.getFolderID(folder);
						} 
						boolean isSquare = w == h;
						// Stores the full path, the lowercased file name, the formatted date,
						// orientation and square flags, checked = 1 and the folder id.
						db.addFile(picItem, picLowerCase.substring(picLowerCase.lastIndexOf('/') + 1), fileDate, horOr?1:0, isSquare?1:0, 1, folderID);
			        }
		        }
		}
	}
	
	/**
	 * Drops the old adapter first so stale rows vanish while the new listing loads. The thread
	 * shows the dialog, lists the directory, queues getFiles and then hides the dialog.
	 */
	private void getFilesList(final File directory) {
		wait = true;
		if(fileList != null) {
			fileList.clear();
			fileList.notifyDataSetChanged();
			fileList = null;
		}
		
		getList = new Thread(new Runnable() {
			
			@Override
			public void run() {
				DirectoryBrowser.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Must run on the UI thread; showDialog calls onCreateDialog, which sets
						// the dialog field used just below.
						showDialog(DIALOG_PROGRESS);
						dialog.setMessage(getString(R.string.loadingFileList, "..."));
					}
				});
				// listFiles returns null for an unreadable directory; the adapter then reports
				// zero rows.
				files = directory.listFiles(filter);
				
				// Queued before wait is cleared, so the first run sees wait still true and queues
				// a repeat 20 ms later; each run rebuilds the adapter from files.
				mHandler.postDelayed(getFiles, 10);
				DirectoryBrowser.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						dialog.hide();
					}
				});
				wait = false;
			}
		});
		getList.start();
	}
	
	private Runnable getFiles = new Runnable() {
		
		@Override
		public void run() {
			if(wait)
				mHandler.postDelayed(getFiles, 20);
			mFavList = (ListView) findViewById(R.id.list);
			
			fileList = new EfficientAdapter(ctx);
			fileList.setDim(files);
	        mFavList.setAdapter(fileList);
	        mFavList.setFocusableInTouchMode(true); 
	
	        mFavList.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            	try{
		            	// Item ids equal positions, so this is the row index.
		            	selectedRow = (int) id;
		            	String path = files[position].getAbsolutePath();
		            	titlePath.setText(path);
		            	File file = new File(path);
						// Only directories navigate; tapping an image just shows its path in the
						// title.
						if (file.isDirectory()) {
							currentPath = file.getAbsolutePath();
							getFilesList(file);
							if(!DLNAEnabled && currentPath.length()<=1)
								back.setEnabled(false);
							else
								back.setEnabled(true);
						}
	            	}catch(Exception e){e.printStackTrace();}
	            }
	        }); 
		}
	};
	@Override
	protected void onPause() {
		// Removes the dialog so it isn't restored with a stale state.
		removeDialog(DIALOG_PROGRESS);
		super.onPause();
	}
	/**
	 * Strips the last path segment, so "/sdcard/DCIM" becomes "/sdcard" and "/sdcard" becomes "",
	 * which is turned back into "/". At "/" with DLNA disabled, the cut also gives "" and so stays
	 * at the root.
	 */
	public void directoryUp() {
		if(DLNAEnabled && currentPath.equals("/")) {
			setResult(RESULT_OK);
			finish();
			return;
		}
		selectedRow = 0;
		currentPath = currentPath.substring(0, currentPath.lastIndexOf('/'));
		if (currentPath.length() == 0) {
			currentPath = "/";
			if(!DLNAEnabled)
				back.setEnabled(false);
		}
		else if (currentPath.length() > 1)
			back.setEnabled(true);
		File file = new File(currentPath);
		titlePath.setText(currentPath);
		getFilesList(file);
	}

	private void addFolderContent(final String path) {
        // Adding and syncing both delegate to FS2DBBridge, which reads the command and path
        // extras.
        Intent intent = new Intent(getBaseContext(),FS2DBBridge.class);
		intent.putExtra("PhotoFrame.command", "addFolderContent");
		intent.putExtra("PhotoFrame.path", path);
        startActivityForResult(intent,0);
	}
	private void syncFolder(final String path) {
        Intent intent = new Intent(getBaseContext(),FS2DBBridge.class);
		intent.putExtra("PhotoFrame.command", "syncFolder");
		intent.putExtra("PhotoFrame.path", path);
        startActivityForResult(intent,0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// At "/", the key goes to the default handling; elsewhere it moves up one level and is
		// consumed.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && !currentPath.equals("/")) {
			directoryUp();
		}
		else
			flag = super.onKeyDown(keyCode, event);
		return flag;
	}
	@Override
	protected void onDestroy() {
		removeDialog(DIALOG_PROGRESS);
		super.onDestroy();
	}
	
	/**
	 * Returns a micro thumbnail from the MediaStore on SDK 8 and above. It returns null on older
	 * SDKs, when the file has no media id, or when the reflective call throws.
	 */
	public Bitmap GetThumbnailForFile(String fileName) {
		
			if(Integer.parseInt(Build.VERSION.SDK) < 8)
				return null;
		
			{
			try {
				long thumb_id = GetImageID(fileName);
				
				if (thumb_id < 0)
					return null;
				
				Bitmap bitmap = null;		
				
				try {
					// getThumbnail is static, so the first argument passed as the receiver is
					// ignored.
					bitmap = (Bitmap)getThumbnail.invoke(getThumbnail, contentResolver, thumb_id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return bitmap;
			}
			catch(NumberFormatException e){
				e.printStackTrace();
			}
		}
		
		return null;
		
		
	}
	
	public long GetImageID(String fileName) {
		long imageId = -1;
		
        // Matches the DATA column exactly against the path, so the image must already be indexed
        // under this exact string.
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
                                                             new String[] {MediaStore.Images.Media._ID}, 
                                                             MediaStore.Images.Media.DATA + "=?",
                                                             new String[] {fileName},                                                         
                                                             null);
        cursor.moveToNext();

        // With no matching row the cursor is after the last row, and -1 is returned.
        if (cursor.isAfterLast() == false) {                 
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                imageId = cursor.getLong(columnIndex);                       
        } 

        cursor.close();
        return imageId;
	}

	/**
	 * Serves one row per entry of dim; items and ids are just positions.
	 */
	class EfficientAdapter extends BaseAdapter {
		File[] dim;
		private final LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * The number of items in the list is determined by the number of files
		 * in our array.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() {
			return dim != null ? dim.length : 0;
		}
		public void clear() {
			dim = null;
		}

		public void setDim(File[] files) {
			this.dim = files;
		}

		/**
		 * Since the data comes from an array, just returning the index is sufficent
		 * to get at the data. If we were using a more complex data structure, we
		 * would return whatever object represents one row in the list.
		 * 
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		public Object getItem(int position) {
			return position;
		}

		/**
		 * Use the array index as a unique id.
		 * 
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Each call inflates a new row instead of reusing convertView, so every row gets fresh
			// listeners bound to its own position.
			convertView = mInflater.inflate(R.layout.file_list_row, null);
			
			final ViewHolder holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.syncButton = (Button) convertView.findViewById(R.id.sync);
			holder.select = (CheckBox) convertView.findViewById(R.id.select);
			convertView.setTag(holder);

			int icon = 0;
			
			final String lPath = dim[position].getAbsolutePath();
			String sPath = lPath.substring(lPath.lastIndexOf('/') + 1,lPath.length());

			final boolean isChecked;
			// Images show a thumbnail when enabled, otherwise a generic icon, and take their tick
			// from the file table. Folders take theirs from the folder table and show the sync
			// button only when ticked.
			if (isSupported(lPath)) {
				Bitmap b = null;
				if(thumbsEnabled)
					b = GetThumbnailForFile(lPath);
					isChecked = db.isFileChecked(lPath);
				holder.select.setVisibility(View.VISIBLE);
				if (b != null)
					holder.icon.setImageBitmap(b);
				else
					icon = R.drawable.image_file;
			} else {
				icon = R.drawable.image_folder;
				holder.select.setVisibility(View.VISIBLE);
					isChecked = db.isFolderChecked(lPath);
				if(isChecked)
					holder.syncButton.setVisibility(View.VISIBLE);
				else
					holder.syncButton.setVisibility(View.GONE);
			}
			holder.select.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					boolean isChecked = holder.select.isChecked();
					// Guards against a position beyond the array now held by the adapter.
					if(position < EfficientAdapter.this.dim.length) {
						String item = EfficientAdapter.this.dim[position].getPath();
						File test = new File(item);
						if(test.isDirectory()) {
							if(isChecked) {
								holder.syncButton.setVisibility(View.VISIBLE);
								// When checkTree returns false, the folder's contents are added
								// through FS2DBBridge.
								if(db.checkTree(item) == false) {
									addFolderContent(item);
								}
							} else {
								holder.syncButton.setVisibility(View.INVISIBLE);
								db.uncheckTree(item);
							}
						} else {
							// Ticking a file inserts or re-checks it; unticking only clears its
							// flag and keeps the row.
							if (isChecked) {
								addPathToDB(item);
							} else db.setFileChecked(item,0);
						}
					}
				}
			});
			holder.syncButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(position < EfficientAdapter.this.dim.length) {
						String item = EfficientAdapter.this.dim[position].getPath();
						syncFolder(item);
					}
				}
			});
			
			if (icon != 0)
				holder.icon.setImageResource(icon);
			holder.select.setChecked(isChecked);
			holder.text.setText(sPath);

			return convertView;
		}

		private boolean isSupported(String s) {
			s = s.toLowerCase();
			return s.endsWith(".jpg") || s.endsWith(".jpeg") || s.endsWith(".png") || s.endsWith(".bmp");
		}
	}

	class ViewHolder {
		Button syncButton;
		TextView text;
		ImageView icon;
		CheckBox select;
	}
}
