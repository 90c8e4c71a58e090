/*
 * Edits or creates a WebDAV server entry with name, URL, user name and password fields, saving it
 * through the shared database adapter. The intent supplies a record id (-1 when absent) and a
 * command. Any command other than edit shows a template spinner whose selection fills in the name
 * and URL. A known id loads that record into the fields; without one, a short name is replaced by
 * the default template. Save passes the id and all four field values to saveServer and finishes,
 * while Cancel finishes without saving.
 */
package quameto.android.photoframe;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

public class WebDavAccount extends Activity {
	
	/**
	 * Held in a static field, so it outlives this activity instance.
	 */
	public static DataBase.DBAdapter db;
	int id;
	EditText serverName;
	EditText URL;
	EditText userName;
	EditText password;
	Button save;
	Button cancel;
	Spinner list;
	TextView template;
	String command;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);       
		setContentView(R.layout.accountedit); 
		       
		serverName = (EditText)findViewById(R.id.name_inp);
		URL = (EditText)findViewById(R.id.url_inp);
		userName = (EditText)findViewById(R.id.username_inp);
		password = (EditText)findViewById(R.id.password_inp);
		cancel = (Button)findViewById(R.id.btn_cancel);
		save = (Button)findViewById(R.id.btn_save);
		list= (Spinner)findViewById(R.id.spinner);
		template = (TextView)findViewById(R.id.template);
		
		db = DataBase.DBAdapter.getInstance(this);
		// The adapter is opened only when its baseOpened flag shows it closed, so repeated
		// creations do not reopen it.
		if(!db.baseOpened) db.open();
		
		mLockScreenRotation();
		
		id = getIntent().getIntExtra("WebDavAccount.id", -1);  
		command = getIntent().getStringExtra("WebDavAccount.command");
		// Template names and URLs are paired by index; the loop is sized by the name array, so the
		// URL array must be at least as long.
		int len= D.WebDavNames.length;
		final ServerData[] items = new ServerData[len];
		for(int i= 0; i< len; i++) items[i]= new ServerData( D.WebDavNames[i], D.WebDavURLs[i] );
		
		ArrayAdapter<ServerData> adapter = new ArrayAdapter<ServerData>( WebDavAccount.this,
				android.R.layout.simple_spinner_item, items);
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		list.setAdapter(adapter);
		
		// The intent must carry a command extra, because it is compared here without a null check.
		if(!command.equals("edit")) {
			list.setVisibility(View.VISIBLE);
			template.setVisibility(View.VISIBLE);
			
			list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Choosing a template overwrites whatever name and URL were typed.
					ServerData d= items[position];
					String value = d.getValue();
					String key = d.getSpinnerText();
					serverName.setText(key);
					URL.setText(value);
				}
	
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
		else {
			list.setVisibility(View.GONE);
			template.setVisibility(View.GONE);
		}
		
		if(id != -1) {
			Cursor c = db.getServerByID(id);
			if (c != null) {		
				if (c.getCount() > 0) {
					c.moveToFirst();
					// id is replaced with the serverID column of the first row, and that value is
					// what later goes to saveServer.
					id = c.getInt(c.getColumnIndex("serverID"));
					serverName.setText(c.getString(c.getColumnIndex("displayname")));
					URL.setText(c.getString(c.getColumnIndex("serverurl")));
					userName.setText(c.getString(c.getColumnIndex("username")));
					password.setText(c.getString(c.getColumnIndex("userpassword")));
				}
			
				// The cursor is closed even when it is empty; in that case the fields stay as they
				// were.
				c.close();
			}
		}
		
		// Without a loaded record, a name shorter than 3 characters is replaced with template entry
		// 3. This needs at least four templates.
		if(id == -1 && serverName.getText().toString().length() < 3) {
			serverName.setText(D.WebDavNames[3]);
			URL.setText(D.WebDavURLs[3]);
		}
		
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The id is -1 for a new entry or the loaded serverID; all four fields are read as
				// text at the moment of the click.
				db.saveServer(id, serverName.getText().toString(), URL.getText().toString(), 
						         userName.getText().toString(), password.getText().toString());
				finish();
			}
		});
	}
	
	
	/**
	 * Locks the activity to its current orientation. It is sensor-flippable on Gingerbread and
	 * later, and fixed before that or when the SDK string does not parse.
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
	
	/**
	 * Spinner item pairing a display name with a URL; toString returns the name, which the
	 * ArrayAdapter shows as the item's text.
	 */
	class ServerData {
		String spinnerText;
		String value;
		
		public ServerData( String spinnerText, String value ) {
			this.spinnerText = spinnerText;
			this.value = value;
		}
		
		public String getSpinnerText() {
			return spinnerText;
		}

		public String getValue() {
			return value;
		}

		@Override
		public String toString() {
			return spinnerText;
		}
	}

	
	class OrientationHelper {
		public void setPortraitOrientation(Activity activity) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		public void setLandscapeOrientation(Activity activity) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}
}
