/*
 * Drives the office screens (meetings, calendar entries, work logs and week plans, memos) under
 * Robolectric. Data is seeded through post and checked in the server's "office" state arrays.
 * @Before logs in once per test and keeps the tab shell's Intent in shell. Screens are reached by
 * clicking through the views and building each captured Intent by hand. Activity results go back
 * through receiveResult, and asynchronous loads are awaited with waitFor. The helpers read titles
 * and rows by view id, and they account for the header and footer that the memo list adds.
 */
package com.evroto.xiaohei.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evroto.xiaohei.AppTestBase;
import com.evroto.xiaohei.activity.AddWorkLogActivity;
import com.evroto.xiaohei.activity.AttachmentActivity;
import com.evroto.xiaohei.activity.MeetingActivity;
import com.evroto.xiaohei.activity.ParticipantActivity;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.ReminderActivity;
import com.evroto.xiaohei.activity.TipsListActivity;
import com.evroto.xiaohei.activity.TodoEditActivity;
import com.evroto.xiaohei.activity.app.AppListActivity;
import com.evroto.xiaohei.activity.base.TabManagerActivity;
import com.evroto.xiaohei.activity.calendar.AddCalendarActivity;
import com.evroto.xiaohei.activity.chat.SelectContactActivity;
import com.evroto.xiaohei.activity.client.SelectMyClientActivity;
import com.evroto.xiaohei.activity.worklog.WeekPageFragment;
import com.evroto.xiaohei.activity.worklog.WorkLogInfoActivity;
import com.evroto.xiaohei.activity.worklog.WorkLogTabActivity;
import com.evroto.xiaohei.activity.worklog.WorkLogTabContentActivity;
import com.evroto.xiaohei.utils.DateHelper;
import com.evroto.xiaohei.utils.DateUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.support.v4.view.ViewPager;

import java.net.URLEncoder;
import java.util.Date;

/** Meetings, calendar entries, work logs and week plans, memos. */
public class OfficeTest extends AppTestBase {

	/** The tab shell's Intent after logging in as 张三. */
	Intent shell;

	/**
	 * Runs before each test, so every screen built later sees a logged-in 张三.
	 */
	@Before
	public void signIn() {
		shell = login();
	}

	/**
	 * Opens the meeting through the home list and its tip list, checks the loaded details,
	 * participant and attachment screens, then posts a comment and a reply to the seeded comment.
	 */
	@Test
	public void meetingFromItsTipShowsDetailsAndTakesCommentsAndReplies() throws Exception {
		// the home row "会议" opens the meeting tips; the seeded invitation opens the meeting
		TabManagerActivity tabs = Robolectric.buildActivity(TabManagerActivity.class, shell).setup().get();
		// The tab shell's first screen is the home list, which holds the "会议" row.
		ListView rows = tabs.getCurrentActivity().findViewById(R.id.news_listview);
		assertTrue(waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 2, 5000));
		// The loop has no break, so every row titled "会议" is clicked. Only the first Intent is
		// taken below.
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			View v = rows.getAdapter().getView(i, null, rows);
			if (v.findViewById(R.id.tv_name1) != null && "会议".equals(((TextView) v.findViewById(R.id.tv_name1)).getText().toString()))
				v.performClick();
		}
		TipsListActivity tips = Robolectric.buildActivity(TipsListActivity.class, shadowOf(tabs.getCurrentActivity()).getNextStartedActivity()).setup().get();
		ListView tl = tips.findViewById(R.id.news_listview);
		assertTrue(waitFor(() -> tl.getAdapter() != null && tl.getAdapter().getCount() > 2, 5000));
		// Row 1 of the tip list is the seeded invitation, whose "refid" is 701.
		tl.performItemClick(tl.getAdapter().getView(1, null, tl), 1, 1);
		Intent open = shadowOf(tips).getNextStartedActivity();
		assertEquals("701", open.getStringExtra("refid"));
		MeetingActivity a = Robolectric.buildActivity(MeetingActivity.class, open).setup().get();
		ListView lv = a.findViewById(R.id.MeetingActivity_lv_comment);
		assertTrue(waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() >= 4, 5000));
		assertEquals("三月销售例会", text(a, R.id.MeetingActivity_tv_title));
		assertEquals("一号会议室", text(a, R.id.MeetingActivity_tv_meeting_room));
		assertEquals("刘强", text(a, R.id.MeetingActivity_tv_sponsor));
		assertEquals("2", text(a, R.id.MeetingActivity_tv_attachment_count));
		// The participant grid shows one child per participant, three here.
		assertEquals(3, ((android.view.ViewGroup) a.findViewById(R.id.MeetingActivity_gv_participant)).getChildCount());

		a.findViewById(R.id.MeetingActivity_relyout_participant).performClick();
		assertEquals(ParticipantActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.MeetingActivity_relyout_attachment).performClick();
		Intent att = shadowOf(a).getNextStartedActivity();
		assertEquals(AttachmentActivity.class.getName(), att.getComponent().getClassName());
		// The meeting bean passed as "bean" lists its attachments as file names separated by ';'.
		assertEquals("议程.doc;二月业绩.xls", ((com.evroto.xiaohei.obj.MeetingBean) att.getSerializableExtra("bean")).getAffix());
		// An attachment is fetched from /affix/OAMeeting/ by its UTF-8 URL-encoded name, and its
		// body is checked against the expected text.
		assertEquals("会议附件 议程.doc", get("/ReadFile?mobile=true&tempFile=path&fileName="
				+ URLEncoder.encode("议程.doc", "UTF-8") + "&path=/affix/OAMeeting/"));

		// a comment (goes below the placeholder), then a reply to the seeded one, now list position 3
		((EditText) a.findViewById(R.id.log_et_input_comment)).setText("会议改到下午？");
		a.findViewById(R.id.log_btn_comment_publish).performClick();
		// One new comment raises the list from 4 items to 5.
		assertTrue(waitFor(() -> lv.getAdapter().getCount() == 5, 5000));
		// Clicking the seeded comment makes the next publish a reply to it rather than a new
		// comment.
		lv.performItemClick(null, 3, 0);
		((EditText) a.findViewById(R.id.log_et_input_comment)).setText("好的，辛苦");
		a.findViewById(R.id.log_btn_comment_publish).performClick();
		assertTrue(waitFor(() -> lv.getAdapter().getCount() == 6, 5000));
		// The reply is stored with commentId 711, which is the seeded comment, and replyId 102,
		// which is that comment's author.
		JsonObject reply = last(state("office").getAsJsonArray("meetingDiscuss"));
		assertEquals("好的，辛苦", reply.get("content").getAsString());
		assertEquals("711", reply.get("commentId").getAsString());
		assertEquals("102", reply.get("replyId").getAsString());
		assertEquals(USER_ID, reply.get("createBy").getAsString());
	}

	/**
	 * An id the server does not know must end in an error toast.
	 */
	@Test
	public void unknownMeetingShowsAnError() {
		Robolectric.buildActivity(MeetingActivity.class, new Intent().putExtra("refid", "999999")).setup();
		// String.valueOf turns a missing toast into "null", so startsWith never hits a null text.
		assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("出错了"), 5000));
	}

	/**
	 * Saving is refused without content. Then start, end and alert times are picked, people and a
	 * client are added, and the save must reach the server with every field.
	 */
	@Test
	public void newCalendarEntryWithPickedTimesPeopleAndClientIsSaved() {
		AddCalendarActivity a = Robolectric.buildActivity(AddCalendarActivity.class,
				new Intent().putExtra("new", true)).setup().get();
		// With empty content, save only shows a toast.
		a.findViewById(R.id.btn_top_right1).performClick();
		assertEquals("请输入提醒内容", ShadowToast.getTextOfLatestToast());

		((EditText) a.findViewById(R.id.etContent)).setText("拜访华联日程");
		a.findViewById(R.id.tvStartTime1).performClick();
		// DatePicker months are zero-based, so month 4 is shown and saved as 05.
		pick(2030, 4, 6, 9, 30);
		a.findViewById(R.id.tvEndTime2).performClick();
		pick(2030, 4, 6, 11, 0);
		assertEquals("2030年05月06日", text(a, R.id.tvStartTime1));
		// The end-time label shows only the time, while the alert label further down shows date
		// and time.
		assertEquals("11:00", text(a, R.id.tvEndTime2));
		a.findViewById(R.id.tvTipTime).performClick();
		pick(2030, 4, 6, 8, 45);
		assertEquals("2030-05-06 08:45", text(a, R.id.tvTipTime));

		a.findViewById(R.id.ivUser).performClick();
		Intent people = shadowOf(a).getNextStartedActivity();
		assertEquals(SelectContactActivity.class.getName(), people.getComponent().getClassName());
		// Selections come back as comma-terminated lists. The trailing empty item is dropped, both
		// in the label and in the saved ids.
		shadowOf(a).receiveResult(people, Activity.RESULT_OK, new Intent().putExtra("userId", "102,103,").putExtra("userName", "李四,王芳,"));
		a.findViewById(R.id.ivCoustomer).performClick();
		Intent client = shadowOf(a).getNextStartedActivity();
		assertEquals(SelectMyClientActivity.class.getName(), client.getComponent().getClassName());
		// what SelectMyClientActivity's first finish() hands over on a device
		shadowOf(a).receiveResult(client, 2, new Intent().putExtra("clientId", "601,").putExtra("clientName", "北京华联商贸,"));
		assertEquals(" : 李四,王芳", text(a, R.id.tvuser));

		a.findViewById(R.id.btn_top_right1).performClick();
		assertTrue(waitFor(a::isFinishing, 5000));
		// The saved entry's time fields are in yyyy-MM-dd HH:mm form, and its people and clients
		// become JSON arrays.
		JsonObject c = last(state("office").getAsJsonArray("calendar"));
		assertEquals("拜访华联日程", c.get("content").getAsString());
		assertEquals("2030-05-06 09:30", c.get("beginTime").getAsString());
		assertEquals("2030-05-06 11:00", c.get("endTime").getAsString());
		assertEquals("2030-05-06 08:45", c.get("alertTime").getAsString());
		assertEquals("[\"102\",\"103\"]", c.get("userIds").toString());
		assertEquals("[\"601\"]", c.get("clientIds").toString());
	}

	/**
	 * Logs are seeded for this week and last week, mine and 102's. The my-logs pages must split
	 * them by week, and the team tab must show only the others' logs and their week plans.
	 */
	@Test
	public void workLogsByWeekMineAndTeamWithWeekPlans() {
		Date now = new Date();
		// getWeekString gives the day strings of a week, for this week and for the one before it.
		String[] week = DateUtils.getWeekString(now), last = DateUtils.getWeekString(DateHelper.lastWeek(now));
		// The day number minus one indexes today's string; for example, a getDayOfWeek of 3
		// selects week[2].
		String today = week[DateHelper.getDayOfWeek(now) - 1];
		post(USER_ID, "addUpdateWorkLog", "id", "", "type", "day", "date", today, "content", "本周我的日志W1");
		post(USER_ID, "addUpdateWorkLog", "id", "", "type", "day", "date", last[2], "content", "上周我的日志W1");
		post("102", "addUpdateWorkLog", "id", "", "type", "day", "date", today, "content", "李四今天的日志W1");
		post("102", "addUpdateWorkLog", "id", "", "type", "week", "date", week[1], "content", "李四的周计划W1");

		// Cell 6 of the apps grid opens the work-log tabs.
		WorkLogTabActivity tabs = Robolectric.buildActivity(WorkLogTabActivity.class, appsTab(6)).setup().get();
		WorkLogTabContentActivity mine = (WorkLogTabContentActivity) tabs.getCurrentActivity();
		ViewPager pager = mine.findViewById(R.id.week_layout);
		// The pager opens on page 9 for the current week; page 8 is the week before.
		assertEquals(9, pager.getCurrentItem());
		assertTrue(waitFor(() -> rows(pager, 9).contains("本周我的日志W1"), 5000));
		pager.setCurrentItem(8);
		assertTrue(waitFor(() -> rows(pager, 8).contains("上周我的日志W1"), 5000));
		// Last week's page must not show this week's log.
		assertFalse(rows(pager, 8).contains("本周我的日志W1"));

		// Tab 1 shows the team's logs.
		tabs.getTabHost().setCurrentTab(1);
		WorkLogTabContentActivity team = (WorkLogTabContentActivity) tabs.getCurrentActivity();
		ViewPager teamPager = team.findViewById(R.id.week_layout);
		assertTrue(waitFor(() -> rows(teamPager, 9).contains("李四今天的日志W1"), 5000));
		assertFalse(rows(teamPager, 9).contains("本周我的日志W1"));
		WeekPageFragment page = page(teamPager, 9);
		GridView grid = page.getView().findViewById(R.id.gv_week);
		// Clicking the first cell of the week grid loads the week plans for that page.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertTrue(waitFor(() -> rows(teamPager, 9).contains("李四的周计划W1"), 5000));
		// A plan row joins its label column, the author plus a week-plan marker, with the plan
		// text.
		assertTrue(rows(teamPager, 9).contains("李四(周计划)李四的周计划W1"));

		// a team row opens its detail with the author; it is not mine, so no edit button
		ListView lv = page.getView().findViewById(R.id.lv_my_log);
		// Row 0 of the team list is now the plan; its detail Intent names 102 in "creater".
		lv.performItemClick(null, 0, 0);
		Intent detail = shadowOf(team).getNextStartedActivity();
		assertEquals("102", detail.getStringExtra("creater"));
		WorkLogInfoActivity info = Robolectric.buildActivity(WorkLogInfoActivity.class, detail).setup().get();
		assertEquals("李四的周计划W1", text(info, R.id.tv_plan));
		// The edit button stays hidden because the log was written by someone else.
		assertEquals(View.GONE, info.findViewById(R.id.lo_top_right).getVisibility());
	}

	/**
	 * Opens log 801 by id as its tip does, checks the discussion and the owner's edit button, adds
	 * a comment, and edits the log in place.
	 */
	@Test
	public void workLogDetailFromItsTipShowsDiscussionTakesCommentsAndEditsTheSameLog() {
		WorkLogInfoActivity a = Robolectric.buildActivity(WorkLogInfoActivity.class,
				new Intent().putExtra("logid", "801")).setup().get();
		// The title is filled once log 801 has loaded from the server.
		assertTrue(waitFor(() -> "日志日期：2015-03-02".equals(text(a, R.id.tv_title)), 5000));
		ListView lv = a.findViewById(R.id.workloginfo_lv_log);
		assertTrue(waitFor(() -> lv.getAdapter().getCount() == 4, 5000));
		// Log 801 belongs to the logged-in user, so the edit button shows.
		assertEquals(View.VISIBLE, a.findViewById(R.id.lo_top_right).getVisibility());

		((EditText) a.findViewById(R.id.log_et_input_comment)).setText("已落实两百台");
		a.findViewById(R.id.log_btn_comment_publish).performClick();
		assertTrue(waitFor(() -> lv.getAdapter().getCount() == 5, 5000));
		JsonObject c = last(state("office").getAsJsonArray("logDiscuss"));
		assertEquals("801", c.get("logId").getAsString());
		assertEquals("已落实两百台", c.get("content").getAsString());

		// edit: the log opened by id goes to the editor, and saving updates log 801
		int logs = state("office").getAsJsonArray("workLogs").size();
		a.findViewById(R.id.btn_top_right).performClick();
		AddWorkLogActivity e = Robolectric.buildActivity(AddWorkLogActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals("修改日志", text(e, R.id.tv_top_title));
		assertEquals("拜访北京华联商贸，确认二季度订单。", text(e, R.id.AddWorkLogActivity_et_log));
		((EditText) e.findViewById(R.id.AddWorkLogActivity_et_log)).setText("拜访华联，订单两百台。");
		e.findViewById(R.id.AddWorkLogActivity_btn_save_work_log).performClick();
		assertTrue(waitFor(e::isFinishing, 5000));
		JsonArray all = state("office").getAsJsonArray("workLogs");
		assertEquals(logs, all.size());
		// The edited text is stored on the same record, id 801.
		assertEquals("拜访华联，订单两百台。", find(all, "801").get("content").getAsString());
	}

	/**
	 * A new log with no content is refused. A week plan with content is saved under the current
	 * user with today's date.
	 */
	@Test
	public void newWeekPlanFromTheGridIsSavedAndAnEmptyOneRefused() {
		AddWorkLogActivity a = Robolectric.buildActivity(AddWorkLogActivity.class,
				new Intent().putExtra("new", true)).setup().get();
		assertEquals("添加日志", text(a, R.id.tv_top_title));
		a.findViewById(R.id.AddWorkLogActivity_btn_save_work_log).performClick();
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		// Choosing week changes the content title, and the saved type becomes "week".
		a.findViewById(R.id.rbtn_week_log).performClick();
		assertEquals("周计划", text(a, R.id.AddWorkLogActivity_tv_content_title));
		((EditText) a.findViewById(R.id.AddWorkLogActivity_et_log)).setText("下周走访五家客户");
		a.findViewById(R.id.AddWorkLogActivity_btn_save_work_log).performClick();
		assertTrue(waitFor(a::isFinishing, 5000));
		JsonObject l = last(state("office").getAsJsonArray("workLogs"));
		assertEquals("下周走访五家客户", l.get("content").getAsString());
		assertEquals("week", l.get("type").getAsString());
		assertEquals(USER_ID, l.get("createBy").getAsString());
		assertEquals(todayText(), l.get("date").getAsString());
	}

	/**
	 * 21 memos fill more than one page, so load-more is needed. Then a memo is added, edited and
	 * deleted, and the list follows each change.
	 */
	@Test
	public void memosListLoadMoreAddEditDelete() {
		for (int i = 1; i <= 21; i++)
			post(USER_ID, "addUpdateMyTodo", "id", "", "title", "批量备忘" + i);
		ReminderActivity r = Robolectric.buildActivity(ReminderActivity.class, appsTab(2)).setup().get();
		ListView lv = r.findViewById(R.id.reminder_listview);
		// The first page holds 20 memos, newest first, so adapter row 1 (row 0 is the header) is
		// the 21st.
		assertTrue(waitFor(() -> rowCount(lv) == 20, 5000));
		assertEquals("批量备忘21", row(lv, 1));
		// The last adapter item is the XListView footer; clicking its content loads the next page.
		View footer = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
		footer.findViewById(R.id.xlistview_footer_content).performClick();
		assertTrue(waitFor(() -> rowCount(lv) > 20, 5000));
		// After loading more, row 21 is the oldest memo.
		assertEquals("批量备忘1", row(lv, 21));

		// add: the title bar's add button, an empty memo refused, then one saved
		r.findViewById(R.id.btn_top_right).performClick();
		Intent add = shadowOf(r).getNextStartedActivity();
		TodoEditActivity t = Robolectric.buildActivity(TodoEditActivity.class, add).setup().get();
		t.findViewById(R.id.btn_top_right).performClick();
		assertEquals("请输入事项", ShadowToast.getTextOfLatestToast());
		((EditText) t.findViewById(R.id.backlog_edit_content_et)).setText("买打印纸");
		t.findViewById(R.id.btn_top_right).performClick();
		assertTrue(waitFor(t::isFinishing, 5000));
		// The editor's result is forwarded to the list by hand; the list adds the new memo from
		// it.
		shadowOf(r).receiveResult(add, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
		assertEquals("买打印纸", row(lv, 1));
		String id = last(state("office").getAsJsonArray("todos")).get("id").getAsString();

		// edit the new row: the same memo changes
		lv.performItemClick(null, 1, 0);
		Intent edit = shadowOf(r).getNextStartedActivity();
		TodoEditActivity t2 = Robolectric.buildActivity(TodoEditActivity.class, edit).setup().get();
		((EditText) t2.findViewById(R.id.backlog_edit_content_et)).setText("买打印纸两箱");
		t2.findViewById(R.id.btn_top_right).performClick();
		assertTrue(waitFor(t2::isFinishing, 5000));
		shadowOf(r).receiveResult(edit, shadowOf(t2).getResultCode(), shadowOf(t2).getResultIntent());
		assertEquals("买打印纸两箱", find(state("office").getAsJsonArray("todos"), id).get("title").getAsString());
		assertEquals("买打印纸两箱", row(lv, 1));

		// delete it by a long press
		View v = lv.getAdapter().getView(1, null, lv);
		// The long press opens a popup whose delete item is reached through the application
		// shadow.
		lv.getOnItemLongClickListener().onItemLongClick(lv, v, 1, 0);
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lo_delete).performClick();
		assertTrue(waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(null, find(state("office").getAsJsonArray("todos"), id));
		// With the new memo gone, the newest seeded memo is back at the top.
		assertEquals("批量备忘21", row(lv, 1));
	}

	// ---- helpers ----

	static String todayText() {
		// Formats today as yyyy-MM-dd, the form the server stores in a log's "date".
		return new java.text.SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/** Taps a cell of the apps tab ("应用") and returns the Intent it starts. */
	static Intent appsTab(int cell) {
		// Each call builds a fresh apps grid. Cell 2 opens memos and cell 6 opens work logs.
		AppListActivity apps = Robolectric.buildActivity(AppListActivity.class).setup().get();
		GridView grid = apps.findViewById(R.id.add_view_gv);
		grid.performItemClick(grid.getAdapter().getView(cell, null, grid), cell, cell);
		return shadowOf(apps).getNextStartedActivity();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Sets the open date-time dialog to the given moment and confirms it. */
	static void pick(int y, int m, int d, int h, int min) {
		// Takes the newest dialog, so it must run right after the tap that opens it.
		AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((DatePicker) dlg.findViewById(R.id.datepicker)).updateDate(y, m, d);
		((TimePicker) dlg.findViewById(R.id.timepicker)).setHour(h);
		((TimePicker) dlg.findViewById(R.id.timepicker)).setMinute(min);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs what the confirm click posted, so the label is updated
		// before the next assertion.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static WeekPageFragment page(ViewPager p, int i) {
		// The fragment for page i is taken from the pager's adapter through getItem.
		return (WeekPageFragment) ((android.support.v4.app.FragmentPagerAdapter) p.getAdapter()).getItem(i);
	}

	/** The texts of a week page's list rows. */
	static String rows(ViewPager p, int i) {
		// A fragment with no view yet gives "", so a waitFor on rows keeps polling until the page
		// is built.
		WeekPageFragment f = page(p, i);
		if (f.getView() == null)
			return "";
		ListView lv = f.getView().findViewById(R.id.lv_my_log);
		StringBuilder b = new StringBuilder();
		for (int k = 0; lv.getAdapter() != null && k < lv.getAdapter().getCount(); k++) {
			View v = lv.getAdapter().getView(k, null, lv);
			// Each row adds its label column, its plan text and a '|', so contains() can match one
			// whole row.
			b.append(((TextView) v.findViewById(R.id.tv_xingqi)).getText()).append(((TextView) v.findViewById(R.id.tv_plan)).getText()).append('|');
		}
		return b.toString();
	}

	static int rowCount(ListView lv) {
		// For example, 22 adapter items give 20 memo rows.
		return lv.getAdapter().getCount() - 2; // XListView header and footer
	}

	/**
	 * pos counts adapter positions, and position 0 is the list header.
	 */
	static String row(ListView lv, int pos) {
		return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(R.id.reminder_tv_title)).getText().toString();
	}

	/**
	 * Returns the newest element; an empty array would throw.
	 */
	static JsonObject last(JsonArray a) {
		return a.get(a.size() - 1).getAsJsonObject();
	}

	/**
	 * Returns the element with this "id", or null once it has been deleted.
	 */
	static JsonObject find(JsonArray a, String id) {
		for (JsonElement e : a)
			if (e.getAsJsonObject().get("id").getAsString().equals(id))
				return e.getAsJsonObject();
		return null;
	}
}
