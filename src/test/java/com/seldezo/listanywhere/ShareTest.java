package com.seldezo.listanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		AppServer.start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static String enc(String s) {
		return UnicodeString.convert(s).replace("\\u", "Z");
	}

	// What another user's phone would send to the server
	private static String post(String page, String... kv) throws Exception {
		String base = page.startsWith("list_") ? "https://www.list-service.example/" : "http://www.appserver.example/";
		HttpURLConnection c = (HttpURLConnection) new URL(base + page).openConnection();
		c.setDoOutput(true);
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	// A user registered on the server; the first one is this phone's user
	private String user(String name, boolean me) throws Exception {
		String id = post("checkname.php", "name", enc(name), "status", "new").substring(2);
		if (me) {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Registered", true)
					.putString("Username", enc(name)).putString("UserRowId", id).commit();
		}
		return id;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String latestAlertTitle() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert.isShowing() ? shadowOf(alert).getTitle().toString() : null;
	}

	private void clickPositive() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void addFriend(Activity share, String name) {
		share.findViewById(R.id.btn_add_share).performClick();
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(name);
		clickPositive();
	}

	private void clickRow(ListActivity screen, int row, boolean longClick) {
		android.view.View v = screen.getListAdapter().getView(row, null, screen.getListView());
		if (longClick) {
			v.performLongClick();
		} else {
			v.performClick();
		}
		idle();
	}

	private int count(String sql, String... args) {
		SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
		Cursor c = db.rawQuery(sql, args);
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	@Test
	public void friendsAreAddedRefusedAndRemoved() throws Exception {
		String me = user("friendsmea", true);
		String friend = user("friendsfriend", false);
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();

		addFriend(share, " FriendsFriend ");
		assertEquals("friendsfriend", ((ShareActivity.Item) share.getListAdapter().getItem(0)).getText());
		assertEquals(1, count("SELECT * FROM usersdata WHERE userName = ? AND userRowId = ?", enc("friendsfriend"), friend));
		assertEquals("OK", post("list_post.php", "listSent", "x", "fromUser", friend, "toUser", me));

		addFriend(share, "nosuchuser");
		assertEquals(app.getString(R.string.not_found), latestAlertTitle());
		addFriend(share, "abcd");
		assertEquals(app.getString(R.string.invalid_name), latestAlertTitle());
		AppServer.stop();
		addFriend(share, "nosuchuser");
		assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		AppServer.start();
		assertEquals(1, count("SELECT * FROM usersdata"));

		// long press removes the friend here and on the server
		clickRow(share, 0, true);
		clickPositive();
		assertEquals(0, count("SELECT * FROM usersdata"));
		assertEquals("", ((ShareActivity.Item) share.getListAdapter().getItem(0)).getText());
		assertTrue(post("list_post.php", "listSent", "x", "fromUser", friend, "toUser", me).startsWith("refused"));
	}

	@Test
	public void listIsSharedOnceTheFriendAddsYouBack() throws Exception {
		String me = user("sharerme", true);
		String friend = user("sharerfriend", false);
		addFriend(Robolectric.buildActivity(ShareActivity.class).setup().get(), "sharerfriend");
		ContentValues list = new ContentValues();
		list.put("listTitle", enc("Groceries"));
		list.put("listType", "R");
		list.put("listContent", "");
		list.put("sharedWith", "notShared");
		SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
		db.insert("listdata", null, list);
		db.close();

		Intent intent = new Intent(app, ShareDialog.class).putExtra("list_title", enc("Groceries")).putExtra("from", "RegularList");
		ShareDialog dialog = Robolectric.buildActivity(ShareDialog.class, intent).setup().get();
		assertEquals("false", ((ShareDialog.Item) dialog.getListAdapter().getItem(0)).getSharing());

		// the friend has not added this user yet: refused and undone
		clickRow(dialog, 0, false);
		clickPositive();
		assertEquals(app.getString(R.string.not_friends_title), latestAlertTitle());
		assertEquals(1, count("SELECT * FROM listdata WHERE sharedWith = ?", me + ","));
		assertEquals("false", ((ShareDialog.Item) dialog.getListAdapter().getItem(0)).getSharing());

		// the server can't be reached: a network error, and undone
		AppServer.stop();
		clickRow(dialog, 0, false);
		clickPositive();
		assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		assertEquals("false", ((ShareDialog.Item) dialog.getListAdapter().getItem(0)).getSharing());
		AppServer.start();

		post("checkfriend.php", "username", enc("sharerme"), "myname", enc("sharerfriend"));
		clickRow(dialog, 0, false);
		clickPositive();
		assertEquals(app.getString(R.string.shared_with) + " sharerfriend", ShadowToast.getTextOfLatestToast());
		assertEquals(1, count("SELECT * FROM listdata WHERE sharedWith = ?", me + "," + friend + ","));
		assertEquals("true", ((ShareDialog.Item) dialog.getListAdapter().getItem(0)).getSharing());

		shadowOf(dialog).clickMenuItem(R.id.menu_manage_shares);
		Intent manage = shadowOf(dialog).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), manage.getComponent().getClassName());
		assertEquals("ShareDialog", manage.getStringExtra("fromWhere"));
	}
}
