/*
 * Walks the app from its launcher activity. Each activity is built with the intent that started it
 * and given up to five seconds to start another. Its shown texts are then printed, and the next
 * started intent becomes the following screen. The loop ends at the first screen that starts
 * nothing within that wait.
 */
package com.evroto.xiaohei;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command (mvn -B test -Dtest=StartApp): the stub server, then the manifest's
 * launcher activity under Robolectric. Playing the host, it starts each screen the app asks for
 * and prints the screen and its visible texts, until the app stays on one.
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		while (next != null) {
			// Only explicit intents can be followed, since the class is taken from the intent's
			// component.
			Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			Activity a = Robolectric.buildActivity(c, next).setup().get();
			waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 5000);
			StringBuilder texts = new StringBuilder();
			texts(a.getWindow().getDecorView(), texts);
			System.out.println("screen: " + c.getSimpleName() + "\n  texts:" + texts);
			next = shadowOf(a).getNextStartedActivity();
		}
	}

	private static void texts(View v, StringBuilder out) {
		if (!v.isShown())
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// An empty text falls back to the hint, so empty input fields still print their
			// prompt. Hidden views and all their children are skipped by the check above.
			CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
			if (s != null && s.length() > 0)
				out.append(" [").append(s).append(']');
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}
}
