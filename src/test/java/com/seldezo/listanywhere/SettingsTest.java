package com.seldezo.listanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	private Activity open() {
		return Robolectric.buildActivity(Settings.class).setup().get();
	}

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void togglesSliderAndRegisterForNewUser() {
		Activity a = open();
		int[] ids = { R.id.switchLocNotif, R.id.switchShareNotif, R.id.switchNumberAll, R.id.switchAddToTop };
		String[] keys = { "LocNotiEnabled", "ShareNotiEnabled", "NumberAllLists", "AddToTop" };
		for (int i = 0; i < ids.length; i++) {
			a.findViewById(ids[i]).performClick();
			assertTrue(keys[i], prefs.getBoolean(keys[i], false));
		}
		// No voice recognizer: shake is not stored, the user is told why
		a.findViewById(R.id.switchShake).performClick();
		assertFalse(prefs.contains("ShakeEnabled"));
		assertEquals(a.getString(R.string.no_shake), ShadowToast.getTextOfLatestToast());

		((SeekBar) a.findViewById(R.id.sens_slider)).setProgress(30);
		assertEquals("8", prefs.getString("ShakeSensitivity", ""));

		assertEquals(a.getString(R.string.not_registered), text(a, R.id.user_name));
		assertEquals(a.getString(R.string.register), text(a, R.id.btnChangeName));
		a.findViewById(R.id.btnChangeName).performClick();
		Intent reg = shadowOf(a).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), reg.getComponent().getClassName());
		assertEquals("new", reg.getStringExtra("registerStatus"));
	}

	@Test
	public void registeredUserWithVoiceChangesNameAfterConfirming() {
		String stored = UnicodeString.convert("Hi there").replace("\\u", "Z");
		prefs.edit().putBoolean("HasVoice", true).putBoolean("Registered", true).putString("Username", stored).commit();
		Activity a = open();
		a.findViewById(R.id.switchShake).performClick();
		assertTrue(prefs.getBoolean("ShakeEnabled", false));

		assertEquals("Hi there", text(a, R.id.user_name));
		assertEquals(a.getString(R.string.change), text(a, R.id.btnChangeName));
		a.findViewById(R.id.btnChangeName).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent reg = shadowOf(a).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), reg.getComponent().getClassName());
		assertEquals("change", reg.getStringExtra("registerStatus"));
		assertEquals(stored, reg.getStringExtra("currentUserName"));
	}

	@Test
	public void sliderSnapsToFiveStepsAndReopensAtTheStoredOne() {
		int[] readings = { 10, 30, 47, 70, 90 };
		int[] steps = { 0, 25, 50, 75, 100 };
		String[] stored = { "12", "8", "2", "1.8", "1.4" };
		int[] labels = { R.string.sens_setting_least, R.string.sens_setting_less, R.string.sens_setting_av,
				R.string.sens_setting_more, R.string.sens_setting_most };
		for (int i = 0; i < readings.length; i++) {
			((SeekBar) open().findViewById(R.id.sens_slider)).setProgress(readings[i]);
			assertEquals(stored[i], prefs.getString("ShakeSensitivity", ""));
			Activity again = open();
			assertEquals(steps[i], ((SeekBar) again.findViewById(R.id.sens_slider)).getProgress());
			assertEquals(again.getString(labels[i]), text(again, R.id.percent));
		}
	}
}
