/*
 * Robolectric tests of RegularList, the screen for writing a new list. Items that are added,
 * struck through, undone, moved, edited, deleted or cleared must appear as rows and also be stored
 * in the newest listdata row, as "|~|" plus the encoded text plus "|*|lined" or "|*|plain" for
 * each item. Other tests cover the empty-title warning, dropping an untitled empty list on
 * leaving, sharing that needs premium and then registration, voice results, the shake threshold,
 * moves at the list ends and add-to-top numbering. open writes preferences before building the
 * activity.
 */
package com.seldezo.listanywhere;

import static com.seldezo.listanywhere.ActivityMainTest.z;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegularListTest {

	/**
	 * Set by open and used by every helper, so each test must call open first.
	 */
	private RegularList list;

	private RegularList open(Object... prefs) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		for (int i = 0; i < prefs.length; i += 2) {
			// Arguments alternate key and value; Boolean values become boolean preferences and
			// anything else a string.
			if (prefs[i + 1] instanceof Boolean) e.putBoolean((String) prefs[i], (Boolean) prefs[i + 1]);
			else e.putString((String) prefs[i], (String) prefs[i + 1]);
		}
		e.commit();
		return list = Robolectric.buildActivity(RegularList.class).setup().get();
	}

	private void click(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void type(int id, String text) {
		((EditText) list.findViewById(id)).setText(text);
	}

	private void add(String... items) {
		for (String item : items) {
			type(R.id.editTextItem, item);
			click(list.findViewById(R.id.btnToAddItem));
		}
	}

	private View row(int position) {
		ListView view = list.getListView();
		// getView builds a fresh row for the position, so rows can be read without laying out the
		// ListView.
		return view.getAdapter().getView(position, null, view);
	}

	private AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void longPress(int position, int choice) {
		row(position).performLongClick();
		// Menu choices are 0 move up, 1 move down, 2 edit, 3 delete.
		shadowOf(dialog()).clickOnItem(choice);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String stored() {
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		// The newest row by _id is the list being edited; null means the table is empty.
		Cursor c = db.rawQuery("SELECT listContent FROM listdata ORDER BY _id DESC LIMIT 1", null);
		String content = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return content;
	}

	/** Checks the rows shown ("Text" or "Text~" when struck) and the stored content against them. */
	private void assertList(String expected) {
		StringBuilder shown = new StringBuilder();
		StringBuilder content = new StringBuilder();
		// The adapter shows a blank row after the items (row 0 is blank for an empty list), and
		// that row ends the loop.
		for (int p = 0; !((TextView) row(p).findViewById(R.id.tv_regular_list2)).getText().toString().trim().isEmpty(); p++) {
			TextView text = row(p).findViewById(R.id.tv_regular_list2);
			boolean lined = (text.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
			shown.append(p > 0 ? "," : "").append(text.getText()).append(lined ? "~" : "");
		}
		assertEquals(expected, shown.toString());
		for (String item : expected.isEmpty() ? new String[0] : expected.split(",")) {
			// E.g. "Bread~" becomes "|~|" + z("Bread") + "|*|lined", and an empty expectation
			// gives "".
			content.append("|~|").append(z(item.replace("~", ""))).append(item.endsWith("~") ? "|*|lined" : "|*|plain");
		}
		assertEquals(content.toString(), stored());
	}

	@Test
	public void newListIsEditedAndStoredAsShown() {
		open();
		type(R.id.editTextTitle, "Weekend");
		InputMethodManager imm = (InputMethodManager) list.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Adding an empty item keeps the keyboard up and focus in the item field, and nothing is
		// added to the stored content.
		add("");
		assertTrue(shadowOf(imm).isSoftInputVisible());
		assertTrue(list.findViewById(R.id.editTextItem).hasFocus());
		assertList("");

		add("Eggs", "Bread", "Jam");
		assertList("Eggs,Bread,Jam");
		// Tapping a row strikes it through.
		click(row(1));
		assertList("Eggs,Bread~,Jam");
		// Undo drops the last added item, Jam, not the strike done after it.
		click(list.findViewById(R.id.btn_undo));
		assertList("Eggs,Bread~");
		add("Jam", "Tea");
		longPress(2, 0); // move up
		assertList("Eggs,Jam,Bread~,Tea");
		longPress(0, 1); // move down
		assertList("Jam,Eggs,Bread~,Tea");
		longPress(2, 2); // edit
		((EditText) shadowOf(dialog()).getView()).setText("Rye");
		click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertList("Jam,Eggs,Rye~,Tea");
		longPress(1, 3); // delete
		assertList("Jam,Rye~,Tea");

		shadowOf(list).clickMenuItem(R.id.menu_clearall);
		// Clear all asks for confirmation before emptying the list.
		click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertList("");
	}

	private String started() {
		return shadowOf(list).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void emptyTitleWarnsAndAnEmptyUntitledListIsDroppedOnLeaving() {
		String warning = RuntimeEnvironment.getApplication().getString(R.string.alert_empty_title);
		// Way 0 leaves with the home button, way 1 with the back key.
		for (int way = 0; way < 2; way++) {
			open();
			add("Eggs");
			assertEquals(warning, shadowOf(dialog()).getTitle());
			// Adding without a title shows alert_empty_title, and the row exists with empty
			// content.
			assertEquals("", stored());
			// The reset makes sure the next check sees a dialog raised by focusing the item field.
			ShadowAlertDialog.reset();
			list.findViewById(R.id.editTextItem).requestFocus();
			assertEquals(warning, shadowOf(dialog()).getTitle());
			if (way == 0) click(list.findViewById(R.id.btn_home_list));
			else list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertEquals(ActivityMain.class.getName(), started());
			// The untitled empty list is deleted on leaving, so no row remains.
			assertNull(stored());
		}
		open();
		type(R.id.editTextTitle, "Kept");
		click(list.findViewById(R.id.btn_home_list));
		// A titled list is kept on leaving even when it has no items.
		assertEquals("", stored());
	}

	@Test
	public void shareNeedsPremiumThenRegistration() {
		open();
		type(R.id.editTextTitle, "Party");
		click(list.findViewById(R.id.btnShare));
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
		// Without premium, share sends the user to ActivityMain with tryingToPurchase set.
		assertTrue(next.getBooleanExtra("tryingToPurchase", false));
		Robolectric.buildActivity(ActivityMain.class, next).setup();
		// The paid flag is static, so it is reset in finally to keep other tests unpaid.
		billing.BillingService.setPaid(true);
		try {
			click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
		} finally {
			billing.BillingService.setPaid(false);
		}
		open();
		type(R.id.editTextTitle, "Party");
		click(list.findViewById(R.id.btnShare));
		// Once paid, sharing opens RegisterActivity because no registration is stored.
		assertEquals(RegisterActivity.class.getName(), started());
	}

	private void speak(int button, int resultCode, String words) {
		click(list.findViewById(button));
		org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
		// The spoken words are returned as the recognizer's only result.
		Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(words)));
		shadowOf(list).receiveResult(asked.intent, resultCode, data);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String title() {
		return ((EditText) list.findViewById(R.id.editTextTitle)).getText().toString();
	}

	@Test
	public void spokenTitleThenItemsDuplicateRefusedAndErrorsToasted() {
		ActivityMainTest.saveList("Garden", "R", "");
		open("HasVoice", true);
		// "garden" matches the saved "Garden", so the duplicate-title alert shows and the title
		// stays empty.
		speak(R.id.btnMic, Activity.RESULT_OK, "garden");
		assertEquals(list.getString(R.string.alert_dup_title), shadowOf(dialog()).getTitle());
		assertEquals("", title());
		speak(R.id.btnMic, Activity.RESULT_OK, "the list of things");
		// A spoken title is capitalised, so "the list of things" becomes "The List of Things".
		assertEquals("The List of Things", title());
		speak(R.id.btnMic2, Activity.RESULT_OK, "buy seeds");
		// A spoken item gets only its first letter capitalised.
		assertList("Buy seeds");
		speak(R.id.btnMic2, RecognizerIntent.RESULT_NO_MATCH, "x");
		// A no-match result toasts no_match_error and adds nothing.
		assertEquals(list.getString(R.string.no_match_error), ShadowToast.getTextOfLatestToast());
		assertList("Buy seeds");
	}

	@Test
	public void shakePastTheSensitivityStartsTheRecognizer() {
		// With ShakeSensitivity "1.8", a 1.3 g reading on the z axis starts nothing and a later
		// 1.4 g reading starts the recognizer.
		open("HasVoice", true, "ShakeEnabled", true, "ShakeSensitivity", "1.8");
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		float g = 9.80665f;
		list.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0, 0, 1.3f * g}).setTimestamp(1).build());
		assertNull(shadowOf(list).getNextStartedActivityForResult());
		list.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0, 0, 1.4f * g}).setTimestamp(2).build());
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(list).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void movesStopAtTheEndsAndUndoEmptiesTheContent() {
		open();
		type(R.id.editTextTitle, "Pair");
		add("A", "B");
		longPress(1, 0);
		assertList("B,A");
		longPress(0, 1);
		assertList("A,B");
		// Moving the top item up and the bottom item down leaves the order unchanged.
		longPress(0, 0);
		longPress(1, 1);
		assertList("A,B");
		click(list.findViewById(R.id.btn_undo));
		click(list.findViewById(R.id.btn_undo));
		// Two undos remove both items, and adding afterwards still works from empty content.
		assertList("");
		add("C");
		assertList("C");
	}

	@Test
	public void addToTopShowsNewestFirstNumberedInStoredOrder() {
		open("AddToTop", true, "NumberAllLists", true);
		type(R.id.editTextTitle, "Stack");
		add("A", "B", "C");
		// Add to top shows the newest item first and numbers rows by stored position, so row 0
		// reads "3. C" and row 2 reads "1. A".
		assertEquals("3. C", ((TextView) row(0).findViewById(R.id.tv_regular_list)).getText().toString());
		assertEquals("1. A", ((TextView) row(2).findViewById(R.id.tv_regular_list)).getText().toString());
		click(row(0));
		// Row 0 (C) is struck and row 2 (A) deleted, leaving B plain and C lined, with C
		// renumbered "2. C".
		longPress(2, 3);
		assertEquals("|~|" + z("B") + "|*|plain|~|" + z("C") + "|*|lined", stored());
		assertEquals("2. C", ((TextView) row(0).findViewById(R.id.tv_regular_list)).getText().toString());
	}
}
