package com.evroto.xiaohei.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evroto.xiaohei.AppTestBase;
import com.evroto.xiaohei.activity.EmailSelectContactAcitvity;
import com.evroto.xiaohei.activity.MailContentActivity;
import com.evroto.xiaohei.activity.MyEmailActivity;
import com.evroto.xiaohei.activity.NewMailActivity;
import com.evroto.xiaohei.activity.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Mail: read a mail and its attachments, compose, reply/forward, pick recipients, the mailbox. */
public class MailTest extends AppTestBase {

	@Before
	public void enter() {
		// TODO login() once the login screen works; meanwhile what a login leaves: prefs and the staff table
		com.evroto.xiaohei.data.CustomerHttpClient.Init(RuntimeEnvironment.getApplication(), HOST, USER_ID, "dev-mail", "1");
		com.evroto.xiaohei.data.CustomerHttpClient.getAllChatUser(RuntimeEnvironment.getApplication());
	}

	static String text(Activity a, View root, int id) {
		return ((TextView) (root == null ? a.findViewById(id) : root.findViewById(id))).getText().toString();
	}

	/** Opens a mail as a mail tip does (TipsListActivity: extra refid). */
	static MyEmailActivity open(String refid) {
		MyEmailActivity a = Robolectric.buildActivity(MyEmailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MyEmailActivity.class).putExtra("refid", refid)).setup().get();
		assertTrue(waitFor(() -> ((ListView) a.findViewById(R.id.lv_att)).getAdapter() != null, 10000));
		return a;
	}

	/** Taps the list row at position (0 is the mail header) and waits for the screen to start the viewer or toast. */
	static Intent tap(Activity a, int position) {
		ListView lv = (ListView) a.findViewById(R.id.lv_att);
		lv.performItemClick(null, position, position);
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null
				|| ((org.json.JSONObject) lv.getAdapter().getItem(position)).optInt("progress") == 100, 10000);
		return shadowOf(a).getNextStartedActivity();
	}

	/** The drawable of an attachment row's download mark. */
	static int mark(Activity a, int position) {
		ListView lv = (ListView) a.findViewById(R.id.lv_att);
		ImageView iv = (ImageView) lv.getAdapter().getView(position, null, lv).findViewById(R.id.iv_download);
		return shadowOf(iv.getBackground()).getCreatedFromResId();
	}

	static JsonObject mail(String subject) {
		for (JsonElement e : state("mail").getAsJsonArray("mails"))
			if (e.getAsJsonObject().get("subject").getAsString().equals(subject))
				return e.getAsJsonObject();
		return null;
	}

	static boolean tipFor(String uid, String mailId) {
		for (JsonElement e : state("tips").getAsJsonArray("tips")) {
			JsonObject t = e.getAsJsonObject();
			if (t.get("toUser").getAsString().equals(uid) && t.get("type").getAsString().equals("mail")
					&& t.get("refid").getAsString().equals(mailId))
				return true;
		}
		return false;
	}

	@Test
	public void readMailAndOpenAttachment() throws Exception {
		MyEmailActivity a = open("701");
		View head = ((ListView) a.findViewById(R.id.lv_att)).getChildAt(0);
		assertEquals("李四", text(a, head, R.id.tv_from_hide));
		assertEquals("三月份报价单", text(a, head, R.id.tv_subject));
		assertEquals("张三", text(a, head, R.id.tv_to));
		assertEquals("王芳", text(a, head, R.id.tv_cc));
		assertEquals("附件：共 2 个", text(a, head, R.id.tv_att_label));
		assertTrue(state("mail").getAsJsonArray("mails").get(0).getAsJsonObject().getAsJsonArray("readBy").toString().contains("101"));

		Intent view = tap(a, 1);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("产品A 100元\n产品B 200元\n", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "UTF-8"));
		assertTrue(view.getData().getPath().endsWith("/moffice/mailAtt/报价单.txt"));
	}

	@Test
	public void failedDownloadShowsErrorAndRetries() throws Exception {
		String path = "/moffice/mailAtt/701/合同草稿.doc";
		byte[] doc = server.state.files.remove(path);
		try {
			MyEmailActivity a = open("701");
			assertEquals(R.drawable.btn_download, mark(a, 2));
			assertEquals(null, tap(a, 2));
			assertEquals("下载文件[合同草稿.doc]失败", ShadowToast.getTextOfLatestToast());
			assertEquals(R.drawable.icon_status_error, mark(a, 2));

			// tapped again once the server has the file: downloaded, then a tap opens it
			server.state.files.put(path, doc);
			ShadowToast.reset();
			assertEquals(null, tap(a, 2));
			Intent view = tap(a, 2);
			assertTrue(view.getData().getPath().endsWith("/moffice/mailAtt/合同草稿.doc"));
		} finally {
			server.state.files.put(path, doc);
		}
	}
}
