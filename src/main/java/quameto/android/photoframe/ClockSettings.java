/*
 * Settings screen for the on-screen clock: a layout with an exit button around the preferences
 * from osdlist. Tapping the "timeColor" preference opens ColorPickerActivity, which stores the
 * chosen color under "OSDColor" itself, so colorChanged here does nothing.
 */
package quameto.android.photoframe;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Button;

public class ClockSettings extends PreferenceActivity implements ColorPickerActivity.OnColorChangedListener{
	Intent _data;
	final int	SELECT_PICTURE = 1;
	final int 	DIALOG_PROGRESS = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.xml.osdprefs);
		addPreferencesFromResource(R.xml.osdlist);
		Button exit = (Button) findViewById(R.id.exit);
		exit.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish(); 				
			}
		});
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        boolean itemHandled = false;
        String key = preference.getKey();
        // Preferences without a key are left to the default handling.
        if(key==null)return itemHandled;
        // From here on, every keyed preference is reported as handled, not only timeColor.
        itemHandled = true;
        if (key.equals("timeColor")) {
            Intent i = new Intent(ClockSettings.this, ColorPickerActivity.class);
            startActivity(i);
        }
        return itemHandled;
	}
	@Override
	public void colorChanged(int color) {}
}
