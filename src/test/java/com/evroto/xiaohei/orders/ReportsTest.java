/*
 * Drives the report screens: the report menu starts detail screens, whose search buttons start
 * search and picker screens, and each picker's result goes back to its caller. Every started
 * screen is built by hand from the intent its caller queued, and returnTo plays the framework's
 * part of delivering the result. Rows are read through the list's wrapped adapter and joined as
 * "name attr1 attr3|", so one string compares a whole result, for example "杭州明远贸易有限公司 数量:10 单数:1|"
 * for March 2015.
 */
package com.evroto.xiaohei.orders;

import static com.evroto.xiaohei.orders.OrdersTest.open;
import static com.evroto.xiaohei.orders.OrdersTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evroto.xiaohei.AppTestBase;
import com.evroto.xiaohei.activity.GoodslistActivity;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.reporter.ChooseCompanysActivity;
import com.evroto.xiaohei.activity.reporter.ChooseGoodsActivity;
import com.evroto.xiaohei.activity.reporter.ReportDetailActivity;
import com.evroto.xiaohei.activity.reporter.ReportKcDetailActivity;
import com.evroto.xiaohei.activity.reporter.ReportKcSearchActivity;
import com.evroto.xiaohei.activity.reporter.ReportListActivity;
import com.evroto.xiaohei.activity.reporter.ReportSearchActivity;
import com.evroto.xiaohei.activity.reporter.ReportTjDetailActivity;
import com.evroto.xiaohei.activity.reporter.ReportTjSearchActivity;
import com.evroto.xiaohei.activity.reporter.ReportYsDetailActivity;
import com.evroto.xiaohei.activity.reporter.ReportYsSearchActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.Serializable;
import java.util.ArrayList;

/** Reports: the menu, stock, sales statistics and receivables, and the screens nothing starts. */
public class ReportsTest extends AppTestBase {

	@Before
	public void logIn() {
		// Every test starts logged in.
		login();
	}

	/** Opens entry n of the report menu (reached from the apps tab "报表"). */
	static <T extends Activity> T report(Class<T> c, int n) {
		// Builds the menu with an empty intent, clicks entry n and builds the screen that click
		// started; the tests use 0 for stock, 1 for sales statistics and 3 for receivables.
		ReportListActivity menu = open(ReportListActivity.class, new Intent());
		ListView l = (ListView) menu.findViewById(R.id.reporter_list);
		l.performItemClick(null, n, n);
		return open(c, shadowOf(menu).getNextStartedActivity());
	}

	/** The rows' names once the list shows n rows. */
	static String rows(Activity a, int n) {
		ListView l = (ListView) a.findViewById(R.id.listview);
		// Waiting for exactly n rows lets a caller wait for a new result, an empty one included
		// with n = 0; the test fails after 10 seconds.
		assertTrue(waitFor(() -> rowCount(l) == n, 10000));
		// The list carries header or footer views, so its adapter is a HeaderViewListAdapter and
		// the wrapped adapter indexes data rows from 0.
		ListAdapter rows = ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++) {
			android.view.View v = rows.getView(i, null, l);
			// Each row is built afresh and appended, for example "豆浆机 编号:SP-003 库存:0|"; n = 0
			// gives "".
			s.append(text(v, R.id.tv_name)).append(' ').append(text(v, R.id.tv_attr1)).append(' ').append(text(v, R.id.tv_attr3)).append('|');
		}
		return s.toString();
	}

	static int rowCount(ListView l) {
		// -1 before any adapter is set, so a wait for 0 rows cannot pass before the first load.
		return l.getAdapter() == null ? -1 : ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter().getCount();
	}

	static String text(android.view.View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Hands the caller the result the started picker gave. */
	static void returnTo(Activity caller, Activity picker) {
		// Consumes the caller's next started intent; screens are opened with peek so the intent is
		// still queued here, and each picker must be returned once, in the order it was started.
		shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivity(), shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
	}

	/** Picks a date in the search screen's date dialog, as a user does. */
	static void pickDate(Activity search, int row, int y, int m, int d) {
		// Clicking the row shows a DatePickerDialog, taken as the latest dialog.
		search.findViewById(row).performClick();
		DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so month 3 becomes 2, which is March.
		dlg.updateDate(y, m - 1, d);
		dlg.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		// Gives the dialog up to 2 seconds to close; the result is not checked.
		waitFor(() -> !dlg.isShowing(), 2000);
	}

	/** Searches a report for one month of a year through its search screen. */
	static void searchMonth(Activity report, Class<? extends Activity> c, int y, int m, int lastDay) {
		// The range runs from day 1 to lastDay, which the caller supplies, e.g. 31 for March.
		report.findViewById(R.id.searchTv).performClick();
		Activity search = open(c, shadowOf(report).peekNextStartedActivity());
		pickDate(search, R.id.llstarttime, y, m, 1);
		pickDate(search, R.id.llendtime, y, m, lastDay);
		// Confirming sets the search screen's result, which returnTo hands to the report.
		search.findViewById(R.id.btn_top_right1).performClick();
		returnTo(report, search);
	}

	@Test
	public void stockReportFollowsThePickedGoods() {
		ReportKcDetailActivity kc = report(ReportKcDetailActivity.class, 0);
		assertEquals("库存查询", text(kc.getWindow().getDecorView(), R.id.tv_top_title1));
		// Unfiltered, the stock report lists all three goods.
		assertTrue(rows(kc, 3).contains("豆浆机 编号:SP-003 库存:0|"));
		for (String[] pick : new String[][] { { "豆浆", "豆浆机" }, { "电热", "电热水壶 1.7L" } }) {
			kc.findViewById(R.id.searchTv).performClick();
			ChooseGoodsActivity goods = open(ChooseGoodsActivity.class, shadowOf(kc).peekNextStartedActivity());
			EditText in = (EditText) goods.findViewById(R.id.ChooseGoodsActivity_et_input);
			in.setText(pick[0]);
			// Focus plus the IME search action stand in for a search from the keyboard.
			shadowOf(goods).setCurrentFocus(in);
			in.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			ListView found = (ListView) goods.findViewById(R.id.ChooseGoodsActivity_listview);
			// The keyword must match exactly one goods row before it is picked.
			assertTrue(waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1, 10000));
			found.performItemClick(null, 0, 0);
			returnTo(kc, goods);
			// After the pick the report reloads with only that goods.
			assertTrue(waitFor(() -> rows(kc, 1).startsWith(pick[1] + " "), 10000));
		}
	}

	@Test
	public void salesByCompanyKeepsItsTypeAfterADateSearch() {
		ReportTjDetailActivity tj = report(ReportTjDetailActivity.class, 1);
		// The type popup is used only once the loading view is gone.
		assertTrue(waitFor(() -> tj.findViewById(R.id.loading).getVisibility() == android.view.View.GONE, 10000));
		tj.findViewById(R.id.tip_title_bt).performClick();
		ListView types = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.report_group_lv);
		// Entry 1 of the popup is the by-company report, as its title shows.
		types.performItemClick(null, 1, 1);
		assertEquals("客户统计", text(tj.getWindow().getDecorView(), R.id.tv_top_title1));

		searchMonth(tj, ReportTjSearchActivity.class, 2015, 3, 31);
		assertEquals("杭州明远贸易有限公司 数量:10 单数:1|", rows(tj, 1));
		// a range with no orders shows no rows
		searchMonth(tj, ReportTjSearchActivity.class, 2014, 1, 31);
		assertEquals("", rows(tj, 0));
	}

	@Test
	public void receivablesOfThePickedCompany() {
		ReportYsDetailActivity ys = report(ReportYsDetailActivity.class, 3);
		ys.findViewById(R.id.searchTv).performClick();
		ReportYsSearchActivity search = open(ReportYsSearchActivity.class, shadowOf(ys).peekNextStartedActivity());
		// The shop row starts the company picker from the search screen.
		search.findViewById(R.id.llshope).performClick();
		ChooseCompanysActivity companies = open(ChooseCompanysActivity.class, shadowOf(search).peekNextStartedActivity());
		ListView l = (ListView) companies.findViewById(R.id.listview);
		assertTrue(waitFor(() -> rowCount(l) == 3, 10000));
		// Position 1 picks 杭州明远贸易有限公司, shown on the search screen once returned.
		l.performItemClick(null, 1, 0);
		returnTo(search, companies);
		assertEquals("杭州明远贸易有限公司", text(search.getWindow().getDecorView(), R.id.company_name));
		pickDate(search, R.id.llstarttime, 2015, 3, 1);
		pickDate(search, R.id.llendtime, 2015, 3, 31);
		search.findViewById(R.id.btn_top_right1).performClick();
		returnTo(ys, search);
		// One row: the company, an amount receivable of 890.00 and a third field of 390.00.
		assertEquals("杭州明远贸易有限公司 应收金额:890.00 390.00|", rows(ys, 1));

		// a range with nothing owed shows no rows
		searchMonth(ys, ReportYsSearchActivity.class, 2014, 1, 31);
		assertEquals("", rows(ys, 0));
	}

	@Test
	public void stockSearchPicksFromTheGoodsList() {
		// Opened directly, with no report behind it.
		ReportKcSearchActivity search = open(ReportKcSearchActivity.class, new Intent());
		search.findViewById(R.id.iv).performClick();
		GoodslistActivity list = open(GoodslistActivity.class, shadowOf(search).peekNextStartedActivity());
		ListView l = (ListView) list.findViewById(R.id.recently_user_listview);
		assertTrue(waitFor(() -> rowCount(l) == 3, 10000));
		ListAdapter rows = ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter();
		// The click goes to the row view itself; row 1 of the three goods is 电饭煲 4L.
		rows.getView(1, null, l).performClick();
		returnTo(search, list);
		assertEquals("电饭煲 4L", text(search.getWindow().getDecorView(), R.id.deName));
		search.findViewById(R.id.btn_top_right1).performClick();
		// Confirming returns the picked goods' id as extra "ID".
		assertEquals("G002", shadowOf(search).getResultIntent().getStringExtra("ID"));
	}

	@Test
	public void reportSearchShowsThePickedDates() {
		ReportSearchActivity search = open(ReportSearchActivity.class, new Intent());
		pickDate(search, R.id.llstarttime, 2015, 3, 1);
		pickDate(search, R.id.llendtime, 2015, 3, 31);
		// Picked dates are shown zero-padded as yyyy-MM-dd.
		assertEquals("2015-03-01", text(search.getWindow().getDecorView(), R.id.deStartTime));
		assertEquals("2015-03-31", text(search.getWindow().getDecorView(), R.id.deEndTime));
	}

	@Test
	public void reportDetailSearchesByKeyword() {
		// The parameters extras of the stock and receivables screens are joined, stock first, so
		// the generic detail screen holds both reports and entry 1 of its title popup is the
		// receivables.
		ArrayList<Serializable> stockAndReceivables = new ArrayList<>();
		ReportKcDetailActivity kc = report(ReportKcDetailActivity.class, 0);
		stockAndReceivables.addAll((ArrayList<Serializable>) kc.getIntent().getSerializableExtra("parameters"));
		ReportYsDetailActivity ys = report(ReportYsDetailActivity.class, 3);
		stockAndReceivables.addAll((ArrayList<Serializable>) ys.getIntent().getSerializableExtra("parameters"));
		ReportDetailActivity detail = open(ReportDetailActivity.class, new Intent().putExtra("parameters", stockAndReceivables));
		// Waits for the first report's three rows.
		rows(detail, 3);
		// a pull-up asks for page 2; a search after it starts again at page 1
		detail.onLoadMore();
		((EditText) detail.findViewById(R.id.reporter_search_editText)).setText("电饭煲");
		shadowOf(detail).setCurrentFocus(detail.findViewById(R.id.reporter_search_editText));
		// ENTER on the focused search box runs the search.
		detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertTrue(rows(detail, 1).startsWith("电饭煲 4L "));
		// a keyword with no match shows no rows
		((EditText) detail.findViewById(R.id.reporter_search_editText)).setText("无此商品");
		detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// Waits for an empty list.
		rows(detail, 0);

		// the title popup switches to the receivables, shown in their own layout (the balance alone)
		detail.findViewById(R.id.tip_title_bt).performClick();
		ListView reports = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.report_group_lv);
		reports.performItemClick(null, 1, 1);
		assertEquals("应收查询", text(detail.getWindow().getDecorView(), R.id.tv_top_title1));
		ListView l = (ListView) detail.findViewById(R.id.listview);
		assertTrue(waitFor(() -> rowCount(l) > 0, 10000));
		// Reads every receivables row; the assertion message shows them if the check fails.
		String receivables = rows(detail, rowCount(l));
		// Receivables rows show the amount receivable and no balance field.
		assertTrue(receivables, receivables.contains(" 应收金额:") && !receivables.contains("余额:"));
	}
}
