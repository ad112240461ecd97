/*
 * Drives the customer, sales-chance and sales-lead screens end to end, from the Android side and
 * the page side in turn. A screen is built under Robolectric, its injected javascript: call is
 * read back, and that call is run with INIT in PageHarness against the stub server. The bridge
 * calls the page recorded, in click order, are then invoked on the screen's registered interface
 * object to check the intents, toasts and results that follow. Login comes first in every test.
 * Server state read through state() or written with setState() links the steps, for example a
 * follow-up with a picture added before a detail page opens.
 */
package com.evroto.xiaohei.crmweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.evroto.xiaohei.AppTestBase;
import com.evroto.xiaohei.PageHarness;
import com.evroto.xiaohei.activity.AddClientActivity;
import com.evroto.xiaohei.activity.FollowUpClientActivity;
import com.evroto.xiaohei.activity.ManagerActivity;
import com.evroto.xiaohei.activity.PDFViewActivity;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.client.MyClientActivity;
import com.evroto.xiaohei.chance.AddChanceActivity;
import com.evroto.xiaohei.chance.ChanceDetailActivity;
import com.evroto.xiaohei.chance.ChanceListActivity;
import com.evroto.xiaohei.client.ClientDetailActivity;
import com.evroto.xiaohei.client.ClientListActivity;
import com.evroto.xiaohei.imageview.ImageViewActivity;
import com.evroto.xiaohei.leads.AddLeadsActivity;
import com.evroto.xiaohei.leads.LeadsDetailActivity;
import com.evroto.xiaohei.leads.LeadsListActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The customer, chance and lead pages and the picture viewer: each screen under Robolectric hands its
 * page the javascript: calls it makes, the page runs them in Chromium against the stub server, and the
 * bridge calls the page makes are replayed on the screen's bridge object.
 */
public class CrmPagesTest extends AppTestBase {
	/**
	 * Application context used as the source of every Intent that starts a screen directly.
	 */
	final Context app = RuntimeEnvironment.getApplication();
	/** What every screen injects first (the prefs the login left). */
	static final String INIT = "initUserInfo('101','1','http://service.example');";

	/** The screen's page has loaded: the callFunction(...) (or other call) the screen injected last. */
	static String loaded(Activity a, int webView) {
		// Robolectric loads no page, so finishing the load by hand is what makes the screen inject
		// its page call.
		WebView w = a.findViewById(webView);
		shadowOf(w).getWebViewClient().onPageFinished(w, w.getUrl());
		return js(a, webView);
	}

	/**
	 * Returns the script of the WebView's latest javascript: load, without the scheme, so it can
	 * be fed to PageHarness or compared with an expected call.
	 */
	static String js(Activity a, int webView) {
		// The condition never holds, so this always waits out the full 50 and lets the screen's
		// posted load run before it is read.
		waitFor(() -> false, 50);
		return shadowOf((WebView) a.findViewById(webView)).getLastLoadedUrl().substring("javascript:".length());
	}

	/** Makes a call the page made on the screen's bridge object (only @JavascriptInterface methods). */
	static void replay(Activity a, int webView, String bridge, List<String> call) throws Exception {
		Object o = shadowOf((WebView) a.findViewById(webView)).getJavascriptInterface(bridge);
		// Every bridge method is matched by name with String parameters only, one per argument. A
		// recorded call ["error", "msg"] therefore resolves error(String) and invokes it with
		// "msg".
		Class<?>[] types = new Class<?>[call.size() - 1];
		Arrays.fill(types, String.class);
		Method m = o.getClass().getMethod(call.get(0), types);
		// Fails unless the method is annotated, so a replay can only reach what the page itself
		// could call.
		assertTrue(m.isAnnotationPresent(JavascriptInterface.class));
		m.invoke(o, call.subList(1, call.size()).toArray());
	}

	static Intent next(Activity a, Class<?> c) {
		// Consumes the next started activity and fails if it is for another class. The intent is
		// returned so the test can build that screen from it.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	/**
	 * setup() runs the activity through create, start and resume, so its views and WebView client
	 * exist when this returns.
	 */
	static <T extends Activity> T open(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.tv_top_title)).getText().toString();
	}

	/** Writes a follow-up with a 40×30 picture under id, as FollowUpClientActivity posts it. */
	static void followUpWithPicture(String id, String content) throws Exception {
		// The picture is a blank 40 by 30 PNG. The image viewer test later proves the loaded
		// picture came from here by checking a width of 40.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		// The MIME encoder breaks its output into lines ending in CRLF. Each break becomes the two
		// characters backslash n, which keeps the Base64 inside a single JSON string literal.
		String json = "{\"clientId\":\"" + id + "\",\"content\":\"" + content + "\",\"location\":\"\",\"followPhase\":\"2\","
				+ "\"visitDate\":\"2015-03-06\",\"locImage\":[\"" + Base64.getMimeEncoder().encodeToString(png.toByteArray())
						.replace("\r\n", "\\n") + "\"]}";
		// A reply of anything but code 0 fails the test here, before any screen depends on the
		// follow-up.
		assertEquals("{\"code\":0}", post(USER_ID, "addSaleBill", "json", json));
	}

	/**
	 * Returns the first object whose key holds value as a string, or null when none matches. Every
	 * element must be an object that has key.
	 */
	static JsonObject find(JsonArray a, String key, String value) {
		for (JsonElement e : a)
			if (e.getAsJsonObject().get(key).getAsString().equals(value))
				return e.getAsJsonObject();
		return null;
	}

	@Test
	public void clientListByTypeThenDetailWithPicturesAndTheViewer() throws Exception {
		// The screens read user id, role and service base from the prefs the login leaves, which
		// is why INIT is the same for every page.
		login();
		ClientListActivity list = open(ClientListActivity.class, new Intent(app, ClientListActivity.class));
		assertEquals("callFunction('101','1','1')", loaded(list, R.id.clientList));
		// the module (once the list of modules is in), then the type
		assertTrue(waitFor(() -> {
			list.findViewById(R.id.btn_top_right).performClick();
			return ShadowAlertDialog.getLatestAlertDialog() != null;
		}, 5000));
		// one entry per view of a module: 客户, 客户, 代理商
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(
				Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).indexOf("代理商"));
		// Picking the other module changes only the second argument, from '1' to '2'.
		assertEquals("callFunction('101','2','1')", js(list, R.id.clientList));
		list.findViewById(R.id.client_title_lay).performClick();
		// The third entry of the title menu sets the title and makes the third argument '4'.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("我共享的客户", title(list));
		String call = js(list, R.id.clientList);
		assertEquals("callFunction('101','2','4')", call);

		// The page runs the screen's call first, then one script of clicks. The bold element, the
		// first row and the button give r.calls 0, 1 and 2 in that order.
		PageHarness.Result r = PageHarness.run("client-list.html", "ClientList", INIT + call,
				"document.querySelector('b').click(); document.querySelector('.row').click(); document.querySelector('.btn').click()");
		assertTrue(r.text, r.text.startsWith("杭州云启科技 意向客户\n郑芳 13700571605 拨打"));
		assertFalse(r.text.contains("杭州西湖电子")); // 张三's own, in the other module
		// Replaying the first call must start a dial intent carrying the row's number.
		replay(list, R.id.clientList, "ClientList", r.calls.get(0));
		assertEquals("tel:13700571605", shadowOf(list).getNextStartedActivity().getData().toString());
		replay(list, R.id.clientList, "ClientList", r.calls.get(1));
		Intent detail = next(list, ClientDetailActivity.class);
		replay(list, R.id.clientList, "ClientList", r.calls.get(2));
		next(list, AddClientActivity.class);

		// the client's page: contacts, follow-ups with a picture and a document
		followUpWithPicture("605", "送去样品，客户很满意");
		// The last follow-up, which is the one just posted, is copied under a new id. Its images
		// are replaced by a single PDF path, and the whole array is written back, so the client
		// shows both a picture and a document.
		JsonArray fus = state("crm").getAsJsonArray("followUps");
		JsonObject doc = fus.get(fus.size() - 1).getAsJsonObject().deepCopy();
		doc.addProperty("id", "98605");
		doc.addProperty("content", "报价单已发");
		JsonArray files = new JsonArray();
		files.add("/affix/CRMFollow/报价单.pdf");
		doc.add("images", files);
		fus.add(doc);
		JsonObject put = new JsonObject();
		put.add("followUps", fus);
		setState("crm", put.toString());
		ClientDetailActivity d = open(ClientDetailActivity.class, detail);
		call = loaded(d, R.id.client_detail);
		assertEquals("callFunction('101','605','1')", call);
		// A second script asks for an unknown client, and the error it produces is recorded as
		// r.calls 3, after the three clicks.
		r = PageHarness.run("client-detail.html", "ClientDetail", INIT + call,
				"document.querySelector('img').click(); document.querySelector('.row a').click(); document.querySelector('.btn').click()",
				"callFunction('101','999999','1')");
		assertTrue(r.text, r.text.contains("杭州云启科技") && r.text.contains("负责人：刘强") && r.text.contains("郑芳 13700571605")
				&& r.text.contains("2015-03-06 上门拜访 张三\n送去样品，客户很满意") && r.text.contains("报价单.pdf"));
		replay(d, R.id.client_detail, "ClientDetail", r.calls.get(0));
		Intent image = next(d, ImageViewActivity.class);
		// The page builds the picture's URL from the service base in INIT and the stored path,
		// which the server names with digits and an _0 suffix.
		assertTrue(image.getStringExtra("imageUrl").matches("http://service.example/affix/CRMFollow/\\d+_0.png"));
		replay(d, R.id.client_detail, "ClientDetail", r.calls.get(1));
		assertEquals("http://service.example/affix/CRMFollow/报价单.pdf", next(d, PDFViewActivity.class).getStringExtra("pdfurl"));
		replay(d, R.id.client_detail, "ClientDetail", r.calls.get(2));
		Intent follow = next(d, FollowUpClientActivity.class);
		// The client id and client name travel as the extras of the follow-up screen.
		assertEquals("605 杭州云启科技", follow.getStringExtra("clientID") + " " + follow.getStringExtra("clientName"));
		assertEquals(Arrays.asList("error", "客户不存在"), r.calls.get(3));
		replay(d, R.id.client_detail, "ClientDetail", r.calls.get(3));
		assertEquals("客户不存在", ShadowToast.getTextOfLatestToast());

		// the picture viewer shows it; a tap closes it; a picture that isn't there says so
		ImageViewActivity v = open(ImageViewActivity.class, image);
		call = loaded(v, R.id.image_view);
		// The first script appends the loaded picture's natural width and taps the body. The
		// second asks for a picture that does not exist, so the failure text must also appear.
		r = PageHarness.run("image-view.html", "ImageView", INIT + call,
				"document.body.append('宽' + document.getElementById('img').naturalWidth); document.body.click()",
				"callFunction('http://service.example/affix/CRMFollow/none.png')");
		assertTrue(r.text, r.text.contains("宽40"));
		assertTrue(r.text, r.text.contains("图片加载失败"));
		replay(v, R.id.image_view, "ImageView", r.calls.get(0));
		// The tap replayed as r.calls 0 finishes the viewer.
		assertTrue(v.isFinishing());
	}

	@Test
	public void addAChanceWithThePickersThenOpenAndEditIt() throws Exception {
		login();
		ChanceListActivity list = open(ChanceListActivity.class, new Intent(app, ChanceListActivity.class));
		assertEquals("callFunction('101','1')", loaded(list, R.id.chance_list));
		list.findViewById(R.id.btn_top_right).performClick();
		// The list starts the add screen for a result, so the same intent is kept to hand the
		// result back later and make the list reload.
		Intent addIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		AddChanceActivity add = open(AddChanceActivity.class, addIntent);
		assertEquals("添加销售机会", title(add));
		String call = loaded(add, R.id.add_chance);
		// A new chance is opened with 'null' as its id, and the edit path later passes a real id
		// in the same place.
		assertEquals("callFunction('101','null','1')", call);

		// the pickers: client (MyClientActivity "choose"), owner (ManagerActivity), stage (options), date
		add.selectClient("clientId");
		Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(MyClientActivity.class.getName(), pick.getComponent().getClassName());
		assertEquals("choose", pick.getStringExtra("flag"));
		// The chosen client returns as clientId and clientName extras, the way the client list in
		// choose mode answers.
		shadowOf(add).receiveResult(pick, 2, new Intent().putExtra("clientId", "602").putExtra("clientName", "杭州西湖电子有限公司"));
		String client = js(add, R.id.add_chance);
		add.selectUser("ownerId");
		pick = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(ManagerActivity.class.getName(), pick.getComponent().getClassName());
		shadowOf(add).receiveResult(pick, 10, new Intent().putExtra("managerId", "101").putExtra("manager", "张三"));
		String owner = js(add, R.id.add_chance);
		// Options arrive as "value;label" pairs separated by commas. Item 2 is the third pair,
		// "3;方案报价", and so the fill is fillDate('方案报价','3','stage').
		add.selectOption("stage", "1;初步接洽,2;需求确定,3;方案报价,4;谈判审核,5;赢单,6;输单");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		String stage = js(add, R.id.add_chance);
		assertEquals("fillDate('方案报价','3','stage')", stage);
		add.selectDate("expectDate");
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at zero, so month 5 is filled as 06.
		date.updateDate(2015, 5, 30);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String day = js(add, R.id.add_chance);
		assertEquals("fillDate('2015-06-30','2015-06-30','expectDate')", day);

		// The first script saves twice, once with nothing and once with only a name, to record two
		// validation errors, then clicks the third label to ask for the stage options. The second
		// script replays the picker fills, sets an amount and saves.
		PageHarness.Result r = PageHarness.run("chance-add.html", "ChanceAdd", INIT + call,
				"save(); document.getElementById('chanceName').value = '西湖电子机房改造';"
						+ " save(); document.querySelectorAll('label')[2].click();",
				String.join("; ", client, owner, stage, day) + "; document.getElementById('amount').value = '260000'; save();");
		assertEquals(Arrays.asList("error", "请输入机会名称"), r.calls.get(0));
		assertEquals(Arrays.asList("error", "请选择客户"), r.calls.get(1));
		assertEquals(Arrays.asList("selectOption", "stage", "1;初步接洽,2;需求确定,3;方案报价,4;谈判审核,5;赢单,6;输单"), r.calls.get(2));
		assertTrue(r.text, r.text.contains("客户：杭州西湖电子有限公司") && r.text.contains("预计成交日期：2015-06-30"));
		replay(add, R.id.add_chance, "ChanceAdd", r.calls.get(0));
		assertEquals("请输入机会名称", ShadowToast.getTextOfLatestToast());
		// r.calls 3 is the successful save. Replaying it toasts, sets result 12 and finishes the
		// screen.
		replay(add, R.id.add_chance, "ChanceAdd", r.calls.get(3));
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		assertEquals(12, shadowOf(add).getResultCode());
		assertTrue(add.isFinishing());
		// The saved chance is found by name in the server state, and its id is needed later for
		// the detail and follow-up checks.
		JsonObject c = find(state("crmweb").getAsJsonArray("chances"), "chanceName", "西湖电子机房改造");
		String id = c.get("id").getAsString();
		assertEquals("602 101 3 260000 2015-06-30", c.get("clientId").getAsString() + " " + c.get("ownerId").getAsString() + " "
				+ c.get("stage").getAsString() + " " + c.get("amount").getAsString() + " " + c.get("expectDate").getAsString());

		// back in the list, which reloads; open it, with a picture from a follow-up
		shadowOf(list).receiveResult(addIntent, 12, new Intent());
		call = js(list, R.id.chance_list);
		r = PageHarness.run("chance-list.html", "ChanceList", INIT + call, "document.querySelector('.row').click()");
		assertTrue(r.text, r.text.startsWith("西湖电子机房改造 方案报价\n杭州西湖电子有限公司 ￥260000 张三"));
		assertFalse(r.text.contains("新联实业")); // 李四's
		replay(list, R.id.chance_list, "ChanceList", r.calls.get(0));
		// A follow-up with a picture is posted under the chance id, so the detail page has an
		// image to click.
		followUpWithPicture(id, "现场勘察机房");
		ChanceDetailActivity d = open(ChanceDetailActivity.class, next(list, ChanceDetailActivity.class));
		call = loaded(d, R.id.chance_detail);
		assertEquals("callFunction('101','" + id + "')", call);
		// The clicks record the client link, the picture, the second button and the first button
		// as r.calls 0 to 3. The unknown id in the second script adds the error as r.calls 4.
		r = PageHarness.run("chance-detail.html", "ChanceDetail", INIT + call, "document.querySelector('p a').click();"
				+ " document.querySelector('img').click(); document.querySelectorAll('.btn')[1].click(); document.querySelector('.btn').click()",
				"callFunction('101','999999')");
		// Blank lines between paragraphs are collapsed, so one contiguous block can be matched.
		assertTrue(r.text, r.text.replace("\n\n", "\n").contains("西湖电子机房改造\n客户：杭州西湖电子有限公司\n销售阶段：方案报价\n预计金额：260000")
				&& r.text.contains("现场勘察机房"));
		replay(d, R.id.chance_detail, "ChanceDetail", r.calls.get(0));
		assertEquals("602", next(d, ClientDetailActivity.class).getStringExtra("clientId"));
		replay(d, R.id.chance_detail, "ChanceDetail", r.calls.get(1));
		assertTrue(next(d, ImageViewActivity.class).getStringExtra("imageUrl").endsWith(".png"));
		replay(d, R.id.chance_detail, "ChanceDetail", r.calls.get(2));
		Intent follow = next(d, FollowUpClientActivity.class);
		assertEquals(id + " 西湖电子机房改造", follow.getStringExtra("clientID") + " " + follow.getStringExtra("clientName"));
		assertEquals(Arrays.asList("error", "记录不存在"), r.calls.get(4));

		// edit: the form comes filled in; a new amount shows on its page
		replay(d, R.id.chance_detail, "ChanceDetail", r.calls.get(3));
		AddChanceActivity edit = open(AddChanceActivity.class, next(d, AddChanceActivity.class));
		assertEquals("修改销售机会", title(edit));
		call = loaded(edit, R.id.add_chance);
		r = PageHarness.run("chance-add.html", "ChanceAdd", INIT + call, "document.getElementById('amount').value = '310000'; save();");
		assertEquals(Arrays.asList("success", "保存成功"), r.calls.get(0));
		assertTrue(r.text, r.text.contains("客户：杭州西湖电子有限公司") && r.text.contains("销售阶段：方案报价"));
		// Running the detail page straight from the server state shows that the new amount was
		// stored and the date was kept.
		r = PageHarness.run("chance-detail.html", "ChanceDetail", INIT + "callFunction('101','" + id + "')");
		assertTrue(r.text, r.text.contains("预计金额：310000") && r.text.contains("预计成交日期：2015-06-30"));
	}

	@Test
	public void addALeadThenFindItAmongMineAndEditIt() throws Exception {
		login();
		LeadsListActivity list = open(LeadsListActivity.class, new Intent(app, LeadsListActivity.class));
		assertEquals("callFunction('101','1')", loaded(list, R.id.leads_list));
		list.findViewById(R.id.btn_top_right).performClick();
		Intent addIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		AddLeadsActivity add = open(AddLeadsActivity.class, addIntent);
		assertEquals("添加销售线索", title(add));
		String call = loaded(add, R.id.add_leads);
		assertEquals("callFunction('101','null')", call);
		// The lead form uses the same pickers as the chance form. The owner pick answers with
		// managerId and manager extras.
		add.selectUser("ownerId");
		Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
		shadowOf(add).receiveResult(pick, 10, new Intent().putExtra("managerId", "102").putExtra("manager", "李四"));
		String owner = js(add, R.id.add_leads);
		assertEquals("fillUser('102','\\u674E\\u56DB','ownerId')", owner);
		add.selectOption("source", "1;电话营销,2;展会,3;网站,4;客户介绍");
		// Item 1 is the second pair, "2;展会", so the page then shows that source.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		String source = js(add, R.id.add_leads);

		// Two saves record the missing-name and missing-phone errors, and the fourth label asks
		// for the source options. The second script fills owner, source, phone and company, then
		// saves as r.calls 3.
		PageHarness.Result r = PageHarness.run("leads-add.html", "LeadsAdd", INIT + call,
				"save(); document.getElementById('name').value = '冯先生'; save(); document.querySelectorAll('label')[3].click()",
				owner + "; " + source + "; document.getElementById('phone').value = '13600571888';"
						+ " document.getElementById('company').value = '嘉兴纺织'; save();");
		assertEquals(Arrays.asList("error", "请输入姓名"), r.calls.get(0));
		assertEquals(Arrays.asList("error", "请输入电话"), r.calls.get(1));
		assertEquals(Arrays.asList("selectOption", "source", "1;电话营销,2;展会,3;网站,4;客户介绍"), r.calls.get(2));
		assertTrue(r.text, r.text.contains("来源：展会") && r.text.contains("负责人：李四"));
		replay(add, R.id.add_leads, "LeadsAdd", r.calls.get(3));
		// A saved lead ends the screen with result 11, not the 12 a chance uses.
		assertEquals(11, shadowOf(add).getResultCode());
		assertTrue(add.isFinishing());
		String id = find(state("crmweb").getAsJsonArray("leads"), "name", "冯先生").get("id").getAsString();

		// the list reloads with 我负责的线索 (李四 owns it); 我创建的线索 shows it
		shadowOf(list).receiveResult(addIntent, 11, new Intent());
		list.findViewById(R.id.client_title_lay).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("我创建的线索", title(list));
		call = js(list, R.id.leads_list);
		// The page first renders view '1' and appends that text between bars, then renders the
		// call just read and clicks its first row. Splitting on the bars separates the two views.
		r = PageHarness.run("leads-list.html", "LeadsList", INIT + "callFunction('101','1')", "document.body.append('|' + document.body.innerText + '|')", INIT + call,
				"document.querySelector('.row').click()");
		String[] views = r.text.split("\\|"); // 我创建的线索, then 我负责的线索
		assertTrue(r.text, views[0].startsWith("冯先生 嘉兴纺织\n13600571888 展会 李四"));
		assertFalse(views[1].contains("冯先生"));
		replay(list, R.id.leads_list, "LeadsList", r.calls.get(0));
		LeadsDetailActivity d = open(LeadsDetailActivity.class, next(list, LeadsDetailActivity.class));
		call = loaded(d, R.id.leads_detail);
		// Clicks on the phone link, the second button and the first button record as r.calls 0 to
		// 2. The unknown id adds the error as r.calls 3.
		r = PageHarness.run("leads-detail.html", "LeadsDetail", INIT + call, "document.querySelector('p a').click();"
				+ " document.querySelectorAll('.btn')[1].click(); document.querySelector('.btn').click()", "callFunction('101','999999')");
		assertTrue(r.text, r.text.replace("\n\n", "\n").contains("冯先生\n公司：嘉兴纺织\n电话：13600571888\n来源：展会\n负责人：李四"));
		replay(d, R.id.leads_detail, "LeadsDetail", r.calls.get(0));
		// The phone link dials the lead's number, just as the client list row did.
		assertEquals("tel:13600571888", shadowOf(d).getNextStartedActivity().getData().toString());
		replay(d, R.id.leads_detail, "LeadsDetail", r.calls.get(1));
		Intent follow = next(d, FollowUpClientActivity.class);
		assertEquals(id + " 冯先生", follow.getStringExtra("clientID") + " " + follow.getStringExtra("clientName"));
		assertEquals(Arrays.asList("error", "记录不存在"), r.calls.get(3));

		replay(d, R.id.leads_detail, "LeadsDetail", r.calls.get(2));
		AddLeadsActivity edit = open(AddLeadsActivity.class, next(d, AddLeadsActivity.class));
		assertEquals("修改销售线索", title(edit));
		call = loaded(edit, R.id.add_leads);
		// Only the phone is changed, and the save must answer success.
		r = PageHarness.run("leads-add.html", "LeadsAdd", INIT + call, "document.getElementById('phone').value = '13600571999'; save();");
		assertEquals(Arrays.asList("success", "保存成功"), r.calls.get(0));
		// View '2' of the list must show the changed phone with source and owner kept.
		r = PageHarness.run("leads-list.html", "LeadsList", INIT + "callFunction('101','2')");
		assertTrue(r.text, r.text.contains("冯先生 嘉兴纺织\n13600571999 展会 李四"));
	}
}
