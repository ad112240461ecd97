/*
 * Drives the knowledge screens under Robolectric against the test server that AppTestBase
 * provides, asserting on rendered views, toasts, started Intents and the server's stored state.
 * The first test browses from the apps tab into categories, subfolders and files, walks back out
 * with the back key and the title-bar button, then searches. The second test opens one item
 * directly after logging in, then posts a comment and a reply. It checks the stored discussion and
 * the tip raised for the commenter.
 */
package com.evroto.xiaohei.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.evroto.xiaohei.AppTestBase;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.knowledge.DirActivity;
import com.evroto.xiaohei.activity.knowledge.KnowLedgeDetailActivity;
import com.evroto.xiaohei.bean.CommentBean;
import com.evroto.xiaohei.view.DeleteEditText;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The knowledge centre: folders, files, search, an item and its discussion. */
public class KnowledgeTest extends AppTestBase {

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Renders row pos with no recycled view, so each call inflates a fresh row from the adapter's
	 * current data.
	 */
	static String row(ListView lv, int pos, int id) {
		return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(id)).getText().toString();
	}

	@Test
	public void browseFoldersSearchAndGoBack() {
		DirActivity a = Robolectric.buildActivity(DirActivity.class, WorkflowTest.app(8)).setup().get();
		ListView dirs = a.findViewById(R.id.dir_listview), files = a.findViewById(R.id.file_listview);
		// The top level holds two categories; waitFor polls because the list is filled
		// asynchronously.
		assertTrue(waitFor(() -> dirs.getAdapter().getCount() == 2, 5000));
		assertEquals("公司制度", row(dirs, 0, R.id.tvDirname));
		// Opening a category swaps the same ListView to its subfolders and puts the category name
		// in the title.
		shadowOf(dirs).performItemClick(0);
		assertTrue(waitFor(() -> "人事制度".equals(row(dirs, 0, R.id.tvDirname)), 5000));
		assertEquals("公司制度", text(a, R.id.tv_top_title));
		// Opening a subfolder hides nothing here but fills the file list, which must become
		// visible.
		shadowOf(dirs).performItemClick(0);
		assertTrue(waitFor(() -> files.getAdapter().getCount() == 1, 5000));
		assertEquals(View.VISIBLE, files.getVisibility());
		assertEquals("考勤管理办法", row(files, 0, R.id.tvName1));
		// The exact string is asserted, so the two leading spaces the row shows before the content
		// are part of the expected result.
		assertEquals("  每天9点前打卡。", row(files, 0, R.id.tvContent));

		// back: the folder list, then the top
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// One back press returns from files to the folder list rather than leaving the screen.
		assertEquals(View.VISIBLE, dirs.getVisibility());
		// a category with no files shows none, and a folder with no entries shows none
		shadowOf(dirs).performItemClick(1);
		assertTrue(waitFor(() -> files.getAdapter().getCount() == 0, 5000));
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Category index 2 has no subfolders: the folder list empties while the title still names
		// the category.
		shadowOf(dirs).performItemClick(2);
		assertTrue(waitFor(() -> dirs.getAdapter().getCount() == 0, 5000));
		assertEquals("行政制度", text(a, R.id.tv_top_title));
		a.findViewById(R.id.btn_top_left).performClick();
		// The top-left button goes back to the top level, restoring both categories and the
		// screen's own title.
		assertTrue(waitFor(() -> dirs.getAdapter().getCount() == 2, 5000));
		assertEquals("知识中心", text(a, R.id.tv_top_title));

		// search: an empty keyword is refused
		a.findViewById(R.id.ivsearch).performClick();
		// The search icon checks the keyword before any request, so the toast appears
		// synchronously.
		assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
		((DeleteEditText) a.findViewById(R.id.addContats_edittext_search)).setText("手册");
		a.findViewById(R.id.ivsearch).performClick();
		assertTrue(waitFor(() -> files.getAdapter().getCount() > 0 && files.getAdapter().getItem(0).toString().contains("小黑产品手册"), 5000));
		assertEquals(1, files.getAdapter().getCount());
		// Clicking the rendered row, not the ListView item, is what starts the detail screen here;
		// its fileid extra identifies the hit.
		files.getAdapter().getView(0, null, files).performClick();
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(KnowLedgeDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("702", open.getStringExtra("fileid"));
	}

	@Test
	public void itemShowsAndTakesCommentsAndReplies() {
		login();
		KnowLedgeDetailActivity a = Robolectric.buildActivity(KnowLedgeDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), KnowLedgeDetailActivity.class).putExtra("fileid", "701")).setup().get();
		ExpandableListView elv = a.findViewById(R.id.k_comment_elv);
		// Both the item header and the discussion load asynchronously, so the wait covers both
		// before any view is read.
		assertTrue(waitFor(() -> "考勤管理办法".equals(text(a, R.id.tvTiltle)) && elv.getExpandableListAdapter().getGroupCount() > 0, 5000));
		assertEquals("人事制度", text(a, R.id.tvName2));
		// Only the prefix is checked: the comment count is fixed at one, but the read count is
		// not.
		assertTrue(text(a, R.id.tvReplay).startsWith("评（1）  阅（"));
		// Group 0 is the existing comment; this rendered view is reused below to tap its reply
		// control.
		View first = elv.getExpandableListAdapter().getGroupView(0, true, null, elv);
		assertEquals("李四", ((TextView) first.findViewById(R.id.tvName)).getText().toString());

		// a comment, then a reply to 李四's
		TextView send = a.findViewById(R.id.tvSend);
		send.performClick();
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		int before = elv.getExpandableListAdapter().getGroupCount();
		((TextView) a.findViewById(R.id.etComment)).setText("收到");
		SimpleDateFormat clock = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String sent = clock.format(new Date());
		send.performClick();
		assertTrue(waitFor(() -> elv.getExpandableListAdapter().getGroupCount() == before + 1, 5000));
		String posted = null;
		for (JsonElement e : state("workflow").getAsJsonArray("discuss"))
			if (e.getAsJsonObject().get("content").getAsString().equals("收到"))
				posted = e.getAsJsonObject().get("createTime").getAsString();
		// HH in the pattern is the 24-hour field, so an afternoon post must be stored as, for
		// example, 14:05, not 02:05.
		assertTrue(posted, posted.equals(sent) || posted.equals(clock.format(new Date()))); // a 24-hour time
		// Tapping the reply control switches the input to reply mode, shown by a hint naming the
		// comment's author.
		first.findViewById(R.id.rr).performClick();
		assertEquals("回复李四", ((TextView) a.findViewById(R.id.etComment)).getHint().toString());
		((TextView) a.findViewById(R.id.etComment)).setText("要打卡");
		send.performClick();
		// The reply is stored under the comment, so it appears as a child of group 0, not as a new
		// group.
		assertTrue(waitFor(() -> elv.getExpandableListAdapter().getChildrenCount(0) == 1, 5000));
		View reply = elv.getExpandableListAdapter().getChildView(0, 0, true, null, elv);
		assertEquals("张三回复李四: 要打卡", ((TextView) reply.findViewById(R.id.tvName)).getText().toString());
		// After a reply is sent the input falls back to plain comment mode.
		assertEquals("评论", ((TextView) a.findViewById(R.id.etComment)).getHint().toString());

		// The send button's tag carries the CommentBean the reply went to; its id locates the
		// stored comment.
		JsonObject comment = null;
		for (JsonElement e : state("workflow").getAsJsonArray("discuss"))
			if (e.getAsJsonObject().get("id").getAsString().equals(((CommentBean) send.getTag()).getId()))
				comment = e.getAsJsonObject();
		// The reply's author is user 101, the account login() signed in.
		assertEquals("101", comment.getAsJsonArray("replys").get(0).getAsJsonObject().get("createBy").getAsString());
		boolean tipped = false;
		// A reply must raise a knowledge tip for the comment's author, user 102.
		for (JsonElement t : state("tips").getAsJsonArray("tips"))
			tipped |= t.getAsJsonObject().get("toUser").getAsString().equals("102") && t.getAsJsonObject().get("type").getAsString().equals("knowledge");
		assertTrue(tipped);
	}
}
