/*
 * Shows a list of storage sources and opens the browser activity for the tapped one. The icons,
 * names and targetClass arrays are matched by index. The adapter counts rows from targetClass and
 * reads icons and names by the same position, so all three must be equally long. Before a browser
 * is started for a result the current orientation is locked. When the result arrives the sensor
 * orientation is restored, and a cancelled result closes this selector as well.
 */
package quameto.android.photoframe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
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

public class SourceSelector extends Activity {

	private ListView sourcesList;
	private Button back;
	private Button exit;
	int result = 0;
	private EfficientAdapter targetsList;
	private RelativeLayout rootLayout;
	final int REQUEST_LIST = 1;
	final int[] icons = {R.drawable.dlna, R.drawable.storage};
	final int[] names = {R.string.dlna, R.string.storage};
	final Class[] targetClass = {DLNABrowser.class, DirectoryBrowser.class};
	
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
		// Rotation follows the sensor again whatever the result; only RESULT_CANCELED finishes the
		// selector, and other codes keep the list on screen.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        
		if(resCode == RESULT_CANCELED) {
			finish();
		}
    }
	
	/**
	 * Fixes the orientation the activity has now, so it does not rotate while the child activity
	 * runs. From Gingerbread on, the sensor may still flip the screen within portrait or
	 * landscape. Earlier versions get a fixed orientation, as does an unparseable SDK string,
	 * which leaves SDKversion at 0. Any other orientation value requests nothing.
	 */
	private void mLockScreenRotation() {
		int SDKversion = 0; 
		try {
			SDKversion = Integer.parseInt(Build.VERSION.SDK);
		}
		catch(NumberFormatException e){e.printStackTrace();}

		switch (this.getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			if (SDKversion >= Build.VERSION_CODES.GINGERBREAD)
				new OrientationHelper().setLandscapeOrientation(this);	
			else 
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			if (SDKversion >= Build.VERSION_CODES.GINGERBREAD)
				new OrientationHelper().setPortraitOrientation(this);			
			else 
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		}
	}
	
	
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);       
		setContentView(R.layout.fileman); 
		rootLayout = (RelativeLayout)findViewById(R.id.tree);	
		rootLayout.setKeepScreenOn(true);
		back = (Button)findViewById(R.id.back);
		exit = (Button)findViewById(R.id.exit);
		exit.bringToFront();
		final TextView titlePath = (TextView)findViewById(R.id.path);
		final TextView label = (TextView)findViewById(R.id.label);
		
		titlePath.setText(R.string.storagesList);
		label.setText(R.string.selectStorage);
		
		back.setVisibility(View.GONE);
		
		exit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();						
			}
		});	

		sourcesList = (ListView)findViewById(R.id.list);
		targetsList = new EfficientAdapter(this);		
		targetsList.setDim(targetClass);
		
		sourcesList.setAdapter(targetsList);
		sourcesList.setFocusableInTouchMode(true);
		sourcesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent;
				try {
					// The tapped position indexes targetClass directly, matching the icon and name
					// shown in that row.
					intent = new Intent(SourceSelector.this, targetClass[position]);
					// The lock set here is undone in onActivityResult.
					mLockScreenRotation();
					startActivityForResult(intent, REQUEST_LIST);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	class ViewHolder {
		TextView text;		
		CheckBox select;
		Button syncButton;
		ImageView icon;
  }
	
	/**
	 * Adapter whose items are plain positions: getItem and getItemId both return the position, and
	 * clear empties the list by dropping dim.
	 */
	class EfficientAdapter extends BaseAdapter {				
		Class[] dim;
		private final LayoutInflater mInflater;		
		
		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return (dim != null)?dim.length:0;
		}
		        
		public void clear() {
			dim = null;
		}
				
		public void setDim(Class[] fileNamesList) {
			dim = fileNamesList;
		}
			
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;			
			// A new row is inflated on every call, without reusing convertView.
			convertView = mInflater.inflate(R.layout.file_list_row, null);
			holder = new ViewHolder();
					
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.syncButton = (Button) convertView.findViewById(R.id.sync);
			holder.select = (CheckBox) convertView.findViewById(R.id.select);
				
			convertView.setTag(holder);
			// The checkbox and sync button of the row layout are hidden, so only the icon and name
			// are shown.
			holder.select.setVisibility(View.GONE);
			holder.syncButton.setVisibility(View.GONE);	
				
			holder.icon.setImageResource(icons[position]);
			holder.text.setText(names[position]);
	
			return convertView;
		}	
		
	}

	/**
	 * Requests sensor-driven portrait or landscape, so the device may still turn upside down
	 * within the chosen orientation.
	 */
	class OrientationHelper {
		public void setPortraitOrientation(Activity activity) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		public void setLandscapeOrientation(Activity activity) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}
}
