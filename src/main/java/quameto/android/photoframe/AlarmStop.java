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
			// Acts in the stop minute or up to an hour after it, as a repeating alarm may come
			// late. SetStopAlarm schedules it from the next stop time on.
			if((c.get(Calendar.HOUR_OF_DAY)*60 + c.get(Calendar.MINUTE) - startHours*60 - startMin + 1440) % 1440 < 60){					
				Intent i = new Intent();
		        i.setAction("com.quameto.photoframe.stopalarm");
		        context.sendBroadcast(i);					
			}
		} 
		
	}
}
