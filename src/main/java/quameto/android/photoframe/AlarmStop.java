package quameto.android.photoframe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Fires daily at "stopTime" and sends the stop broadcast. Unlike Alarm, it does not check D.LITE.
 */
public class AlarmStop extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		int startMin = 0;
		int startHours = 0;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.getBoolean("shedEn", false)){ 
			SimpleDateFormat format = new SimpleDateFormat("HH:mm");
			try {
				// If "stopTime" can't be parsed, the check below matches 00:00.
				Date startDate = format.parse(prefs.getString("stopTime", "00:00"));
				startMin = startDate.getMinutes();
				startHours = startDate.getHours();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(System.currentTimeMillis());
			// Acts only between seconds 3 and 5 of the stop minute, matching the second 3 set in
			// SetStopAlarm. An alarm delivered late, or set for a time already past, is ignored.
			if(c.get(Calendar.MINUTE)==startMin && 
					c.get(Calendar.HOUR_OF_DAY)==startHours && (c.get(Calendar.SECOND)>=3 && c.get(Calendar.SECOND)<=5)){					
				Intent i = new Intent();
		        i.setAction("com.quameto.photoframe.stopalarm");
		        context.sendBroadcast(i);					
			}
		} 
		
	}
}
