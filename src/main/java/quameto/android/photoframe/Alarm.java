/*
 * Reacts to the daily start broadcast and to power connect and disconnect broadcasts: it opens
 * PhotoFrame or sends the "com.quameto.photoframe.stopalarm" broadcast, as the "startOnAC",
 * "stopOnAC" and "shedEn" preferences allow. SetStartAlarm and SetStopAlarm put daily repeating
 * RTC_WAKEUP alarms on this receiver and on AlarmStop, and the Cancel methods remove them. The
 * static intents are made on first use and shared between the scheduling and cancel methods, so
 * each pair builds matching PendingIntents. startPhotoFrame wakes the screen, sets the lock screen
 * aside and starts the activity.
 */
package quameto.android.photoframe;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Alarm extends BroadcastReceiver {
	
	/**
	 * Intent aimed at this receiver with no action; with request code 0 it names the start alarm
	 * for both SetStartAlarm and CancelStartAlarm.
	 */
	private static Intent AlIntent = null;
	private static Alarm S_mInstance = null;
	/**
	 * Same role as AlIntent, but aimed at AlarmStop, for SetStopAlarm and CancelStopAlarm.
	 */
	private static Intent AlIntentStop = null;
	private static Intent ACPowerIntent = null;
	// put aside by startPhotoFrame; PhotoFrame gives the lock screen back when it closes
	static KeyguardLock keyguardLock = null;
	
	/**
	 * Returns the one shared instance, creating it on the first call.
	 */
	public static Alarm getInstance(){
		if (null == S_mInstance) S_mInstance = new Alarm();
		return S_mInstance;
	}
	
	private void startPhotoFrame(Context context){
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// ON_AFTER_RELEASE makes the screen stay on for a while after the release below, instead
		// of going dark at once.
		WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "YOUR TAG");
		
		KeyguardManager keyguardMngr = (KeyguardManager)context.getApplicationContext().getSystemService (Context.KEYGUARD_SERVICE);
		// Made once and reused, so the same lock object can later re-enable the keyguard.
		if (keyguardLock == null) keyguardLock = keyguardMngr.newKeyguardLock("TAG");
		// The keyguard is disabled before the screen is woken, so the photo frame shows without
		// the lock screen in front, until the frame closes.
		keyguardLock.disableKeyguard();
		
		wl.acquire();
		
		Intent PFIntent = new Intent(context, PhotoFrame.class);
		// Needed because the context is a receiver's context, not an activity's, so the activity
		// must start in a new task.
		PFIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		context.startActivity(PFIntent);  
		wl.release();  
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Stays true for an intent with no action or with another action, as with the alarm
		// broadcast built from AlIntent.
		boolean isAlarm = true;
		
		if(intent != null){
			if(intent.getAction() != null){
				if(intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)){
					// Power connected with "startOnAC" off ends the call and skips the schedule
					// check too.
					if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("startOnAC", false)) return;
					startPhotoFrame(context);
					isAlarm = false;
				}else if(intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)){
					if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("stopOnAC", false)){
						Intent i = new Intent();
				        // Same action that AlarmStop sends at the stop time.
				        i.setAction("com.quameto.photoframe.stopalarm");
				        context.sendBroadcast(i);
					}
					isAlarm = false;
				}
			}
		}
		
		if(isAlarm){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (prefs.getBoolean("shedEn", false) && !D.LITE){
					int startMin = 0;
					int startHours = 0;
					SimpleDateFormat format = new SimpleDateFormat("HH:mm");
					try {
						// If the text does not parse, startHours and startMin stay 0, so the
						// window is measured from midnight.
						Date startDate = format.parse(prefs.getString("startTime", "00:00"));
						startMin = startDate.getMinutes();
						startHours = startDate.getHours();
					} catch (ParseException e) {
						e.printStackTrace();
					}
					Calendar c = Calendar.getInstance();
					// Example: start 23:30 and now 00:10 give (10 - 1410 + 1440) % 1440 = 40,
					// inside the window; adding 1440 keeps the sum non-negative before the modulo.
					c.setTimeInMillis(System.currentTimeMillis());
					// react at the scheduled minute or up to an hour after it, as a repeating alarm
					// may come late
					if((c.get(Calendar.HOUR_OF_DAY)*60 + c.get(Calendar.MINUTE) - startHours*60 - startMin + 1440) % 1440 < 60){
						startPhotoFrame(context);
					}	
			}
		} 
	}
	
	/**
	 * Schedules the daily start at "startTime", second 0, from the next time it comes, so it falls
	 * inside the window checked in onReceive.
	 */
	public void SetStartAlarm(Context context){
		int mMinute = 0;
		int mHour = 0;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.getBoolean("shedEn", false)  && !D.LITE){
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			if(AlIntent==null)AlIntent= new Intent(context, Alarm.class);
			// Built from the same intent and request code as in CancelStartAlarm, so cancel can
			// find this alarm.
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, AlIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
			SimpleDateFormat format = new SimpleDateFormat("HH:mm");
			try {
				Date date = format.parse(prefs.getString("startTime", "00:00"));
				mMinute = date.getMinutes();
				mHour = date.getHours();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(System.currentTimeMillis());
			c.set(Calendar.HOUR_OF_DAY, mHour);
			c.set(Calendar.MINUTE, mMinute);
			c.set(Calendar.SECOND, 0);
			// When today's time has already passed, the first run moves to tomorrow; INTERVAL_DAY
			// repeats it each day after that.
			if (c.getTimeInMillis() < System.currentTimeMillis()) c.add(Calendar.DATE, 1);
			// Clears any earlier schedule for the same PendingIntent before setting the new one.
			am.cancel(pi);
			am.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);	
		}
	}
	
	/**
	 * Schedules the daily stop at "stopTime", second 3, from the next time it comes. AlarmStop acts
	 * up to an hour after it.
	 */
	public void SetStopAlarm(Context context){		
		int mMinute = 0;
		int mHour = 0;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.getBoolean("shedEn", false)  && !D.LITE){
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			SimpleDateFormat format = new SimpleDateFormat("HH:mm");
			try {
				Date date = format.parse(prefs.getString("stopTime", "00:00"));
				mMinute = date.getMinutes();
				mHour = date.getHours();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(System.currentTimeMillis());
			c.set(Calendar.HOUR_OF_DAY, mHour);
			c.set(Calendar.MINUTE, mMinute);
			c.set(Calendar.SECOND, 3);
			if (c.getTimeInMillis() < System.currentTimeMillis()) c.add(Calendar.DATE, 1);
			if(AlIntentStop==null)AlIntentStop= new Intent(context, AlarmStop.class);
			// Request code 0 and AlIntentStop match CancelStopAlarm.
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, AlIntentStop, Intent.FLAG_ACTIVITY_NEW_TASK);
			am.cancel(pi);
			am.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
		}
	}
	
	public void CancelStartAlarm(Context context){
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if(AlIntent == null) AlIntent = new Intent(context, Alarm.class);
		// Flags are not part of PendingIntent matching, so this finds the alarm even though
		// SetStartAlarm passed other flags.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, AlIntent, 0);
		alarmManager.cancel(sender);
	}
	
	public void CancelStopAlarm(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if(AlIntentStop == null) AlIntentStop = new Intent(context, AlarmStop.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, AlIntentStop, 0);
		alarmManager.cancel(sender);
	}
}
