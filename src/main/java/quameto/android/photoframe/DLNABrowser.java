/*
 * Lists the UPnP devices that the bound WireUpnpService reports, then walks one ContentDirectory
 * level per tap and lets the user tick pictures into the DataBase. Devices arrive through the
 * registry listener and browse results through a Browse callback. Both post to the UI thread
 * before touching the lists, so devices, history and levels change only there. history and levels
 * act as a paired stack: browse pushes to both on success and directoryUp pops both, so the top
 * level is always the content of the last opened row. showList points the adapter at either the
 * device list or the top level, and getView turns the opened titles into each picture's DB key.
 */
package quameto.android.photoframe;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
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

import com.lanvalia.activity.ContentItem;
import com.lanvalia.activity.WireUpnpService;

import java.util.ArrayList;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.registry.DefaultRegistryListener;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.support.contentdirectory.callback.Browse;
import org.teleal.cling.support.model.BrowseFlag;
import org.teleal.cling.support.model.DIDLContent;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;

/**
 * Lists the DLNA media servers of the LAN and lets the user walk their containers and tick
 * pictures, which are stored in the DataBase under a net path "server/container/.../title" with
 * their resource URL. Back goes up one level and, from the server list, closes with RESULT_OK;
 * exit closes with RESULT_CANCELED.
 */
public class DLNABrowser extends Activity {
	/**
	 * Shared DB handle, opened in onCreate if no one has opened it yet; the adapter reads and
	 * writes ticks through it.
	 */
	public DataBase.DBAdapter db;

	private Button back;
	private Button exit;
	private TextView titlePath;
	protected ListView mFavList;
	private EfficientAdapter contentList;
	/**
	 * Null until the service connects and again after it disconnects; onDestroy checks it before
	 * removing the listener.
	 */
	private AndroidUpnpService upnpService;
	// the servers found, and the rows opened with the content listed for each
	private ArrayList<ContentItem> devices = new ArrayList<ContentItem>();
	/**
	 * Runs parallel to levels: entry i is the row whose content is levels entry i, and the titles
	 * of these rows make the net path.
	 */
	private ArrayList<ContentItem> history = new ArrayList<ContentItem>();
	private ArrayList<ArrayList<ContentItem>> levels = new ArrayList<ArrayList<ContentItem>>();

	/**
	 * The add and the refresh are posted to the UI thread because, while no level is open, the
	 * adapter's list is devices itself; every device is listed, with no filter on its type.
	 */
	private DefaultRegistryListener registryListener = new DefaultRegistryListener() {
		@Override
		public void deviceAdded(Registry registry, final Device device) {
			runOnUiThread(new Runnable() {
				public void run() {
					devices.add(new ContentItem(device));
					showList();
				}
			});
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			upnpService = (AndroidUpnpService) service;
			// Known devices are replayed through the listener before it is registered, so servers
			// found before binding show up too; the search then asks the LAN for more, and their
			// answers come through the listener.
			for (Device device : upnpService.getRegistry().getDevices())
				registryListener.deviceAdded(upnpService.getRegistry(), device);
			upnpService.getRegistry().addListener(registryListener);
			upnpService.getControlPoint().search();
		}

		public void onServiceDisconnected(ComponentName className) {
			upnpService = null;
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// The DBAdapter comes from getInstance, so it is opened only when no one else has opened
		// it already.
		db = DataBase.DBAdapter.getInstance(this);
		if (!db.baseOpened)
			db.open();
		setContentView(R.layout.fileman);
		RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.tree);
		rootLayout.setKeepScreenOn(true);
		back = (Button) findViewById(R.id.back);
		exit = (Button) findViewById(R.id.exit);
		exit.bringToFront();
		titlePath = (TextView) findViewById(R.id.path);
		mFavList = (ListView) findViewById(R.id.list);
		contentList = new EfficientAdapter(this);
		mFavList.setAdapter(contentList);
		// Server rows hold no content, so isContainer is true for them and a tap browses the root
		// id "0"; picture rows do nothing on tap and are ticked through their check box instead.
		mFavList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ContentItem item = contentList.dim.get(position);
				if (item.isContainer())
					browse(item);
			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				directoryUp();
			}
		});
		exit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		// Shows the search title and the still empty device list until the service connects.
		showList();
		bindService(new Intent(this, WireUpnpService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Lists the content of a server or container; the level is opened once the list arrives.
	 */
	private void browse(final ContentItem parent) {
		// The request runs asynchronously and nothing changes until received runs; a failure only
		// logs, so the current level stays on screen.
		upnpService.getControlPoint().execute(new Browse(parent.getService(), parent.getId(), BrowseFlag.DIRECT_CHILDREN) {
			@Override
			public void received(ActionInvocation actionInvocation, final DIDLContent didl) {
				runOnUiThread(new Runnable() {
					public void run() {
						// Containers are added before items, so folders list above pictures.
						ArrayList<ContentItem> list = new ArrayList<ContentItem>();
						for (Container c : didl.getContainers())
							list.add(new ContentItem(c, parent.getService()));
						for (Item i : didl.getItems())
							list.add(new ContentItem(i, parent.getService()));
						// history and levels are pushed together here and nowhere else, which
						// keeps them the same length.
						history.add(parent);
						levels.add(list);
						showList();
					}
				});
			}

			@Override
			public void updateStatus(Status status) {
			}

			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
				Log.w("DLNABrowser", defaultMsg);
			}
		});
	}

	private void showList() {
		// Example: with history [media], the title reads "media/" and the rows are media's
		// content.
		if (levels.isEmpty()) {
			titlePath.setText(R.string.search_lan);
			// The adapter gets the list itself, not a copy, so later devices.add calls appear
			// after the next notify.
			contentList.dim = devices;
		} else {
			titlePath.setText(netPath(""));
			contentList.dim = levels.get(levels.size() - 1);
		}
		contentList.notifyDataSetChanged();
	}

	/**
	 * The titles of the opened rows and the given one, joined by "/".
	 */
	private String netPath(String title) {
		// Example: history [media] with title "a.jpg" gives "media/a.jpg", which is the DB key of
		// that picture.
		StringBuilder path = new StringBuilder();
		for (ContentItem item : history)
			path.append(item).append('/');
		return path.append(title).toString();
	}

	public void directoryUp() {
		// At the server list there is nothing to pop, so back leaves with RESULT_OK.
		if (levels.isEmpty()) {
			setResult(RESULT_OK);
			finish();
			return;
		}
		history.remove(history.size() - 1);
		levels.remove(levels.size() - 1);
		showList();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed so that it climbs one level instead of closing the screen at once.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			directoryUp();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		if (upnpService != null)
			upnpService.getRegistry().removeListener(registryListener);
		// Unbinding happens whether or not the service ever connected.
		unbindService(serviceConnection);
		super.onDestroy();
	}

	class ViewHolder {
		TextView text;
		ImageView icon;
		CheckBox select;
	}

	/**
	 * dim is whichever list showList last chose; getItem and getItemId just return the position,
	 * and callers read dim directly.
	 */
	class EfficientAdapter extends BaseAdapter {
		ArrayList<ContentItem> dim = new ArrayList<ContentItem>();
		private final LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return dim.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated every time and convertView is ignored, so each check box
			// listener is bound to its own row's item and path.
			convertView = mInflater.inflate(R.layout.file_list_row, null);
			final ViewHolder holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.select = (CheckBox) convertView.findViewById(R.id.select);

			final ContentItem item = dim.get(position);
			// The key uses the current history, so the same title under another container gives a
			// different key.
			final String path = netPath(item.toString());
			// Three cases: server rows (no level open) and containers get no check box, while
			// pictures get one that shows and changes their DB tick.
			if (levels.isEmpty()) {
				holder.icon.setImageResource(R.drawable.dlna);
				holder.select.setVisibility(View.GONE);
			} else if (item.isContainer()) {
				holder.icon.setImageResource(R.drawable.image_folder);
				holder.select.setVisibility(View.GONE);
			} else {
				holder.icon.setImageResource(R.drawable.image_file);
				holder.select.setChecked(db.isFileChecked(path));
				holder.select.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Ticking stores the picture under its path together with the URL of its
						// first resource; unticking sets its tick to 0 by path.
						if (holder.select.isChecked())
							FS2DBBridge.addDLNAPathToDB(path, item.getItem().getFirstResource().getValue());
						else
							db.setFileChecked(path, 0);
					}
				});
			}
			holder.text.setText(item.toString());
			return convertView;
		}
	}
}
