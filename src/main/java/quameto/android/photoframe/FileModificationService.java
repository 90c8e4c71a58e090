/*
 * Background service that watches picture folders for changes. On creation it reads the
 * "userFolder" preference, which defaults to DCIM on external storage. If that path exists, it
 * makes one MyFileObserver for each folder row the database returns under it. onStart calls
 * startWatching on every observer and onDestroy calls stopWatching. The service cannot be bound,
 * because onBind returns null.
 */
package quameto.android.photoframe;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileModificationService extends Service {

	private  List<MyFileObserver> fileOb_list = new ArrayList<MyFileObserver>();
	private DataBase.DBAdapter db;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		SharedPreferences p = PreferenceManager
		.getDefaultSharedPreferences(this);
		File rootsd = Environment
		.getExternalStorageDirectory();
		String path = p.getString("userFolder", rootsd.getAbsolutePath()
				+ "/DCIM");
		File f = new File(path);
		
		// When the folder is missing, no observers are made, so onStart and onDestroy have nothing
		// to act on.
		if (f.exists()) {
			createFileObs(f);
			
			FileAccessLogStatic.accessLogMsg = "";
			
		}
	}

	@Override
	public void onStart(Intent intent, int startid) {
		// Runs on every start request, so each request calls startWatching again on every
		// observer.
		for (int i = 0; i < fileOb_list.size(); i++) {
			fileOb_list.get(i).startWatching();
		}
	}

	private void createFileObs(File f) {
		
		db = DataBase.DBAdapter.getInstance(this);
		if(!db.baseOpened){
		 db.open();
		}
		// Matches rows by the absolute path of the chosen folder; a null cursor leaves the list
		// empty.
		Cursor folders_in_folder = db.fetchFoldersByFolder(f.getAbsolutePath());
		if (folders_in_folder != null) {
			// fetchFoldersByFolder leaves the cursor on its first row, so the loop reads each row
			// before moving to the next one.
			for (int i = 0; i < folders_in_folder.getCount(); i++) {
				String folderPath = folders_in_folder.getString(folders_in_folder.getColumnIndex("folder_path"));				
				MyFileObserver aFileOb = new MyFileObserver(folderPath);
				fileOb_list.add(aFileOb);
				folders_in_folder.moveToNext();
			}
			folders_in_folder.close();
		}

	}

	@Override
	public void onDestroy() {		
		for (int i = 0; i < fileOb_list.size(); i++) {
			fileOb_list.get(i).stopWatching();
		}
	}

}
