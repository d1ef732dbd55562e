package com.seldezo.listanywhere;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

/**
 * The start command: runs the app under Robolectric, its host. It opens the launcher activity
 * named in the manifest, prints the screen, presses its main button and prints the main screen.
 * The app's data is kept in target/app-data, so a second start greets a returning user.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppServer.start();
		Application app = RuntimeEnvironment.getApplication();
		Path saved = Paths.get("target/app-data");
		copyTree(saved, app.getDataDir().toPath());

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity welcome = Robolectric.buildActivity(launcher, launch).setup().get();
		print(welcome);

		welcome.findViewById(R.id.gotomain).performClick();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		print(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
		copyTree(app.getDataDir().toPath(), saved);
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")");
		printTexts(activity.findViewById(android.R.id.content));
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("  (toast) " + ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static void copyTree(Path from, Path to) throws IOException {
		if (!Files.isDirectory(from)) {
			return;
		}
		List<Path> paths;
		try (Stream<Path> walk = Files.walk(from)) {
			paths = walk.collect(Collectors.toList());
		}
		for (Path path : paths) {
			Path target = to.resolve(from.relativize(path).toString());
			if (Files.isDirectory(path)) {
				Files.createDirectories(target);
			} else {
				Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
