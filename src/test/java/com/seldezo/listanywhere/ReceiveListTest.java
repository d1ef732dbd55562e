/*
 * Robolectric tests for how GCMIntentService handles incoming messages. A list message carries
 * nine fields joined by "|%|", and it is inserted into or updated in listdata by title. The
 * service then posts a notification that opens the list screen, or, when a list screen of that
 * kind is visible, broadcasts the row id instead. A first location list also switches on location
 * polling. msg builds the fields, receive runs the intent service on one intent, and rows reads
 * the stored columns back in message order; the last test checks that a registration AppServer
 * refuses shows a network error toast.
 */
package com.seldezo.listanywhere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMRegistrar;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class ReceiveListTest {
	/**
	 * Shared application plus its default preferences and notification manager, which the tests
	 * read after each message.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	static String z(String s) {
		return UnicodeString.convert(s).replace("\\u", "Z");
	}

	// sentFrom|%|title|%|type|%|content|%|locationAddress|%|locationNumbers|%|sharedWith|%|dateCreated|%|dateModified
	static String[] msg(String title, String type, int v) {
		// For v = 2 this gives item2, an encoded "2 Main St", numbers 5|40.1|-75.2, sharedWith
		// z("bob")+"2" and dates 1/2/2026 and 2/2/2026. Each v therefore changes every field
		// except sentFrom, title and type.
		return new String[] { z("ann"), z(title), type, "item" + v, z(v + " Main St"), "5|40.1|-75." + v, z("bob") + v, "1/" + v + "/2026", "2/" + v + "/2026" };
	}

	private void receive(String... extras) {
		Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// Extras come as name, value pairs, so an odd count would index past the end.
		for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
		// handleIntent runs the service's work synchronously on this thread, so the database is
		// updated when it returns.
		Robolectric.buildIntentService(GCMIntentService.class, i).create().handleIntent();
		// Idling delivers anything the service posted to the main thread before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void receiveList(String[] fields) {
		receive("message", String.join("|%|", fields));
	}

	// The stored rows with this title: _id, then the columns in the message's order after sentFrom
	private String[][] rows(String title) {
		SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
		// The title is encoded and bound as a parameter, matching exactly how the service stores
		// it.
		Cursor c = db.rawQuery("SELECT * FROM listdata WHERE listTitle = ?", new String[] { z(title) });
		String[][] r = new String[c.getCount()][];
		for (int n = 0; c.moveToNext(); n++) {
			r[n] = new String[9];
			// SELECT * puts _id at index 0 and the message fields title through dateModified at 1
			// to 8.
			for (int k = 0; k < 9; k++) r[n][k] = c.getString(k);
		}
		c.close();
		db.close();
		return r;
	}

	private void assertStored(String[] fields, String[] row) {
		// Index 0 is sentFrom in the message but _id in the row, so only 1 to 8 are compared.
		assertEquals(Arrays.asList(fields).subList(1, 9), Arrays.asList(row).subList(1, 9));
	}

	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	private Intent opens(Notification n) {
		// The notification's content PendingIntent holds the intent that opens the list.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void receivedListIsSavedThenNotifiedOrBroadcast() {
		// With ShareNotiEnabled on, a received list posts a notification while no list screen is
		// visible.
		prefs.edit().putBoolean("ShareNotiEnabled", true).commit();
		String[] first = msg("Milk run", "RS", 1);
		receiveList(first);
		String[] row = rows("Milk run")[0];
		assertStored(first, row);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Milk run updated by ann", shadowOf(n).getContentText());
		assertEquals(ShowARegularList.class.getName(), opens(n).getComponent().getClassName());
		// The opened screen receives "Notification|" followed by the row id as list_id.
		assertEquals("Notification|" + row[0], opens(n).getStringExtra("list_id"));

		// While a list screen is visible the update reaches it as a broadcast of the row id
		prefs.edit().putBoolean("RVisibleNow", true).commit();
		String[] second = msg("Milk run", "RS", 2);
		receiveList(second);
		// The same title updates the existing row; no second row is added.
		assertEquals(1, rows("Milk run").length);
		assertStored(second, rows("Milk run")[0]);
		// The update is broadcast instead of notified, so the count stays at one.
		assertEquals(1, shadowOf(nm).size());
		assertEquals(GCMIntentService.UPDATE_LIST_BROADCAST, lastBroadcast().getAction());
		assertEquals(row[0], lastBroadcast().getStringExtra(GCMIntentService.UPDATE_LIST_MESSAGE));

		// Deleted messages show nothing
		prefs.edit().putBoolean("RVisibleNow", false).commit();
		int sent = shadowOf(app).getBroadcastIntents().size();
		// A deleted_messages notice must leave both the notification count and the broadcast count
		// unchanged.
		receive("message_type", "deleted_messages", "total_deleted", "3");
		assertEquals(1, shadowOf(nm).size());
		assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
	}

	@Test
	public void firstLocationListStartsPolling() {
		prefs.edit().putBoolean("ShareNotiEnabled", true).commit();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled so the polling that starts can register a location listener.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		receiveList(msg("Shop", "L", 1));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(LocationList.class.getName(), opens(n).getComponent().getClassName());
		assertEquals("Notification|" + rows("Shop")[0][0], opens(n).getStringExtra("list_id"));
		assertTrue(prefs.getBoolean("RunLocationAlarms", false));
		// The stored amIHereLat becomes "0" when polling starts.
		assertEquals("0", prefs.getString("amIHereLat", ""));
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
		// Exactly one alarm and one GPS listener are set up for the first location list.
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

		// A second one, with a location list on screen: broadcast, and the polling is left alone
		prefs.edit().putBoolean("LVisibleNow", true).commit();
		// Type LS with LVisibleNow set is broadcast to the visible screen; the alarm and
		// notification counts stay at one.
		receiveList(msg("Bank", "LS", 2));
		assertEquals(rows("Bank")[0][0], lastBroadcast().getStringExtra(GCMIntentService.UPDATE_LIST_MESSAGE));
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
		assertEquals(1, shadowOf(nm).size());
	}

	@Test
	public void sameTitleUpdatesOtherTitlesInsert() {
		String[] tea = msg("Tea", "R", 1);
		receiveList(tea);
		receiveList(msg("Teas", "R", 2));
		// Notifications are off here, and "Teas" and "tea" each insert a row because only the
		// exact encoded title matches.
		receiveList(msg("tea", "R", 3));
		assertEquals(1, rows("Teas").length);
		assertEquals(1, rows("tea").length);
		// Notified update of a known title: the notification is the row's own
		prefs.edit().putBoolean("ShareNotiEnabled", true).commit();
		tea[3] = "item4";
		receiveList(tea);
		String[][] r = rows("Tea");
		assertEquals(1, r.length);
		assertStored(tea, r[0]);
		// The update's notification id is the row's own _id.
		Notification n = shadowOf(nm).getNotification(Integer.parseInt(r[0][0]));
		assertEquals("Notification|" + r[0][0], opens(n).getStringExtra("list_id"));
		// A new list after it takes id 0 and leaves the update's notification
		receiveList(msg("Coffee", "R", 5));
		assertEquals(2, shadowOf(nm).size());
		assertEquals("Notification|" + rows("Coffee")[0][0], opens(shadowOf(nm).getNotification(0)).getStringExtra("list_id"));
		// The same title sent with its hex digits in upper case updates the stored row
		String[] jam = msg("Jam", "R", 6);
		receiveList(jam);
		// Upper-casing changes only the letters of the encoded title; the row found by the
		// original encoding must still receive item7.
		jam[1] = jam[1].toUpperCase();
		jam[3] = "item7";
		receiveList(jam);
		assertEquals("item7", rows("Jam")[0][3]);
	}

	@Test
	public void refusedRegistrationShowsNetworkError() {
		// This class has no setup method, so the test starts the server and inline AsyncTasks
		// itself.
		AppServer.start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.buildActivity(ActivityMain.class).setup();
		// A name the server has never registered, so it refuses the registration.
		RegisterActivity.name = z("neverregistered");
		GCMRegistrar.register(app, CommonUtilities.SENDER_ID);
		// Robolectric only records started services, so the GCM service is built and run by hand
		// from the recorded intent.
		Robolectric.buildIntentService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		// The refused registration leaves the device not registered on the server.
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
	}
}
