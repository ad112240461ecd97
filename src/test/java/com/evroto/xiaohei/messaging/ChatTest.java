/*
 * Drives the recent-conversations tab and the chat screen under Robolectric, and checks each step
 * both in the views and in the server's "chat" state read through state(). Each test seeds
 * messages by posting as other users, logs in, and builds the screens by hand from the Intents
 * they start. It then polls with waitFor, because loading and sending finish asynchronously. The
 * helpers read list adapters and the state's "messages" array; ContactsTest reuses chat,
 * JsonParserOf, started and last. The @After method stops the static heartbeat timers, so a timer
 * started in one test does not keep running into the next.
 */
package com.evroto.xiaohei.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evroto.xiaohei.AppTestBase;
import com.evroto.xiaohei.activity.MessageActivity;
import com.evroto.xiaohei.activity.Message.MessagesContentActivity;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.base.TabManagerActivity;
import com.evroto.xiaohei.obj.MessageBean;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

/** Recent conversations (tab 私信) and the chat screen, against the stub server. */
public class ChatTest extends AppTestBase {

	/**
	 * User 104 sends one message, which must appear as an unread row. Opening the row marks it
	 * read. Deleting it hides the conversation on the server, and a new message plus a pull-down
	 * brings the row back.
	 */
	@Test
	public void recentListShowsUnreadAndOpensAndDeletesConversation() {
		// The nanoTime suffix makes the text unique, so row and find() checks cannot match a
		// message that an earlier test left in the shared server state.
		String text = "recent-" + System.nanoTime();
		// post takes the sender id, the op name, then key/value pairs. One new message to USER_ID
		// is why the unread badge must read "1" further down.
		post("104", "sendChatMsg", "relationId", USER_ID, "type", "person", "msgType", "content", "msg", text, "affix", "");
		TabManagerActivity tabs = Robolectric.buildActivity(TabManagerActivity.class, login()).setup().get();
		// Tab index 1 holds MessageActivity, which is what the cast on the next line relies on.
		tabs.getTabHost().setCurrentTab(1);
		MessageActivity msg = (MessageActivity) tabs.getCurrentActivity();
		ListView list = (ListView) msg.findViewById(R.id.recently_user_listview);
		// row() only looks at laid-out children, so this waits until the list has both loaded and
		// laid out the conversation.
		assertTrue(waitFor(() -> row(list, "赵敏") != null, 10000));
		View row = row(list, "赵敏");
		assertEquals(text, ((TextView) row.findViewById(R.id.usersign)).getText().toString());
		assertEquals("1", ((TextView) row.findViewById(R.id.count)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.count).getVisibility());

		// tap → the chat with 赵敏; the server then counts her messages read
		int unread = unread();
		int pos = list.getPositionForView(row);
		list.performItemClick(row, pos, pos);
		// The chat Intent may be recorded on the tab child or on the tab shell, so both are asked,
		// child first.
		Intent chat = started(msg, tabs);
		assertEquals("104", chat.getStringExtra("sendID"));
		assertEquals("person", chat.getStringExtra("type"));
		// Robolectric does not launch started Intents, so the chat screen is built from the
		// captured Intent.
		MessagesContentActivity c = Robolectric.buildActivity(MessagesContentActivity.class, chat).setup().get();
		assertTrue(waitFor(() -> bubbles(c).contains(text), 10000));
		// Loading the chat is what clears the message's "unread" list on the server.
		assertTrue(find(state("chat"), text).getAsJsonArray("unread").isEmpty());
		assertEquals(unread - 1, unread());

		// long-press → 删除: the row leaves the list and stays hidden on the server
		list.getOnItemLongClickListener().onItemLongClick(list, row, pos, pos);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lo_delete).performClick();
		assertTrue(waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals(null, row(list, "赵敏"));
		// The hidden conversation is recorded in the state's "cleared" object under a key built
		// from the user id and the pair of people.
		assertTrue(state("chat").getAsJsonObject("cleared").has(USER_ID + "|p101-104"));

		// a new message from her, then pull down: the row is back
		post("104", "sendChatMsg", "relationId", USER_ID, "type", "person", "msgType", "content", "msg", "again", "affix", "");
		// These events form a synthetic drag: down at y 0, moves every 50 px up to 600, then up at
		// 600. The list treats this as a pull-to-refresh and reloads from the server.
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0));
		for (int y = 50; y <= 600; y += 50)
			list.onTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 10, y, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 700, MotionEvent.ACTION_UP, 10, 600, 0));
		// The fresh message brings the cleared conversation back into the reloaded list.
		assertTrue(waitFor(() -> row(list, "赵敏") != null, 10000));
	}

	/**
	 * Sends one message of each kind from user 101 to user 103 and checks what the server stores
	 * for each.
	 */
	@Test
	public void sendTextVoicePhotoAndLocation() throws Exception {
		// Only the side effect of login() is needed here; the returned Intent is not used.
		login();
		MessagesContentActivity c = chat("103", "王芳", "person");
		String text = "hello " + System.nanoTime();
		((EditText) c.findViewById(R.id.msg_send_edittext)).setText(text);
		c.findViewById(R.id.msg_send_btn).performClick();
		assertTrue(waitFor(() -> find(state("chat"), text) != null, 10000));
		assertTrue(bubbles(c).contains(text));
		// The stored message carries its sender id in "send".
		assertEquals("101", find(state("chat"), text).get("send").getAsString());

		// voice: hold the button; the microphone stand-in is the bytes written while it is held
		c.findViewById(R.id.msg_modeswitch_btn).performClick();
		View say = c.findViewById(R.id.msg_send_sound_btn);
		assertEquals(View.VISIBLE, say.getVisibility());
		// The press starts at event time 0 ms and the release comes at 2500 ms. The app turns that
		// into the duration "2.5" seconds stored as the message text.
		say.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		byte[] voice = ("#!AMR\n" + System.nanoTime()).getBytes();
		// The bytes must be written into the recorder's file between press and release, because
		// the upload on release reads that file.
		Files.write(new File(MessagesContentActivity.MESSAGE_TEMP_FILE_PATH + MessagesContentActivity.RECORD_FILE).toPath(), voice);
		say.dispatchTouchEvent(MotionEvent.obtain(0, 2500, MotionEvent.ACTION_UP, 5, 5, 0));
		assertTrue(waitFor(() -> last(state("chat")).get("msgType").getAsString().equals("sounds"), 10000));
		JsonObject sent = last(state("chat"));
		assertEquals("2.5", sent.get("msg").getAsString());
		// The uploaded voice can be read back under /message/103/ by the file name the server
		// stored in "affix", and it must match the written bytes exactly.
		assertEquals(new String(voice), get("/ReadFile?path=/message/103/&fileName=" + sent.get("affix").getAsString()));

		// camera: the photo comes back as the result's "data" bitmap
		c.findViewById(R.id.msg_add_camera_btn).performClick();
		// The camera is started for a result, so the result can be handed straight back to the
		// chat screen.
		Intent camera = shadowOf(c).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// An 8x8 bitmap is enough for the app to encode and upload an image message.
		android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
		shadowOf(c).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertTrue(waitFor(() -> last(state("chat")).get("msgType").getAsString().equals("image"), 10000));
		assertTrue(get("/ReadFile?path=/message/103/&fileName=" + last(state("chat")).get("affix").getAsString()).length() > 0);

		// location: SelectLocationActivity answers desc, lat, lng with result code 0
		c.findViewById(R.id.msg_add_location_btn).performClick();
		Intent where = shadowOf(c).getNextStartedActivityForResult().intent;
		// The desc, lat and lng extras are joined by the app. The coordinates become the "affix",
		// for example 39.98 and 116.31 give "39.98,116.31".
		shadowOf(c).receiveResult(where, 0, new Intent().putExtra("desc", "公司@中关村大街1号").putExtra("lat", 39.98).putExtra("lng", 116.31));
		assertTrue(waitFor(() -> last(state("chat")).get("msgType").getAsString().equals("location"), 10000));
		assertEquals("39.98,116.31", last(state("chat")).get("affix").getAsString());
	}

	/**
	 * User 105 sends a picture, a voice note and a location. Opening that chat must download the
	 * files and open the viewer and the map.
	 */
	@Test
	public void othersPictureVoiceAndLocationShowAndOpen() throws Exception {
		// The app's own logo is used as real PNG bytes, so the downloaded copy can be compared
		// byte for byte.
		byte[] png = Files.readAllBytes(new File("src/main/res/drawable/logo.png").toPath());
		// Attachments are posted base64-encoded. The server saves the file and puts the file name
		// it chose into "affix", which is read back next.
		post("105", "sendChatMsg", "relationId", USER_ID, "type", "person", "msgType", "image", "msg", "",
				"affix", Base64.getEncoder().encodeToString(png));
		String picName = last(state("chat")).get("affix").getAsString();
		post("105", "sendChatMsg", "relationId", USER_ID, "type", "person", "msgType", "sounds", "msg", "3",
				"affix", Base64.getEncoder().encodeToString("AMR-105".getBytes()));
		String voiceName = last(state("chat")).get("affix").getAsString();
		post("105", "sendChatMsg", "relationId", USER_ID, "type", "person", "msgType", "location",
				"msg", "天安门@北京市东城区", "affix", "39.9087,116.3975");
		// Login happens after seeding, so the chat's first load returns all three messages.
		login();
		MessagesContentActivity c = chat("105", "刘强", "person");
		ListView list = (ListView) c.findViewById(R.id.msgcontent_listview);
		// The three seeded messages are the last three adapter items in posting order: picture at
		// n-3, voice at n-2, location at n-1.
		int n = list.getAdapter().getCount();
		View pic = list.getAdapter().getView(n - 3, null, list), loc = list.getAdapter().getView(n - 1, null, list);
		// The voice row is built only so that its download starts; its view is not used.
		list.getAdapter().getView(n - 2, null, list);

		// the voice is downloaded from /ReadFile into the temp folder, the picture into its cache file
		String url = HOST + "/ReadFile?mobile=true&tempFile=path&path=/message/" + USER_ID + "/&fileName=" + picName;
		File voice = new File(MessagesContentActivity.MESSAGE_TEMP_FILE_PATH + voiceName);
		File picture = new File(MessagesContentActivity.MESSAGE_TEMP_FILE_PATH + url.hashCode());
		// Both downloads run in the background, so the test waits until both files have content.
		assertTrue(waitFor(() -> voice.length() > 0 && picture.length() > 0, 10000));
		assertEquals("AMR-105", new String(Files.readAllBytes(voice.toPath())));
		assertTrue(java.util.Arrays.equals(png, Files.readAllBytes(picture.toPath())));

		pic.findViewById(R.id.iv_chat_item_msg_picture).performClick();
		// Tapping the picture opens an image viewer with that same URL in "imageUrl".
		assertEquals(url, shadowOf(c).getNextStartedActivity().getStringExtra("imageUrl"));
		// Only the part of the message before '@' is shown as the location label.
		assertEquals("天安门", ((TextView) loc.findViewById(R.id.tv_chat_item_msg_location)).getText().toString());
		loc.performClick();
		Intent map = shadowOf(c).getNextStartedActivity();
		assertEquals("com.evroto.xiaohei.activity.location.LocationActivity", map.getComponent().getClassName());
		// The latitude is compared with a tolerance of 1e-9.
		assertEquals(39.9087, map.getDoubleExtra("lat", 0), 1e-9);
	}

	/**
	 * A send to a group the user has not joined fails and shows an error mark. After joining,
	 * tapping the mark resends the message.
	 */
	@Test
	public void failedSendShowsErrorAndResendsOnTap() {
		// a group 101 is not in yet: the send fails
		String group = JsonParserOf(post("102", "addGroup", "userId", "103")).get("id").getAsString();
		login();
		MessagesContentActivity c = chat(group, "", "group");
		String text = "retry " + System.nanoTime();
		((EditText) c.findViewById(R.id.msg_send_edittext)).setText(text);
		c.findViewById(R.id.msg_send_btn).performClick();
		assertTrue(waitFor(() -> "发送失败".equals(ShadowToast.getTextOfLatestToast()), 10000));
		ListView list = (ListView) c.findViewById(R.id.msgcontent_listview);
		// The error mark is looked for through the adapter, so rows that are not laid out count
		// too.
		View error = visibleErrorMark(list);
		assertTrue(error != null);
		// The failed message never reached the server.
		assertEquals(null, find(state("chat"), text));

		// Adding USER_ID to the group is what lets the retry succeed.
		post("102", "addGroupUser", "userId", USER_ID, "groupId", group);
		error.performClick();
		assertTrue(waitFor(() -> find(state("chat"), text) != null, 10000));
		// The mark must disappear once the resend succeeds.
		assertTrue(waitFor(() -> visibleErrorMark(list) == null, 5000));
	}

	/**
	 * Sending with an empty box only shows a toast; the server's message count stays the same.
	 */
	@Test
	public void emptyTextIsNotSent() {
		login();
		MessagesContentActivity c = chat("102", "李四", "person");
		// The count is taken before the tap, so any stored message would raise it.
		int before = state("chat").getAsJsonArray("messages").size();
		c.findViewById(R.id.msg_send_btn).performClick();
		// The toast is shown at once, so no wait is needed.
		assertEquals("请输入消息内容", ShadowToast.getTextOfLatestToast());
		assertEquals(before, state("chat").getAsJsonArray("messages").size());
	}

	/** The screens' heartbeat timers outlive a test: stop them. */
	@After
	public void stopHeartbeats() {
		MessageActivity.stopHeartbeat();
		MessagesContentActivity.stopHeartbeat();
	}

	// ---- helpers ----

	/** online's msgCount: 张三's unread chat messages. */
	static int unread() {
		// The op answers JSON whose "msgCount" is read as an int.
		return JsonParserOf(post(USER_ID, "online")).get("msgCount").getAsInt();
	}

	/**
	 * Builds the chat screen from an Intent carrying sendID, name and type, the extras the app's
	 * own screens pass.
	 */
	static MessagesContentActivity chat(String id, String name, String type) {
		Intent i = new Intent().setClassName("com.evroto.erp.activity", MessagesContentActivity.class.getName())
				.putExtra("sendID", id).putExtra("name", name).putExtra("type", type);
		MessagesContentActivity c = Robolectric.buildActivity(MessagesContentActivity.class, i).setup().get();
		// The hidden progress bar marks the end of the first load. The waitFor result is ignored,
		// so after a timeout the activity is still returned.
		waitFor(() -> c.findViewById(R.id.message_chat_pb).getVisibility() == View.GONE, 10000);
		return c;
	}

	/**
	 * Reads the message text of every adapter item, including rows that are not laid out.
	 */
	static java.util.List<String> bubbles(MessagesContentActivity c) {
		ListView l = (ListView) c.findViewById(R.id.msgcontent_listview);
		java.util.List<String> out = new java.util.ArrayList<>();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			out.add(((MessageBean) l.getAdapter().getItem(i)).getMsg());
		return out;
	}

	/**
	 * Builds each row afresh with no convertView and returns the first visible error icon, or null
	 * if there is none. Clicking the returned view still runs its listener.
	 */
	static View visibleErrorMark(ListView list) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list).findViewById(R.id.iv_send_error);
			if (v.getVisibility() == View.VISIBLE)
				return v;
		}
		return null;
	}

	/** The row (a laid-out child of the list) whose name is name. */
	static View row(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView n = (TextView) list.getChildAt(i).findViewById(R.id.displayname);
			if (n != null && name.equals(n.getText().toString()))
				return list.getChildAt(i);
		}
		return null;
	}

	/**
	 * Asks each activity in turn and returns the first recorded Intent. getNextStartedActivity
	 * consumes it, so a second call does not see the same Intent again.
	 */
	static Intent started(Activity... from) {
		for (Activity a : from) {
			Intent i = shadowOf(a).getNextStartedActivity();
			if (i != null)
				return i;
		}
		return null;
	}

	/**
	 * Returns the first stored message whose text equals msg, or null.
	 */
	static JsonObject find(JsonObject chat, String msg) {
		for (JsonElement e : chat.getAsJsonArray("messages"))
			if (e.getAsJsonObject().get("msg").getAsString().equals(msg))
				return e.getAsJsonObject();
		return null;
	}

	/**
	 * Returns the newest stored message. On an empty array, a.get(-1) throws.
	 */
	static JsonObject last(JsonObject chat) {
		com.google.gson.JsonArray a = chat.getAsJsonArray("messages");
		return a.get(a.size() - 1).getAsJsonObject();
	}

	/**
	 * Parses a server reply that must be a JSON object; any other JSON makes getAsJsonObject throw
	 * IllegalStateException.
	 */
	static JsonObject JsonParserOf(String s) {
		return com.google.gson.JsonParser.parseString(s).getAsJsonObject();
	}
}
