/*
 * Robolectric tests for ShowARegularList and LocationList, the two screens that open a saved list.
 * Rows are inserted straight into listdata, each screen is opened with a list_id extra, and every
 * edit is checked against the stored listContent. That content holds one "|~|" + encoded text +
 * "|*|plain" or "|*|lined" entry per item. The tests cover opening by id, adding and striking
 * items, reloading on the update broadcast, the place info screen, long-press edit, delete, undo
 * and move, and voice and shake input. They also cover the share count, the shared list type and
 * the visibility flag while a screen is shown.
 */
package com.seldezo.listanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class SavedListTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// AsyncTask work runs inline, so posts to the server complete before the asserts.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static String z(String s) {
		return UnicodeString.convert(s).replace("\\u", "Z");
	}

	private long insert(String title, String type, String content, String address, String numbers, String sharedWith) {
		SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put("listTitle", z(title));
		v.put("listType", type);
		v.put("listContent", content);
		v.put("locationAddress", address);
		v.put("locationNumbers", numbers);
		v.put("sharedWith", sharedWith);
		v.put("dateCreated", "1/2/2013");
		v.put("dateModified", "1/2/2013");
		// Both dates are fixed; the returned row id is what the screens are opened with.
		long id = db.insert("listdata", null, v);
		db.close();
		return id;
	}

	private String content(long id) {
		return column(id, "listContent");
	}

	private String column(long id, String column) {
		SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
		// A column name cannot be a bound parameter, so it is spliced in while the id is bound.
		Cursor c = db.rawQuery("SELECT " + column + " FROM listdata WHERE _id = ?", new String[] { "" + id });
		// The row must exist, or reading column 0 fails.
		c.moveToFirst();
		String s = c.getString(0);
		c.close();
		db.close();
		return s;
	}

	private ListView shownList(Activity a) {
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) a.findViewById(android.R.id.list);
		list.measure(0, 0);
		// Measuring and laying the list out at 480 by 800 creates its child rows, so getChildAt
		// has views to return.
		list.layout(0, 0, 480, 800);
		return list;
	}

	private String row(Activity a, int i) {
		return ((TextView) shownList(a).getChildAt(i).findViewById(R.id.tv_regular_list)).getText().toString();
	}

	private Activity open(Class<? extends Activity> c, String listId) {
		// Tests pass list_id either as a bare row id or as a prefix, "|", then the row id.
		Intent i = new Intent(app, c).putExtra("list_id", listId);
		return Robolectric.buildActivity(c, i).setup().get();
	}

	// Adds "B" with the given add button, strikes "B" and checks the stored content each time
	private void addAndStrike(Activity a, int addButton, long id) {
		((EditText) a.findViewById(R.id.editTextItem)).setText("B");
		a.findViewById(addButton).performClick();
		// A (Z41) is followed by B (Z42), added plain.
		assertEquals("|~|Z41|*|plain|~|Z42|*|plain", content(id));
		assertEquals("B", row(a, 1));
		shownList(a).getChildAt(1).performClick();
		// Tapping row 1 turns B's entry from plain to lined.
		assertEquals("|~|Z41|*|plain|~|Z42|*|lined", content(id));
	}

	@Test
	public void savedSharedListEditsPostAndReloadOnUpdate() {
		AppServer.start();
		// The owner's name and row id are set because this list is shared.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("Username", z("savedlistowner")).putString("UserRowId", "1").commit();
		insert("Other", "R", "", "", "", "notShared");
		// sharedWith "1,2," holds the owner and one friend, so the share number shows "1"; opening
		// with list_id "2" reaches this second inserted row.
		long id = insert("Shop", "R", "|~|Z41|*|plain", "", "", "1,2,");

		Activity a = open(ShowARegularList.class, "2");
		assertEquals("Shop", ((EditText) a.findViewById(R.id.editTextTitle)).getText().toString());
		assertEquals("A", row(a, 0));
		assertEquals("1", ((TextView) a.findViewById(R.id.tv_share_number)).getText().toString());

		addAndStrike(a, R.id.btnToAddItem, id);
		// The edits to the shared list produce no toast.
		assertNull(ShadowToast.getTextOfLatestToast());

		SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
		db.execSQL("UPDATE listdata SET listContent = '|~|Z43|*|plain' WHERE _id = " + id);
		db.close();
		// The UpdateList broadcast with the row id makes the open screen reload from the database,
		// so row 0 now shows C.
		app.sendBroadcast(new Intent("com.seldezo.listanywhere.UpdateList")
				.putExtra("com.seldezo.listanywhere.GCMIntentService.MESSAGE", "" + id));
		assertEquals("C", row(a, 0));
	}

	@Test
	public void locationListEditsPostsAndShowsItsPlace() {
		AppServer.start();
		long id = insert("Store", "L", "|~|Z41|*|plain", z("1 Main St"), "555-0100|40.1|-75.2", "1,2,");

		// The location list is opened with the prefixed id form.
		Activity a = open(LocationList.class, "x|" + id);
		assertEquals("Store", ((EditText) a.findViewById(R.id.editTextTitle)).getText().toString());
		addAndStrike(a, R.id.btn_additem, id);
		assertNull(ShadowToast.getTextOfLatestToast());

		// The info button opens SinglePlaceDialogActivity with the list's title, decoded address
		// and the phone, which is the first "|" field of "555-0100|40.1|-75.2".
		a.findViewById(R.id.btn_i).performClick();
		Intent info = shadowOf(a).getNextStartedActivity();
		Activity place = Robolectric.buildActivity(SinglePlaceDialogActivity.class, info).setup().get();
		assertEquals("Store", ((TextView) place.findViewById(R.id.name)).getText().toString());
		assertEquals("1 Main St", ((TextView) place.findViewById(R.id.address)).getText().toString());
		assertEquals("555-0100", ((TextView) place.findViewById(R.id.phone)).getText().toString());
		// opened without the place info, the screen shows nothing instead of crashing
		place = Robolectric.buildActivity(SinglePlaceDialogActivity.class, new Intent().putExtra("list_id", "1")).setup().get();
		assertEquals("", ((TextView) place.findViewById(R.id.name)).getText().toString());
	}

	// Long press edit keeps the strike, delete drops the item, undo drops the last one
	@Test
	public void longPressEditDeleteUndoAndMoveInBothScreens() {
		for (Class<? extends Activity> c : new Class[] { ShowARegularList.class, LocationList.class }) {
			// Four items, with A already struck, so the edit can be seen keeping the strike.
			long id = insert("Edit" + c.getSimpleName(), c == LocationList.class ? "L" : "R", "|~|Z41|*|lined|~|Z42|*|plain|~|Z43|*|plain|~|Z44|*|plain",
					z("here"), "1|2|3", "notShared");
			Activity a = open(c, "x|" + id);
			longPress(a, 0, 2);
			AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(edit).getView()).setText("X");
			edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Editing row 0 to "X" stores Z58 and keeps "lined".
			assertEquals("|~|Z58|*|lined|~|Z42|*|plain|~|Z43|*|plain|~|Z44|*|plain", content(id));
			longPress(a, 1, 3);
			// Deleting row 1 removes B.
			assertEquals("|~|Z58|*|lined|~|Z43|*|plain|~|Z44|*|plain", content(id));
			a.findViewById(R.id.btn_undo).performClick();
			// Undo removes the last item, D.
			assertEquals("|~|Z58|*|lined|~|Z43|*|plain", content(id));
			assertEquals("C", row(a, 1));
			longPress(a, 1, 0);
			assertEquals("|~|Z43|*|plain|~|Z58|*|lined", content(id));
			longPress(a, 0, 1);
			assertEquals("|~|Z58|*|lined|~|Z43|*|plain", content(id));
		}
	}

	// Voice and shake in the saved list screens: a spoken result becomes an item or, from the title
	// mic, the title; a shake starts the recognizer. The location list's title field has room for it.
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void spokenItemAndShakeInBothScreens() {
		// Voice and shake are switched on before either screen is opened.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("HasVoice", true).putBoolean("ShakeEnabled", true).commit();
		for (Class<? extends Activity> c : new Class[] { ShowARegularList.class, LocationList.class }) {
			long id = insert("Voice" + c.getSimpleName(), c == LocationList.class ? "L" : "R", "|~|Z41|*|plain", z("here"), "1|2|3", "notShared");
			Activity a = open(c, "x|" + id);
			a.findViewById(R.id.btnMic2).performClick();
			ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
			ArrayList<String> heard = new ArrayList<String>(Arrays.asList("bread"));
			shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
			// The spoken result is appended after A as a plain item.
			assertEquals("|~|Z41|*|plain|~|Z42Z72Z65Z61Z64|*|plain", content(id));
			a.findViewById(R.id.btnMic).performClick();
			asked = shadowOf(a).getNextStartedActivityForResult();
			heard.set(0, "town square pharmacy");
			shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
			EditText title = (EditText) a.findViewById(R.id.editTextTitle);
			// From the title mic, the spoken words are capitalised into the title.
			assertEquals("Town Square Pharmacy", title.getText().toString());
			shadowOf(Looper.getMainLooper()).idle();
			// Native graphics give real widths, so for LocationList the title's text area must be
			// at least as wide as the measured text.
			assertTrue(c == ShowARegularList.class || title.getWidth() - title.getTotalPaddingLeft() - title.getTotalPaddingRight()
					>= title.getPaint().measureText("Town Square Pharmacy"));
			Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
			((SensorEventListener) a).onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 0, 0, 15f }).setTimestamp(1).build());
			assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
		}
	}

	// sharedWith holds the owner and the friends: the count and the shared type follow it, and
	// the screen tells the message service while it is visible
	@Test
	public void shareStateAndVisibilityOnOpen() {
		// Per screen: the base type, its shared type and the preference flag set while that screen
		// is visible.
		String[][] cases = { { "R", "RS", "RVisibleNow" }, { "L", "LS", "LVisibleNow" } };
		Class<?>[] screens = { ShowARegularList.class, LocationList.class };
		for (int i = 0; i < 2; i++) {
			// "5,7,9," holds the owner and two friends, and "5," the owner alone.
			long shared = insert("Shared" + i, cases[i][0], "", z("here"), "1|2|3", "5,7,9,");
			long alone = insert("Alone" + i, cases[i][1], "", z("here"), "1|2|3", "5,");
			ActivityController<? extends Activity> ctl = Robolectric.buildActivity(
					(Class<? extends Activity>) screens[i], new Intent().putExtra("list_id", "x|" + shared)).setup();
			assertEquals("2", ((TextView) ctl.get().findViewById(R.id.tv_share_number)).getText().toString());
			// Opening a list with friends turns its type into the shared one, e.g. R into RS, and
			// the count shows "2".
			assertEquals(cases[i][1], column(shared, "listType"));
			assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(cases[i][2], false));
			ctl.pause();
			// Pausing the screen clears its visibility flag.
			assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(cases[i][2], true));

			Activity a = open((Class<? extends Activity>) screens[i], "x|" + alone);
			assertEquals("", ((TextView) a.findViewById(R.id.tv_share_number)).getText().toString());
			// A list with no friends shows an empty count and drops back from the shared type to
			// the base type.
			assertEquals(cases[i][0], column(alone, "listType"));
		}
	}

	private void longPress(Activity a, int row, int choice) {
		// Rows come from the laid-out list, then the chosen menu item is clicked and the looper
		// idled.
		shownList(a).getChildAt(row).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
