/*
 * Exercises the approval feature in two layers: PageHarness runs each HTML page with a script and
 * records the calls it makes to its named JavaScript bridge, while Robolectric tests drive the
 * Java screens that host those pages and call the bridge methods directly. Later tests follow a
 * workflow through the list, the detail screen and the handler-selection screen, then read the
 * server's stored workflow and tips. The static helpers are shared with KnowledgeTest: app opens a
 * screen from the apps tab, workflow and json read server state. submittedBy102 posts as another
 * user to set up a flow the logged-in user 101 must act on.
 */
package com.evroto.xiaohei.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evroto.xiaohei.AppTestBase;
import com.evroto.xiaohei.PageHarness;
import com.evroto.xiaohei.activity.ManagerActivity;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.WebActivity;
import com.evroto.xiaohei.activity.workflow.WorkflowContentActivity;
import com.evroto.xiaohei.activity.workflow.WorkflowSelectActivity;
import com.evroto.xiaohei.activity.workflow.WorkflowTabActivity;
import com.evroto.xiaohei.activity.base.TabManagerActivity;
import com.evroto.xiaohei.flow.AddFlowActivity;
import com.evroto.xiaohei.flow.FlowDetailActivity;
import com.evroto.xiaohei.flow.FlowHomeActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Approvals: the three pages in Chromium, their screens' bridges, the lists, the detail and approving. */
public class WorkflowTest extends AppTestBase {
	/**
	 * Prepended to every page script: it gives the page the user id 101 and the test server's host
	 * before the page's own entry point runs.
	 */
	static final String INIT = "initUserInfo('101','1','" + HOST + "');";

	/** Logs in, opens the apps tab and taps its grid cell; returns the screen's Intent. */
	static Intent app(int cell) {
		// Tab 3 is the apps tab; callers pass cell 4 for the approvals home and cell 8 for the
		// knowledge centre.
		TabManagerActivity tabs = Robolectric.buildActivity(TabManagerActivity.class, login()).setup().get();
		tabs.getTabHost().setCurrentTab(3);
		Activity apps = tabs.getCurrentActivity();
		GridView grid = apps.findViewById(R.id.add_view_gv);
		grid.getAdapter().getView(cell, null, grid).performClick();
		// The grid cell only starts an Intent; the caller builds the target activity from it.
		return shadowOf(apps).getNextStartedActivity();
	}

	/**
	 * Linear search of the stored workflows by id; returns null when none matches, so callers
	 * would fail on their first get.
	 */
	static JsonObject workflow(String id) {
		for (JsonElement e : state("workflow").getAsJsonArray("workflows"))
			if (e.getAsJsonObject().get("id").getAsString().equals(id))
				return e.getAsJsonObject();
		return null;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void homePageListsFormsAndOpensThem() throws Exception {
		// The trailing script clicks the first form link and then the fourth anchor on the page,
		// producing one formAdd and one flowList call.
		PageHarness.Result r = PageHarness.run("home.html", "FlowHome", INIT + "callFunction('101');",
				"document.querySelector('#forms a').click(); document.querySelectorAll('a')[3].click();");
		assertTrue(r.text, r.text.contains("请假申请") && r.text.contains("费用报销") && r.text.contains("我审批的（"));
		// Each recorded call is a list whose first element is the bridge method name, followed by
		// its string arguments in order.
		assertEquals(Arrays.asList("formAdd", "leave", "请假申请", "901"), r.call("formAdd"));
		assertEquals(Arrays.asList("flowList", "create"), r.call("flowList"));

		// the Java side, from the apps tab: the calls start the form and the lists
		FlowHomeActivity a = Robolectric.buildActivity(FlowHomeActivity.class, app(4)).setup().get();
		assertEquals("审批", text(a, R.id.tv_top_title));
		WebView wv = a.findViewById(R.id.flow_home);
		assertEquals("file:///android_asset/html/home.html", shadowOf(wv).getLastLoadedUrl());
		FlowHomeActivity bridge = (FlowHomeActivity) shadowOf(wv).getJavascriptInterface("FlowHome");
		// The bridge object is the activity itself, so its methods can be called directly to check
		// what the page's calls trigger.
		bridge.formAdd("leave", "请假申请", "901");
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(AddFlowActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("901", i.getStringExtra("formId"));
		bridge.flowList("create");
		assertEquals("create", shadowOf(a).getNextStartedActivity().getStringExtra("type"));
	}

	@Test
	public void formPageFillsAndSubmitsAFlow() throws Exception {
		// Two action scripts run in turn: the first submits an empty form, the second fills every
		// field through the page's fill callbacks, then submits again.
		PageHarness.Result r = PageHarness.run("form-add.html", "FormAdd", INIT + "callFunction('101','leave','901');",
				"document.getElementById('submit').click();",
				"f_start.click(); fillDate('2015-04-01','start'); f_kind.click(); fillDate('病假','kind');"
						+ "f_agent.click(); fillUser('103','王芳','agent'); document.querySelector('form button').click();"
						+ "f_reason.value='看病'; document.getElementById('submit').click();");
		// Submitting without a reason reports the missing field through the bridge's error method
		// rather than submitting.
		assertEquals(Arrays.asList("error", "请填写事由"), r.call("error"));
		assertEquals(Arrays.asList("showDate", "start"), r.call("showDate"));
		assertEquals(Arrays.asList("selectOption", "kind", "事假,病假,年假"), r.call("selectOption"));
		assertEquals(Arrays.asList("selectUser", "agent"), r.call("selectUser"));
		assertNotNull(r.call("selectImages"));
		// The id the page passes to approve after a successful submit is the new workflow's id on
		// the server.
		JsonObject w = workflow(r.call("approve").get(1));
		assertEquals("张三的请假申请", w.get("title").getAsString());
		// Attributes are stored as name|type keys with values; the start date is checked in place,
		// the kind and agent only by content.
		assertTrue(w.get("attrs").toString().contains("开始日期|txt\",\"value\":\"2015-04-01")
				&& w.get("attrs").toString().contains("病假") && w.get("attrs").toString().contains("王芳"));
	}

	@Test
	public void formScreenPicksDatesUsersOptionsAndPictures() throws Exception {
		login();
		Intent in = new Intent(RuntimeEnvironment.getApplication(), AddFlowActivity.class)
				.putExtra("formName", "leave").putExtra("formTitle", "请假申请").putExtra("formId", "901");
		AddFlowActivity a = Robolectric.buildActivity(AddFlowActivity.class, in).setup().get();
		WebView wv = a.findViewById(R.id.add_flow);
		AddFlowActivity bridge = (AddFlowActivity) shadowOf(wv).getJavascriptInterface("FormAdd");

		bridge.showDate("start");
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2015, 3, 1);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		// The fill call reaches the WebView asynchronously; the wait is not asserted because the
		// assertion after it checks the exact URL.
		waitFor(() -> "javascript:fillDate('2015-04-01','start')".equals(shadowOf(wv).getLastLoadedUrl()), 2000);
		assertEquals("javascript:fillDate('2015-04-01','start')", shadowOf(wv).getLastLoadedUrl());

		bridge.selectOption("kind", "事假,病假");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// The option string is split on commas, so item 1 is 病假; the result comes back through
		// fillDate with the field name kind.
		shadowOf(d.getListView()).performItemClick(1);
		waitFor(() -> shadowOf(wv).getLastLoadedUrl().contains("病假"), 2000);
		assertEquals("javascript:fillDate('病假','kind')", shadowOf(wv).getLastLoadedUrl());

		bridge.selectUser("agent");
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(ManagerActivity.class.getName(), pick.getComponent().getClassName());
		// The picker returns the name in manager and the id in managerId; fillUser receives them
		// as id, name, field.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("manager", "王芳").putExtra("managerId", "103"));
		waitFor(() -> shadowOf(wv).getLastLoadedUrl().contains("fillUser"), 2000);
		assertEquals("javascript:fillUser('103','王芳','agent')", shadowOf(wv).getLastLoadedUrl());

		// each camera picture is uploaded once with addAffix
		int before = state("workflow").getAsJsonArray("affixes").size();
		// External storage is reported as mounted before the camera path is chosen from the
		// picture dialog.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (int n = 1; n <= 2; n++) {
			ShadowToast.reset();
			bridge.selectImages();
			// Item 0 of the picture dialog is the camera choice, which starts an image-capture
			// Intent.
			shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
			Intent cam = shadowOf(a).getNextStartedActivity();
			assertEquals("android.media.action.IMAGE_CAPTURE", cam.getAction());
			shadowOf(a).receiveResult(cam, Activity.RESULT_OK,
					new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
			assertTrue(waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
			// The condition never holds, so this only spends 300 ms; a second upload of the same
			// picture would land in that time and break the count below.
			waitFor(() -> false, 300);
			assertEquals(before + n, state("workflow").getAsJsonArray("affixes").size());
		}

		// Approving from the form opens the detail screen for that workflow and closes the form.
		bridge.approve("401");
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(WorkflowContentActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("401", open.getStringExtra("wid"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void flowDetailPageShowsTheFlow() throws Exception {
		PageHarness.Result r = PageHarness.run("flow-detail.html", "FlowDetail", INIT + "callFunction('401');");
		assertTrue(r.text, r.text.contains("李四的请假申请") && r.text.contains("事由：回老家办事") && r.text.contains("李四 提交"));
		// Displaying a flow makes no bridge calls; an unknown id shows a not-found message
		// instead.
		assertTrue(r.calls.isEmpty());
		r = PageHarness.run("flow-detail.html", "FlowDetail", INIT + "callFunction('none');");
		assertTrue(r.text, r.text.contains("审批不存在"));

		// the screen loads the page (its onPageFinished hands it flowId)
		FlowDetailActivity a = Robolectric.buildActivity(FlowDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FlowDetailActivity.class).putExtra("flowId", "401")).setup().get();
		assertEquals("工作流详情", text(a, R.id.tv_top_title));
		assertEquals("file:///android_asset/html/flow-detail.html", shadowOf((WebView) a.findViewById(R.id.flow_detail)).getLastLoadedUrl());
	}

	@Test
	public void listOpensAWorkflowAndApprovesIt() throws Exception {
		login();
		Intent in = new Intent(RuntimeEnvironment.getApplication(), WorkflowTabActivity.class).putExtra("type", "approve");
		TabActivity tabs = Robolectric.buildActivity(WorkflowTabActivity.class, in).setup().get();
		assertEquals("我审批的", text(tabs, R.id.tv_top_title));
		Activity list = tabs.getLocalActivityManager().getCurrentActivity();
		ListView lv = list.findViewById(R.id.lv_workflow);
		assertTrue(waitFor(() -> lv.getAdapter().getCount() > 2, 5000));
		// Position 0 is the pull-to-refresh header, so the search for the row starts at 1.
		int pos = 1; // below the pull header
		while (!"李四的请假申请".equals(((java.util.Map<?, ?>) lv.getAdapter().getItem(pos)).get("title")))
			pos++;
		View row = lv.getAdapter().getView(pos, null, lv);
		// The row for an unread tip shows the unread icon resource.
		assertEquals(R.drawable.unread, shadowOf(((ImageView) row.findViewById(R.id.tip_read_icon)).getDrawable()).getCreatedFromResId());
		shadowOf(lv).performItemClick(pos);
		Intent open = shadowOf(list).getNextStartedActivity();
		// Opening from the approve list passes flag 0 to the detail screen.
		assertEquals(0, open.getIntExtra("flag", -1));

		// the detail marks it read, shows its fields, history and actions
		WorkflowContentActivity d = Robolectric.buildActivity(WorkflowContentActivity.class, open).setup().get();
		assertTrue(waitFor(() -> "李四".equals(text(d, R.id.wf_content_creator)), 5000));
		assertEquals("部门经理审批", text(d, R.id.wf_content_current_node));
		ViewGroup attrs = d.findViewById(R.id.wf_tableLayout1);
		assertEquals("事由：回老家办事", ((TextView) attrs.getChildAt(0)).getText().toString());
		// The attribute table mixes views: index 0 is a text field, index 2 a WebView for the
		// html-typed field, and the status attribute is not rendered at all.
		assertTrue(attrs.getChildAt(2) instanceof WebView); // 说明|html; 状态 is not shown
		assertEquals("查看详情", ((TextView) attrs.getChildAt(4)).getText().toString());
		// Opening the detail marks the matching tip read, setting its flag to 1 in the stored
		// tips.
		assertEquals(1, state("tips").getAsJsonArray("tips").get(2).getAsJsonObject().get("flag").getAsInt());
		attrs.getChildAt(4).performClick();
		Intent web = shadowOf(d).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		// The detail link opens the server's flow view for this workflow id in a WebActivity.
		assertTrue(web.getStringExtra("uri").endsWith("/flowView?wid=401"));
		ListView history = d.findViewById(R.id.sp_listView);
		assertEquals(1, history.getAdapter().getCount());
		ListView acts = d.findViewById(R.id.wfc_btn_listview);
		assertEquals("审核（同意）", ((java.util.Map<?, ?>) acts.getAdapter().getItem(0)).get("name"));
		// The first action row starts the handler-selection screen for that action.
		shadowOf(acts).performItemClick(0);

		// approve to the next node's handler, picked from the list
		WorkflowSelectActivity s = Robolectric.buildActivity(WorkflowSelectActivity.class,
				shadowOf(d).getNextStartedActivity()).setup().get();
		ListView to = s.findViewById(R.id.wfc_sp_selected_list);
		s.findViewById(R.id.wfc_sp_ok).performClick();
		// Pressing OK before picking a handler opens the confirm dialog, and confirming is refused
		// with a toast.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		assertEquals("请选择经办人", ShadowToast.getTextOfLatestToast());
		shadowOf(to).performItemClick(0);
		((EditText) s.findViewById(R.id.wfc_sp_suggest)).setText("同意，注意安全");
		s.findViewById(R.id.wfc_sp_ok).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		assertTrue(waitFor(() -> "审批成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(WorkflowTabActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		JsonObject w = workflow("401");
		assertEquals("总经理审批", w.get("currentNode").getAsString());
		// Approving moves the flow to the next node and makes the picked handler, user 105, the
		// only pending user.
		assertEquals("[\"105\"]", w.get("pending").toString());
		assertEquals("同意，注意安全", w.getAsJsonArray("nodes").get(1).getAsJsonObject().get("deliverance").getAsString());
		boolean tipped = false;
		for (JsonElement t : state("tips").getAsJsonArray("tips"))
			tipped |= t.getAsJsonObject().get("toUser").getAsString().equals("105") && t.getAsJsonObject().get("refid").getAsString().equals("401");
		assertTrue(tipped);
	}

	/** Posts op to the server as user sid (what another user's app does). */

	static JsonObject json(String s) {
		return com.google.gson.JsonParser.parseString(s).getAsJsonObject();
	}

	/** A new leave flow by 李四, submitted to 张三. */
	static String submittedBy102() throws Exception {
		// User 102 creates a flow, then sends it on to user 101 with action A0; code 1 is the
		// success the test requires before continuing.
		String id = json(post("102", "flowSubmit", "formId", "901", "f_reason", "x", "f_start", "2015-05-01", "f_kind", "x", "f_agent", "x")).get("id").getAsString();
		assertEquals(1, json(post("102", "approvalWorkflow", "cancel", "0", "wid", id, "memo", "", "to", "101", "actid", "A0")).get("code").getAsInt());
		return id;
	}

	@Test
	public void sendBackNeedsAnOpinionAndFailsWhenNotPending() throws Exception {
		login();
		String id = submittedBy102();
		WorkflowContentActivity d = Robolectric.buildActivity(WorkflowContentActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), WorkflowContentActivity.class).putExtra("refid", id)).setup().get();
		ListView back = d.findViewById(R.id.wfc_back_btn_listview);
		// The send-back action list is filled only after the detail loads, so the wait is on its
		// adapter existing.
		assertTrue(waitFor(() -> back.getAdapter() != null, 5000));
		shadowOf(back).performItemClick(0);
		Intent in = shadowOf(d).getNextStartedActivity();
		WorkflowSelectActivity s = Robolectric.buildActivity(WorkflowSelectActivity.class, in).setup().get();
		assertEquals("退回", text(s, R.id.tv_top_title));
		shadowOf((ListView) s.findViewById(R.id.wfc_sp_selected_list)).performItemClick(0);
		s.findViewById(R.id.wfc_sp_ok).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		// A send-back, unlike an approval, requires an opinion before it is sent.
		assertEquals("审批意见必须输入", ShadowToast.getTextOfLatestToast());
		((EditText) s.findViewById(R.id.wfc_sp_suggest)).setText("请补充材料");
		s.findViewById(R.id.wfc_sp_ok).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		assertTrue(waitFor(() -> "退回成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
		JsonObject w = workflow(id);
		// Sending back returns the flow to the submit node, pending on its creator, user 102.
		assertEquals("提交", w.get("currentNode").getAsString());
		assertEquals("[\"102\"]", w.get("pending").toString());

		// the same action again: 张三 no longer holds it, the server refuses
		WorkflowSelectActivity again = Robolectric.buildActivity(WorkflowSelectActivity.class, in).setup().get();
		((EditText) again.findViewById(R.id.wfc_sp_suggest)).setText("再退");
		shadowOf((ListView) again.findViewById(R.id.wfc_sp_selected_list)).performItemClick(0);
		again.findViewById(R.id.wfc_sp_ok).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		assertTrue(waitFor(() -> "退回失败".equals(ShadowToast.getTextOfLatestToast()), 5000));

		// a server error (HTTP 500) is a failure too
		JsonArray flows = state("workflow").getAsJsonArray("workflows");
		WorkflowSelectActivity broken = Robolectric.buildActivity(WorkflowSelectActivity.class, in).setup().get();
		((EditText) broken.findViewById(R.id.wfc_sp_suggest)).setText("再退");
		shadowOf((ListView) broken.findViewById(R.id.wfc_sp_selected_list)).performItemClick(0);
		ShadowToast.reset();
		// Replacing the workflows array with a number makes the server fail the request; the
		// finally block restores the saved array even if an assertion fails.
		setState("workflow", "{\"workflows\":0}");
		try {
			broken.findViewById(R.id.wfc_sp_ok).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
			assertTrue(waitFor(() -> ShadowToast.getLatestToast() != null, 5000));
			assertEquals("退回失败", ShadowToast.getTextOfLatestToast());
		} finally {
			setState("workflow", "{\"workflows\":" + flows + "}");
		}
	}

	@Test
	public void createdListLoadsMore() throws Exception {
		login("lisi", "123456");
		// Twenty-one flows are one more than a page of 20, so a second page exists to load.
		for (int i = 0; i < 21; i++)
			post("102", "flowSubmit", "formId", "902", "f_reason", "r" + i, "f_amount", "" + i);
		TabActivity tabs = Robolectric.buildActivity(WorkflowTabActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), WorkflowTabActivity.class).putExtra("type", "create")).setup().get();
		assertEquals("我发起的", text(tabs, R.id.tv_top_title));
		com.evroto.xiaohei.activity.workflow.WorkflowTabContentActivity list =
				(com.evroto.xiaohei.activity.workflow.WorkflowTabContentActivity) tabs.getLocalActivityManager().getCurrentActivity();
		ListView lv = list.findViewById(R.id.lv_workflow);
		// 22 adapter items are 20 flows plus the pull header and the load-more footer.
		assertTrue(waitFor(() -> lv.getAdapter().getCount() == 22, 5000)); // a page of 20 and the header and footer
		Object top = lv.getAdapter().getItem(1);
		// Called directly, the same entry point the list's load-more footer uses.
		list.onLoadMore();
		assertTrue(waitFor(() -> lv.getAdapter().getCount() > 22, 5000)); // the next page is appended
		// The first flow row stays the same, showing the next page is appended instead of
		// replacing the list.
		assertEquals(top, lv.getAdapter().getItem(1));
	}
}
