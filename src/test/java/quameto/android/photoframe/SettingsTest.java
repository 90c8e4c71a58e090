/*
 * Tests the settings screens: Preferences' change listeners, the TimePicker activity that saves a
 * stop time, and the colour picker reached through ClockSettings. Listeners are called directly
 * through change(), so a test sees whether a value is accepted without going through the
 * preference widgets.
 */
package quameto.android.photoframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends FrameTest {

	/**
	 * Returns the listener's verdict: true keeps the new value, false refuses it.
	 */
	private static boolean change(Preference p, Object value) {
		return p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
	}

	@Test
	public void preferencesGuardTheirValues() throws Exception {
		Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);

		// the DLNA note shows until its box is ticked
		Preference dlna = prefs.findPreference("dlnaEnable");
		// The first tick shows the DLNA note. Ticking its skip box writes DLNARestrictionDisable
		// at once. After OK, a second tick must open no new dialog, so the latest dialog is still
		// the same instance.
		change(dlna, true);
		Dialog note = ShadowDialog.getLatestDialog();
		assertTrue(note.isShowing());
		((CheckBox) note.findViewById(R.id.skip)).setChecked(true);
		assertTrue(sp.getBoolean("DLNARestrictionDisable", false));
		((AlertDialog) note).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		change(dlna, true);
		assertSame(note, ShadowDialog.getLatestDialog());

		EditTextPreference folder = (EditTextPreference) prefs.findPreference("userFolder");
		// A folder that does not exist is refused with the path-error toast. An existing one, the
		// temporary root, is accepted.
		assertFalse(change(folder, tmp.getRoot().getPath() + "/missing"));
		assertEquals(app.getString(R.string.pref_PathError), ShadowToast.getTextOfLatestToast());
		assertTrue(change(folder, tmp.getRoot().getPath()));

		// The folder field is enabled only while autosyncmethod is "2". Changing it to "1"
		// disables it again.
		assertFalse(folder.isEnabled());
		change(prefs.findPreference("autosyncmethod"), "2");
		assertTrue(folder.isEnabled());
		change(prefs.findPreference("autosyncmethod"), "1");
		assertFalse(folder.isEnabled());

		// Clicking shedStop starts TimePicker with prefId stopTime. Choosing 7:05 and confirming
		// saves the zero-padded "07:05" and finishes the picker.
		prefs.onPreferenceTreeClick(prefs.getPreferenceScreen(), prefs.findPreference("shedStop"));
		Intent pick = shadowOf(prefs).getNextStartedActivity();
		assertEquals("stopTime", pick.getStringExtra("prefId"));
		TimePicker picker = Robolectric.buildActivity(TimePicker.class, pick).setup().get();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(7, 5);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("07:05", sp.getString("stopTime", null));
		assertTrue(picker.isFinishing());
	}

	@Test
	public void clockColourIsPickedWithItsAlpha() {
		// the keyless row of the settings opens the clock settings
		Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
		PreferenceScreen screen = prefs.getPreferenceScreen();
		// Clicks every preference without a key. The next activity started must be ClockSettings.
		for (int i = 0; i < screen.getPreferenceCount(); i++)
			if (screen.getPreference(i).getKey() == null)
				screen.getPreference(i).performClick(screen);
		Intent clock = shadowOf(app).getNextStartedActivity();
		assertEquals(ClockSettings.class.getName(), clock.getComponent().getClassName());

		ClockSettings settings = Robolectric.buildActivity(ClockSettings.class, clock).setup().get();
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("timeColor"));
		Intent pick = shadowOf(settings).getNextStartedActivity();
		assertEquals(ColorPickerActivity.class.getName(), pick.getComponent().getClassName());

		ColorPickerActivity picker = Robolectric.buildActivity(ColorPickerActivity.class, pick).setup().get();
		SeekBar seek = picker.findViewById(R.id.seek);
		// The seek bar starts at the stored alpha 0xEE. Setting it to 0x80 and pressing OK
		// replaces only the top byte: the colour bytes FFA500 are kept, giving 0x80FFA500.
		assertEquals(0xEE, seek.getProgress());
		seek.setProgress(0x80);
		picker.findViewById(R.id.ok).performClick();
		assertEquals(0x80FFA500, PreferenceManager.getDefaultSharedPreferences(app).getInt("OSDColor", 0));
		assertTrue(picker.isFinishing());
	}
}
