/*
 * Drives the settings tab and the screens it leads to, plus the web and PDF viewers and the text
 * editor, checking toasts, started intents, the "moffice" preferences, files under external
 * storage and the server's "accounts" state. settings() logs in and reaches SettingActivity
 * through the tab host. The test that changes the server version puts it back in a finally block.
 */
package com.evroto.xiaohei.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evroto.xiaohei.AppTestBase;
import com.evroto.xiaohei.activity.AboutActivity;
import com.evroto.xiaohei.activity.AgreementActivity;
import com.evroto.xiaohei.activity.EditActivity;
import com.evroto.xiaohei.activity.FeedBackActivity;
import com.evroto.xiaohei.activity.LoginActivity;
import com.evroto.xiaohei.activity.PDFViewActivity;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.SettingActivity;
import com.evroto.xiaohei.activity.WebActivity;
import com.evroto.xiaohei.activity.base.TabManagerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Settings, about, feedback, the viewers and the text editor. */
public class SettingsTest extends AppTestBase {

	static SettingActivity settings() {
		// login() yields the intent the tab host is built from.
		TabManagerActivity tabs = Robolectric.buildActivity(TabManagerActivity.class, login()).setup().get();
		tabs.getTabHost().setCurrentTab(4);
		// Tab 4 hosts the settings screen, reached as the tab host's current activity.
		return (SettingActivity) tabs.getCurrentActivity();
	}

	static String toast() {
		// Text of the latest toast, or null when none was shown.
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void switchesKeepTheirStateAndClearCacheSaysWhatItDid() throws Exception {
		SettingActivity s = settings();
		((ToggleButton) s.findViewById(R.id.SettingActivity_tbtn_nodify_info)).performClick();
		((ToggleButton) s.findViewById(R.id.SettingActivity_tbtn_coustm_call)).performClick();
		// not remembering the password turns auto-login off too
		((ToggleButton) s.findViewById(R.id.SettingActivity_tbtn_rmbpsd)).performClick();
		// A second screen reads the saved state: notification and custom-call off, notification
		// voice still on, both login switches off.
		SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertFalse(((ToggleButton) again.findViewById(R.id.SettingActivity_tbtn_nodify_info)).isChecked());
		assertFalse(((ToggleButton) again.findViewById(R.id.SettingActivity_tbtn_coustm_call)).isChecked());
		assertTrue(((ToggleButton) again.findViewById(R.id.SettingActivity_tbtn_nodify_info_voice)).isChecked());
		assertFalse(((ToggleButton) again.findViewById(R.id.SettingActivity_tbtn_rmbpsd)).isChecked());
		assertFalse(((ToggleButton) again.findViewById(R.id.SettingActivity_tbtn_auto_login)).isChecked());
		// the next login keeps both off and the password unsaved
		login();
		// The true defaults make a missing key fail the check, so false must have been stored.
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("moffice", Context.MODE_PRIVATE);
		assertEquals("", prefs.getString("upwd", ""));
		assertFalse(prefs.getBoolean("rem_login", true) || prefs.getBoolean("auto_login", true));

		// The cache folder is EVROTO under external storage.
		File dir = new File(Environment.getExternalStorageDirectory(), "EVROTO");
		again.findViewById(R.id.SettingActivity_clearCache).performClick();
		// An empty or missing folder gives the no-cache toast.
		assertEquals("没有缓存数据", toast());
		dir.mkdirs();
		Files.write(new File(dir, "old.jpg").toPath(), new byte[10]);
		again.findViewById(R.id.SettingActivity_clearCache).performClick();
		// Clearing runs in the background, so the test waits for its toast and then checks that
		// the file is gone.
		assertTrue(waitFor(() -> "缓存清除成功".equals(toast()), 5000));
		assertFalse(new File(dir, "old.jpg").exists());
	}

	@Test
	public void versionCheckOffersTheDownloadOnlyForAnotherVersionAndDownloadsIt() throws Exception {
		SettingActivity s = settings();
		s.findViewById(R.id.SettingActivity_versionUpdate).performClick();
		// The server still reports 1.0, so there is only the up-to-date toast and no dialog.
		assertTrue(waitFor(() -> "当前版本已经是最新版".equals(toast()), 5000));

		// With the server at 1.1, the check asks before downloading.
		setState("accounts", "{\"version\":\"1.1\"}");
		try {
			s.findViewById(R.id.SettingActivity_versionUpdate).performClick();
			assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
			Dialog ask = ShadowDialog.getLatestDialog();
			assertEquals("当前版本(1.0)与服务器版本(1.1)不符,是否立即同步更新？", ((TextView) ask.findViewById(R.id.tv_msg)).getText().toString());
			ask.findViewById(R.id.btn_positive).performClick();
			// After the download the application, not the settings screen, starts an ACTION_VIEW
			// intent on the saved file, whose contents are what the server served.
			assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000));
			Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, open.getAction());
			File apk = new File(open.getData().getPath());
			assertEquals("mo.apk 1.1", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
		} finally {
			// Restores 1.0 for later tests even when a check above failed.
			setState("accounts", "{\"version\":\"1.0\"}");
		}
	}

	@Test
	public void logoutAsksThenGoesBackToTheLoginScreen() {
		SettingActivity s = settings();
		s.findViewById(R.id.SettingActivity_btn_login_out).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		// Logout clears the saved password; the null default makes a missing key fail.
		assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("moffice", 0).getString("upwd", null));
	}

	@Test
	public void aboutAgreementFeedbackAndTheViewers() {
		SettingActivity s = settings();
		s.findViewById(R.id.SettingActivity_about).performClick();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
		// About shows the app name with its version.
		assertEquals("小黑V1.0", ((TextView) about.findViewById(R.id.AboutActivity_tv_versionInfo)).getText().toString());
		about.findViewById(R.id.AboutActivity_relyout_user_agreement).performClick();
		AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
		assertEquals("用户协议", ((TextView) agreement.findViewById(R.id.tv_top_title)).getText().toString());

		s.findViewById(R.id.SettingActivity_refelect).performClick();
		FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
		assertEquals("意见反馈", ((TextView) feedback.findViewById(R.id.tv_top_title)).getText().toString());

		WebActivity web = Robolectric.buildActivity(WebActivity.class,
				new Intent().putExtra("title", "流程图").putExtra("uri", HOST + "/affix/flow.html")).setup().get();
		// Each viewer loads the URL it was given as "uri" or "pdfurl".
		assertEquals(HOST + "/affix/flow.html", shadowOf((WebView) web.findViewById(R.id.wv)).getLastLoadedUrl());
		PDFViewActivity pdf = Robolectric.buildActivity(PDFViewActivity.class,
				new Intent().putExtra("pdfurl", HOST + "/affix/a.pdf")).setup().get();
		assertEquals(HOST + "/affix/a.pdf", shadowOf((WebView) pdf.findViewById(R.id.pdf_view)).getLastLoadedUrl());
	}

	@Test
	public void editorRefusesEmptyTextAndReturnsWhatWasTyped() {
		EditActivity edit = Robolectric.buildActivity(EditActivity.class,
				new Intent().putExtra("note", "备注").putExtra("content", "")).setup().get();
		assertEquals("备注", ((TextView) edit.findViewById(R.id.tv_note)).getText().toString());
		edit.findViewById(R.id.btn_top_right).performClick();
		// The condition never holds, so this only waits 50 ms before the toast is read.
		waitFor(() -> false, 50);
		assertEquals("内容还没有输入", toast());
		// Empty text is refused and the screen stays open.
		assertFalse(edit.isFinishing());
		((EditText) edit.findViewById(R.id.et_content)).setText("明天下午开会");
		edit.findViewById(R.id.btn_top_right).performClick();
		// The typed text comes back as extra "result" with result code 1.
		assertEquals(1, shadowOf(edit).getResultCode());
		assertEquals("明天下午开会", shadowOf(edit).getResultIntent().getStringExtra("result"));
	}
}
