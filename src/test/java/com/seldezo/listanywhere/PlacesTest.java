/*
 * Robolectric tests for the place screens. SinglePlaceActivity shows a place fetched by its
 * reference, and its check box adds or removes a location list in listdata while switching on
 * location alarms. An unknown reference brings up an error dialog. ActivityMain's
 * new-location-list menu either warns that no provider is on or offers nearby places from the last
 * GPS fix. Every test starts AppServer and runs AsyncTasks inline, so fetched data is on screen
 * once the main looper is idled.
 */
package com.seldezo.listanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

	/**
	 * Shared Robolectric application, used as the context for intents, databases, preferences and
	 * shadows.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		AppServer.start();
		// AsyncTask work runs on the calling thread, so network results are delivered before the
		// asserts read the views.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private Activity openPlace(String reference) {
		// The activity gets the place reference from the "reference" extra; ref-grocery,
		// ref-nowhere and ref-kiosk each lead to a different outcome.
		Intent intent = new Intent(app, SinglePlaceActivity.class).putExtra("reference", reference);
		Activity place = Robolectric.buildActivity(SinglePlaceActivity.class, intent).setup().get();
		// Idling the main looper delivers posted results, so the views are filled before the
		// caller reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return place;
	}

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	// title and locationNumbers of each location list, "" when there is none
	private String locationLists() {
		SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT listTitle, locationNumbers FROM listdata WHERE listType = 'L'", null);
		String rows = "";
		while (c.moveToNext()) {
			// Each row becomes "title numbers;", so one string compare checks every location list
			// at once, e.g. "T x;T (555) 010-1234|40.0009|-75.0;".
			rows += c.getString(0) + " " + c.getString(1) + ";";
		}
		c.close();
		db.close();
		return rows;
	}

	@Test
	public void placeDetailsShowAndTheCheckBoxAttachesAList() {
		Activity place = openPlace("ref-grocery");
		assertEquals("Corner Grocery", text(place, R.id.name));
		assertEquals("12 Linden Lane, Elmwood Hollow", text(place, R.id.address));
		assertEquals("(555) 010-1234", text(place, R.id.phone));

		// a list received earlier under the same name stays when the box is cleared
		String title = UnicodeString.convert("Corner Grocery").replace("\\u", "Z");
		SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
		// The pre-existing row holds numbers "x", which separates it from the row the check box
		// adds.
		db.execSQL("INSERT INTO listdata (listTitle, listType, locationNumbers) VALUES (?, 'L', 'x')", new Object[] {title});
		db.close();
		CheckBox box = place.findViewById(R.id.checkBox1);
		box.setChecked(true);
		// Checking adds a second row whose locationNumbers join the phone, latitude and longitude
		// with "|".
		assertEquals(title + " x;" + title + " (555) 010-1234|40.0009|-75.0;", locationLists());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertTrue(prefs.getBoolean("RunLocationAlarms", false) && prefs.getBoolean("GPSstarted", false));
		// Checking also sends a broadcast with SinglePlaceActivity.Broadcast as its action.
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> SinglePlaceActivity.Broadcast.equals(i.getAction())));

		box.setChecked(false);
		// Only the row added by the box is removed; the earlier "x" row with the same title
		// remains.
		assertEquals(title + " x;", locationLists());
	}

	@Test
	public void unknownPlaceShowsInvalidRequest() {
		openPlace("ref-nowhere");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// The alert's message must be the places_error4 string.
		assertEquals(app.getString(R.string.places_error4), shadowOf(alert).getMessage().toString());

		// an address that is only the country is shown whole
		Activity place = openPlace("ref-kiosk");
		assertEquals("United States", text(place, R.id.address));
	}

	@Test
	public void newLocationListOffersNearbyPlaces() {
		Activity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With both GPS and network providers off, the menu shows the no_gps dialog instead of
		// searching.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf(main).clickMenuItem(R.id.menu_new_location_list);
		assertEquals(app.getString(R.string.no_gps), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.0);
		fix.setLongitude(-75.0);
		// A last known GPS fix at 40.0, -75.0 is the position the nearby search starts from.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		shadowOf(main).clickMenuItem(R.id.menu_new_location_list);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		// Place names appear in this order, with the embedded quotes kept as they are.
		assertEquals(Arrays.asList("Corner Grocery", "Hardware Barn", "Maple Street Bakery", "Town Square \"Quick\" Pharmacy"),
				Arrays.asList(shadowOf(choose).getItems()));
		// Item 1 is Hardware Barn, so the started SinglePlaceActivity must carry its reference,
		// ref-hardware.
		shadowOf(choose).clickOnItem(1);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(SinglePlaceActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("ref-hardware", open.getStringExtra("reference"));
		// After a place is chosen, no GPS update listener remains registered.
		assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
	}
}
