/*
 * Exercises the task screens against the test server: the list with its type switch, search and
 * paging, adding a task with the person picker and date checks, and the detail screen with
 * comments, replies, sub-tasks, participants, attachments and labels. Tests log in, drive screens
 * built with Robolectric, and check stored tasks, logs and tips through state(), seeding extra
 * tasks with setState() where needed. The detail screen shows the task as header row 0 of its
 * comment list; head() returns null until that header exists, and detail() waits on it. The
 * helpers at the end read row text, the header, stored logs and JSON strings.
 */
package com.evroto.xiaohei.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evroto.xiaohei.AppTestBase;
import com.evroto.xiaohei.activity.AddMissionActivity;
import com.evroto.xiaohei.activity.AttachmentActivity;
import com.evroto.xiaohei.activity.ContactInfoActivity;
import com.evroto.xiaohei.activity.ManagerActivity;
import com.evroto.xiaohei.activity.MissionDetailActivity;
import com.evroto.xiaohei.activity.MyTaskListActivity;
import com.evroto.xiaohei.activity.ParticipantActivity;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.SetLabelActivity;
import com.evroto.xiaohei.activity.SubMissionActivity;
import com.evroto.xiaohei.activity.app.AppListActivity;
import com.evroto.xiaohei.activity.base.TabManagerActivity;
import com.evroto.xiaohei.obj.ItemsBean;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TasksTest extends AppTestBase {

	@Test
	public void myTasksSearchKeepsTheKeywordWhenLoadingMore() {
		// Adds 22 tasks, ids 900100 to 900121 titled 批量盘点0 to 批量盘点21, created by and assigned to
		// 101, then writes the list back; 22 is more than one 20-row page.
		JsonArray tasks = state("tasks").getAsJsonArray("tasks");
		for (int i = 0; i < 22; i++)
			tasks.add(task(String.valueOf(900100 + i), "批量盘点" + i));
		setState("tasks", "{\"tasks\":" + tasks + "}");
		// Logs in only after seeding.
		login();
		// the apps tab's "我的任务"
		AppListActivity apps = Robolectric.buildActivity(AppListActivity.class).setup().get();
		GridView grid = apps.findViewById(R.id.add_view_gv);
		// Cell 1 of the apps grid is 我的任务.
		grid.getAdapter().getView(1, null, grid).performClick();
		MyTaskListActivity a = Robolectric.buildActivity(MyTaskListActivity.class, shadowOf(apps).getNextStartedActivity())
				.setup().get();
		ListView lv = a.findViewById(R.id.news_listview);
		// The list opens on tasks the user is responsible for, so an open task of 501's kind
		// appears.
		assertTrue(waitFor(() -> rows(lv, R.id.tv_name).contains("整理客户资料"), 10000));
		assertFalse(rows(lv, R.id.tv_name).contains("提交二月报销单")); // finished: not in "我负责的任务"

		a.findViewById(R.id.client_title_lay).performClick();
		// Item 1 of the type dialog switches to tasks the user started.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("我发起的任务", ((TextView) a.findViewById(R.id.tv_top_title)).getText().toString());
		assertTrue(waitFor(() -> rows(lv, R.id.tv_name).contains("批量盘点21"), 10000));
		((EditText) a.findViewById(R.id.addContats_edittext_search)).setText("批量盘点");
		a.findViewById(R.id.ivsearch).performClick();
		// The search's first page holds 20 rows.
		assertTrue(waitFor(() -> rows(lv, R.id.tv_name).size() == 20, 10000));
		// pulling up the footer loads the next page of the same search
		ListAdapter ad = lv.getAdapter();
		// The adapter's last row is the footer; clicking its content loads the next page.
		ad.getView(ad.getCount() - 1, null, lv).findViewById(R.id.xlistview_footer_content).performClick();
		// 22 rows, every one matching, show that page 2 kept the keyword.
		assertTrue(waitFor(() -> rows(lv, R.id.tv_name).size() == 22, 10000));
		for (String t : rows(lv, R.id.tv_name))
			assertTrue(t, t.startsWith("批量盘点"));
		// The row's time is the seeded endTime behind its label.
		assertEquals("截止日期：2015-04-30", rows(lv, R.id.tip_time).get(0));

		// Position 1 is the first data row after the header and holds the task added last, 900121;
		// its id goes to the detail screen.
		lv.performItemClick(null, 1, 0);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(MissionDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(str(tasks.get(tasks.size() - 1).getAsJsonObject(), "id"), open.getStringExtra("id"));

		// a type picked while the first load still runs shows that type's tasks alone
		MyTaskListActivity b = Robolectric.buildActivity(MyTaskListActivity.class).setup().get();
		b.findViewById(R.id.client_title_lay).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ListView blv = b.findViewById(R.id.news_listview);
		assertTrue(waitFor(() -> rows(blv, R.id.tv_name).contains("批量盘点21"), 10000));
		// The responsible-for result must not show up under the started-by type.
		assertFalse(rows(blv, R.id.tv_name).contains("整理客户资料"));
	}

	@Test
	public void addTaskFromTheGridWithAnExecutorPicked() {
		TabManagerActivity tabs = Robolectric.buildActivity(TabManagerActivity.class, login()).setup().get();
		// The add button shows a dialog whose grid cell 1 is labelled 任务.
		tabs.findViewById(R.id.rl_add).performClick();
		GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.add_view_gv);
		View cell = grid.getAdapter().getView(1, null, grid);
		assertEquals("任务", ((TextView) cell.findViewById(R.id.text_item)).getText().toString());
		cell.performClick();
		// The cast selects shadowOf's Activity overload.
		AddMissionActivity add = Robolectric.buildActivity(AddMissionActivity.class, shadowOf((Activity) tabs).getNextStartedActivity())
				.setup().get();
		// The executor defaults to the logged-in user, 张三.
		assertEquals("张三", text(add, R.id.addmission_tv_manager));
		((EditText) add.findViewById(R.id.addmission_et_input_duty_title)).setText("走访天津客户");
		((EditText) add.findViewById(R.id.addmission_et_input_duty_content)).setText("下周拜访三家客户");

		// the person picker
		add.findViewById(R.id.addmission_relyout_manager).performClick();
		// Kept because receiveResult must get the same request intent.
		Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
		ManagerActivity m = Robolectric.buildActivity(ManagerActivity.class, pick).setup().get();
		assertEquals("负责人", text(m, R.id.tv_top_title));
		ListView lv = m.findViewById(R.id.manager_list);
		// Names and departments are read row by row, so one index points into both lists.
		int lisi = rows(lv, R.id.manager_name).indexOf("李四");
		assertEquals("销售部", rows(lv, R.id.manager_department).get(lisi));
		lv.performItemClick(null, lisi, 0);
		// A pick finishes the picker; its result then goes back to the add screen.
		assertTrue(m.isFinishing());
		shadowOf(add).receiveResult(pick, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
		assertEquals("李四", text(add, R.id.addmission_tv_manager));

		add.findViewById(R.id.AddDutyActivity_btn_save).performClick();
		assertTrue(waitFor(add::isFinishing, 10000));
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		// Finds the stored task by title; if none is found, str() turns the null into "" and the
		// checks below fail with a message.
		JsonObject t = null;
		for (JsonElement e : state("tasks").getAsJsonArray("tasks"))
			if (str(e.getAsJsonObject(), "title").equals("走访天津客户"))
				t = e.getAsJsonObject();
		// The picked 李四 is executor 102, the creator is 101 and the content is stored as remark.
		assertEquals("102", str(t, "executor"));
		assertEquals("101", str(t, "creator"));
		assertEquals("下周拜访三家客户", str(t, "remark"));
		boolean tip = false;
		// An OATask tip must reach 102 and refer to the new task.
		for (JsonElement e : state("tips").getAsJsonArray("tips"))
			tip |= str(e.getAsJsonObject(), "toUser").equals("102") && str(e.getAsJsonObject(), "type").equals("OATask")
					&& str(e.getAsJsonObject(), "refid").equals(str(t, "id"));
		assertTrue(tip);

		// the executor sees it among the tasks he is responsible for
		login("lisi", "123456");
		MyTaskListActivity list = Robolectric.buildActivity(MyTaskListActivity.class).setup().get();
		assertTrue(waitFor(() -> rows(list.findViewById(R.id.news_listview), R.id.tv_name).contains("走访天津客户"), 10000));
	}

	@Test
	public void addTaskRefusesAnEmptyTitleAndADeadlineBeforeTheStart() {
		login();
		// Opened without an intent, as if started directly.
		AddMissionActivity add = Robolectric.buildActivity(AddMissionActivity.class).setup().get();
		int before = state("tasks").getAsJsonArray("tasks").size();
		((EditText) add.findViewById(R.id.addmission_et_input_duty_content)).setText("没有标题");
		// Content without a title is refused before anything is stored.
		add.findViewById(R.id.AddDutyActivity_btn_save).performClick();
		assertEquals("请添加任务标题", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());

		// The deadline field starts at today, in the same yyyy-MM-dd form.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		add.findViewById(R.id.addmission_relyout_cut_off_date).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		// Yesterday; Calendar.MONTH counts from 0, as updateDate expects.
		c.add(Calendar.DATE, -1);
		d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The date is refused with a toast, the field keeps today and no task is stored.
		assertTrue(waitFor(() -> "截止日期不得小于开始日期".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(today, text(add, R.id.addmission_tv_cut_off_date));
		assertEquals(before, state("tasks").getAsJsonArray("tasks").size());
	}

	@Test
	public void taskDetailShowsTheTaskAndTakesCommentsAndReplies() throws Exception {
		login();
		MissionDetailActivity a = detail("501");
		View head = head(a);
		assertEquals("整理客户资料", text(head, R.id.MyItemActivity_tv_title));
		assertEquals("2015-03-03 00:00:00", text(head, R.id.MyItemActivity_tv_time));
		assertEquals("2015-03-10", text(head, R.id.MyItemsInfoActivity_tv_deadline));
		// The header counts two attachments and two sub-tasks and shows two participant views.
		assertEquals("2", text(head, R.id.MyItemsInfoActivity_tv_attachment_count));
		assertEquals("2", text(head, R.id.MyItemsInfoActivity_tv_check_items));
		assertEquals(2, ((android.view.ViewGroup) head.findViewById(R.id.MyItemActivity_gv_participant)).getChildCount());
		ListView lv = a.findViewById(R.id.MyItemActivity_lv_comment);
		// Waits for at least three log rows; index 1 is 刘强's comment and index 2 a reply to him.
		assertTrue(waitFor(() -> rows(lv, R.id.myitemslog_tv_content).size() >= 3, 10000));
		assertEquals("请本周内完成", rows(lv, R.id.myitemslog_tv_content).get(1));
		assertEquals("回复 刘强 : 好的，周五前交", rows(lv, R.id.myitemslog_tv_content).get(2).trim());
		assertEquals("刘强", rows(lv, R.id.myitemslog_tv_create_by).get(1));

		// The new comment is shown at index 1.
		comment(a, "资料已整理一半");
		assertEquals("资料已整理一半", rows(lv, R.id.myitemslog_tv_content).get(1));
		JsonObject root = log("资料已整理一半");
		assertEquals("101", str(root, "createBy"));
		// A top-level comment has no commentId; str() also gives "" when the key is missing.
		assertEquals("", str(root, "commentId"));
		int tips = 0;
		// Counts the OATaskLog tips that refer to task 501.
		for (JsonElement e : state("tips").getAsJsonArray("tips"))
			if (str(e.getAsJsonObject(), "type").equals("OATaskLog") && str(e.getAsJsonObject(), "refid").equals("501"))
				tips++;
		assertTrue(tips >= 3); // creator 刘强 and participants 李四, 王芳

		// a tap on 刘强's comment replies to him
		int at = rows(lv, R.id.myitemslog_tv_content).indexOf("请本周内完成");
		lv.performItemClick(null, at + 1, 0);
		// The hint names whom the next comment replies to.
		assertEquals("回复刘强:", ((EditText) a.findViewById(R.id.log_et_input_comment)).getHint().toString());
		comment(a, "已联系王经理");
		// The reply lands in the row after 刘强's comment.
		assertEquals("回复 刘强 : 已联系王经理", rows(lv, R.id.myitemslog_tv_content).get(at + 1).trim());
		JsonObject reply = log("已联系王经理");
		// The stored reply refers to comment 511 and user 105.
		assertEquals("511", str(reply, "commentId"));
		assertEquals("105", str(reply, "replyId"));
	}

	@Test
	public void subTasksListFinishedLastAndOpenAsTasks() {
		login();
		MissionDetailActivity d = detail("501");
		// Each header row starts its screen for a result; the intent is kept to hand the result
		// back.
		head(d).findViewById(R.id.MyItemActivity_relyout_check_items).performClick();
		Intent go = shadowOf(d).getNextStartedActivityForResult().intent;
		SubMissionActivity s = Robolectric.buildActivity(SubMissionActivity.class, go).setup().get();
		ListView lv = s.findViewById(R.id.checkitems_listview);
		// Unfinished sub-tasks come first; the second one is ticked, which makes 50%.
		assertTrue(waitFor(() -> rows(lv, R.id.tv_check_item).size() == 2, 10000));
		assertEquals(List.of("核对联系方式", "收集华北区客户"), rows(lv, R.id.tv_check_item));
		assertTrue(((android.widget.CheckBox) lv.getAdapter().getView(1, null, lv).findViewById(R.id.checkBox)).isChecked());
		assertEquals("50%", text(s, R.id.checkitems_tv_precent));

		// A tap on a sub-task opens it in the task detail screen.
		lv.performItemClick(null, 0, 0);
		MissionDetailActivity sub = Robolectric.buildActivity(MissionDetailActivity.class, shadowOf(s).getNextStartedActivity())
				.setup().get();
		assertTrue(waitFor(() -> "核对联系方式".equals(text(head(sub), R.id.MyItemActivity_tv_title)), 10000));

		// The back button sets the result, which the detail screen turns into the count 1/2.
		s.findViewById(R.id.btn_top_left).performClick();
		shadowOf(d).receiveResult(go, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		assertEquals("1/2", text(head(d), R.id.MyItemsInfoActivity_tv_check_items));
	}

	@Test
	public void participantsListAndOpenTheContact() {
		login();
		MissionDetailActivity d = detail("501");
		head(d).findViewById(R.id.MyItemActivity_relyout_participant).performClick();
		ParticipantActivity p = Robolectric.buildActivity(ParticipantActivity.class,
				shadowOf(d).getNextStartedActivityForResult().intent).setup().get();
		ListView lv = p.findViewById(R.id.participant_listview);
		assertEquals(List.of("李四", "王芳"), rows(lv, R.id.participant_name));
		// Position 1 is 王芳, whose id 103 goes to the contact screen.
		lv.performItemClick(null, 1, 0);
		Intent i = shadowOf(p).getNextStartedActivity();
		assertEquals(ContactInfoActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("103", i.getStringExtra("id"));
	}

	@Test
	public void attachmentsDownloadAndOpen() throws Exception {
		login();
		MissionDetailActivity d = detail("501");
		head(d).findViewById(R.id.MyItemActivity_relyout_attachment).performClick();
		AttachmentActivity a = Robolectric.buildActivity(AttachmentActivity.class,
				shadowOf(d).getNextStartedActivityForResult().intent).setup().get();
		ListView lv = a.findViewById(R.id.attachment_activity_lv_attachment);
		assertEquals(List.of("客户名单.xls", "拜访记录.doc"), rows(lv, R.id.attachment_item_tv_name));
		// Before the download the button reads 下载; afterwards it reads 查看.
		assertEquals("下载", rows(lv, R.id.attachment_item_btn_open).get(0));
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.attachment_item_btn_open).performClick();
		assertTrue(waitFor(() -> "查看".equals(rows(lv, R.id.attachment_item_btn_open).get(0)), 10000));
		// The adapter item records where the file was saved.
		String path = ((JSONObject) lv.getAdapter().getItem(0)).getString("filePath");
		assertTrue(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).contains("北京华联商贸"));
		// A second click opens the saved file in a viewer.
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.attachment_item_btn_open).performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(path, view.getData().getPath());
	}

	@Test
	public void aFailedDownloadCanBeRetried() throws Exception {
		login();
		// The bean's only attachment is not yet on the server, so the first download fails.
		ItemsBean bean = new ItemsBean();
		bean.setAffix("会议纪要.txt");
		AttachmentActivity a = Robolectric.buildActivity(AttachmentActivity.class,
				new Intent().setClassName("com.evroto.erp.activity", AttachmentActivity.class.getName())
						.putExtra("bean", bean).putExtra("flag", "task")).setup().get();
		ListView lv = a.findViewById(R.id.attachment_activity_lv_attachment);
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.attachment_item_btn_open).performClick();
		assertTrue(waitFor(() -> "下载文件[会议纪要.txt]失败".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// The failed item records err -1, the button reads 下载 again and the progress bar is
		// hidden.
		assertEquals(-1, ((JSONObject) lv.getAdapter().getItem(0)).getInt("err"));
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("下载", ((Button) row.findViewById(R.id.attachment_item_btn_open)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.download_progress).getVisibility());

		// Puts the file where task attachments are served, so the retry succeeds.
		server.state.files.put("/affix/OATask/会议纪要.txt", "纪要".getBytes(StandardCharsets.UTF_8));
		row.findViewById(R.id.attachment_item_btn_open).performClick();
		assertTrue(waitFor(() -> "查看".equals(rows(lv, R.id.attachment_item_btn_open).get(0)), 10000));
	}

	@Test
	public void labelScreenOpensFromTheDetail() {
		login();
		MissionDetailActivity d = detail("501");
		head(d).findViewById(R.id.MyItemActivity_relyout_label).performClick();
		SetLabelActivity s = Robolectric.buildActivity(SetLabelActivity.class,
				shadowOf(d).getNextStartedActivityForResult().intent).setup().get();
		assertEquals("设置标签", text(s, R.id.tv_top_title));
	}

	@Test
	public void anUnknownTaskShowsTheServersErrorNotABlankTask() {
		login();
		// No task has id 9999.
		MissionDetailActivity a = Robolectric.buildActivity(MissionDetailActivity.class,
				new Intent().setClassName("com.evroto.erp.activity", MissionDetailActivity.class.getName()).putExtra("id", "9999"))
				.setup().get();
		assertTrue(waitFor(() -> "出错了...任务不存在".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// The server's message is toasted and no header row is added.
		assertEquals(0, ((ListView) a.findViewById(R.id.MyItemActivity_lv_comment)).getHeaderViewsCount());
	}

	// ---- helpers ----

	/** The detail screen as the task list opens it, once its header is filled. */
	private static MissionDetailActivity detail(String id) {
		// isMyItems false, as the task list passes it.
		MissionDetailActivity a = Robolectric.buildActivity(MissionDetailActivity.class,
				new Intent().setClassName("com.evroto.erp.activity", MissionDetailActivity.class.getName()).putExtra("id", id)
						.putExtra("isMyItems", false)).setup().get();
		assertTrue(waitFor(() -> head(a) != null, 10000));
		return a;
	}

	private static View head(MissionDetailActivity a) {
		ListView lv = a.findViewById(R.id.MyItemActivity_lv_comment);
		// Position 0 is the header, built afresh by the adapter.
		return lv.getHeaderViewsCount() == 0 ? null : lv.getAdapter().getView(0, null, lv);
	}

	private static void comment(MissionDetailActivity a, String s) {
		ListView lv = a.findViewById(R.id.MyItemActivity_lv_comment);
		((EditText) a.findViewById(R.id.log_et_input_comment)).setText(s);
		a.findViewById(R.id.log_btn_comment_publish).performClick();
		// endsWith, because a reply row carries a "回复 name : " prefix.
		assertTrue(waitFor(() -> rows(lv, R.id.myitemslog_tv_content).stream().anyMatch(t -> t.endsWith(s)), 10000));
	}

	private static JsonObject log(String content) {
		// Returns the first stored log with that content and fails the test when there is none.
		for (JsonElement e : state("tasks").getAsJsonArray("logs"))
			if (str(e.getAsJsonObject(), "content").equals(content))
				return e.getAsJsonObject();
		throw new AssertionError("no log " + content);
	}

	/** The text of view id in each row of a list (header and footer rows have none). */
	private static List<String> rows(ListView lv, int id) {
		List<String> l = new ArrayList<>();
		ListAdapter ad = lv.getAdapter();
		// A null adapter gives an empty list.
		for (int i = 0; ad != null && i < ad.getCount(); i++) {
			// Rows are built afresh, so rows off screen are read too.
			View v = ad.getView(i, null, lv).findViewById(id);
			if (v != null)
				l.add(((TextView) v).getText().toString());
		}
		return l;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static JsonObject task(String id, String title) {
		// Every field is a string: status 1, April 2015 dates and an empty taskId.
		JsonObject t = new JsonObject();
		t.addProperty("id", id);
		for (String[] kv : new String[][] { { "title", title }, { "remark", "" }, { "executor", "101" }, { "creator", "101" },
				{ "participant", "" }, { "beginTime", "2015-04-01" }, { "endTime", "2015-04-30" }, { "status", "1" }, { "affix", "" },
				{ "taskId", "" } })
			t.addProperty(kv[0], kv[1]);
		return t;
	}

	private static String str(JsonObject o, String k) {
		// Gives "" for a null object or a missing key, so a lookup that found nothing fails an
		// assertEquals instead of throwing.
		return o == null || !o.has(k) ? "" : o.get(k).getAsString();
	}
}
