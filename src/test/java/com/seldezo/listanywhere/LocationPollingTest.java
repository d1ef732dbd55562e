/*
 * Robolectric tests of the location polling driven by alarms, broadcasts and GetLocationService.
 * broadcast sends a prefixed action and lets its receiver run. poll sets a GPS fix, runs one
 * service start and reports which timer broadcast, if any, the step sent. The tests check the
 * alarm each timer sets and clears, and the next timer chosen from fix, movement, a step counter
 * and the hour. They also check when a place counts as reached, and how polling shuts itself off
 * once no location list is left. Each test starts from the preferences, the enabled GPS provider
 * and the ten o'clock clock set in @Before.
 */
package com.seldezo.listanywhere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class LocationPollingTest {
	private static final String P = "com.seldezo.listanywhere.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@Before
	public void pollingStarted() {
		// As the first location list leaves them (GCMIntentService, SinglePlaceActivity)
		prefs.edit().putBoolean("RunLocationAlarms", true).putBoolean("GPSstarted", true).putBoolean("LocNotiEnabled", true)
				.putString("amIHereLat", "0").putString("amIHereLong", "0").putString("savedLat", "0").putString("savedLong", "0").commit();
		// Only the GPS provider is enabled, so every fix the tests give comes through it.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		setHour(10);
	}

	private static void setHour(int hour) {
		Calendar c = Calendar.getInstance();
		// Only the hour differs between calls; the evening check sets it to 20.
		c.set(2026, 0, 5, hour, 0, 0);
		SystemClock.setCurrentTimeMillis(c.getTimeInMillis());
	}

	private long addLocationList(String numbers) {
		ContentValues v = new ContentValues();
		// The title is stored in the encoded form the app uses, and type L makes the row a
		// location list.
		v.put("listTitle", "Z53Z68Z6fZ70");
		v.put("listType", "L");
		// The tests pass a phone text followed by the place's latitude and longitude, separated by
		// |, which puts the place at 40.1,-75.2.
		v.put("locationNumbers", numbers);
		SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
		long row = db.insert("listdata", null, v);
		db.close();
		return row;
	}

	private void broadcast(String action) {
		app.sendBroadcast(new Intent(P + action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	// One polling step at this fix (none for 0); returns the timer it asked for, if any
	private String poll(Intent start, double lat, double lng) {
		// A latitude of 0 leaves the last known fix untouched, which the tests use as no fix
		// before any fix is set.
		if (lat != 0) {
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(lat);
			l.setLongitude(lng);
			shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		}
		int before = shadowOf(app).getBroadcastIntents().size();
		Robolectric.buildService(GetLocationService.class, start).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The step's timer is the last broadcast it added, with the package prefix cut off, for
		// example BroadcastShort. null means the step sent nothing.
		return sent.size() == before ? null : sent.get(sent.size() - 1).getAction().substring(P.length());
	}

	private String poll(double lat, double lng) {
		return poll(null, lat, lng);
	}

	@Test
	public void pollingSchedulesFindsThePlaceAndStops() throws Exception {
		String[][] timers = { { "BroadcastShort", "Stop" }, { "Broadcast", "Stop" }, { "BroadcastMed", "StopMed" }, { "BroadcastLong", "StopLong" } };
		// 30 s, 80 s, 5 min and 11 h, in the order of the start actions in timers.
		long[] intervals = { 30000, 80000, 300000, 39600000 };
		for (int k = 0; k < 4; k++) {
			long before = System.currentTimeMillis();
			broadcast(timers[k][0]);
			List<ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
			assertEquals(1, alarms.size());
			assertEquals(StartServiceReceiver.class.getName(), shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());
			long in = alarms.get(0).triggerAtTime - before;
			// The 5000 ms window allows for the time that passes between reading before and
			// setting the alarm.
			assertTrue(timers[k][0] + " " + in, in >= intervals[k] && in < intervals[k] + 5000);
			broadcast(timers[k][1]);
			assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
		}

		// The short alarm wakes StartServiceReceiver, which starts the service
		broadcast("BroadcastShort");
		// Firing the alarm's PendingIntent must reach StartServiceReceiver, which starts
		// GetLocationService. That start intent is reused for every poll below.
		shadowOf(am).getScheduledAlarms().get(0).operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(GetLocationService.class.getName(), start.getComponent().getClassName());

		long row = addLocationList("(555) 010-1234|40.1|-75.2");
		// 41,-76 is far from the place, so the step only schedules the short timer and opens
		// nothing.
		assertEquals("BroadcastShort", poll(start, 41.0, -76.0));
		assertNull(shadowOf(app).getNextStartedActivity());
		// Near the place: its list opens and the phone vibrates
		poll(start, 40.101, -75.201);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(LocationList.class.getName(), open.getComponent().getClassName());
		// list_id carries LocationReceiver and the row id rather than a bare row number.
		assertEquals("LocationReceiver|" + row, open.getStringExtra("list_id"));
		assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		// The list is gone: leaving the place, then a step turns the GPS off, and the next one stops
		SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
		db.delete("listdata", null, null);
		db.close();
		// With no list left, the first step still keeps RunLocationAlarms true. The second turns
		// polling and GPS off and removes every location listener, and the third sends no timer.
		poll(start, 41.0, -76.0);
		assertTrue(prefs.getBoolean("RunLocationAlarms", false));
		poll(start, 41.0, -76.0);
		assertFalse(prefs.getBoolean("RunLocationAlarms", true));
		assertFalse(prefs.getBoolean("GPSstarted", true));
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		assertNull(poll(start, 41.0, -76.0));
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void nextTimerFollowsFixTimeAndMovement() {
		addLocationList("(555) 010-1234|40.1|-75.2");
		assertEquals("no fix", "BroadcastShort", poll(0, 0));
		assertEquals("first fix", "BroadcastShort", poll(41.0, -76.0));
		// A change of 0.00029 in latitude and 0.00039 in longitude counts as not moved, so the
		// step asks for the medium timer.
		assertEquals("not moved", "BroadcastMed", poll(41.00029, -76.00039));
		// Longitude moves a further 0.00041 from the last fix, which counts as moved and starts
		// the counter at 1.
		assertEquals("moved east", "BroadcastShort", poll(41.00029, -76.0008));
		assertEquals(1, prefs.getInt("Counter", 0));
		for (int k = 2; k <= 6; k++) {
			assertEquals("still", "BroadcastShort", poll(41.00029, -76.0008));
			assertEquals(k, prefs.getInt("Counter", 0));
		}
		// Once the counter has reached 6, the next step gives way to BroadcastMed and resets the
		// counter to 0.
		assertEquals("after six short steps", "BroadcastMed", poll(41.00029, -76.0008));
		assertEquals(0, prefs.getInt("Counter", 0));
		assertEquals("moved north", "BroadcastShort", poll(41.0006, -76.0008));
		assertEquals(1, prefs.getInt("Counter", 0));
		setHour(20);
		// At hour 20 the step picks the long timer, even right after a move.
		assertEquals("evening", "BroadcastLong", poll(41.0006, -76.0008));
	}

	@Test
	public void aPlaceCountsAsReachedWithinItsBox() {
		addLocationList("(555) 010-1234|40.1|-75.2");
		// Around the place at 40.1,-75.2, a fix 0.0028 north is outside and one 0.0035 west is
		// outside. A fix 0.0027 south and 0.0034 east is inside, so the box reaches further in
		// longitude than in latitude.
		double[][] fixes = { { 40.1028, -75.2 }, { 40.1, -75.2035 }, { 40.0973, -75.1966 } };
		boolean[] reached = { false, false, true };
		for (int k = 0; k < fixes.length; k++) {
			poll(fixes[k][0], fixes[k][1]);
			assertEquals("fix " + k, reached[k], shadowOf(app).getNextStartedActivity() != null);
		}
		// Staying there does not open it again; leaving and coming back does
		poll(40.1, -75.2);
		assertNull(shadowOf(app).getNextStartedActivity());
		// 0.0035 east is outside the box, so leaving resets amIHereLat to "0" and the next arrival
		// opens the list again.
		poll(40.1, -75.1965);
		assertEquals("0", prefs.getString("amIHereLat", ""));
		poll(40.1, -75.2);
		assertNotNull(shadowOf(app).getNextStartedActivity());
	}
}
