/*
 * Robolectric tests of the client list screens against the stub server. Each test logs in, seeds
 * or reads the server's crm state over HTTP, builds the activities, and asserts on list rows,
 * toasts, started intents and results. Helpers read row companies through the list's
 * header-wrapping adapter and wait until the first sync and page have loaded. Server state lasts
 * across tests, so tests that change it either add distinct records or put the old value back in a
 * finally block.
 */
package com.evroto.xiaohei.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evroto.xiaohei.AppTestBase;
import com.evroto.xiaohei.activity.AddClientActivity;
import com.evroto.xiaohei.activity.FollowUpClientActivity;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.client.MyClientActivity;
import com.evroto.xiaohei.activity.client.SelectMyClientActivity;
import com.evroto.xiaohei.client.ClientDetailActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** My clients and the local cache, picking clients, adding a client, the incoming-call popup. */
public class ClientsTest extends AppTestBase {
	final Context app = RuntimeEnvironment.getApplication();

	/** The companies the list's rows show, in order. */
	static List<String> rows(ListView lv) {
		// The list wraps its adapter with header and footer views, so the wrapped adapter is
		// unwrapped to count only client rows. Each row view is built fresh with a null
		// convertView.
		ListAdapter a = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		List<String> out = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++)
			out.add(((TextView) a.getView(i, null, lv).findViewById(R.id.client_company_tv)).getText().toString());
		return out;
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** MyClientActivity as ApplicationListActivity opens it, once its sync and first page are in. */
	MyClientActivity myClients(Intent it) {
		MyClientActivity a = Robolectric.buildActivity(MyClientActivity.class, it).setup().get();
		ListView lv = a.findViewById(R.id.client_listview);
		// The wait needs both the expected row and the success toast, so a row on its own does not
		// count as loaded.
		assertTrue(waitFor(() -> rows(lv).contains("杭州西湖电子有限公司") && "加载成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// A condition that is never true just runs the looper for 300 ms, so late callbacks can
		// settle.
		waitFor(() -> false, 300);
		return a;
	}

	@Test
	public void myClientsSyncSearchSwitchModulePageAndOpen() {
		login();
		// 22 more agents in module 2 (代理商), which already holds 杭州云启科技
		JsonObject crm = state("crm");
		JsonArray clients = crm.getAsJsonArray("clients"), contacts = crm.getAsJsonArray("contacts");
		// i runs from 10 to 31, giving 22 clients whose suffix always has two digits, so the built
		// ids and contact-time fields keep a fixed width.
		for (int i = 10; i < 32; i++) {
			JsonObject c = new JsonObject(), p = new JsonObject();
			c.addProperty("clientId", "9001" + i);
			c.addProperty("clientName", "代理商" + i);
			c.addProperty("moduleId", "2");
			c.addProperty("status", "意向客户");
			c.addProperty("ownerId", USER_ID);
			c.addProperty("lastContractTime", "2014-12-" + i + " 09:00:00");
			clients.add(c);
			p.addProperty("id", "9002" + i);
			p.addProperty("clientId", "9001" + i);
			p.addProperty("userName", "联系人" + i);
			p.addProperty("mobile", "1390000" + i);
			p.addProperty("telephone", "");
			contacts.add(p);
		}
		JsonObject put = new JsonObject();
		put.add("clients", clients);
		put.add("contacts", contacts);
		// setState replaces top-level keys, so both full arrays are sent back: the ones read plus
		// the additions.
		setState("crm", put.toString());

		MyClientActivity a = myClients(new Intent(app, MyClientActivity.class));
		ListView lv = a.findViewById(R.id.client_listview);
		assertEquals("客户", text(a, R.id.client_tv_title));
		List<String> mine = rows(lv);
		assertTrue(mine.containsAll(Arrays.asList("杭州西湖电子有限公司", "浙江天工贸易有限公司", "宁波海通物流", "北京华联商贸")));
		assertFalse(mine.contains("上海新联实业")); // another user's client
		assertTrue(mine.indexOf("杭州西湖电子有限公司") < mine.indexOf("北京华联商贸")); // latest contact first

		EditText search = a.findViewById(R.id.client_search_editText);
		search.setText("西湖");
		// Filtering is awaited until exactly one company remains; clearing the search then
		// restores the full count.
		assertTrue(waitFor(() -> rows(lv).equals(Arrays.asList("杭州西湖电子有限公司")), 5000));
		search.setText("");
		assertTrue(waitFor(() -> rows(lv).size() == mine.size(), 5000));

		// switch to module 2 from the title: one page of 20, each row once
		a.findViewById(R.id.client_title_lay).performClick();
		ListView modules = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.client_group_lv);
		// Item 2 of the module popup is chosen. With the 22 added agents plus the one already
		// there, the module holds 23, and the first page shows 20 of them.
		shadowOf(modules).performItemClick(2);
		assertTrue(waitFor(() -> "代理商".equals(text(a, R.id.client_tv_title)) && rows(lv).size() == 20, 5000));
		waitFor(() -> false, 500);
		// The set having the same size as the list shows that no row appears twice after the extra
		// wait.
		assertEquals(20, new HashSet<>(rows(lv)).size());
		assertEquals(20, rows(lv).size());
		// Tapping the footer loads the next page, bringing 20 rows up to all 23.
		a.findViewById(R.id.xlistview_footer_content).performClick();
		assertTrue(waitFor(() -> rows(lv).size() == 23, 5000));

		// Position 1 is the first client row, because position 0 is the list header.
		shadowOf(lv).performItemClick(1);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(ClientDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(rows(lv).get(0), detail.getStringExtra("clientName"));
		assertEquals("2", detail.getStringExtra("moduleID"));
	}

	@Test
	public void pickOneClientForAFollowUpAndSaveWithoutOneIsRefused() {
		login();
		FollowUpClientActivity f = Robolectric.buildActivity(FollowUpClientActivity.class,
				new Intent(app, FollowUpClientActivity.class).putExtra("new", true)).setup().get();
		f.findViewById(R.id.FollowUpClient_btn_save).performClick();
		assertEquals("请选择客户 ", ShadowToast.getTextOfLatestToast());

		f.findViewById(R.id.FollowUpClient_relyout_choose_client).performClick();
		Intent choose = shadowOf(f).getNextStartedActivityForResult().intent;
		// The chooser intent carries flag choose and is reused for MyClientActivity, so that
		// screen runs in pick mode.
		assertEquals("choose", choose.getStringExtra("flag"));
		MyClientActivity pick = myClients(new Intent(choose));
		ListView lv = pick.findViewById(R.id.client_listview);
		// The +1 skips the header row, so the click lands on the chosen company.
		shadowOf(lv).performItemClick(rows(lv).indexOf("浙江天工贸易有限公司") + 1);
		assertTrue(pick.isFinishing());
		// Picking finishes with result code 2 and the client id, which the follow-up screen is
		// then handed as its result.
		assertEquals(2, shadowOf(pick).getResultCode());
		assertEquals("603", shadowOf(pick).getResultIntent().getStringExtra("clientId"));

		shadowOf(f).receiveResult(choose, 2, shadowOf(pick).getResultIntent());
		assertEquals("浙江天工贸易有限公司", text(f, R.id.FollowUpClient_tv_follow_up_client));
	}

	@Test
	public void pickSeveralClientsForTheCalendar() {
		login();
		SelectMyClientActivity a = Robolectric.buildActivity(SelectMyClientActivity.class,
				new Intent(app, SelectMyClientActivity.class).putExtra("flag", true)).setup().get();
		ListView lv = a.findViewById(R.id.client_listview);
		assertTrue(waitFor(() -> rows(lv).contains("宁波海通物流"), 10000));
		waitFor(() -> false, 300);
		// Sending before any client is chosen shows a toast and leaves the screen open.
		a.findViewById(R.id.msg_send_btn).performClick();
		assertEquals("请选择用户", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		ListAdapter rowsAdapter = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		for (String name : new String[] { "宁波海通物流", "杭州西湖电子有限公司" })
			rowsAdapter.getView(rows(lv).indexOf(name), null, lv).performClick();
		assertEquals(2, ((LinearLayout) a.findViewById(R.id.lluser)).getChildCount());
		a.findViewById(R.id.btn_top_right1).performClick();
		assertTrue(a.isFinishing());
		// what the first setResult(2, …) hands the calendar on a device
		Intent result = a.getIntent();
		// Ids and names arrive comma-joined, and they are compared as sets because the join order
		// is not asserted.
		assertEquals(new HashSet<>(Arrays.asList("604", "602")),
				new HashSet<>(Arrays.asList(result.getStringExtra("clientId").split(","))));
		assertEquals(new HashSet<>(Arrays.asList("吴磊", "林静")),
				new HashSet<>(Arrays.asList(result.getStringExtra("clientName").split(","))));
	}

	@Test
	public void addClientRefusesEmptyRequiredFieldsThenSavesIt() {
		login();
		AddClientActivity a = Robolectric.buildActivity(AddClientActivity.class,
				new Intent(app, AddClientActivity.class).putExtra("new", true)).setup().get();
		View save = a.findViewById(R.id.addclient_btn_save);
		int[] fields = { R.id.addclient_et_customer_name, R.id.addclient_et_linkman, R.id.addclient_et_linkman_phonenumber };
		String[] values = { "杭州新客户贸易", "赵先生", "0571-86001234" };
		String[] refusals = { "请添加客户名称", "请添加联系人", "请添加手机号码" };
		// Each save with the next required field still empty shows that field's refusal, and the
		// field is then filled, so the three refusals come in this order.
		for (int i = 0; i < 3; i++) {
			save.performClick();
			assertEquals(refusals[i], ShadowToast.getTextOfLatestToast());
			((EditText) a.findViewById(fields[i])).setText(values[i]);
		}
		((EditText) a.findViewById(R.id.addclient_et_customer_address)).setText("杭州市上城区解放路1号");
		save.performClick();
		// Saving reaches the server in the background, so the test waits for the activity to
		// finish.
		assertTrue(waitFor(() -> a.isFinishing(), 10000));
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(MyClientActivity.class.getName(), next.getComponent().getClassName());

		JsonObject crm = state("crm");
		JsonObject c = null;
		// The new client is found by name in the server state. If it was never saved, c stays null
		// and the assertion after the loop throws.
		for (com.google.gson.JsonElement e : crm.getAsJsonArray("clients"))
			if ("杭州新客户贸易".equals(e.getAsJsonObject().get("clientName").getAsString()))
				c = e.getAsJsonObject();
		assertEquals("杭州市上城区解放路1号", c.get("address").getAsString());
		assertEquals(USER_ID, c.get("ownerId").getAsString());

		// the next sync has it, at the top
		MyClientActivity list = myClients(next);
		assertEquals("杭州新客户贸易", rows(list.findViewById(R.id.client_listview)).get(0));
	}

	/** The incoming-call popup on the window manager, or null. */
	static View popup(WindowManager wm) {
		// Robolectric's window manager shadow keeps every added view, so the popup is found by its
		// client-name view.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
			if (v.findViewById(R.id.called_screen_popup_clientname) != null)
				return v;
		return null;
	}

	@Test
	public void incomingCallFromACachedClientShowsThePopupUntilIdle() {
		login();
		// Opening and closing the list once fills the local cache from a successful sync.
		myClients(new Intent(app, MyClientActivity.class)).finish();
		// a sync the server fails keeps the cached clients
		JsonArray contacts = state("crm").getAsJsonArray("contacts");
		// Setting contacts to a number makes the server fail the sync. The old array is restored
		// in finally, so later tests still see it.
		setState("crm", "{\"contacts\":0}");
		try {
			MyClientActivity a = Robolectric.buildActivity(MyClientActivity.class, new Intent(app, MyClientActivity.class)).setup().get();
			assertTrue(waitFor(() -> a.findViewById(R.id.client_synchronization).getVisibility() == View.VISIBLE, 10000));
		} finally {
			setState("crm", "{\"contacts\":" + contacts + "}");
		}
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);

		// a withheld number shows nothing
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		// A fixed 300 ms of looper time gives the receiver a chance to act before the check that
		// no popup was added.
		waitFor(() -> false, 300);
		assertEquals(null, popup(wm));

		// The ringing state set above still holds. This number matches a cached contact, so the
		// popup names that contact's company and the contact.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "057187000602"));
		assertTrue(waitFor(() -> popup(wm) != null, 3000));
		assertEquals("杭州西湖电子有限公司", ((TextView) popup(wm).findViewById(R.id.called_screen_popup_clientname)).getText().toString());
		assertEquals("陈明", ((TextView) popup(wm).findViewById(R.id.called_screen_popup_contact_name)).getText().toString());

		// Going idle removes the popup, and the wait polls the window manager until it is gone.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		assertTrue(waitFor(() -> popup(wm) == null, 3000));
	}
}
