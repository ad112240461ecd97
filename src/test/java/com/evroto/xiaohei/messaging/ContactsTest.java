/*
 * Drives the contact picker, group chat details, the company directory, contact details, both
 * album pickers and the letter-grouped address book under Robolectric. Results are checked in the
 * views and in the server's "chat" state. Two ContentProviders in this file take the place of the
 * phone's contacts and picture store. They are registered only by the tests that need them, and
 * keep what they hold in static lists. Screens are built from captured Intents, and activity
 * results are handed back by hand with receiveResult. The picker, tapRow, position and group
 * helpers find rows by name or id, so the tests do not depend on list order.
 */
package com.evroto.xiaohei.messaging;

import static com.evroto.xiaohei.messaging.ChatTest.JsonParserOf;
import static com.evroto.xiaohei.messaging.ChatTest.chat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evroto.xiaohei.AppTestBase;
import com.evroto.xiaohei.activity.ContactActivity;
import com.evroto.xiaohei.activity.ContactInfoActivity;
import com.evroto.xiaohei.activity.MessageActivity;
import com.evroto.xiaohei.activity.Message.MessagesContentActivity;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.base.TabManagerActivity;
import com.evroto.xiaohei.activity.chat.AddressBookActivity;
import com.evroto.xiaohei.activity.chat.GroupChatDetailActivity;
import com.evroto.xiaohei.activity.chat.GroupListActivity;
import com.evroto.xiaohei.activity.chat.SelectContactActivity;
import com.evroto.xiaohei.activity.chat.UpdateGroupNameActivity;
import com.evroto.xiaohei.activity.photo.ImageFile;
import com.evroto.xiaohei.activity.photo.ShowAllPhoto;
import com.evroto.xiaohei.obj.PhotoCheck;
import com.evroto.xiaohei.photo.ImageShowActivity;
import com.evroto.xiaohei.photo.PhotoActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Picking people, groups, the company directory, contact details and the album picker. */
public class ContactsTest extends AppTestBase {

	/**
	 * With nobody picked, sending is refused. One pick opens a person chat. Two picks create a
	 * group whose members are the picked people plus the current user.
	 */
	@Test
	public void pickSeveralCreatesGroupChatOnePickOpensChatNoneIsRefused() {
		login();
		// A fresh picker is built with "new" set to true, meaning a new chat rather than adding to
		// a group.
		SelectContactActivity pick = picker();
		pick.findViewById(R.id.msg_send_btn).performClick();
		assertEquals("请选择用户", ShadowToast.getTextOfLatestToast());

		tapRow(pick, "李四");
		pick.findViewById(R.id.msg_send_btn).performClick();
		// With one person picked, the picker opens a chat directly and passes that person's id and
		// name.
		Intent one = shadowOf(pick).getNextStartedActivity();
		assertEquals("102", one.getStringExtra("sendID"));
		assertEquals("李四", one.getStringExtra("name"));

		// A second picker is built because the first has already started its chat.
		pick = picker();
		tapRow(pick, "李四");
		tapRow(pick, "赵敏");
		pick.findViewById(R.id.msg_send_btn).performClick();
		// The lambda needs an effectively final variable, and pick is reassigned above, so it is
		// copied to p.
		SelectContactActivity p = pick;
		// The group is created on the server first, so the test waits for an Intent with peek,
		// which does not consume it, and then takes it.
		assertTrue(waitFor(() -> shadowOf(p).peekNextStartedActivity() != null, 10000));
		Intent group = shadowOf(p).getNextStartedActivity();
		assertEquals("group", group.getStringExtra("type"));
		JsonObject g = group(group.getStringExtra("sendID"));
		// Members are stored in the order they were tapped, with the current user appended last:
		// 102, 104, then 101.
		assertEquals("[\"102\",\"104\",\"101\"]", g.get("members").toString());
	}

	/**
	 * Builds a three-member group, then renames it, removes a member, adds one and deletes the
	 * group from its details screen.
	 */
	@Test
	public void groupDetailsRenameRemoveMemberAddMemberAndDelete() {
		// The repeated "userId" keys add two members; the poster is the third.
		String id = JsonParserOf(post(USER_ID, "addGroup", "userId", "102", "userId", "103")).get("id").getAsString();
		login();
		MessagesContentActivity c = chat(id, "", "group");
		// The chat's right title button opens the group details.
		c.findViewById(R.id.message_chat_right).performClick();
		// The controller is kept so the details screen can be paused and resumed after the rename.
		org.robolectric.android.controller.ActivityController<GroupChatDetailActivity> dc = Robolectric.buildActivity(
				GroupChatDetailActivity.class, shadowOf(c).getNextStartedActivity()).setup();
		GroupChatDetailActivity d = dc.get();
		GridView grid = (GridView) d.findViewById(R.id.ad_group_gridview);
		assertTrue(waitFor(() -> grid.getAdapter().getCount() == 5, 10000)); // 3 members + ADD + DELETE

		// rename: empty is refused, a name is saved and shown
		d.findViewById(R.id.mineSignRl).performClick();
		UpdateGroupNameActivity u = Robolectric.buildActivity(UpdateGroupNameActivity.class,
				shadowOf(d).getNextStartedActivity()).setup().get();
		EditText name = (EditText) u.findViewById(R.id.deName);
		name.setText("");
		u.findViewById(R.id.btnSend).performClick();
		// The toast text, including its space, must match the app's text exactly.
		assertEquals("群名称不能 为空", ShadowToast.getTextOfLatestToast());
		name.setText("周会小组");
		u.findViewById(R.id.btnSend).performClick();
		// A successful save finishes the rename screen.
		assertTrue(waitFor(u::isFinishing, 10000));
		assertEquals("周会小组", group(id).get("name").getAsString());
		// The new name shows up only after the details screen passes through pause and resume
		// again.
		dc.pause().resume();
		assertEquals("周会小组", ((TextView) d.findViewById(R.id.tvNametxt)).getText().toString());

		// DELETE tile, then a member → removed
		grid.getAdapter().getView(4, null, grid).performClick();
		View member = grid.getAdapter().getView(0, null, grid);
		String who = ((TextView) member.findViewById(R.id.text_item)).getText().toString();
		member.findViewById(R.id.deleteIv).performClick();
		assertTrue(waitFor(() -> group(id).getAsJsonArray("members").size() == 2, 10000));
		// The name shown on tile 0 is mapped back to its user id, and that id must no longer be in
		// the member list.
		assertTrue(!group(id).get("members").toString().contains("\"" + (who.equals("李四") ? "102" : who.equals("王芳") ? "103" : "101") + "\""));

		// ADD tile → the picker for this group → addGroupUser
		grid.getAdapter().getView(grid.getAdapter().getCount() - 2, null, grid).performClick();
		SelectContactActivity pick = Robolectric.buildActivity(SelectContactActivity.class,
				shadowOf(d).getNextStartedActivity()).setup().get();
		// The picker's adapter is set only after its contacts load.
		waitFor(() -> ((ListView) pick.findViewById(R.id.acbuwa_list)).getAdapter() != null, 10000);
		tapRow(pick, "刘强");
		pick.findViewById(R.id.msg_send_btn).performClick();
		assertTrue(waitFor(() -> group(id).get("members").toString().contains("\"105\""), 10000));

		// Deleting the group removes it from the server, so group() returns null.
		d.findViewById(R.id.btnDelete).performClick();
		assertTrue(waitFor(() -> group(id) == null, 10000));
	}

	/**
	 * Covers the directory: its group row leads to my groups and a group chat, searching filters
	 * colleagues, and a person's details offer chat, call, SMS, copy e-mail and import to the
	 * phone.
	 */
	@Test
	public void directoryGroupsAndContactDetails() {
		// User 103 creates a group with USER_ID and 104, three members in all, which is why the
		// list shows "3人".
		String id = JsonParserOf(post("103", "addGroup", "userId", USER_ID, "userId", "104")).get("id").getAsString();
		login();
		ContactActivity dir = Robolectric.buildActivity(ContactActivity.class).setup().get();
		ListView list = (ListView) dir.findViewById(R.id.acbuwa_list);
		assertTrue(waitFor(() -> list.getAdapter().getCount() >= 6, 10000)); // the group row + the colleagues

		// the header's group row → my groups → tap → the group chat
		list.getAdapter().getView(0, null, list).findViewById(R.id.rlGroup).performClick();
		GroupListActivity groups = Robolectric.buildActivity(GroupListActivity.class,
				shadowOf(dir).getNextStartedActivity()).setup().get();
		ListView gl = (ListView) groups.findViewById(R.id.group_listview);
		// position() matches on the "id" of the adapter's map items, so this waits for the group
		// list to load.
		assertTrue(waitFor(() -> position(gl, id) >= 0, 10000));
		int gp = position(gl, id);
		assertEquals("3人", ((TextView) gl.getAdapter().getView(gp, null, gl).findViewById(R.id.tvCount)).getText().toString());
		// No row view is passed; the list only needs the position to start the chat.
		gl.performItemClick(null, gp, gp);
		Intent chat = shadowOf(groups).getNextStartedActivity();
		assertEquals(id, chat.getStringExtra("sendID"));
		assertEquals("group", chat.getStringExtra("type"));

		// search: 王 → only 王芳 (the group row stays on top)
		EditText search = (EditText) dir.findViewById(R.id.addContats_edittext_search);
		shadowOf(dir).setCurrentFocus(search); // the keyboard is up while typing
		search.setText("王");
		// The search runs on the keyboard's search action, not on each typed letter.
		search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		// Two items are left: the group row plus one match.
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 2, 10000));

		// a person row → details → 发消息
		int row = -1;
		for (int i = 1; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getView(i, null, list).findViewById(R.id.contacts_name) != null && "王芳".equals(
					((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.contacts_name)).getText().toString()))
				row = i;
		list.performItemClick(null, row, row);
		ContactInfoActivity info = Robolectric.buildActivity(ContactInfoActivity.class,
				shadowOf(dir).getNextStartedActivity()).setup().get();
		assertEquals("王芳", ((TextView) info.findViewById(R.id.contact_info_name)).getText().toString());
		assertEquals("财务部", ((TextView) info.findViewById(R.id.contact_info_department)).getText().toString());
		assertEquals("13800000103", ((TextView) info.findViewById(R.id.contact_info_mobile)).getText().toString());
		info.findViewById(R.id.contact_info_send).performClick();
		assertEquals("103", shadowOf(info).getNextStartedActivity().getStringExtra("sendID"));
		// Calling uses a tel: URI and the SMS button an smsto: URI, both built from the mobile
		// number.
		info.findViewById(R.id.contact_info_mobile_call).performClick();
		assertEquals("tel:13800000103", shadowOf(info).getNextStartedActivity().getDataString());
		info.findViewById(R.id.contact_info_mobile_send).performClick();
		assertEquals("smsto:13800000103", shadowOf(info).getNextStartedActivity().getDataString());
		// Tapping the e-mail field copies the address to the clipboard.
		info.findViewById(R.id.contact_info_email).performClick();
		assertEquals("wangfang@service.example", ((android.content.ClipboardManager) info.getSystemService(
				android.content.Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());

		// 导入到手机: confirm → the phone's contacts get name, mobile, telephone and e-mail
		Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts");
		info.findViewById(R.id.contact_info_number_in).performClick();
		// Import asks first; the dialog's positive button confirms it.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		assertEquals("导入成功", ShadowToast.getTextOfLatestToast());
		// The first argument is the failure message, so a failed check prints everything that was
		// inserted. The values must show the name, the mobile number and the telephone number.
		assertTrue(PhoneContacts.rows.toString(), PhoneContacts.rows.toString().contains("王芳")
				&& PhoneContacts.rows.toString().contains("13800000103") && PhoneContacts.rows.toString().contains("010-88880103"));
	}

	/** The phone's contacts: records what is inserted. */
	public static class PhoneContacts extends ContentProvider {
		static java.util.List<ContentValues> rows = new java.util.ArrayList<>();

		public Uri insert(Uri uri, ContentValues v) {
			rows.add(v);
			// The returned URI ends in the running count, so the third insert gets id 3.
			return android.content.ContentUris.withAppendedId(uri, rows.size());
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] c, String s, String[] a, String o) { return null; }
		public String getType(Uri uri) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The device's picture store: the files a test places there. */
	public static class Pictures extends ContentProvider {
		static java.util.List<File> files = new java.util.ArrayList<>();

		@Override
		public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { Media.DATA, Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME });
			for (File f : files)
				c.addRow(new Object[] { f.getPath(), "1", "Camera" });
			return c;
		}

		/** Places n pictures in one folder. */
		static void place(int n) throws Exception {
			File dir = Files.createTempDirectory("Camera").toFile();
			files.clear();
			for (int i = 0; i < n; i++) {
				files.add(new File(dir, i + ".png"));
				Files.copy(new File("src/main/res/drawable/logo.png").toPath(), files.get(i).toPath());
			}
			Robolectric.setupContentProvider(Pictures.class, "media");
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * One placed picture is chosen through the album folder and photo screens, and the chat must
	 * upload it as an image message.
	 */
	@Test
	public void pictureFromAlbumIsSentToChat() throws Exception {
		Pictures.place(1);
		login();
		MessagesContentActivity c = chat("104", "赵敏", "person");
		// The add button opens the extra panel that holds the image button.
		c.findViewById(R.id.msg_add_btn).performClick();
		c.findViewById(R.id.msg_add_image_btn).performClick();
		Intent album = shadowOf(c).getNextStartedActivityForResult().intent;
		ImageFile files = Robolectric.buildActivity(ImageFile.class, album).setup().get();
		GridView folders = (GridView) files.findViewById(R.id.fileGridView);
		// All placed pictures share one bucket, so there is exactly one folder.
		assertEquals(1, folders.getAdapter().getCount());
		folders.getAdapter().getView(0, null, folders).performClick();
		ShowAllPhoto photos = Robolectric.buildActivity(ShowAllPhoto.class, shadowOf(files).getNextStartedActivity()).setup().get();
		GridView grid = (GridView) photos.findViewById(R.id.showallphoto_myGrid);
		// Selecting the first photo updates the done button's count to 1.
		grid.performItemClick(null, 0, 0);
		assertEquals("完成(1)", ((TextView) photos.findViewById(R.id.showallphoto_ok_button)).getText().toString());
		photos.findViewById(R.id.showallphoto_ok_button).performClick();
		// Confirming finishes the folder screen, which holds the result for the chat.
		assertTrue(waitFor(files::isFinishing, 5000));
		// Robolectric does not pass results between activities built by hand, so the folder
		// screen's result code and Intent are forwarded to the chat.
		shadowOf(c).receiveResult(album, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
		assertTrue(waitFor(() -> "image".equals(ChatTest.last(state("chat")).get("msgType").getAsString()), 10000));
		String affix = ChatTest.last(state("chat")).get("affix").getAsString();
		// The uploaded picture can be read back under /message/104/ by its stored file name.
		assertTrue(ChatTest.get("/ReadFile?path=/message/104/&fileName=" + affix).length() > 0);
	}

	/**
	 * Four pictures are placed, but the picker accepts only three. The fourth tap is refused with
	 * a toast.
	 */
	@Test
	public void albumPickerTakesAtMostThreePictures() throws Exception {
		Pictures.place(4);
		PhotoActivity albums = Robolectric.buildActivity(PhotoActivity.class).setup().get();
		ListView list = (ListView) albums.findViewById(R.id.photo_listView);
		assertEquals(1, list.getAdapter().getCount());
		// The album row shows its picture count, here "(4)".
		assertTrue(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.photo_list_name)).getText().toString().contains("(4)"));
		list.performItemClick(null, 0, 0);
		ImageShowActivity show = Robolectric.buildActivity(ImageShowActivity.class, shadowOf(albums).getNextStartedActivity()).setup().get();
		// The waterfall container holds one view group per column. The loop assumes at least four
		// columns, each with a picture as its first child.
		android.view.ViewGroup columns = (android.view.ViewGroup) show.findViewById(R.id.waterfall_container);
		for (int i = 0; i < 4; i++)
			((android.view.ViewGroup) columns.getChildAt(i)).getChildAt(0).performClick();
		assertEquals("最多只能添加3张图片", ShadowToast.getTextOfLatestToast());
		// Used only as a 50 ms pause; its false result is ignored.
		waitFor(() -> false, 50);
		assertEquals("已选3张", ((TextView) show.findViewById(R.id.title)).getText().toString());
		// The selection lives in the PhotoCheck singleton, and it holds exactly three pictures.
		assertEquals(3, PhotoCheck.getInstance().getmCheckImage().size());
		// The right button confirms, which finishes the album list screen.
		show.findViewById(R.id.btn_right).performClick();
		assertTrue(waitFor(albums::isFinishing, 5000));
	}

	/**
	 * Feeds the server's user list to the main screen, then checks that the address book groups
	 * people under letter headers.
	 */
	@Test
	public void addressBookGroupsColleaguesByLetter() throws Exception {
		// MainActivity.initUserData fills T_AD_YH from op userList and opens the address book
		TabManagerActivity tabs = Robolectric.buildActivity(TabManagerActivity.class, login()).setup().get();
		Activity main = tabs.getCurrentActivity();
		org.json.JSONArray users = new org.json.JSONObject(post(USER_ID, "userList")).getJSONArray("list");
		java.util.List<org.json.JSONObject> list = new java.util.ArrayList<>();
		for (int i = 0; i < users.length(); i++)
			list.add(users.getJSONObject(i));
		// initUserData is not public, so it is found by reflection on the current tab's own class
		// and made accessible. getDeclaredMethod finds only methods declared on that exact class.
		java.lang.reflect.Method init = main.getClass().getDeclaredMethod("initUserData", java.util.List.class);
		init.setAccessible(true);
		init.invoke(main, list);
		// The address book Intent may be recorded on the main screen or the tab shell.
		Intent i = ChatTest.started(main, tabs);
		AddressBookActivity book = Robolectric.buildActivity(AddressBookActivity.class, i).setup().get();
		android.widget.ExpandableListView l = (android.widget.ExpandableListView) book.findViewById(R.id.adExpandableListView);
		android.widget.ExpandableListAdapter a = l.getExpandableListAdapter();
		StringBuilder shown = new StringBuilder();
		// Builds a string of each header letter, a colon and that group's names, so one equality
		// check covers grouping, order and letters.
		for (int g = 0; g < a.getGroupCount(); g++) {
			shown.append(((TextView) a.getGroupView(g, true, null, l).findViewById(R.id.name)).getText()).append(':');
			for (int c = 0; c < a.getChildrenCount(g); c++)
				shown.append(((TextView) a.getChildView(g, c, false, null, l).findViewById(R.id.tv_name)).getText()).append(' ');
		}
		assertEquals("L:李四 刘强 W:王芳 Z:张三 赵敏 ", shown.toString());
		// Checking the first person under the first letter adds that name to selectUserSet.
		a.getChildView(0, 0, false, null, l).findViewById(R.id.ivCheck).performClick();
		assertTrue(book.selectUserSet.contains("李四"));
	}

	/** The screens' heartbeat timers outlive a test: stop them. */
	@After
	public void stopHeartbeats() {
		MessageActivity.stopHeartbeat();
		MessagesContentActivity.stopHeartbeat();
	}

	// ---- helpers ----

	static SelectContactActivity picker() {
		// "new" set to true opens the picker for a new chat; the package name set here is only the
		// Intent's component package.
		Intent i = new Intent().setClassName("com.evroto.erp.activity", SelectContactActivity.class.getName()).putExtra("new", true);
		SelectContactActivity a = Robolectric.buildActivity(SelectContactActivity.class, i).setup().get();
		// The wait result is ignored; the list's adapter appears once contacts load.
		waitFor(() -> ((ListView) a.findViewById(R.id.acbuwa_list)).getAdapter() != null, 10000);
		return a;
	}

	/**
	 * Builds each row afresh and clicks the first one whose name matches. It throws AssertionError
	 * if no row does, so a missing contact fails the test right there.
	 */
	static void tapRow(Activity a, String name) {
		ListView l = (ListView) a.findViewById(R.id.acbuwa_list);
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			View v = l.getAdapter().getView(i, null, l);
			if (name.equals(((TextView) v.findViewById(R.id.contacts_name)).getText().toString())) {
				v.performClick();
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/**
	 * Returns the adapter position whose map item has this "id", or -1. Items that are not maps
	 * would throw ClassCastException.
	 */
	static int position(ListView l, String groupId) {
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (groupId.equals(((java.util.Map<?, ?>) l.getAdapter().getItem(i)).get("id")))
				return i;
		return -1;
	}

	/**
	 * Looks a group up by id in the server's "chat" state, or returns null, which is how deletion
	 * is checked.
	 */
	static JsonObject group(String id) {
		for (JsonElement e : state("chat").getAsJsonArray("groups"))
			if (e.getAsJsonObject().get("id").getAsString().equals(id))
				return e.getAsJsonObject();
		return null;
	}
}
