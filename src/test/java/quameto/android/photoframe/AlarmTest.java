package quameto.android.photoframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AlarmTest extends FrameTest {
	private static final String STOP = "com.quameto.photoframe.stopalarm";

	private SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app).edit();
	}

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

		prefs().putBoolean("startOnAC", true).putBoolean("stopOnAC", true).commit();
		alarm.onReceive(app, new Intent(Intent.ACTION_POWER_CONNECTED));
		assertEquals(PhotoFrame.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		alarm.onReceive(app, new Intent(Intent.ACTION_POWER_DISCONNECTED));
		assertEquals(1, stopBroadcasts());
	}

	@Test
	public void liteSchedulesNoStart() {
		prefs().putBoolean("shedEn", true).putString("startTime", "07:30").commit();
		Alarm.getInstance().SetStartAlarm(app);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
	}

	@Test
	public void stopAlarmActsOnlyInItsSecondsWindow() throws Exception {
		// waits on the real clock for second 1 of a minute, and makes that minute the stop time
		Thread.sleep((61200 - System.currentTimeMillis() % 60000) % 60000);
		Calendar c = Calendar.getInstance();
		prefs().putBoolean("shedEn", true)
				.putString("stopTime", String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))).commit();

		new AlarmStop().onReceive(app, new Intent());
		assertEquals(0, stopBroadcasts());
		Thread.sleep(3000);
		new AlarmStop().onReceive(app, new Intent());
		assertEquals(1, stopBroadcasts());
		Thread.sleep(2000);
		new AlarmStop().onReceive(app, new Intent());
		assertEquals(1, stopBroadcasts());
	}

	@Test
	public void dreamStartsTheFrame() {
		PSDream dream = Robolectric.buildService(PSDream.class).create().get();
		dream.onAttachedToWindow();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(PhotoFrame.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("daydream", false));
	}
}
