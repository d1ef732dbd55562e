/*
 * Robolectric tests of the main screen. Rows saved straight into listdata must show decoded and
 * open in the screen for their type, and the menu items must start their screens. The premium
 * offer must change the stored flag and the title only when BillingService reports payment.
 * saveList writes titles in the encoded form the app stores, and tapSecondRow starts a fresh main
 * screen, clicks row 1 and returns the intent it fired. The @After hook resets the billing flag,
 * which buyPremium depends on.
 */
package com.seldezo.listanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import billing.BillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

	static String z(String s) {
		// Gives the stored form the screens decode; for example, "Hi" becomes "Z48Z69".
		return UnicodeString.convert(s).replace("\\u", "Z");
	}

	static void saveList(String title, String type, String content) {
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put("listTitle", z(title));
		v.put("listType", type);
		v.put("listContent", content);
		// Every row gets the location columns too, so the same row can be opened as either type.
		v.put("locationAddress", z("1 Main St"));
		v.put("locationNumbers", "1.0,2.0");
		v.put("sharedWith", "notShared");
		db.insert("listdata", null, v);
		db.close();
	}

	private Intent tapSecondRow() {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ListView list = main.getListView();
		// The three rows are inserted as Groceries, Chores, Pharmacy, so in _id order row 1 is
		// Chores.
		assertEquals(3, list.getCount());
		assertEquals("Chores", list.getAdapter().getItem(1));
		// performItemClick runs onListItemClick with position 1, which the main screen turns into
		// list_id "2".
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void tappingASavedListOpensItByType() throws Exception {
		saveList("Groceries", "R", "|~|" + z("Milk") + "|*|plain");
		saveList("Chores", "R", "|~|" + z("Sweep") + "|*|plain|~|" + z("Dust") + "|*|lined");
		saveList("Pharmacy", "L", "|~|" + z("Pills") + "|*|plain");
		// Each pass switches Chores to one type and builds a new main screen, so the same row must
		// open in ShowARegularList and then in LocationList.
		for (String type : new String[] {"R", "L"}) {
			SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
			db.execSQL("UPDATE listdata SET listType = ? WHERE listTitle = ?", new Object[] {type, z("Chores")});
			db.close();
			Intent open = tapSecondRow();
			assertEquals((type.equals("L") ? LocationList.class : ShowARegularList.class).getName(),
					open.getComponent().getClassName());
			assertEquals("2", open.getStringExtra("list_id"));
			// Building the target screen with that intent checks that list_id "2" really resolves
			// to Chores and its two items, in order.
			Activity shown = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup().get();
			assertEquals("Chores", ((TextView) shown.findViewById(R.id.editTextTitle)).getText().toString());
			ListView items = ((android.app.ListActivity) shown).getListView();
			assertEquals("Sweep", ((TextView) items.getAdapter().getView(0, null, items).findViewById(R.id.tv_regular_list)).getText().toString());
			assertEquals("Dust", ((TextView) items.getAdapter().getView(1, null, items).findViewById(R.id.tv_regular_list)).getText().toString());
		}
	}

	@Test
	public void menuOpensNewListSettingsAndFriends() {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		int[] ids = {R.id.menu_new_list, R.id.menu_settings, R.id.menu_friends};
		Class<?>[] screens = {RegularList.class, Settings.class, ShareActivity.class};
		// getNextStartedActivity consumes the started intent, so each click is checked against its
		// own screen.
		for (int i = 0; i < ids.length; i++) {
			shadowOf(main).clickMenuItem(ids[i]);
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	private ActivityMain buyPremium() {
		Intent trying = new Intent(RuntimeEnvironment.getApplication(), ActivityMain.class).putExtra("tryingToPurchase", true);
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class, trying).setup().get();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.premium_title), shadowOf(offer).getTitle());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted after the click before the toast and the
		// title are read.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	@After
	public void unpaid() {
		BillingService.setPaid(false);
	}

	@Test
	public void premiumIsSetOnlyWhenPaid() {
		String app = RuntimeEnvironment.getApplication().getString(R.string.app_name);
		// Unpaid first: the title stays plain, HasPremium stays false and the not-bought toast
		// shows.
		assertEquals(app, buyPremium().getTitle().toString());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("HasPremium", false));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.premium_not_bought), ShadowToast.getTextOfLatestToast());

		// setPaid(true) makes the next purchase succeed; the reset in unpaid keeps that state from
		// reaching other tests.
		BillingService.setPaid(true);
		ActivityMain main = buyPremium();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("HasPremium", false));
		assertEquals(main.getString(R.string.premium_bought), ShadowToast.getTextOfLatestToast());
		assertEquals(app + " +", main.getTitle().toString());
	}
}
