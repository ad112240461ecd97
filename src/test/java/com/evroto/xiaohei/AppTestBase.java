/*
 * Shared base for the Robolectric tests. It holds a static stub server started at most once per
 * JVM and a login helper that drives the real login screen. A polling helper advances the main
 * looper while waiting for background work, and small HTTP helpers read and change the server's
 * state behind the app's back. Subclasses call login first and then build activities. Login and
 * the state helpers depend on startServer having run as JUnit's class setup.
 */
package com.evroto.xiaohei;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.evroto.xiaohei.activity.LoginActivity;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.base.TabManagerActivity;
import com.evroto.xiaohei.stub.StubServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Base of the app tests: the stub server (started once per JVM, or the one already bound to
 * service.example:80), a login through the app's own LoginActivity, and waiting for async work.
 * State persists between tests: use unique names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	public static final String HOST = "http://service.example";
	/** The seeded login (stubs/server/seed/accounts.json): 张三, user id 101. */
	public static final String USER = "zhangsan", PASSWORD = "123456", USER_ID = "101";

	/** The server this JVM started, or null when another one holds the address (use {@link #state}). */
	protected static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// The field is static, so the null check keeps one server across all test classes in the
		// same JVM.
		if (server == null)
			server = StubServer.start();
	}

	/** Logs in as the seeded user. */
	protected static Intent login() {
		return login(USER, PASSWORD);
	}

	/** Types name and password into LoginActivity, taps login and returns the TabManagerActivity intent it starts. */
	protected static Intent login(String name, String password) {
		Context app = RuntimeEnvironment.getApplication();
		// WelcomeActivity writes the host before the login screen shows
		app.getSharedPreferences("moffice", Context.MODE_PRIVATE).edit().putString("host", HOST).commit();
		// setup() takes the activity through create, start and resume, so its views exist before
		// text is typed.
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.login_name)).setText(name);
		((EditText) a.findViewById(R.id.login_password)).setText(password);
		a.findViewById(R.id.login_submit).performClick();
		// Peeking leaves the intent queued, so the get below returns the same one. If a different
		// activity is next in the queue, the wait runs out and the assertion fails.
		assertTrue("login did not open TabManagerActivity", waitFor(() -> {
			Intent i = shadowOf(a).peekNextStartedActivity();
			return i != null && TabManagerActivity.class.getName().equals(i.getComponent().getClassName());
		}, 10000));
		return shadowOf(a).getNextStartedActivity();
	}

	/** Runs the main looper (its clock moving with real time) until done is true; false on timeout. */
	protected static boolean waitFor(BooleanSupplier done, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// idleFor moves the looper's clock 10 ms and runs whatever is due, so posted and
			// delayed callbacks fire. The real sleep below gives the app's other threads time to
			// post their results.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (done.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** What the server now holds for an area (its seed file's shape), over HTTP. */
	protected static JsonObject state(String area) {
		return JsonParser.parseString(http("/_state/" + area, null)).getAsJsonObject();
	}

	/** Replaces some top-level keys of an area's state, e.g. to age an SMS code. */
	protected static void setState(String area, String json) {
		http("/_state/" + area, json);
	}

	/** A request another user's app makes: op with the fields kv (name, value, ...), as the caller sid. */
	protected static String post(String sid, String op, String... kv) {
		// kv is read in pairs and only the values are URL-encoded, so names and op must need no
		// encoding. An odd count throws ArrayIndexOutOfBoundsException.
		StringBuilder b = new StringBuilder("op=" + op + "&sid=" + sid);
		for (int i = 0; i < kv.length; i += 2)
			b.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
		return http("/moffice", b.toString());
	}

	/** A GET of a path on the server (a file the app downloads). */
	protected static String get(String path) {
		return http(path, null);
	}

	private static String http(String path, String body) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(HOST + path).openConnection();
			// A body makes the request a POST through setDoOutput; without one it stays a GET.
			if (body != null) {
				c.setDoOutput(true);
				try (OutputStream o = c.getOutputStream()) {
					o.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			// HttpURLConnection throws on reading the input stream for HTTP error codes, which
			// surfaces as a RuntimeException and fails the calling test.
			return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
