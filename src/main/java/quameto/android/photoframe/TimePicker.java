/*
 * Edits a time preference through a time picker dialog. The preference key comes from the prefId
 * intent extra, and the stored HH:mm value (default 00:00) prefills the dialog. Choosing a time
 * writes it back zero-padded and finishes; cancelling or pressing the negative button finishes
 * without writing.
 */
package quameto.android.photoframe;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class provides time picker dialog activity.
 * 
 */
public class TimePicker extends Activity {
	/*** Dialog window id */
	static final int TIME_DIALOG_ID = 0;

	String prefId;
	SharedPreferences prefs;
	private int mHour;
	private int mMinute;
	String time;
	DateFormat timeFormat;

	@Override
	protected void onCreate( Bundle savedInstanceState) {
		super.onCreate( savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		prefId = getIntent().getStringExtra( "prefId");

		String storedTime = prefs.getString(prefId, "00:00");

		// Parsing through Date yields the hour and minute; if the string does not parse, both stay
		// 0.
		SimpleDateFormat format= new SimpleDateFormat("HH:mm");

		try {
			Date date= format.parse(storedTime);
			mMinute= date.getMinutes();
			mHour= date.getHours();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// display the stored time
		showDialog(TIME_DIALOG_ID);
	}

	/**
	 * Zero-pads to two digits, e.g. 7 gives 07 and 23 gives 23, so the stored string matches the
	 * HH:mm pattern read in onCreate.
	 */
	private static String pad( int c) {
		if( c >= 10) return String.valueOf( c);
		else return "0" + String.valueOf( c);
	}

	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet( android.widget.TimePicker view, int hourOfDay, int minute) {
			mHour = hourOfDay;
			mMinute = minute;

			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(prefId, pad(mHour) + ":" + pad(mMinute));
			// commit writes synchronously, so the value is stored before the activity finishes.
			edit.commit();

			removeDialog( TIME_DIALOG_ID);
			TimePicker.this.finish();
		}
	};

	@Override
	protected Dialog onCreateDialog( int id) {
		Dialog dialog = null;

		switch( id) {
			case TIME_DIALOG_ID:
			// The dialog shows 12- or 24-hour style according to the system setting, but the
			// stored value is always 24-hour.
			dialog = new TimePickerDialog( this, mTimeSetListener, mHour, mMinute, android.text.format.DateFormat.is24HourFormat(this));

			((TimePickerDialog) dialog).setButton( DialogInterface.BUTTON_NEGATIVE, "Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick( DialogInterface dialog, int which) {
							if( which == DialogInterface.BUTTON_NEGATIVE) {
								removeDialog( TIME_DIALOG_ID);
								TimePicker.this.finish();
							}
						}
					});

			((TimePickerDialog) dialog).setOnCancelListener( new DialogInterface.OnCancelListener() {

				public void onCancel( DialogInterface dialog) {
					removeDialog( TIME_DIALOG_ID);
					TimePicker.this.finish();
				}
			});
			break;
		}

		return dialog;
	}
}
