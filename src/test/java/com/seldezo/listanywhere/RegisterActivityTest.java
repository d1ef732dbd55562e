/*
 * Robolectric tests of RegisterActivity's name registration against AppServer. Rejected and taken
 * names show titled alerts, and an unreachable server shows a network error toast. A successful
 * registration stores the encoded name, the Registered flag and a numeric row id, then starts the
 * share screen and the GCM service. Changing the name from Settings keeps the row id and returns
 * to Settings, and running the started GCM service restores the row id the server gave.
 */
package com.seldezo.listanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.google.android.gcm.GCMRegistrar;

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
public class RegisterActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@Before
	public void setUp() {
		// Each test needs the server up; one test stops it and starts it again midway.
		AppServer.start();
		// AsyncTask work runs inline, so server replies are handled before the asserts.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	// Opens RegisterActivity the way Settings' name button does (confirming the change if asked)
	private Activity openFromSettings() {
		Activity settings = Robolectric.buildActivity(Settings.class).setup().get();
		settings.findViewById(R.id.btnChangeName).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation only shows in some states, and getLatestAlertDialog may return an older
		// dialog, so it is clicked only when present and showing.
		if (confirm != null && confirm.isShowing()) {
			confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// RegisterActivity is built from the intent Settings started, so it gets Settings' extras.
		Intent intent = shadowOf(settings).getNextStartedActivity();
		return Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
	}

	private String register(Activity activity, String name) {
		((EditText) activity.findViewById(R.id.et_username)).setText(name);
		activity.findViewById(R.id.btn_register).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// null means no dialog is showing after the click, as on success or when only a toast
		// appears.
		return alert == null || !alert.isShowing() ? null : shadowOf(alert).getTitle().toString();
	}

	private static String enc(String s) {
		return UnicodeString.convert(s).replace("\\u", "Z");
	}

	@Test
	public void namesAreCheckedRegisteredAndChanged() {
		Activity reg = openFromSettings();
		assertEquals(app.getString(R.string.reg_name_error), register(reg, "abcd"));
		assertEquals(app.getString(R.string.reg_name_error), register(reg, "regbad*name"));
		// the server can't be reached: a network error, not a taken name
		AppServer.stop();
		// With the server stopped, the outcome must be the network_error toast, not the
		// reg_name_taken alert.
		register(reg, "regdown");
		assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		AppServer.start();

		// " Reg Alpha " is trimmed and lower-cased, so the stored Username is the encoding of
		// "regalpha".
		assertEquals(null, register(reg, " Reg Alpha "));
		assertTrue(prefs.getBoolean("Registered", false));
		assertEquals(enc("regalpha"), prefs.getString("Username", ""));
		String rowId = prefs.getString("UserRowId", "");
		// The row id the server returns is all digits.
		assertTrue(rowId.matches("\\d+"));
		assertEquals(ShareActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
		// A successful first registration starts ShareActivity and then the GCM service.
		assertEquals(GCMIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// the name is now taken for anyone else
		Activity other = Robolectric.buildActivity(RegisterActivity.class, new Intent(app, RegisterActivity.class)
				.putExtra("registerStatus", "new").putExtra("currentUserName", "none")).setup().get();
		assertEquals(app.getString(R.string.reg_name_taken), register(other, "regalpha"));

		// a registered user changes the name and returns to Settings, keeping the row id
		Activity change = openFromSettings();
		assertEquals(null, register(change, "regbeta"));
		assertEquals(enc("regbeta"), prefs.getString("Username", ""));
		// The row id stays the same when an existing user changes the name.
		assertEquals(rowId, prefs.getString("UserRowId", ""));
		assertEquals(Settings.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deviceRegistrationStoresTheServersRowId() {
		Activity reg = openFromSettings();
		register(reg, "reggamma");
		String rowId = prefs.getString("UserRowId", "");
		// Removing UserRowId first shows that the GCM service writes it back itself.
		prefs.edit().remove("UserRowId").commit();

		// The GCM service intent that the registration started.
		Intent gcm = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(GCMIntentService.class, gcm).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(rowId, prefs.getString("UserRowId", ""));
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
	}
}
