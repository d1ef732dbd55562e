package com.seldezo.listanywhere;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	private Activity launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
	}

	private String clickAndGetStarted(Activity activity, int buttonId) {
		((Button) activity.findViewById(buttonId)).performClick();
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void firstRunStartsThenReturnsWithOk() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(WelcomeActivity.class.getName(), context.getPackageManager()
				.getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName());

		Activity first = launch();
		assertEquals("Start", ((Button) first.findViewById(R.id.gotomain)).getText().toString());
		assertEquals(FAQActivity.class.getName(), clickAndGetStarted(first, R.id.gotofaqs));
		assertEquals(AboutListAnywhere.class.getName(), clickAndGetStarted(first, R.id.gotoabout));
		assertEquals(ActivityMain.class.getName(), clickAndGetStarted(first, R.id.gotomain));

		// The main screen marks the welcome as shown
		Robolectric.buildActivity(ActivityMain.class).setup();
		Activity second = launch();
		assertEquals("OK", ((Button) second.findViewById(R.id.gotomain)).getText().toString());
		assertEquals(context.getString(R.string.welcome_title_2),
				((android.widget.TextView) second.findViewById(R.id.tv_title)).getText().toString());
	}
}
