/*
 * Lists the WebDAV accounts stored in the local database and sends the user on to browse, add,
 * edit or remove them. onCreate and onActivityResult both rebuild deviceListArray through
 * loadServersList, hand that same list to EfficientAdapterDevices through setDim and then notify
 * it, so each return from a child activity refreshes the rows from the database. The list always
 * ends with an extra add-server entry. getView marks that entry with ID -1, and the item click
 * handler uses the ID to choose between WebDavBrowser and WebDavAccount. Before each child
 * activity starts, the current screen orientation is locked.
 */
package quameto.android.photoframe;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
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

import com.lanvalia.activity.ContentItem;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.model.container.Container;

public class WebDavServers extends Activity{
	private static final Logger log = Logger.getLogger(WebDavServers.class.getName());
	private Service service;
	private Device device;
	private Button back, exit;
	private ArrayList<String> curList;
	/**
	 * Row index captured when the context menu opens; onContextItemSelected reads it later to pick
	 * the account.
	 */
	private int curPosition;
	private String curFolder;
	/**
	 * Rebuilt by loadServersList, and its last element is always the add-server entry; the adapter
	 * holds this same list object, so clearing it here also empties the adapter's data.
	 */
	private ArrayList<WebDavServer> deviceListArray;
	private ListView deviceListView;
	private EfficientAdapterDevices deviceListAdapter;
	private AndroidUpnpService upnpService;
	public ArrayList<ContentItem> contentListArray;
	private ArrayList<ContentItem> containerHistory;
	private ListView contentListView;
	private static RelativeLayout rootLayout;
	private ContentItem currentContent;
	private static ProgressDialog dialog;
	private static String FullPath;
	private Service currentService;
	private Container root;
	/**
	 * Request code used for every child activity; onActivityResult does not check it and reloads
	 * the list for any result.
	 */
	final int REQUEST_LIST     = 1;
	private static int DIALOG_PROGRESS = 1;
	public static DataBase.DBAdapter db;
	int result=RESULT_CANCELED;
	public static Handler mHandler;

	public static int oldThreads, threads;
	public static int oldFoldersAdded, curFoldersAdded;
	public static int oldCurAdded, curAdded;
	private int scanInProgress = 0;
	private static boolean _isActive;

	 @Override
	public void onCreate(Bundle savedInstanceState) {
	        // Limits logging from the org.teleal.cling package to INFO and above.
	        super.onCreate(savedInstanceState);  Logger.getLogger("org.teleal.cling").setLevel(Level.INFO);
	mHandler = new Handler();
	 
	        setContentView(R.layout.fileman);
	        // Shared database adapter, opened here only when its baseOpened flag shows it is not
	        // already open.
	        db = DataBase.DBAdapter.getInstance(this);
	        if (!db.baseOpened)
	        	db.open();

	        // Orientation
	        mLockScreenRotation(); 

	        rootLayout = (RelativeLayout)findViewById(R.id.tree);
	        // Keeps the display on while this layout is shown.
	        rootLayout.setKeepScreenOn(true);

	        // Initialize component
	        exit = (Button)findViewById(R.id.exit);
	        exit.setOnClickListener(new View.OnClickListener() {

	        	@Override
	        	public void onClick(View v) {
	        		// Exit reports RESULT_CANCELED, while Back below reports RESULT_OK.
	        		setResult(RESULT_CANCELED);
	        		finish();			
	        	}
	        });

	        back = (Button)findViewById(R.id.back);
	        back.setEnabled(true);
	        back.setOnClickListener(new View.OnClickListener() {

	        	@Override
	        	public void onClick(View v) {
	        		setResult(RESULT_OK);
	        		finish();
	             }
	        });


	        // Set up the list and context menu
	        deviceListView = (ListView)findViewById(R.id.list);
	        deviceListArray = new ArrayList<WebDavServer>();
	        deviceListAdapter = new EfficientAdapterDevices(this);        
	        deviceListView.setAdapter(deviceListAdapter);
	        registerForContextMenu(deviceListView);
	        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Real accounts carry their database serverID, while the add-server row holds
					// -1 once getView has rendered it, so that row opens the account form in add
					// mode instead of the browser.
					if (deviceListArray.get(position).ID > -1){
						try {
							 Intent intent = new Intent(WebDavServers.this, WebDavBrowser.class);
							 intent.putExtra("WebDavBrowser.id", deviceListArray.get(position).ID);
							 mLockScreenRotation();
							 startActivityForResult(intent, REQUEST_LIST);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						try {
							 Intent intent = new Intent(WebDavServers.this, WebDavAccount.class);
							 intent.putExtra("WebDavAccount.command", "add");
							 mLockScreenRotation();
							 startActivityForResult(intent, REQUEST_LIST);
						} catch (Exception e) {
							e.printStackTrace();
						}					
					}
				}
			});

	        // Order matters: the list is filled first, then given to the adapter, then the view is
	        // told to redraw.
	        loadServersList();
	        deviceListAdapter.setDim(deviceListArray);
	        deviceListAdapter.notifyDataSetChanged();
	 }

	 @Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Any return from the browser or account form reloads from the database, because an
			// account may have been added, edited or deleted there.
			loadServersList();
	        deviceListAdapter.setDim(deviceListArray);
	        deviceListAdapter.notifyDataSetChanged();
		}
	 
	 @Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		curPosition = info.position;
		// Skips the last row, the add-server entry, so it gets no menu; for example, with two
		// accounts the list has three rows and only positions 0 and 1 get Edit, Remove and Cancel.
		if (curPosition < deviceListArray.size()-1){
			menu.add(0, v.getId(), 0, getString(R.string.edit));
			menu.add(0, v.getId(), 0, getString(R.string.remove));
			menu.add(1, v.getId(), 0, getString(R.string.cancel));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// All three items share the same id, so the choice is made by comparing the title text.
		if (item.getTitle().equals(getString(R.string.edit))){
			try {
				 Intent intent = new Intent(this, WebDavAccount.class);
				 intent.putExtra("WebDavAccount.command", "edit");
				 intent.putExtra("WebDavAccount.id", deviceListArray.get(curPosition).ID);
				 mLockScreenRotation();
				 startActivityForResult(intent, REQUEST_LIST);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	else if (item.getTitle().equals(getString(R.string.remove))){
				// Removal happens in place, so the list is reloaded and redrawn here rather than
				// in onActivityResult.
				db.removeAccount(deviceListArray.get(curPosition).ID);
				loadServersList();
		        deviceListAdapter.setDim(deviceListArray);
		        deviceListAdapter.notifyDataSetChanged();
		} else {
			// Cancel, or any other title, falls through to here and is reported as not handled.
			return false;
		}
		return true;
	}

	private void loadServersList(){
		deviceListArray.clear();
		Cursor cursor = db.fetchAllServers();
		// A null or empty cursor skips the loop, but the add-server entry is still appended, so
		// the list always has at least one row.
		if (cursor!=null && cursor.getCount()>0) {
			cursor.moveToFirst();
			for (int i=0; i<cursor.getCount(); i++){
				WebDavServer server = new WebDavServer();
				// Columns are looked up by name, so each row's fields follow the database schema,
				// not the column order.
				server.ID = cursor.getInt(cursor.getColumnIndex("serverID"));
				server.displayName = cursor.getString(cursor.getColumnIndex("displayname"));
				server.URL = cursor.getString(cursor.getColumnIndex("serverurl"));
				server.userName = cursor.getString(cursor.getColumnIndex("username"));
				server.userPassword = cursor.getString(cursor.getColumnIndex("userpassword"));
				deviceListArray.add(server);
				cursor.moveToNext();
			}
			
		}
		// Last entry is the "add server" item
		WebDavServer server = new WebDavServer();
		server.displayName = getString(R.string.addServer);
		deviceListArray.add(server);
		// The cursor is closed only after every row has been copied into WebDavServer objects.
		if (cursor!=null)	cursor.close();
	}

	@Override
	protected void onPause() {
		// Static flag recording whether this screen is in the foreground.
		_isActive = false;
		setResult(result); 
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		_isActive = true;
		super.onResume();
	}
	private void directoryUp() {
	}

	private void mLockScreenRotation()
	{
		int ver=0;
	    try{
	    	// Build.VERSION.SDK is a string; if it fails to parse, ver stays 0 and the
	    	// fixed-orientation branches are taken.
	    	ver = Integer.parseInt(Build.VERSION.SDK);
	    }catch (NumberFormatException e)
	    {
	      e.printStackTrace();
	    }
		switch (this.getResources().getConfiguration().orientation) 
		{
			case Configuration.ORIENTATION_PORTRAIT:
				// On API 9 and above, for example SDK "10" giving 10 >= 9, the sensor variant is
				// used, which still allows a 180-degree flip within the same orientation; older
				// versions get the fixed orientation.
				if(ver >= Build.VERSION_CODES.GINGERBREAD)
					new OrientationHelper().setPortraitOrientation(this);
				else
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			
			case Configuration.ORIENTATION_LANDSCAPE:
				if(ver >= Build.VERSION_CODES.GINGERBREAD)
					new OrientationHelper().setLandscapeOrientation(this);
				else
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			
			// Square or undefined orientation leaves the requested orientation unchanged.
			default:
				break;
		}
	}

	/**
	 * Holds the child views of one list row so they can be bound after inflation.
	 */
	class ViewHolder {
		TextView text;
		ImageView icon;
		Button syncButton;
		CheckBox select;
	    }
	
	/**
	 * One account as read from the database; an ID of -1 marks the add-server entry.
	 */
	class WebDavServer {
		int ID;
		String displayName;
		String URL;
		String userName;
		String userPassword;
	}
	
	public class EfficientAdapterDevices extends BaseAdapter {
	    private final LayoutInflater mInflater;
	    ArrayList<WebDavServer> servers;
	    public EfficientAdapterDevices(Context context) {
	            // Cache the LayoutInflate to avoid asking for a new one each time.
	            mInflater = LayoutInflater.from(context);
	    }

	    /**
	     * The number of items in the list is determined by the number of servers
	     * in our array.
	     *
	     * @see android.widget.ListAdapter#getCount()
	     */
	    public int getCount() {
			// servers is null until setDim is first called, or after clear, and the list then
			// shows no rows.
			if (servers != null)
				return servers.size();
			else
				return 0;
	    }

	    public void clear() {
	    	servers = null;
	    }
	    
	    public void setDim(ArrayList<WebDavServer> deviceListArray) {
	    	servers = deviceListArray;
	    }

	    /**
	     * Since the data comes from an array, just returning the index is
	     * sufficent to get at the data. If we were using a more complex data
	     * structure, we would return whatever object represents one row in the
	     * list.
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
	    public View getView(int position, View convertView, ViewGroup parent) {
	            // A ViewHolder keeps references to children views to avoid unneccessary calls
	            // to findViewById() on each row.
	            ViewHolder holder;

            		// A new row is inflated on every call, so the passed convertView is replaced
            		// and a fresh holder is built each time.
            		convertView = mInflater.inflate(R.layout.file_list_row, null);

            		// Creates a ViewHolder and store references to the children views
            		// we want to bind data to.
            		holder = new ViewHolder();
            		holder.text = (TextView) convertView.findViewById(R.id.text);
            		holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            		holder.syncButton = (Button) convertView.findViewById(R.id.sync);
            		holder.select = (CheckBox)convertView.findViewById(R.id.select);
            		convertView.setTag(holder);

            	// Account rows do not use the selection checkbox or the sync button from the
            	// shared row layout, so both are hidden.
            	holder.select.setVisibility(View.GONE);
            	holder.syncButton.setVisibility(View.GONE);

	         // Bind the data efficiently with the holder.
            	holder.text.setText(servers.get(position).displayName);
	            // The add-server row is recognised by its text matching the addServer string;
	            // besides choosing the icon, this branch writes ID -1 into that entry, which the
	            // item click handler depends on.
	            if (holder.text.getText().equals(getString(R.string.addServer))==false) { 
		            holder.icon.setImageResource(R.drawable.cloud);
	            } else {
		            holder.icon.setImageResource(R.drawable.ic_menu_add);
		            servers.get(position).ID = -1;
	            }

			return convertView;
	    }
	}
	/**
	 * Requests sensor-based portrait or landscape; mLockScreenRotation calls it only when the SDK
	 * level is at least GINGERBREAD.
	 */
	class OrientationHelper 
	{
		public void setPortraitOrientation(Activity activity)
		{
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		public void setLandscapeOrientation(Activity activity)
		{
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}
}
