/*
 * Checks Alarm's reactions to the charger, that SetStartAlarm schedules nothing with the settings
 * given, when the stop alarm broadcasts, and that the dream starts PhotoFrame with a wake lock.
 */
package quameto.android.photoframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

public class AlarmTest extends FrameTest {
	private static final String STOP = "com.quameto.photoframe.stopalarm";

	private SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app).edit();
	}

	/**
	 * Counts every stop broadcast the app has sent so far in this test, so later counts include
	 * earlier ones.
	 */
	private int stopBroadcasts() {
		int n = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (STOP.equals(i.getAction()))
				n++;
		return n;
	}

	@Test
	public void powerStartsAndStopsTheFrameWhenSet() {
		Alarm alarm = Alarm.getInstance();
		alarm.onReceive(app, new Intent(Intent.ACTION_POWER_CONNECTED));
		assertNull(shadowOf(app).getNextStartedActivity());
		alarm.onReceive(app, new Intent(Intent.ACTION_POWER_DISCONNECTED));
		assertEquals(0, stopBroadcasts());

		// With both settings off nothing happened; once they are on, connecting starts PhotoFrame
		// and disables the keyguard.
		prefs().putBoolean("startOnAC", true).putBoolean("stopOnAC", true).commit();
		alarm.onReceive(app, new Intent(Intent.ACTION_POWER_CONNECTED));
		assertEquals(PhotoFrame.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertFalse(shadowOf(Alarm.keyguardLock).isEnabled());
		ActivityController<PhotoFrame> frame = Robolectric.buildActivity(PhotoFrame.class).setup();
		alarm.onReceive(app, new Intent(Intent.ACTION_POWER_DISCONNECTED));
		assertEquals(1, stopBroadcasts());
		// finish comes before destroy so that isFinishing is true in onDestroy, which is the case
		// where PhotoFrame re-enables the keyguard.
		frame.get().finish();
		frame.pause().stop().destroy();
		assertTrue(shadowOf(Alarm.keyguardLock).isEnabled());
	}

	@Test
	public void liteSchedulesNoStart() {
		prefs().putBoolean("shedEn", true).putString("startTime", "07:30").commit();
		Alarm.getInstance().SetStartAlarm(app);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Scheduling is enabled and a start time is set, yet AlarmManager holds no alarm.
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
	}

	/** Lets the stop alarm come with the stop time this many minutes from now. */
	private int stopIn(int minutes) {
		// Example: at 10:00, stopIn(5) writes "10:05" and stopIn(-20) writes "09:40".
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, minutes);
		prefs().putBoolean("shedEn", true)
				.putString("stopTime", String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))).commit();
		new AlarmStop().onReceive(app, new Intent());
		return stopBroadcasts();
	}

	@Test
	public void stopAlarmActsFromItsTimeOnEvenWhenLate() {
		assertEquals(0, stopIn(5));
		// Counts are cumulative: 0 after the future time, then 1 once the time lies in the past.
		assertEquals(1, stopIn(-20));
	}

	@Test
	public void dreamStartsTheFrame() {
		PSDream dream = Robolectric.buildService(PSDream.class).create().get();
		// Attaching starts PhotoFrame flagged as daydream and takes a wake lock, which detaching
		// releases.
		dream.onAttachedToWindow();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(PhotoFrame.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("daydream", false));
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		dream.onDetachedFromWindow();
		assertFalse(lock.isHeld());
	}
}
