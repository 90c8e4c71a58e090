/*
 * Lists storage locations so the user can pick photo folders. getStorageList collects the default
 * external storage, extra vold mounts from /proc/mounts, and a DCIM folder. EfficientAdapter shows
 * each entry with a checkbox and a sync button whose state is read from and written to the shared
 * db. Tapping a row locks the rotation and opens DirectoryBrowser. Checkbox and sync clicks send
 * commands to FS2DBBridge. onCreate must open db before the adapter builds any row.
 */
package quameto.android.photoframe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

@SuppressWarnings("deprecation")
public class SDSelector extends Activity
{
	private Button back,exit;
	private ListView sourcesList;
	private RelativeLayout rootLayout;
	/**
	 * This request code separates DirectoryBrowser results from FS2DBBridge launches, which use 0.
	 */
	final int REQUEST_LIST=1;
	/**
	 * Stays 1 if parsing the SDK string fails, so every version check then takes the older-API
	 * branch.
	 */
	int SDKversion=1;
	private EfficientAdapter targetsList;
	public DataBase.DBAdapter db;

	@Override
	public void onActivityResult(int requestCode,int resultCode, Intent data)
	{ 
		super.onActivityResult(requestCode, resultCode, data);
		// This undoes the lock set by mLockScreenRotation, and it runs for every result, including
		// FS2DBBridge ones.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		if(requestCode==REQUEST_LIST)
		{            
			// A cancelled DirectoryBrowser closes the selector as well.
			if(resultCode==RESULT_CANCELED)
				finish();
		}
	}

	/**
	 * The command and path reach FS2DBBridge only as intent extras; request code 0 gets no
	 * handling beyond the orientation reset.
	 */
	private void addFolderContent(String path)
	{
	    Intent intent=new Intent(getBaseContext(),FS2DBBridge.class);
	    intent.putExtra("PhotoFrame.command", "addFolderContent");
	    intent.putExtra("PhotoFrame.path", path);
	    startActivityForResult(intent,0);
	}
	
	private void syncFolder(String path)
	{
	    Intent intent=new Intent(getBaseContext(),FS2DBBridge.class);
	    intent.putExtra("PhotoFrame.command", "syncFolder");
	    intent.putExtra("PhotoFrame.path", path);
	    startActivityForResult(intent,0);
	}
	
	/**
	 * Sensor-portrait and sensor-landscape need API 9, so older versions fall back to fixed
	 * orientations. Any other orientation value leaves the setting unchanged.
	 */
	private void mLockScreenRotation() 
	{
		// Stop the screen orientation changing during an event
		switch (this.getResources().getConfiguration().orientation)
		{
		case Configuration.ORIENTATION_PORTRAIT:
			if(SDKversion>=Build.VERSION_CODES.GINGERBREAD)
				new OrientationHelper().setPortraitOrientation(this);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			if(SDKversion>=Build.VERSION_CODES.GINGERBREAD) 
				new OrientationHelper().setLandscapeOrientation(this);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		} 
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("resource")
    public List<StorageInfo> getStorageList() 
	{
		// Example order: default storage at index 0, numbered 1 if removable or -1 if not; vold
		// mounts numbered 2, 3 and so on; the DCIM entry last with 0.
		List<StorageInfo> list=new ArrayList<StorageInfo>();

		String def_path=Environment.getExternalStorageDirectory().getPath();
		boolean def_path_removable=true;
		// isExternalStorageRemovable needs API 9; older versions keep the default of true.
		if(SDKversion>8)
			def_path_removable= Environment.isExternalStorageRemovable();

		String state=Environment.getExternalStorageState();
		boolean def_path_available = state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
		boolean def_path_readonly = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);

		// Holds every listed mount point so the default storage, or a mount seen twice, is not
		// added again.
		HashSet<String> paths = new HashSet<String>();
		int counter=1;
		if (def_path_available) {
			paths.add(def_path);
			list.add(0, new StorageInfo(def_path,def_path_readonly, 
					def_path_removable,def_path_removable?counter++:-1,false));
		}

		BufferedReader buf_reader = null;
		try {
			buf_reader = new BufferedReader(new FileReader(
			"/proc/mounts"));
			String line;
			while ((line = buf_reader.readLine()) != null) {
				// The filter matches substrings anywhere in the line, so later checks narrow it
				// down.
				if (line.contains("exfat") || line.contains("vfat") || line.contains("/mnt")) {
					// A /proc/mounts line reads "device mountpoint fstype options ...", for
					// example "/dev/block/vold/x /mnt/sdcard vfat rw,nosuid 0 0", which gives
					// mount point "/mnt/sdcard" and readonly false.
					StringTokenizer tokens = new StringTokenizer(line, " ");
					@SuppressWarnings("unused")
					String unused = tokens.nextToken(); //device
					String mount_point = tokens.nextToken(); //mount point
					// For example "/mnt/media_rw/ABCD" becomes "/mnt/ABCD".
					if (mount_point.startsWith("/mnt/media_rw/")) {
						mount_point = mount_point.replace("media_rw/", "");
					}
					if (paths.contains(mount_point)) {
						continue;
					}
					unused = tokens.nextToken(); //file system
					
					List<String> flags = Arrays.asList((tokens.nextToken()).split(",")); //flags
					boolean readonly = flags.contains("ro");

					// Only vold block devices count, and secure, asec, obb, device-mapper and
					// tmpfs mounts are excluded.
					if (line.contains("/dev/block/vold")) {
						if (!line.contains("/mnt/secure") 
								&& !line.contains("/mnt/asec")
								&& !line.contains("/mnt/obb")
								&& !line.contains("/dev/mapper")
								&& !line.contains("tmpfs")) {
							paths.add(mount_point);
							list.add(new StorageInfo(mount_point,readonly,true,counter++,false));
						}
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (buf_reader != null) {
				try {
					buf_reader.close();
				} catch (IOException ex) {}
			}
		}
		File rootsd=Environment.getExternalStorageDirectory();
		String path=rootsd.getAbsolutePath()+"/DCIM";
		// The DCIM entry is added even when external storage is not mounted.
		list.add(new StorageInfo(path, false, true, 0, true));
		return list;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fileman);

		// The shared adapter instance is opened only if it is not already open.
		db = DataBase.DBAdapter.getInstance(this);
		if(!db.baseOpened)
			db.open();
		try
		{
			SDKversion=Integer.parseInt(Build.VERSION.SDK);
		}
		catch(NumberFormatException e)
		{
			e.printStackTrace();
		}

		rootLayout=(RelativeLayout)findViewById(R.id.tree);
		// Keeps the display on while this screen is visible.
		rootLayout.setKeepScreenOn(true);
		back=(Button)findViewById(R.id.back);
		exit=(Button)findViewById(R.id.exit);
		exit.bringToFront();

		TextView titlePath = (TextView) findViewById(R.id.path);
		TextView label = (TextView) findViewById(R.id.label);
		titlePath.setText(R.string.storagesList);
		label.setText(R.string.selectStorage);
		back.setVisibility(View.GONE);
		exit.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		sourcesList=(ListView)findViewById(R.id.list);
		targetsList=new EfficientAdapter(this);
		// The list is built once here, and the click listener indexes this same list that the
		// adapter shows.
		final List<StorageInfo> storagesList=getStorageList();
		targetsList.setDim(storagesList);
		sourcesList.setAdapter(targetsList);
		sourcesList.setFocusableInTouchMode(true);
		sourcesList.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id)
			{
				try
				{
					Intent intent=new Intent(SDSelector.this,DirectoryBrowser.class);
					intent.putExtra("PhotoFrame.SDpath", storagesList.get(position).path);
					mLockScreenRotation();
					// The result comes back in onActivityResult, which finishes this activity if
					// the browser was cancelled.
					startActivityForResult(intent,REQUEST_LIST);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Row widgets are stored as the row's tag, but getView builds a new holder for every call.
	 */
	class ViewHolder
	{
		TextView text;
		ImageView icon;
		Button syncButton;
		CheckBox select;
	}

	/**
	 * Keeps the API 9 orientation constants inside a separate class that is only reached behind a
	 * version check.
	 */
	@SuppressLint("NewApi")
	class OrientationHelper {
		public void setPortraitOrientation(Activity a) {
			a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		public void setLandscapeOrientation(Activity a) {
			a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}

	class EfficientAdapter extends BaseAdapter
	{
		private final LayoutInflater mInflater;
		List<StorageInfo> dim;

		public EfficientAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}

		public int getCount()
		{
			// A null list, as after clear, shows zero rows.
			return dim!=null?dim.size():0;
		}

		public void clear()
		{
			dim=null;
		}

		public void setDim(List<StorageInfo> list)
		{
			dim=list;
		}

		public Object getItem(int position)
		{
			// Returns the boxed position, not the StorageInfo entry.
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(final int position, View convertView,ViewGroup parent)
		{
			final ViewHolder holder;
			// Captured as final so the click listeners act on this row's path.
			final String lPath=dim.get(position).path;

			// A fresh row is inflated every time so the listeners always refer to this position
			convertView = mInflater.inflate(R.layout.file_list_row, null);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.syncButton =(Button) convertView.findViewById(R.id.sync);
			holder.select=(CheckBox) convertView.findViewById(R.id.select);
			convertView.setTag(holder);
			
			holder.select.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					boolean checked=holder.select.isChecked();
					// The bound is checked at click time because setDim may have replaced the list
					// since the row was built.
					if(position<dim.size())
					{
						File test=new File(lPath);
						// A missing path or a plain file leaves db untouched, though the box
						// itself still toggles.
						if(test.isDirectory())
						{
							if(checked)
							{
								holder.syncButton.setVisibility(View.VISIBLE);
								if(!db.checkTree(lPath))
									addFolderContent(lPath);
							}
							else
							{
								holder.syncButton.setVisibility(View.INVISIBLE);
								db.uncheckTree(lPath);
							}
						}
					}
				}
			});

			// Checking a directory shows its sync button and imports its contents through
			// FS2DBBridge when db.checkTree returns false. Unchecking hides the button but keeps
			// its space (INVISIBLE) and calls db.uncheckTree.
			holder.select.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					boolean checked=holder.select.isChecked();
					if(position<dim.size())
					{
						File test=new File(lPath);
						if(test.isDirectory())
						{
							if(checked)
							{
								holder.syncButton.setVisibility(View.VISIBLE);
								if(!db.checkTree(lPath))
									addFolderContent(lPath);
							}
							else
							{
								holder.syncButton.setVisibility(View.INVISIBLE);
								db.uncheckTree(lPath);
							}
						}
					}
				}
			});
			// Sends a syncFolder command for this row's path to FS2DBBridge.
			holder.syncButton.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					if(position<dim.size())
					{
						syncFolder(lPath);
					}
				}
			});

			
			// The initial state comes from db; an unchecked row hides the sync button with GONE,
			// so it takes no space.
			boolean checked=db.isFolderChecked(lPath);
			if(checked)
				holder.syncButton.setVisibility(View.VISIBLE);
			else
				holder.syncButton.setVisibility(View.GONE);
			holder.select.setChecked(checked);
			
			// itsFolder rows get the folder icon and all others the storage icon.
			if(dim.get(position).itsFolder)
			{
				holder.icon.setImageResource(R.drawable.image_folder);
			}
			else
			{
				holder.icon.setImageResource(R.drawable.storage);
			}
			
			holder.text.setText(dim.get(position).getDisplayName());
			return convertView;
		}
	}
}
