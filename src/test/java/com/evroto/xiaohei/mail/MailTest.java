/*
 * Drives the mail screens under Robolectric against the test server, checking both what the
 * screens show and what the server keeps in its "mail" and "tips" state. Each test starts logged
 * in. Static helpers open a mail by refid as a tip would, tap rows of the attachment list and wait
 * for the outcome, read a row's download mark, and look up stored mails and tips. The tests share
 * the server's state, so the test that removes an attachment file puts it back in a finally block
 * for the tests after it.
 */
package com.evroto.xiaohei.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** Mail: read a mail and its attachments, compose, reply/forward, pick recipients, the mailbox. */
public class MailTest extends AppTestBase {

	@Before
	public void enter() {
		// Runs before every test so each screen finds a logged-in user; 101, the id the assertions
		// expect as sender and reader, is the id of this login.
		login();
	}

	static String text(Activity a, View root, int id) {
		// With a null root the view is looked up in the whole activity, otherwise only inside that
		// row, such as the list header; a missing id or a view that is not a TextView makes the
		// call throw.
		return ((TextView) (root == null ? a.findViewById(id) : root.findViewById(id))).getText().toString();
	}

	/** Opens a mail as a mail tip does (TipsListActivity: extra refid). */
	static MyEmailActivity open(String refid) {
		// setup() takes the activity through create, start and resume, so the mail request is
		// already under way when this returns.
		MyEmailActivity a = Robolectric.buildActivity(MyEmailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MyEmailActivity.class).putExtra("refid", refid)).setup().get();
		// The attachment list gets its adapter only after the mail has loaded, so this wait is
		// what makes the header and rows safe to read; the test fails after 10 seconds.
		assertTrue(waitFor(() -> ((ListView) a.findViewById(R.id.lv_att)).getAdapter() != null, 10000));
		return a;
	}

	/** Taps the list row at position (0 is the mail header) and waits for the screen to start the viewer or toast. */
	static Intent tap(Activity a, int position) {
		ListView lv = (ListView) a.findViewById(R.id.lv_att);
		lv.performItemClick(null, position, position);
		// Stops at the first of three outcomes: a viewer was started (peek leaves it queued), a
		// toast appeared, or the row's JSON item reached progress 100, meaning a download finished
		// without opening anything; a timeout is ignored and just leads to a null result.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null
				|| ((org.json.JSONObject) lv.getAdapter().getItem(position)).optInt("progress") == 100, 10000);
		// Takes the started intent off the queue, or null when nothing was started, which is what
		// the failed-download and first-download checks expect.
		return shadowOf(a).getNextStartedActivity();
	}

	/** The drawable of an attachment row's download mark. */
	static int mark(Activity a, int position) {
		ListView lv = (ListView) a.findViewById(R.id.lv_att);
		// A row built afresh with no convertView shows the item's current state rather than a view
		// the list laid out earlier.
		ImageView iv = (ImageView) lv.getAdapter().getView(position, null, lv).findViewById(R.id.iv_download);
		// The resource id the background was created from, compared with R.drawable constants.
		return shadowOf(iv.getBackground()).getCreatedFromResId();
	}

	static JsonObject mail(String subject) {
		// Returns the first stored mail with exactly this subject, or null, which lets a caller
		// poll until a sent mail shows up.
		for (JsonElement e : state("mail").getAsJsonArray("mails"))
			if (e.getAsJsonObject().get("subject").getAsString().equals(subject))
				return e.getAsJsonObject();
		return null;
	}

	static boolean tipFor(String uid, String mailId) {
		for (JsonElement e : state("tips").getAsJsonArray("tips")) {
			JsonObject t = e.getAsJsonObject();
			// True only when a tip of type "mail" is addressed to uid and refers to mailId.
			if (t.get("toUser").getAsString().equals(uid) && t.get("type").getAsString().equals("mail")
					&& t.get("refid").getAsString().equals(mailId))
				return true;
		}
		return false;
	}

	@Test
	public void readMailAndOpenAttachment() throws Exception {
		MyEmailActivity a = open("701");
		// Row 0 is the mail header, laid out by setup(), so its child views hold sender, subject,
		// recipients and attachment count.
		View head = ((ListView) a.findViewById(R.id.lv_att)).getChildAt(0);
		assertEquals("李四", text(a, head, R.id.tv_from_hide));
		assertEquals("三月份报价单", text(a, head, R.id.tv_subject));
		assertEquals("张三", text(a, head, R.id.tv_to));
		assertEquals("王芳", text(a, head, R.id.tv_cc));
		assertEquals("附件：共 2 个", text(a, head, R.id.tv_att_label));
		// Opening the mail marks it read: the reader list of the first stored mail now holds 101.
		assertTrue(state("mail").getAsJsonArray("mails").get(0).getAsJsonObject().getAsJsonArray("readBy").toString().contains("101"));

		// Position 1 is the first attachment; the tap downloads it and starts an ACTION_VIEW
		// intent on the local copy, whose bytes are read back as UTF-8.
		Intent view = tap(a, 1);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("产品A 100元\n产品B 200元\n", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "UTF-8"));
		assertTrue(view.getData().getPath().endsWith("/moffice/mailAtt/报价单.txt"));

		// the header row is no attachment: a tap on it does nothing, here and in the mailbox's reader
		((ListView) a.findViewById(R.id.lv_att)).performItemClick(null, 0, 0);
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		// The mailbox's reader, opened with the same refid, must ignore a header tap too.
		MailContentActivity box = Robolectric.buildActivity(MailContentActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MailContentActivity.class).putExtra("refid", "701")).setup().get();
		assertTrue(waitFor(() -> ((ListView) box.findViewById(R.id.lv_att)).getAdapter() != null, 10000));
		((ListView) box.findViewById(R.id.lv_att)).performItemClick(null, 0, 0);
		assertEquals(null, shadowOf(box).getNextStartedActivity());
	}

	@Test
	public void failedDownloadShowsErrorAndRetries() throws Exception {
		String path = "/moffice/mailAtt/701/合同草稿.doc";
		// Without this entry the server cannot serve the file; the bytes are kept to restore it.
		byte[] doc = server.state.files.remove(path);
		try {
			MyEmailActivity a = open("701");
			// Row 2, the second attachment, starts with the plain download mark.
			assertEquals(R.drawable.btn_download, mark(a, 2));
			// The failed download opens nothing, toasts the file name and switches the row's mark
			// to the error icon.
			assertEquals(null, tap(a, 2));
			assertEquals("下载文件[合同草稿.doc]失败", ShadowToast.getTextOfLatestToast());
			assertEquals(R.drawable.icon_status_error, mark(a, 2));

			// tapped again once the server has the file: downloaded, then a tap opens it
			server.state.files.put(path, doc);
			// Clears the failure toast; otherwise the next tap's wait would end at once on it.
			ShadowToast.reset();
			// The first tap only downloads, its wait ending at progress 100, and starts nothing;
			// the second opens the saved file.
			assertEquals(null, tap(a, 2));
			Intent view = tap(a, 2);
			assertTrue(view.getData().getPath().endsWith("/moffice/mailAtt/合同草稿.doc"));
		} finally {
			// Restores the file even when an assertion above failed.
			server.state.files.put(path, doc);
		}
	}

	@Test
	public void composeToPickedRecipients() {
		// the mailbox's write button opens the compose screen
		MailContentActivity box = Robolectric.buildActivity(MailContentActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MailContentActivity.class).putExtra("fid", "1")).setup().get();
		box.findViewById(R.id.btn_top_right).performClick();
		NewMailActivity w = Robolectric.buildActivity(NewMailActivity.class, shadowOf(box).getNextStartedActivity()).setup().get();
		assertEquals("写邮件", text(w, null, R.id.tv_top_title));
		((TextView) w.findViewById(R.id.newmail_subject)).setText("下周拜访计划");
		// Counted before sending, to show that a refused send stores nothing.
		int mails = state("mail").getAsJsonArray("mails").size();

		// no recipient: told so, nothing sent
		w.findViewById(R.id.btn_send_email).performClick();
		assertEquals("收件人不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(mails, state("mail").getAsJsonArray("mails").size());

		// pick 李四 and 王芳 from the staff list
		w.findViewById(R.id.newmail_to).performClick();
		// Kept because receiveResult must be given the same request intent.
		Intent req = shadowOf(w).getNextStartedActivityForResult().intent;
		EmailSelectContactAcitvity pick = Robolectric.buildActivity(EmailSelectContactAcitvity.class, req).setup().get();
		ListView lv = (ListView) pick.findViewById(R.id.lv_contact_list);
		// Lays out every row so getChildAt finds a view at each position.
		shadowOf(lv).populateItems();
		for (int i = 0; i < lv.getCount(); i++) {
			String name = ((TextView) lv.getChildAt(i).findViewById(R.id.tv_name)).getText().toString();
			if (name.equals("李四") || name.equals("王芳"))
				lv.performItemClick(lv.getChildAt(i), i, i);
		}
		pick.findViewById(R.id.btn_top_right).performClick();
		// Hands the picker's result code and intent to the compose screen, as the framework would
		// on finish.
		shadowOf(w).receiveResult(req, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		assertEquals("李四,王芳", text(w, null, R.id.newmail_to));

		((TextView) w.findViewById(R.id.newmail_content)).setText("周二拜访华联商贸。");
		w.findViewById(R.id.btn_send_email).performClick();
		// Sending runs in the background, so the test waits for the success toast; the screen then
		// finishes.
		assertTrue(waitFor(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(w.isFinishing());
		JsonObject m = mail("下周拜访计划");
		// The two picked names are stored as ids 102 and 103, and each gets a mail tip for the new
		// mail.
		assertEquals("[\"102\",\"103\"]", m.get("toUserIds").toString());
		assertEquals("101", m.get("fromUserId").getAsString());
		assertTrue(tipFor("102", m.get("id").getAsString()) && tipFor("103", m.get("id").getAsString()));
	}

	@Test
	public void replyAndForwardQuoteTheMail() {
		MyEmailActivity a = open("702");
		a.findViewById(R.id.btn_top_right).performClick();
		// The top-right button shows a popup menu whose content view holds the reply and forward
		// entries.
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		menu.findViewById(R.id.lo_reply_email).performClick();
		NewMailActivity r = Robolectric.buildActivity(NewMailActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		// Subject and body are filled only after the quoted mail loads, so the test waits for a
		// non-empty subject.
		assertTrue(waitFor(() -> text(r, null, R.id.newmail_subject).length() > 0, 10000));
		assertEquals("回复邮件", text(r, null, R.id.tv_top_title));
		// A reply prefixes the subject with 回复：, addresses the sender 刘强 and quotes the body.
		assertEquals("回复：周五部门聚餐", text(r, null, R.id.newmail_subject));
		assertEquals("刘强", text(r, null, R.id.newmail_to));
		assertTrue(text(r, null, R.id.newmail_content).contains("本周五晚六点，公司楼下餐厅聚餐。"));
		r.findViewById(R.id.btn_send_email).performClick();
		// Sent unchanged; polling mail() waits for the stored reply, which goes only to 105.
		assertTrue(waitFor(() -> mail("回复：周五部门聚餐") != null, 10000));
		assertEquals("[\"105\"]", mail("回复：周五部门聚餐").get("toUserIds").toString());

		a.findViewById(R.id.btn_top_right).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.lo_forward_email).performClick();
		NewMailActivity f = Robolectric.buildActivity(NewMailActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		assertTrue(waitFor(() -> text(f, null, R.id.newmail_subject).length() > 0, 10000));
		assertEquals("转发邮件", text(f, null, R.id.tv_top_title));
		assertEquals("转发：周五部门聚餐", text(f, null, R.id.newmail_subject));
		// A forward keeps the prefixed subject but leaves the recipients empty.
		assertEquals("", text(f, null, R.id.newmail_to));
	}

	/** The mailbox asks for the list (rows are never bound: no adapter in MailContentActivity). */
	@Test
	public void mailboxFetchesTheInbox() {
		MailContentActivity box = Robolectric.buildActivity(MailContentActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MailContentActivity.class).putExtra("fid", "1")).setup().get();
		// Waits for the toast that the finished list request shows.
		assertTrue(waitFor(() -> ShadowToast.getLatestToast() != null, 10000));
		assertEquals("更新成功", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, box.findViewById(R.id.note).getVisibility());
		// each row carries the unread mark exactly when the user has not read it
		List<Map<String, Object>> rows = ReflectionHelpers.getField(box, "mailList");
		assertFalse(rows.isEmpty());
		for (Map<String, Object> row : rows)
			for (JsonElement m : state("mail").getAsJsonArray("mails"))
				if (m.getAsJsonObject().get("id").getAsString().equals(row.get("id")))
					assertEquals(m.getAsJsonObject().getAsJsonArray("readBy").toString().contains("\"101\"") ? R.drawable.read : R.drawable.unread, row.get("unread"));
	}
}
