/*
 * Covers starting the app: the splash with auto-login, login, registration, password recovery and
 * setting the server address. Each test builds a screen with Robolectric, fills its fields with
 * type(), clicks, and then waits for a toast, a dialog or a started screen. started() only peeks
 * at the queue, so a later read still sees the intent. Registration and recovery read the SMS code
 * from the accounts state through code(), and screens reach the server through the preference
 * host, which loginScreen() sets first.
 */
package com.evroto.xiaohei.start;

import static com.evroto.xiaohei.stub.State.find;
import static com.evroto.xiaohei.stub.State.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.evroto.xiaohei.AppTestBase;
import com.evroto.xiaohei.activity.HostSettingActivity;
import com.evroto.xiaohei.activity.LoginActivity;
import com.evroto.xiaohei.activity.MainActivity;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.WelcomeActivity;
import com.evroto.xiaohei.activity.base.TabManagerActivity;
import com.evroto.xiaohei.regesiter.ForgetActivity;
import com.evroto.xiaohei.regesiter.RegisterActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start jobs (gaps/A-core.md J1-J5): splash and auto-login, login, register, forgotten password, server address. */
public class StartTest extends AppTestBase {

	@Test
	public void welcomeShowsTheSplashThenTheLoginScreen() {
		WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		ImageView iv = w.findViewById(R.id.ivWelcome);
		// the 8x8 start image from the server in place of the 4x4 placeholder
		assertTrue(waitFor(() -> iv.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() == 8, 5000));
		assertTrue(waitFor(() -> started(w, LoginActivity.class), 5000));
	}

	@Test
	public void welcomeLogsInWithTheStoredPassword() {
		// login() stores credentials, so the splash logs in by itself instead of showing the login
		// screen. That can take up to 10 s.
		login();
		WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertTrue(waitFor(() -> started(w, TabManagerActivity.class), 10000));
		JsonObject u = find(state("accounts").getAsJsonArray("users"), "username", USER);
		// Logging in records this device's id on the user, and it must equal deviceId in
		// preferences.
		assertEquals(prefs().getString("deviceId", ""), str(u, "device"));

		// a stored password the server refuses: its message, then the login screen
		prefs().edit().putString("upwd", "wrong").commit();
		WelcomeActivity w2 = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertTrue(waitFor(() -> started(w2, LoginActivity.class), 10000));
		toast("用户名或密码错误");
	}

	@Test
	public void seededUserLogsInToTheFiveTabs() {
		TabManagerActivity tabs = Robolectric.buildActivity(TabManagerActivity.class, login()).setup().get();
		TabHost host = tabs.getTabHost();
		// There are five tabs, the first labelled as the home tab, with MainActivity as the
		// current screen.
		assertEquals(5, host.getTabWidget().getTabCount());
		assertEquals("主页", ((TextView) host.getTabWidget().getChildTabViewAt(0).findViewById(R.id.tab_tv)).getText().toString());
		assertEquals(MainActivity.class, tabs.getCurrentActivity().getClass());
	}

	@Test
	public void loginRefusesEmptyFieldsAndShowsTheServersMessage() {
		LoginActivity l = loginScreen();
		// Only the password is filled, so the name check fails first.
		type(l, R.id.login_password, "123456");
		l.findViewById(R.id.login_submit).performClick();
		toast("请输入用户名");
		type(l, R.id.login_name, USER);
		type(l, R.id.login_password, "");
		l.findViewById(R.id.login_submit).performClick();
		toast("请输入密码");
		// Neither refusal sent a request, so no dialog has been shown at all.
		assertNull("no request: no progress dialog", ShadowDialog.getLatestDialog());

		type(l, R.id.login_password, "bad");
		l.findViewById(R.id.login_submit).performClick();
		// The progress dialog appears first, so waiting for a latest dialog of another kind waits
		// for the server's answer.
		assertTrue(waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				&& ShadowDialog.getLatestDialog() != null, 5000));
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("用户名或密码错误", ((TextView) d.findViewById(R.id.tv_msg)).getText().toString());
		// Every shown dialog is checked, so a progress dialog left open behind the message fails
		// the test.
		for (Dialog p : ShadowDialog.getShownDialogs())
			assertFalse("the progress dialog is gone", p instanceof ProgressDialog && p.isShowing());
	}

	@Test
	public void registerThenLogInWithTheNewAccount() {
		LoginActivity l = loginScreen();
		l.findViewById(R.id.quik_register).performClick();
		RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class, shadowOf(l).getNextStartedActivity()).setup().get();
		// 139 plus the clock's last eight digits, zero-padded, gives an eleven-digit number that
		// changes each run, so it does not clash with earlier accounts. For example, a clock
		// ending in 12345 gives 13900012345.
		String mobile = "139" + String.format("%08d", System.currentTimeMillis() % 100000000);
		type(r, R.id.contact_mobile, mobile);
		r.findViewById(R.id.get_code).performClick();
		toast("发送验证码成功！");
		type(r, R.id.company_name, "黑马 商贸");
		type(r, R.id.contact_name, "陈晨");
		// The code is read from the state only after get_code was clicked, because that request
		// creates it.
		type(r, R.id.mobile_code, code(mobile, "register"));
		type(r, R.id.user_pwd, "Mei#5530");
		r.findViewById(R.id.register_submit).performClick();
		assertTrue(waitFor(() -> started(r, LoginActivity.class), 5000));
		toast("恭喜您，注册成功！");
		JsonObject e = find(state("accounts").getAsJsonArray("employees"), "mobile", mobile);
		assertEquals("陈晨", str(e, "name"));
		assertEquals("黑马 商贸", str(e, "department"));
		// Logging in with the new number and password proves the account works.
		login(mobile, "Mei#5530");
	}

	@Test
	public void registerRefusesAWrongOrExpiredCode() {
		// The host is stored first because this screen is built directly, not reached through
		// loginScreen().
		prefs().edit().putString("host", HOST).commit();
		RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		String mobile = "137" + String.format("%08d", System.currentTimeMillis() % 100000000);
		type(r, R.id.contact_mobile, mobile);
		r.findViewById(R.id.get_code).performClick();
		toast("发送验证码成功！");
		type(r, R.id.company_name, "测试公司");
		type(r, R.id.contact_name, "周七");
		type(r, R.id.user_pwd, "abc123");
		// A leading x makes the code wrong while the correct code stays stored for the next step.
		type(r, R.id.mobile_code, "x" + code(mobile, "register"));
		r.findViewById(R.id.register_submit).performClick();
		toast("手机验证码错误，请重新输入！");

		// the code ages past its expiry
		JsonArray codes = state("accounts").getAsJsonArray("smsCodes");
		// An expiry of 0 lies in the past, so every code for this mobile becomes expired. The
		// object written back holds only smsCodes.
		for (JsonElement c : codes)
			if (str(c.getAsJsonObject(), "mobile").equals(mobile))
				c.getAsJsonObject().addProperty("expires", 0);
		JsonObject aged = new JsonObject();
		aged.add("smsCodes", codes);
		setState("accounts", aged.toString());
		type(r, R.id.mobile_code, code(mobile, "register"));
		r.findViewById(R.id.register_submit).performClick();
		toast("验证码已经过期，请重新获取验证码！");
		// No user exists for the mobile after both refusals.
		assertNull(find(state("accounts").getAsJsonArray("users"), "username", mobile));
	}

	@Test
	public void forgottenPasswordThenLogInWithTheNewOne() {
		LoginActivity l = loginScreen();
		l.findViewById(R.id.forget_password).performClick();
		ForgetActivity f = Robolectric.buildActivity(ForgetActivity.class, shadowOf(l).getNextStartedActivity()).setup().get();
		// This number belongs to an account that already exists in the state, and it logs in with
		// the new password afterwards.
		type(f, R.id.forget_mobile, "13800000103");
		f.findViewById(R.id.forget_get_code).performClick();
		toast("发送验证码成功！");
		type(f, R.id.forget_code, code("13800000103", "forget"));
		type(f, R.id.forget_pwd, "fang#2026");
		type(f, R.id.forget_pwd2, "fang#2026");
		f.findViewById(R.id.forget_submit).performClick();
		assertTrue(waitFor(() -> started(f, LoginActivity.class), 5000));
		toast("恭喜您，找回密码成功！");
		login("wangfang", "fang#2026");
	}

	@Test
	public void serverAddressIsVerifiedAndSaved() {
		prefs().edit().putString("host", HOST).commit();
		Context app = RuntimeEnvironment.getApplication();
		HostSettingActivity h = Robolectric.buildActivity(HostSettingActivity.class,
				new Intent(app, HostSettingActivity.class)).setup().get();
		assertEquals(HOST, ((EditText) h.findViewById(R.id.et_serverAddress)).getText().toString());

		type(h, R.id.et_serverAddress, "nohost.example");
		h.findViewById(R.id.bt_verify_and_save).performClick();
		toast("验证失败，网络不存在或者服务器地址错误");
		assertEquals("http://nohost.example", prefs().getString("host", ""));
		assertFalse(h.isFinishing());

		// an https address is kept as typed
		ShadowToast.reset();
		type(h, R.id.et_serverAddress, "https://nohost.example");
		h.findViewById(R.id.bt_verify_and_save).performClick();
		toast("验证失败，网络不存在或者服务器地址错误");
		assertEquals("https://nohost.example", prefs().getString("host", ""));

		type(h, R.id.et_serverAddress, "service.example");
		h.findViewById(R.id.bt_verify_and_save).performClick();
		toast("验证成功");
		// A verified address leaves HOST as the stored host and closes the screen.
		assertEquals(HOST, prefs().getString("host", ""));
		assertTrue(h.isFinishing());
	}

	private static void toast(String text) {
		// The wait's result is ignored so that, on timeout, assertEquals reports the toast
		// actually shown.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	private static SharedPreferences prefs() {
		// The same preference file the app uses, "moffice".
		return RuntimeEnvironment.getApplication().getSharedPreferences("moffice", Context.MODE_PRIVATE);
	}

	private static LoginActivity loginScreen() {
		prefs().edit().putString("host", HOST).commit();
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static boolean started(Activity a, Class<?> c) {
		// peek leaves the intent in the queue, so repeated polling in waitFor and later reads
		// still see it.
		Intent i = shadowOf(a).peekNextStartedActivity();
		return i != null && c.getName().equals(i.getComponent().getClassName());
	}

	/** The SMS code the server sent to a mobile. */
	private static String code(String mobile, String type) {
		// Takes the first code matching both mobile and type. If none matches, an AssertionError
		// is thrown.
		for (JsonElement e : state("accounts").getAsJsonArray("smsCodes")) {
			JsonObject c = e.getAsJsonObject();
			if (str(c, "mobile").equals(mobile) && str(c, "type").equals(type))
				return str(c, "code");
		}
		throw new AssertionError("no code for " + mobile);
	}
}
