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
import com.evroto.xiaohei.data.CustomerHttpClient;
import com.evroto.xiaohei.flow.AddFlowActivity;
import com.evroto.xiaohei.flow.FlowHomeActivity;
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
	static final String INIT = "initUserInfo('101','1','" + HOST + "');";

	static void as(String uid) {
		CustomerHttpClient.Init(RuntimeEnvironment.getApplication(), HOST, uid, "dev", "1");
	}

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
		PageHarness.Result r = PageHarness.run("home.html", "FlowHome", INIT + "callFunction('101');",
				"document.querySelector('#forms a').click(); document.querySelectorAll('a')[3].click();");
		assertTrue(r.text, r.text.contains("请假申请") && r.text.contains("费用报销") && r.text.contains("我审批的（"));
		assertEquals(Arrays.asList("formAdd", "leave", "请假申请", "901"), r.call("formAdd"));
		assertEquals(Arrays.asList("flowList", "create"), r.call("flowList"));

		// the Java side: the calls start the form and the lists
		as("101");
		FlowHomeActivity a = Robolectric.buildActivity(FlowHomeActivity.class).setup().get();
		WebView wv = a.findViewById(R.id.flow_home);
		assertEquals("file:///android_asset/html/home.html", shadowOf(wv).getLastLoadedUrl());
		FlowHomeActivity bridge = (FlowHomeActivity) shadowOf(wv).getJavascriptInterface("FlowHome");
		bridge.formAdd("leave", "请假申请", "901");
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(AddFlowActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("901", i.getStringExtra("formId"));
		bridge.flowList("create");
		assertEquals("create", shadowOf(a).getNextStartedActivity().getStringExtra("type"));
	}

	@Test
	public void formPageFillsAndSubmitsAFlow() throws Exception {
		PageHarness.Result r = PageHarness.run("form-add.html", "FormAdd", INIT + "callFunction('101','leave','901');",
				"document.getElementById('submit').click();",
				"f_start.click(); fillDate('2015-04-01','start'); f_kind.click(); fillDate('病假','kind');"
						+ "f_agent.click(); fillUser('103','王芳','agent'); document.querySelector('form button').click();"
						+ "f_reason.value='看病'; document.getElementById('submit').click();");
		assertEquals(Arrays.asList("error", "请填写事由"), r.call("error"));
		assertEquals(Arrays.asList("showDate", "start"), r.call("showDate"));
		assertEquals(Arrays.asList("selectOption", "kind", "事假,病假,年假"), r.call("selectOption"));
		assertEquals(Arrays.asList("selectUser", "agent"), r.call("selectUser"));
		assertNotNull(r.call("selectImages"));
		JsonObject w = workflow(r.call("approve").get(1));
		assertEquals("张三的请假申请", w.get("title").getAsString());
		assertTrue(w.get("attrs").toString().contains("开始日期|txt\",\"value\":\"2015-04-01")
				&& w.get("attrs").toString().contains("病假") && w.get("attrs").toString().contains("王芳"));
	}

	@Test
	public void formScreenPicksDatesUsersOptionsAndPictures() throws Exception {
		as("101");
		Intent in = new Intent(RuntimeEnvironment.getApplication(), AddFlowActivity.class)
				.putExtra("formName", "leave").putExtra("formTitle", "请假申请").putExtra("formId", "901");
		AddFlowActivity a = Robolectric.buildActivity(AddFlowActivity.class, in).setup().get();
		WebView wv = a.findViewById(R.id.add_flow);
		AddFlowActivity bridge = (AddFlowActivity) shadowOf(wv).getJavascriptInterface("FormAdd");

		bridge.showDate("start");
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2015, 3, 1);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "javascript:fillDate('2015-04-01','start')".equals(shadowOf(wv).getLastLoadedUrl()), 2000);
		assertEquals("javascript:fillDate('2015-04-01','start')", shadowOf(wv).getLastLoadedUrl());

		bridge.selectOption("kind", "事假,病假");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(d.getListView()).performItemClick(1);
		waitFor(() -> shadowOf(wv).getLastLoadedUrl().contains("病假"), 2000);
		assertEquals("javascript:fillDate('病假','kind')", shadowOf(wv).getLastLoadedUrl());

		bridge.selectUser("agent");
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(ManagerActivity.class.getName(), pick.getComponent().getClassName());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("manager", "王芳").putExtra("managerId", "103"));
		waitFor(() -> shadowOf(wv).getLastLoadedUrl().contains("fillUser"), 2000);
		assertEquals("javascript:fillUser('103','王芳','agent')", shadowOf(wv).getLastLoadedUrl());

		// a camera picture is uploaded with addAffix
		int before = state("workflow").getAsJsonArray("affixes").size();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		bridge.selectImages();
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
		Intent cam = shadowOf(a).getNextStartedActivity();
		assertEquals("android.media.action.IMAGE_CAPTURE", cam.getAction());
		shadowOf(a).receiveResult(cam, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		assertTrue(waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(before + 1, state("workflow").getAsJsonArray("affixes").size());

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
		assertTrue(r.calls.isEmpty());
		r = PageHarness.run("flow-detail.html", "FlowDetail", INIT + "callFunction('999');");
		assertTrue(r.text, r.text.contains("审批不存在"));
	}
}
