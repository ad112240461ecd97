/*
 * Robolectric tests of the field-work screens: adding a follow-up with a method, a location and a
 * camera photo, the map of nearby clients, choosing among nearby places, and check-in with paging
 * back. Each test logs in, drives the activity through clicks and faked activity results, and
 * waits on toasts or list contents. Where the app writes to the server, the test reads the crm
 * state back to check the stored record. Results from other screens are fed in with receiveResult
 * rather than by running those screens.
 */
package com.evroto.xiaohei.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.evroto.xiaohei.AppTestBase;
import com.evroto.xiaohei.activity.CheckinActivity;
import com.evroto.xiaohei.activity.FollowUpClientActivity;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.location.NearbyCustomerActivity;
import com.evroto.xiaohei.activity.location.SelectLocationActivity;
import com.evroto.xiaohei.activity.photo.GalleryActivity;
import com.evroto.xiaohei.client.ClientDetailActivity;
import com.evroto.xiaohei.utils.DateHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Follow-ups, nearby customers, picking a location and check-in. */
public class FieldTest extends AppTestBase {
	final Context app = RuntimeEnvironment.getApplication();

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The texts of view id in each row of a list. */
	static List<String> texts(ListView lv, int id) {
		// The adapter is used as given, and positions with a null item are skipped, so only data
		// rows are read.
		ListAdapter a = lv.getAdapter();
		List<String> out = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) != null)
				out.add(((TextView) a.getView(i, null, lv).findViewById(id)).getText().toString());
		return out;
	}

	@Test
	public void followUpWithMethodLocationAndPhotoIsSaved() {
		login();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// as a client's page opens it
		FollowUpClientActivity f = Robolectric.buildActivity(FollowUpClientActivity.class, new Intent(app,
				FollowUpClientActivity.class).putExtra("clientID", "602").putExtra("clientName", "杭州西湖电子有限公司")).setup().get();
		assertEquals("杭州西湖电子有限公司", text(f, R.id.FollowUpClient_tv_follow_up_client));
		// Save is pressed with each required part missing in turn, and content is checked before
		// the method.
		f.findViewById(R.id.FollowUpClient_btn_save).performClick();
		assertEquals("请输入跟进内容 ", ShadowToast.getTextOfLatestToast());
		((EditText) f.findViewById(R.id.FollowUpClient_et_input_follow_up_content)).setText("演示了新产品，约定下周报价");
		f.findViewById(R.id.FollowUpClient_btn_save).performClick();
		assertEquals("请选择客户跟进方式 ", ShadowToast.getTextOfLatestToast());

		f.findViewById(R.id.FollowUpClient_relyout_follow_up_method).performClick();
		ListView methods = ShadowDialog.getLatestDialog().findViewById(R.id.listview_follow_up_method);
		// The method list fills asynchronously, so the test waits for all four entries. Item 1 is
		// the one clicked, and it is stored as followPhase 2 below.
		assertTrue(waitFor(() -> texts(methods, R.id.tv_follow_up_method_name).size() == 4, 5000));
		assertEquals("上门拜访", texts(methods, R.id.tv_follow_up_method_name).get(1));
		shadowOf(methods).performItemClick(1);
		assertEquals("上门拜访", text(f, R.id.FollowUpClient_tv_follow_up_method));

		f.findViewById(R.id.FollowUpClient_relyout_location).performClick();
		Intent where = shadowOf(f).getNextStartedActivityForResult().intent;
		assertEquals(SelectLocationActivity.class.getName(), where.getComponent().getClassName());
		// The location screen's answer is delivered directly with result code 0. Its desc, lat and
		// lng extras are what the follow-up uses.
		shadowOf(f).receiveResult(where, 0, new Intent().putExtra("desc", "杭州大厦@杭州市下城区武林广场1号")
				.putExtra("lat", 30.2768).putExtra("lng", 120.1608));
		assertEquals("杭州大厦@杭州市下城区武林广场1号", text(f, R.id.FollowUpClient_tv_location));

		// a photo from the camera, then its preview
		GridView grid = f.findViewById(R.id.noScrollgridview);
		// Tapping grid item 0 while it is empty opens the chooser dialog, and the dialog's item 0
		// leads to the camera intent.
		shadowOf(grid).performItemClick(0);
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(chooser.getListView()).performItemClick(0);
		Intent camera = shadowOf(f).getNextStartedActivityForResult().intent;
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		// A 40 by 30 bitmap in the data extra is the camera's result. After it, the same grid cell
		// opens the preview at index 0 instead of the chooser.
		shadowOf(f).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		shadowOf(grid).performItemClick(0);
		Intent preview = shadowOf(f).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(0, preview.getIntExtra("ID", -1));

		f.findViewById(R.id.FollowUpClient_btn_save).performClick();
		assertTrue(waitFor(() -> f.isFinishing(), 10000));
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		Intent detail = shadowOf(f).getNextStartedActivity();
		assertEquals(ClientDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("602", detail.getStringExtra("clientId"));

		// The new follow-up is taken as the last entry of the server's list, with today's short
		// date and one image.
		JsonArray followUps = state("crm").getAsJsonArray("followUps");
		JsonObject saved = followUps.get(followUps.size() - 1).getAsJsonObject();
		assertEquals("602", saved.get("clientId").getAsString());
		assertEquals("演示了新产品，约定下周报价", saved.get("content").getAsString());
		assertEquals("2", saved.get("followPhase").getAsString());
		assertEquals("杭州大厦@杭州市下城区武林广场1号", saved.get("location").getAsString());
		assertEquals(DateHelper.getStringDateShort(), saved.get("visitDate").getAsString());
		assertEquals(1, saved.getAsJsonArray("images").size());
	}

	@Test
	public void nearbyCustomersAreMarkedAroundThePositionAndOpen() {
		login();
		NearbyCustomerActivity a = Robolectric.buildActivity(NearbyCustomerActivity.class,
				new Intent(app, NearbyCustomerActivity.class)).setup().get();
		MapView map = a.findViewById(R.id.map);
		List<String> titles = new ArrayList<>();
		assertTrue(waitFor(() -> {
			titles.clear();
			for (Marker m : map.getMap().getMapScreenMarkers())
				titles.add(m.getTitle());
			// The wait polls until more than one marker is on screen, refilling titles each time
			// so the list matches the last poll.
			return titles.size() > 1;
		}, 10000));
		// the position from the location stand-in (stubs/location.txt), then the visible clients within 5 km
		assertTrue(titles.contains("我的位置："));
		assertTrue(titles.containsAll(List.of("杭州西湖电子有限公司", "浙江天工贸易有限公司", "杭州云启科技")));
		// Four markers are the position marker plus three clients, so any other client in range
		// would break the count.
		assertEquals(4, titles.size());

		for (Marker m : map.getMap().getMapScreenMarkers())
			if ("浙江天工贸易有限公司".equals(m.getTitle()))
				a.onInfoWindowClick(m);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(ClientDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("603", detail.getStringExtra("clientId"));
	}

	@Test
	public void pickALocationAmongNearbyPlacesOrFailWithoutOne() {
		login();
		SelectLocationActivity a = Robolectric.buildActivity(SelectLocationActivity.class,
				new Intent(app, SelectLocationActivity.class).putExtra("title", "签到")).setup().get();
		assertEquals("签到", text(a, R.id.tv_top_title));
		ListView lv = a.findViewById(R.id.location_list);
		assertTrue(waitFor(() -> texts(lv, R.id.tv_name).size() > 1, 10000));
		List<String> places = texts(lv, R.id.tv_name);
		// Row 0 is the current position and row 1 the nearest place. The picked row returns
		// name@address and that place's coordinates.
		assertEquals("[位置]", places.get(0));
		assertEquals("浙江展览馆", places.get(1)); // nearest first
		assertTrue(places.contains("杭州大厦") && places.contains("胜利剧院"));
		assertTrue(!places.contains("知味观武林店") && !places.contains("西湖风景区")); // not of the types asked, too far

		shadowOf(lv).performItemClick(1);
		assertTrue(a.isFinishing());
		Intent picked = shadowOf(a).getResultIntent();
		assertEquals("浙江展览馆@杭州市下城区武林广场20号", picked.getStringExtra("desc"));
		assertEquals(30.2738, picked.getDoubleExtra("lat", 0), 1e-6);
		assertEquals(120.1547, picked.getDoubleExtra("lng", 0), 1e-6);

		// With this property set, the screen is expected to finish with a failure toast. Clearing
		// it in finally keeps it from reaching later tests.
		System.setProperty("amap.location", "no fix");
		try {
			SelectLocationActivity none = Robolectric.buildActivity(SelectLocationActivity.class,
					new Intent(app, SelectLocationActivity.class)).setup().get();
			assertTrue(waitFor(() -> none.isFinishing(), 5000));
			assertEquals("定位失败", ShadowToast.getTextOfLatestToast());
		} finally {
			System.clearProperty("amap.location");
		}
	}

	@Test
	public void checkInWithThePickedPlaceThenPageBackAWeek() {
		login();
		// A sign-in eight days old lies before this week, so the screen reports no check-in this
		// week, yet it appears on the next page back.
		String eightDaysAgo = java.time.LocalDate.now().minusDays(8) + " 09:05:00";
		// Replacing signIns with this single record makes the counts below exact.
		setState("crm", "{\"signIns\":[{\"id\":\"632\",\"address\":\"浙江展览馆@杭州市下城区武林广场20号\",\"point\":\"120.1547,30.2738\","
				+ "\"time\":\"" + eightDaysAgo + "\",\"createBy\":\"101\"}]}");
		CheckinActivity a = Robolectric.buildActivity(CheckinActivity.class, new Intent(app, CheckinActivity.class)).setup().get();
		assertTrue(waitFor(() -> "本周还没有签到哦~".equals(text(a, R.id.tv_warm)), 5000));

		a.findViewById(R.id.btn_checkin).performClick();
		Intent where = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("签到", where.getStringExtra("title"));
		// The place comes back as desc, lat and lng, and the saved point stores longitude first,
		// as the assertion below shows.
		shadowOf(a).receiveResult(where, 0, new Intent().putExtra("desc", "杭州大厦@杭州市下城区武林广场1号")
				.putExtra("lat", 30.2768).putExtra("lng", 120.1608));
		ListView lv = a.findViewById(R.id.checkin_lv);
		assertTrue(waitFor(() -> "签到成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// Only the part of desc before @ is listed.
		assertEquals(List.of("杭州大厦"), texts(lv, R.id.checkin_content_tv));
		JsonArray signIns = state("crm").getAsJsonArray("signIns");
		JsonObject mine = signIns.get(signIns.size() - 1).getAsJsonObject();
		assertEquals("120.1608,30.2768", mine.get("point").getAsString());
		assertEquals(USER_ID, mine.get("createBy").getAsString());

		// The footer loads the previous week, which adds the older seeded sign-in as the second
		// row.
		a.findViewById(R.id.xlistview_footer_content).performClick();
		assertTrue(waitFor(() -> texts(lv, R.id.checkin_content_tv).size() == 2, 5000));
		assertEquals("浙江展览馆", texts(lv, R.id.checkin_content_tv).get(1));
	}
}
