/*
 * Settings screen for the photo frame. It loads the lite or full preference layout depending on
 * D.LITE and disables options the lite build does not offer. Change listeners keep the folder
 * field consistent with the sync method and reject folders that do not exist. The shared
 * preferences are read only after the listeners are registered, which works because the DLNA
 * listener reads them only when the user toggles the box. Schedule entries open TimePicker with
 * the key to edit.
 */
package quameto.android.photoframe;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;

public class Preferences extends PreferenceActivity {
	private SharedPreferences prefs;
	/**
	 * Dialog id shared by showDialog, onCreateDialog and removeDialog.
	 */
	private final static int DLNA_DIALOG = 1;
    
	private void showPathError() {
		Toast.makeText(this, getString(R.string.pref_PathError),Toast.LENGTH_LONG).show();
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.preferences);
        
        if (D.LITE) {
        	addPreferencesFromResource(R.xml.prefs_lite);
        } else {
    		addPreferencesFromResource(R.xml.prefs);
        }
		final EditTextPreference pathEd = (EditTextPreference) findPreference("userFolder");
		final Button exit = (Button) findViewById(R.id.exit);
		final ListPreference syncMethod = (ListPreference)findPreference("autosyncmethod");

        // Lite builds keep these preferences visible but locked.
        if (D.LITE) {
        	CheckBoxPreference cbp = (CheckBoxPreference)findPreference("descending");
        	cbp.setEnabled(false);
    		cbp = (CheckBoxPreference)findPreference("thubmsEnabled");
        	cbp.setEnabled(false);
            syncMethod.setEnabled(false);
    		pathEd.setEnabled(false);
        }

		final CheckBoxPreference dlnaEnable = (CheckBoxPreference)findPreference("dlnaEnable");
		dlnaEnable.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				if (newValue instanceof Boolean) {
					Boolean val = (Boolean) newValue;
					if (val == true) {
						// The notice appears only when DLNA is switched on and this flag is unset;
						// the same key is handed to AlertDialogBuilderWithCheckbox in
						// onCreateDialog.
						if (!prefs.getBoolean("DLNARestrictionDisable", false)) {
							showDialog(DLNA_DIALOG);
						}
					}
				}
				// The change is always accepted, so the dialog only informs the user.
				return true;
			}
		});
		
        // Build.VERSION.SDK is a string, so it is parsed before comparing. Below API 11 the
        // hardware-acceleration option is removed from the main screen.
        if (Integer.parseInt(Build.VERSION.SDK) < 11){
			PreferenceScreen mPS = (PreferenceScreen) findPreference("ps_main");

			CheckBoxPreference disHWAc = (CheckBoxPreference)findPreference("disableHWAcseleration");
			if (disHWAc!=null) {
				mPS.removePreference(disHWAc);
			}
		}
		
		exit.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		final File rootsd = Environment.getExternalStorageDirectory();

		String path = prefs.getString("userFolder", rootsd.getAbsolutePath()+"/DCIM");
		// An empty stored value falls back to DCIM, just as a missing key does.
		if (path.equals("")) path = rootsd.getAbsolutePath()+"/DCIM";
			
		int syncMode;
		if (D.LITE) {
			syncMode = 1;
		} else {
			// The stored list value is a string such as "1", so it is decoded to an int.
			syncMode = Integer.decode(prefs.getString("autosyncmethod", "1")).intValue();
		}
		
		pathEd.setText(path);
		
		// The folder is editable only for sync methods 2 and above, so "1" disables it and "2"
		// enables it.
		if (syncMode<2) {
			pathEd.setEnabled(false);
		}
		
		syncMethod.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// Applies the same greater-than-1 rule live to the newly chosen list value.
				pathEd.setEnabled((Integer.decode((String)newValue).intValue()>1));
				return true;
			}
		});
		
		pathEd.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue) {
				// Returning false keeps the old value. exists() accepts any existing file as well
				// as a directory.
				if (!new File((String)newValue).exists()) {
					showPathError();
					return false;
				}
				return true;
			}
		});
    }

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		final String id = preference.getKey();
		// Items without a key are left to default handling.
		if (id == null) return false;
		
		if (id.equals("shedStart")) {
			Intent intent = new Intent(this, TimePicker.class);
			intent.putExtra("prefId", "startTime");
			startActivity(intent);
		} else if (id.equals("shedStop")) {
			Intent intent = new Intent(this, TimePicker.class);
			intent.putExtra("prefId", "stopTime");
			startActivity(intent);
		}
		
		// Every keyed item is reported as handled, including ones that are not schedule entries.
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DLNA_DIALOG:
			// In lite builds the lite-specific restrictions are appended to the message.
			dialog = new AlertDialogBuilderWithCheckbox(this, "DLNARestrictionDisable")
			.setMessage(D.LITE?getString(R.string.DLNARestrictions) + getString(R.string.DLNALiteRestrictions):getString(R.string.DLNARestrictions))
			.setTitle(R.string.note).setIcon(R.drawable.icon).setCancelable(false).setPositiveButton(
						R.string.okBut, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Removing the dialog rather than dismissing it drops the cached
								// instance, so the next showDialog builds it again.
								removeDialog(DLNA_DIALOG);
							}
						}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
}
