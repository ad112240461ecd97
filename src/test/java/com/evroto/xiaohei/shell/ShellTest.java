/*
 * Tests the tab shell: the home list, the add grids, the apps tab, tips and notices, the sales
 * workbench and push delivery. shell() logs in and waits until the home list holds data. tap, row
 * and touch drive grids, lists and real touches. tip and order build JSON records that tests add
 * to the state before the screens are created, because the screens read the state when they load.
 * online() recounts unread tips for user 101 from that state, and MainActivity.tipCount is
 * expected to settle on that value after each change.
 */
package com.evroto.xiaohei.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evroto.xiaohei.AppTestBase;
import com.evroto.xiaohei.activity.AddActivity;
import com.evroto.xiaohei.activity.AdviceActivity;
import com.evroto.xiaohei.activity.ApplicationListActivity;
import com.evroto.xiaohei.activity.MainActivity;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.SettingActivity;
import com.evroto.xiaohei.activity.TipsListActivity;
import com.evroto.xiaohei.activity.app.AppListActivity;
import com.evroto.xiaohei.activity.base.TabManagerActivity;
import com.evroto.xiaohei.activity.chat.SelectContactActivity;
import com.evroto.xiaohei.activity.workflow.WorkflowTabActivity;
import com.evroto.xiaohei.flow.FlowHomeActivity;
import com.evroto.xiaohei.activity.reporter.ReportListActivity;
import com.evroto.xiaohei.leads.LeadsListActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tencent.android.tpush.XGPushManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The tab shell, home (动态, 工作台), tips, notices, the grids, and push. */
public class ShellTest extends AppTestBase {

	/**
	 * Called after any setState in a test, so the home screen loads the changed data.
	 */
	static TabManagerActivity shell() {
		TabManagerActivity tabs = Robolectric.buildActivity(TabManagerActivity.class, login()).setup().get();
		ListView rows = tabs.getCurrentActivity().findViewById(R.id.news_listview);
		// More than two rows counts as loaded. The result of waitFor is ignored here, so a slow
		// load shows up later as a failed assertion.
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 2, 5000);
		return tabs;
	}

	/** Clicks cell i of a grid the way a tap does and returns the screen it started. */
	static Intent tap(Activity a, GridView grid, int i) {
		// getView builds a new cell view for position i and clicks it, which works only because
		// the cell itself carries the click listener. The intent is taken off Robolectric's queue,
		// so each tap sees only the screen it started.
		grid.getAdapter().getView(i, null, grid).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	/** The row of a list (header rows included) whose text view id shows text. */
	static int row(ListView l, int id, String text) {
		// ListView.getAdapter returns the header-wrapping adapter when headers exist, so the index
		// found matches the position performItemClick expects.
		ListAdapter ad = l.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			// Rows without the given id, such as headers, are skipped. If nothing matches, an
			// AssertionError names the missing text.
			View v = ad.getView(i, null, l);
			if (v.findViewById(id) != null && text.equals(((TextView) v.findViewById(id)).getText().toString()))
				return i;
		}
		throw new AssertionError("no row " + text);
	}

	/** Touches the middle of a view the way a finger does, through the window. */
	static void touch(Activity a, View v) {
		// getLocationInWindow gives the view's top-left corner in window coordinates, and half the
		// width and height are added. For example, a 100 by 40 view at (10, 20) is touched at (60,
		// 40).
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		// Down and then up are sent through the decor view, so the window's own hit testing picks
		// the target. Unlike performClick, a covered or misplaced view would not receive the tap.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		waitFor(() -> false, 50);
	}

	@Test
	public void tabShellOpensTabsAndTheCentreGrid() {
		TabManagerActivity tabs = shell();
		// the home tab shows a 48dp title bar and its list below it
		View title = tabs.getCurrentActivity().findViewById(R.id.view_title);
		// 48 dp is converted with the screen density, with one pixel of tolerance for rounding.
		assertEquals(48 * tabs.getResources().getDisplayMetrics().density, title.getHeight(), 1);
		assertTrue(tabs.getCurrentActivity().findViewById(R.id.news_listview).getHeight() > 100);
		tabs.getTabHost().setCurrentTab(3);
		assertEquals(AppListActivity.class, tabs.getCurrentActivity().getClass());
		tabs.getTabHost().setCurrentTab(4);
		assertEquals(SettingActivity.class, tabs.getCurrentActivity().getClass());

		touch(tabs, tabs.findViewById(R.id.rl_add));
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		GridView grid = d.findViewById(R.id.add_view_gv);
		assertEquals(9, grid.getAdapter().getCount());
		// Cell 4 of the nine opens the flow screen with the extra "new" set, and the tap also
		// closes the dialog.
		Intent it = tap(tabs, grid, 4);
		assertEquals(FlowHomeActivity.class.getName(), it.getComponent().getClassName());
		assertTrue(it.getBooleanExtra("new", false));
		assertFalse(d.isShowing());
		// performClick reopens the grid without going through the window; the touch above already
		// covered hit testing.
		tabs.findViewById(R.id.rl_add).performClick();
		assertEquals(SelectContactActivity.class.getName(), tap(tabs, grid, 7).getComponent().getClassName());

		// the centre tab, touched, shows its own grid of twelve (two hidden)
		touch(tabs, tabs.getTabWidget().getChildTabViewAt(2));
		AddActivity add = (AddActivity) tabs.getCurrentActivity();
		GridView addGrid = ShadowDialog.getLatestDialog().findViewById(R.id.add_view_gv);
		assertEquals(12, addGrid.getAdapter().getCount());
		// Cell 1 is one of the two hidden cells: it keeps its place in the grid but is INVISIBLE.
		assertEquals(View.INVISIBLE, addGrid.getAdapter().getView(1, null, addGrid).getVisibility());
		assertEquals(com.evroto.xiaohei.activity.calendar.AddCalendarActivity.class.getName(),
				tap(add, addGrid, 5).getComponent().getClassName());
		assertEquals(FlowHomeActivity.class.getName(), tap(add, addGrid, 7).getComponent().getClassName());
	}

	@Test
	public void appsTabAndApplicationListOpenTheirScreens() {
		AppListActivity apps = Robolectric.buildActivity(AppListActivity.class).setup().get();
		GridView grid = apps.findViewById(R.id.add_view_gv);
		assertEquals(12, grid.getAdapter().getCount());
		assertEquals(ReportListActivity.class.getName(), tap(apps, grid, 7).getComponent().getClassName());
		assertEquals(LeadsListActivity.class.getName(), tap(apps, grid, 11).getComponent().getClassName());

		ApplicationListActivity list = Robolectric.buildActivity(ApplicationListActivity.class).setup().get();
		list.findViewById(R.id.lo_app_01).performClick();
		assertEquals(WorkflowTabActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		list.findViewById(R.id.lo_app_02).performClick();
		assertTrue(shadowOf(list).getNextStartedActivity().getBooleanExtra("online", false));
		assertEquals(View.INVISIBLE, list.findViewById(R.id.lo_app_09).getVisibility());
	}

	@Test
	public void homeRowOpensTipsWhereAnUnreadTipIsMarkedReadAndOpensTheNotice() {
		// Tip 201 is made unread, and ten read advice notices for user 101 are appended so the
		// list needs a second page. The state is saved before shell() so the home list counts
		// them.
		JsonObject tips = state("tips");
		JsonArray all = tips.getAsJsonArray("tips");
		for (JsonElement e : all)
			if (e.getAsJsonObject().get("id").getAsString().equals("201"))
				e.getAsJsonObject().addProperty("flag", 0);
		// The ids run from "91" to "910", and all of them point at notice 301.
		for (int i = 1; i <= 10; i++) // old read notices, for a second page
			all.add(tip("9" + i, "101", "advice", "301", 1, "2014-12-" + (10 + i) + " 08:00:00"));
		setState("tips", "{\"tips\":" + all + "}");

		TabManagerActivity tabs = shell();
		MainActivity home = (MainActivity) tabs.getCurrentActivity();
		ListView rows = home.findViewById(R.id.news_listview);
		int advice = row(rows, R.id.tv_name1, "通知");
		assertEquals("您有1条待接受的通知", ((TextView) rows.getAdapter().getView(advice, null, rows).findViewById(R.id.tv_name2)).getText().toString());
		rows.getAdapter().getView(advice, null, rows).performClick();
		Intent it = shadowOf(home).getNextStartedActivity();
		assertEquals("advice", it.getStringExtra("task"));

		TipsListActivity list = Robolectric.buildActivity(TipsListActivity.class, it).setup().get();
		ListView l = list.findViewById(R.id.news_listview);
		// The first page holds at least ten rows. onLoadMore then fetches the next page, which is
		// expected to add exactly two rows.
		assertTrue(waitFor(() -> l.getAdapter().getCount() >= 10, 5000));
		int count = l.getAdapter().getCount();
		list.onLoadMore();
		assertTrue(waitFor(() -> l.getAdapter().getCount() == count + 2, 5000));

		int first = row(l, R.id.news_item_title, "关于清明节放假的通知");
		assertEquals("刘强", ((TextView) l.getAdapter().getView(first, null, l).findViewById(R.id.tv_name)).getText().toString());
		// tipCount must first match the state's unread count; otherwise a recount still running
		// could change it between reading before and the click.
		waitFor(() -> MainActivity.tipCount == online(), 3000);
		int before = MainActivity.tipCount;
		// Opening the unread tip starts the notice screen for its refid and marks the tip read in
		// the state. The count drops by one but never goes below zero.
		l.performItemClick(l.getAdapter().getView(first, null, l), first, first);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(AdviceActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("301", open.getStringExtra("id"));
		assertTrue(waitFor(() -> find(state("tips").getAsJsonArray("tips"), "201").get("flag").getAsInt() == 1, 5000));
		assertEquals(Math.max(0, before - 1), MainActivity.tipCount);

		AdviceActivity notice = Robolectric.buildActivity(AdviceActivity.class, open).setup().get();
		// The notice is fetched after the screen opens, so the test waits for the subject before
		// reading the fields. The body goes into the WebView through loadDataWithBaseURL.
		assertTrue(waitFor(() -> ((TextView) notice.findViewById(R.id.tv_subject)).length() > 0, 5000));
		assertEquals("关于清明节放假的通知", ((TextView) notice.findViewById(R.id.tv_subject)).getText().toString());
		assertEquals("2015-03-02 10:00:00", ((TextView) notice.findViewById(R.id.tv_time)).getText().toString());
		assertTrue(shadowOf((android.webkit.WebView) notice.findViewById(R.id.wv_content)).getLastLoadDataWithBaseURL().data.contains("清明节放假时间"));
	}

	@Test
	public void aTipOfAnUnroutedTypeSaysSeeThePcAndAMissingNoticeStaysBlank() {
		JsonObject tips = state("tips");
		JsonArray all = tips.getAsJsonArray("tips");
		// tip() gives type clientHandOver the category "client", so the tip appears in the client
		// list.
		all.add(tip("8801", "101", "clientHandOver", "601", 1, "2015-03-05 08:00:00"));
		setState("tips", "{\"tips\":" + all + "}");
		// Called for its side effect of storing the login in preferences; the returned intent is
		// not used.
		login();
		TipsListActivity list = Robolectric.buildActivity(TipsListActivity.class,
				new Intent().putExtra("task", "client").putExtra("name", "客户")).setup().get();
		ListView l = list.findViewById(R.id.news_listview);
		assertTrue(waitFor(() -> l.getAdapter().getCount() > 2, 5000));
		// Position 1 is clicked without a view, and the app answers with a dialog instead of
		// starting a screen.
		l.performItemClick(null, 1, 1);
		assertEquals("详情请到PC端查看~", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg)).getText().toString());

		AdviceActivity notice = Robolectric.buildActivity(AdviceActivity.class,
				new Intent().putExtra("type", "advice").putExtra("id", "999999")).setup().get();
		// Id 999999 matches no notice, so after half a second the subject is still empty.
		waitFor(() -> false, 500);
		assertEquals("", ((TextView) notice.findViewById(R.id.tv_subject)).getText().toString());
	}

	@Test
	public void workbenchShowsMySalesAgainstGoalRankAndSummaries() {
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// The orders array may be missing from the state, in which case a new one is used.
		JsonArray orders = state("orders").has("orders") ? state("orders").getAsJsonArray("orders") : new JsonArray();
		orders.add(order("101", today, "90000000"));
		setState("orders", "{\"orders\":" + orders + "}");
		double mine = 0;
		// Sums the amounts of employee 101 whose date starts with the current year and month,
		// taken as the first seven characters of yyyy-MM-dd.
		for (JsonElement e : orders)
			if (e.getAsJsonObject().get("employee").getAsString().equals("101") && e.getAsJsonObject().get("date").getAsString().startsWith(today.substring(0, 7)))
				mine += e.getAsJsonObject().get("amount").getAsDouble();

		MainActivity home = (MainActivity) shell().getCurrentActivity();
		((RadioButton) home.findViewById(R.id.rb_title_right)).setChecked(true);
		TextView bfb = home.findViewById(R.id.tvBfb);
		assertTrue(waitFor(() -> bfb.length() > 0, 5000));
		assertEquals(View.VISIBLE, home.findViewById(R.id.ll_right).getVisibility());
		// The sum is divided by 10000 and taken as a percent of the monthly goal of 12. For
		// example, 1200000 gives 120.0, times 100 and over 12, which prints as 1000.0%.
		assertEquals((float) (mine / 10000) * 100 / 12f + "%", bfb.getText().toString());
		assertEquals("月目标：12.0", ((TextView) home.findViewById(R.id.tvtimeright1)).getText().toString());
		assertEquals("张三", ((TextView) home.findViewById(R.id.tvRank1)).getText().toString());
		assertTrue(((TextView) home.findViewById(R.id.tvMonthMyRank)).getText().toString().contains("第 1 名"));
		// The summary begins with the same sum formatted to two decimals.
		assertTrue(((TextView) home.findViewById(R.id.tv5)).getText().toString().startsWith(String.format("%.2f", mine)));
		// Clicking aa switches the goal line from the monthly goal to the yearly one.
		home.findViewById(R.id.aa).performClick();
		assertEquals("年目标：150.0万", ((TextView) home.findViewById(R.id.tvtimeright1)).getText().toString());
	}

	@Test
	public void pushRegistersItsTokenAndAPushedMessageCountsAndOpensItsScreen() {
		TabManagerActivity tabs = shell();
		MainActivity home = (MainActivity) tabs.getCurrentActivity();
		// On start the app registers the push token on user 101, and it must equal the deviceId
		// kept in preferences.
		assertTrue(waitFor(() -> userRecord().has("token") && userRecord().get("token").getAsString().equals(prefs("deviceId")), 5000));

		TipsListActivity list = Robolectric.buildActivity(TipsListActivity.class,
				new Intent().putExtra("task", "advice").putExtra("name", "通知")).setup().get();
		ListView l = list.findViewById(R.id.news_listview);
		assertTrue(waitFor(() -> l.getAdapter().getCount() > 2, 5000));
		// the recounts (op online) the list and the home screen started end before the push
		waitFor(() -> false, 1000);
		assertTrue(waitFor(() -> MainActivity.tipCount == online(), 3000));
		int rows = l.getAdapter().getCount(), tips = MainActivity.tipCount;
		// deliver returns true while push is running. An add of a note in the advice category
		// inserts one row into the open list and adds one to tipCount.
		assertTrue(XGPushManager.deliver("{\"op\":\"add\",\"type\":\"note\",\"id\":\"7001\",\"noteType\":\"advice\",\"userId\":\"105\","
				+ "\"refid\":\"302\",\"time\":\"2015-03-06 09:00:00\",\"title\":\"推送的通知\"}"));
		assertTrue(waitFor(() -> l.getAdapter().getCount() == rows + 1, 2000));
		assertEquals(tips + 1, MainActivity.tipCount);

		// A message with a type and an id but no op opens that notice. The start comes from the
		// application, so it is read from the application's shadow.
		XGPushManager.deliver("{\"type\":\"advice\",\"id\":\"302\",\"time\":\"2015-02-26 16:30:00\"}");
		waitFor(() -> false, 100);
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AdviceActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("302", open.getStringExtra("id"));

		// the counts from op online (the 60 s heartbeat's recount)
		MainActivity.resetCount();
		assertTrue(waitFor(() -> MainActivity.tipCount == online(), 3000));

		// Menu opens the exit dialog; its button closes push
		home.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		exit.findViewById(R.id.btn_exit).performClick();
		// After the exit button, deliver returns false because push is closed.
		assertFalse(XGPushManager.deliver("{}"));
	}

	/**
	 * userId is always 105, and content is the type followed by the id. Any type starting with
	 * "client" gets the category "client"; other types keep the type as their category. flag is
	 * numeric, and online() counts 0 as unread.
	 */
	static JsonObject tip(String id, String to, String type, String refid, int flag, String time) {
		JsonObject t = new JsonObject();
		for (String[] kv : new String[][] { { "id", id }, { "toUser", to }, { "userId", "105" }, { "type", type }, { "refid", refid },
				{ "createTime", time }, { "content", type + " " + id }, { "category", type.startsWith("client") ? "client" : type } })
			t.addProperty(kv[0], kv[1]);
		t.addProperty("flag", flag);
		return t;
	}

	static JsonObject order(String employee, String date, String amount) {
		JsonObject o = new JsonObject();
		// nanoTime keeps the ids apart when several orders are made in one run.
		o.addProperty("id", "shell-" + System.nanoTime());
		o.addProperty("employee", employee);
		o.addProperty("date", date);
		o.addProperty("amount", amount);
		return o;
	}

	static String prefs(String key) {
		// A missing key returns an empty string, so comparisons with the result never meet null.
		return RuntimeEnvironment.getApplication().getSharedPreferences("moffice", 0).getString(key, "");
	}

	static JsonObject userRecord() {
		return find(state("accounts").getAsJsonArray("users"), "101", "userid");
	}

	/**
	 * Counts tips addressed to user 101 whose flag is 0.
	 */
	static int online() {
		int n = 0;
		for (JsonElement e : state("tips").getAsJsonArray("tips"))
			if (e.getAsJsonObject().get("toUser").getAsString().equals("101") && e.getAsJsonObject().get("flag").getAsInt() == 0)
				n++;
		return n;
	}

	static JsonObject find(JsonArray a, String id) {
		return find(a, id, "id");
	}

	/**
	 * Returns the first element whose key matches the value as a string, or null if none does. An
	 * element without the key throws a NullPointerException.
	 */
	static JsonObject find(JsonArray a, String value, String key) {
		for (JsonElement e : a)
			if (e.getAsJsonObject().get(key).getAsString().equals(value))
				return e.getAsJsonObject();
		return null;
	}
}
