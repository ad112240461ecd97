/*
 * Runs one chat conversation. It pages message history into coll through LoadMessageAsyncTask,
 * sends text, image, voice and location messages through the send tasks, and polls for unread
 * messages every 10 seconds while visible. Every async result comes back as a message to
 * taskHandler, the only place that changes coll and refreshes the list. Older pages are prepended
 * when the list is scrolled to the top, and polled messages are appended after de-duplication by
 * id. The static self reference, set from onResume until onPause, lets push notifications and
 * heartbeat control reach the visible instance.
 */
package com.evroto.xiaohei.activity.Message;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evroto.xiaohei.activity.Message.asynctasks.ImageMessageSendAsyncTask;
import com.evroto.xiaohei.activity.Message.asynctasks.MessageSendAsyncTask;
import com.evroto.xiaohei.activity.Message.asynctasks.SoundMessageSendAsyncTask;
import com.evroto.xiaohei.activity.Message.asynctasks.Utils;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.chat.GroupChatDetailActivity;
import com.evroto.xiaohei.activity.location.SelectLocationActivity;
import com.evroto.xiaohei.activity.photo.ImageFile;
import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.data.UserInfo;
import com.evroto.xiaohei.obj.MessageBean;
import com.evroto.xiaohei.photo.BitmapUtils;
import com.evroto.xiaohei.photo.util.Bimp;
import com.evroto.xiaohei.photo.util.ImageItem;
import com.evroto.xiaohei.utils.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天界面：extras sendID（对方或群/部门 id）、name、type（person|group|dept）
 */
public class MessagesContentActivity extends Activity implements View.OnClickListener {

	/**
	 * Shared scratch directory for the voice recording, outgoing images and downloaded chat
	 * pictures; onCreate creates it.
	 */
	public static String MESSAGE_TEMP_FILE_PATH = Environment.getExternalStorageDirectory() + "/EVROTO/Message/";
	/** 录音写入的文件；没有麦克风时由替身把录好的字节写到这里 */
	public static final String RECORD_FILE = "record.amr";
	/**
	 * Static, so every onCreate overwrites it with the newest conversation's name, and onResume
	 * shows it as the title.
	 */
	public static String mName;

	private static final int REQUEST_ALBUM = 1;
	private static final int REQUEST_CAMERA = 2;
	private static final int REQUEST_LOCATION = 3;
	/**
	 * Message code the heartbeat timer posts to taskHandler.
	 */
	private static final int HEARTBEAT = 1;
	/**
	 * Recording cap in seconds. It sets the recorder's maximum duration and also clamps the
	 * reported voice length.
	 */
	private static final int MAX_SECONDS = 30;

	// 只在界面可见时有值，供静态方法使用
	private static MessagesContentActivity self = null;

	private String relationId;
	private String type;
	private String myUserId;
	private String myUserName;
	private ArrayList<MessageBean> coll;
	private DetailAdapter mAdapter;
	private ListView mListView;
	private TextView tvTitle;
	private View pb;
	private EditText etSend;
	private Button btnMode;
	private Button btnSend;
	private Button btnSound;
	private View loAdd;
	/**
	 * loading starts true so the scroll listener cannot ask for an older page before the first
	 * load returns. noMore becomes true once a history page comes back empty. loaded tells the
	 * first page apart from later ones.
	 */
	private boolean loading = true;
	private boolean noMore = false;
	private boolean loaded = false;
	private Timer mTimer;
	private MediaPlayer mPlayer;
	private Handler mPlayHandler;
	private MediaRecorder mRecorder;
	private Dialog mRecordDialog;

	/**
	 * Created during field initialisation on the main thread, so it runs there and every task
	 * result is applied to coll on that one thread.
	 */
	private Handler taskHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HEARTBEAT:
				loadNoRead();
				break;
			case LoadMessageAsyncTask.LOAD_SUCCEED:
				ArrayList<MessageBean> list = (ArrayList<MessageBean>) msg.obj;
				loading = false;
				pb.setVisibility(View.GONE);
				// An empty page means history is exhausted, which stops further scroll-to-top
				// loads.
				noMore = list.isEmpty();
				// Older messages go in front. For example, with 20 rows shown and 20 older ones
				// loaded, selecting index 20 keeps the previously first row in place.
				coll.addAll(0, list);
				mAdapter.notifyDataSetChanged();
				// 首次加载停在最新一条，加载更早的消息时停在原来的第一条
				mListView.setSelection(loaded ? list.size() : coll.size() - 1);
				loaded = true;
				break;
			case LoadMessageAsyncTask.LOAD_NOREAD_SUCCEED:
				// Polling can return messages that are already shown, so each one is added only if
				// its id is not yet in coll.
				for (MessageBean b : (ArrayList<MessageBean>) msg.obj) {
					if (!hasId(b.getId()))
						coll.add(b);
				}
				mAdapter.notifyDataSetChanged();
				mListView.setSelection(coll.size() - 1);
				break;
			case LoadMessageAsyncTask.LOAD_FAILED:
				loading = false;
				pb.setVisibility(View.GONE);
				ToastUtil.show(MessagesContentActivity.this, "获取消息失败");
				break;
			case MessageSendAsyncTask.SENDING:
				// The task's MessageSendState appears at once; its later state changes only need a
				// redraw, as in the cases below.
				coll.add((MessageSendState) msg.obj);
				mAdapter.notifyDataSetChanged();
				mListView.setSelection(coll.size() - 1);
				break;
			case MessageSendAsyncTask.SEND_FAILED:
				// No break: after the toast this falls through, so the failed row is redrawn too.
				ToastUtil.show(MessagesContentActivity.this, "发送失败");
			case MessageSendAsyncTask.RESENDING:
			case MessageSendAsyncTask.SEND_SUCCEED:
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messagecontent);
		relationId = getIntent().getStringExtra("sendID");
		mName = getIntent().getStringExtra("name");
		type = getIntent().getStringExtra("type");
		// Current user id from shared preferences, or an empty string if none is stored.
		myUserId = Configmanage.getInstance().getSharedata(this).getString("userid", "");
		myUserName = UserInfo.getUserName(myUserId, this);
		new File(MESSAGE_TEMP_FILE_PATH).mkdirs();

		tvTitle = (TextView) findViewById(R.id.tv_top_title);
		pb = findViewById(R.id.message_chat_pb);
		findViewById(R.id.message_chat_back).setOnClickListener(this);
		View right = findViewById(R.id.message_chat_right);
		right.setOnClickListener(this);
		// The group-detail button appears only for group conversations.
		right.setVisibility("group".equals(type) ? View.VISIBLE : View.GONE);
		etSend = (EditText) findViewById(R.id.msg_send_edittext);
		btnMode = (Button) findViewById(R.id.msg_modeswitch_btn);
		btnSend = (Button) findViewById(R.id.msg_send_btn);
		btnSound = (Button) findViewById(R.id.msg_send_sound_btn);
		loAdd = findViewById(R.id.msg_add_lo);
		btnMode.setOnClickListener(this);
		btnSend.setOnClickListener(this);
		findViewById(R.id.msg_add_btn).setOnClickListener(this);
		findViewById(R.id.msg_add_image_btn).setOnClickListener(this);
		findViewById(R.id.msg_add_camera_btn).setOnClickListener(this);
		findViewById(R.id.msg_add_location_btn).setOnClickListener(this);
		btnSound.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction()) {
				case MotionEvent.ACTION_DOWN:
					startRecord();
					break;
				case MotionEvent.ACTION_MOVE:
					// The Y value is relative to the button, so a negative value means the finger
					// is above it, and the dialog switches to its cancel state.
					showRecordState(e.getY() < 0);
					break;
				case MotionEvent.ACTION_UP:
					// 手指上滑到按钮以外松开则取消
					stopRecord(e.getY() >= 0, e.getEventTime() - e.getDownTime());
					break;
				case MotionEvent.ACTION_CANCEL:
					// A cancelled gesture never sends.
					stopRecord(false, 0);
					break;
				}
				// Consuming every event keeps the later move and up events coming to this
				// listener.
				return true;
			}
		});

		coll = new ArrayList<MessageBean>();
		mAdapter = new DetailAdapter(this, coll, myUserId, relationId);
		mListView = (ListView) findViewById(R.id.msgcontent_listview);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int state) {
				// 滑到顶部时加载更早的消息
				if (state == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0 && !loading && !noMore
						&& coll.size() > 0 && coll.get(0).getId().length() > 0) {
					// The oldest loaded id is the paging cursor for the next older page; the
					// condition above skips it when that id is empty.
					load(coll.get(0).getId());
				}
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
			}
		});
		// An empty lastId asks for the newest page.
		load("");
	}

	/**
	 * Marks a load in flight, so scrolling cannot start a second one until the handler clears the
	 * flag on success or failure.
	 */
	private void load(String lastId) {
		loading = true;
		pb.setVisibility(View.VISIBLE);
		new LoadMessageAsyncTask(this, taskHandler).execute(myUserId, relationId, lastId, type);
	}

	private void loadNoRead() {
		// Unlike load, this neither sets loading nor shows the progress bar, so polling never
		// blocks history paging.
		new LoadMessageAsyncTask(this, taskHandler, true).execute(myUserId, relationId, "", type);
	}

	/**
	 * Linear scan over coll, used to drop polled messages that are already shown.
	 */
	private boolean hasId(String id) {
		for (MessageBean b : coll) {
			if (id.equals(b.getId()))
				return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.message_chat_back:
			finish();
			break;
		case R.id.message_chat_right:
			Intent it = new Intent(this, GroupChatDetailActivity.class);
			it.putExtra("id", relationId);
			it.putExtra("name", mName);
			startActivity(it);
			break;
		case R.id.msg_modeswitch_btn:
			// The edit box being visible means text mode is current. The click then switches to
			// voice mode, and the other way round, and the button label names the mode to switch
			// back to.
			boolean voice = etSend.getVisibility() == View.VISIBLE;
			etSend.setVisibility(voice ? View.GONE : View.VISIBLE);
			btnSend.setVisibility(voice ? View.GONE : View.VISIBLE);
			btnSound.setVisibility(voice ? View.VISIBLE : View.GONE);
			btnMode.setText(voice ? "键盘" : "语音");
			break;
		case R.id.msg_send_btn:
			String text = etSend.getText().toString();
			// Whitespace-only input is rejected, but non-empty text is sent untrimmed.
			if (text.trim().length() == 0) {
				ToastUtil.show(this, "请输入消息内容");
				break;
			}
			// The params are message type, body and attachment; a text message has an empty
			// attachment.
			send(new MessageSendAsyncTask(this, taskHandler), "content", text, "");
			etSend.setText("");
			break;
		case R.id.msg_add_btn:
			loAdd.setVisibility(loAdd.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			break;
		case R.id.msg_add_image_btn:
			// The album picker fills the shared Bimp.tempSelectBitmap, so it is emptied first to
			// avoid resending an earlier selection.
			Bimp.clear();
			startActivityForResult(new Intent(this, ImageFile.class), REQUEST_ALBUM);
			break;
		case R.id.msg_add_camera_btn:
			try {
				// Without EXTRA_OUTPUT the camera returns a small bitmap in the data extra, which
				// onActivityResult reads.
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
			} catch (ActivityNotFoundException e) {
				ToastUtil.show(this, "没有可用的相机");
			}
			break;
		case R.id.msg_add_location_btn:
			startActivityForResult(new Intent(this, SelectLocationActivity.class), REQUEST_LOCATION);
			break;
		}
	}

	private void send(MessageSendAsyncTask task, Object... params) {
		// init must run before execute so the task knows the sender, receiver and conversation
		// type.
		task.init(myUserId, myUserName, relationId, type);
		task.execute(params);
	}

	private void sendImage(Bitmap bm) {
		// A null bitmap, such as from a failed decode, is skipped without notice. Each image gets
		// a random file name in the scratch directory.
		if (bm != null)
			send(new ImageMessageSendAsyncTask(this, taskHandler, MESSAGE_TEMP_FILE_PATH, UUID.randomUUID() + ".jpg"), bm);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any returning picker closes the attachment panel.
		loAdd.setVisibility(View.GONE);
		// The album branch ignores resultCode, so whatever is in the selection gets sent.
		if (requestCode == REQUEST_ALBUM) {
			// 相册选中的图片在 Bimp 里，逐张发送
			for (ImageItem item : Bimp.tempSelectBitmap)
				sendImage(BitmapUtils.decodeBitmap(item.getImagePath(), 800));
			// Cleared after sending so this selection does not carry over into the next pick.
			Bimp.clear();
		} else if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && data != null) {
			sendImage((Bitmap) data.getExtras().get("data"));
		} else if (requestCode == REQUEST_LOCATION && resultCode == 0 && data != null) {
			// Sent only for result code 0 with data. desc becomes the body and the coordinates the
			// attachment; lat 31.2 and lng 121.5 give "31.2,121.5".
			send(new MessageSendAsyncTask(this, taskHandler), "location", data.getStringExtra("desc"),
					data.getDoubleExtra("lat", 0) + "," + data.getDoubleExtra("lng", 0));
		}
	}

	/** 按下录音按钮：录 AMR 到 RECORD_FILE，最长 MAX_SECONDS 秒 */
	private void startRecord() {
		File f = new File(MESSAGE_TEMP_FILE_PATH + RECORD_FILE);
		// Removes the previous recording so that a failed start cannot leave an old clip behind to
		// be sent.
		f.delete();
		mRecorder = new MediaRecorder();
		// Failures are only logged. The dialog still appears, and stopRecord later finds an empty
		// or missing file and reports the recording as failed.
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setMaxDuration(MAX_SECONDS * 1000);
			mRecorder.setOutputFile(f.getPath());
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The dialog stays up while the button is held; stopRecord dismisses it.
		mRecordDialog = new Dialog(this);
		mRecordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mRecordDialog.setContentView(R.layout.record_dialog);
		mRecordDialog.show();
		showRecordState(false);
	}

	private void showRecordState(boolean cancel) {
		// Guarded because the dialog is null whenever no recording is in progress.
		if (mRecordDialog == null)
			return;
		((ImageView) mRecordDialog.findViewById(R.id.record_dialog_img))
				.setImageResource(cancel ? R.drawable.record_cancel : R.drawable.record_animate_01);
		((TextView) mRecordDialog.findViewById(R.id.record_dialog_txt)).setText(cancel ? "松开手指，取消发送"
				: "手指上滑，取消发送");
	}

	private void stopRecord(boolean send, long ms) {
		// Makes repeat calls harmless; onDestroy calls this even when nothing is recording.
		if (mRecorder == null)
			return;
		mRecordDialog.dismiss();
		mRecordDialog = null;
		try {
			// stop throws if no valid audio was captured, for example on an immediate release. The
			// recorder is released either way.
			mRecorder.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mRecorder.release();
		mRecorder = null;
		if (!send)
			return;
		// The duration runs from press to release, and under one second counts as too short.
		if (ms < 1000) {
			ToastUtil.show(this, "录音时间太短");
			return;
		}
		byte[] bytes;
		try {
			bytes = Utils.getBytesFromFile(MESSAGE_TEMP_FILE_PATH + RECORD_FILE);
		} catch (Exception e) {
			bytes = new byte[0];
		}
		if (bytes.length == 0) {
			ToastUtil.show(this, "录音失败");
			return;
		}
		// The second param is the length in seconds as text, capped at MAX_SECONDS. A 4500 ms
		// press gives "4.5", and a 40000 ms press gives "30.0".
		send(new SoundMessageSendAsyncTask(this, taskHandler, MESSAGE_TEMP_FILE_PATH, UUID.randomUUID() + ".amr"), bytes,
				String.valueOf(Math.min(ms, MAX_SECONDS * 1000) / 1000f));
	}

	/**
	 * Retries a send from an existing state. Image and voice messages are rebuilt around their
	 * stored attachment file name, and anything else as a plain message. init(state) hands over
	 * that state instead of the sender details.
	 */
	public void resendMessage(MessageSendState state) {
		MessageSendAsyncTask task;
		if ("image".equals(state.getMsgType()))
			task = new ImageMessageSendAsyncTask(this, taskHandler, MESSAGE_TEMP_FILE_PATH, state.getAffix());
		else if ("sounds".equals(state.getMsgType()))
			task = new SoundMessageSendAsyncTask(this, taskHandler, MESSAGE_TEMP_FILE_PATH, state.getAffix());
		else
			task = new MessageSendAsyncTask(this, taskHandler);
		task.init(state);
		task.execute(state.getMsgType(), state.getMsg(), state.getAffix());
	}

	/** 播放语音；h 是气泡的动画 handler（0 停止，1 开始） */
	public void playMedia(String path, MediaPlayer.OnCompletionListener l, Handler h) {
		// Stops any clip already playing. The previous bubble's handler gets 0 to end its
		// animation, unless it is the same bubble being restarted.
		stopMedia(h);
		mPlayHandler = h;
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(path);
			mPlayer.setOnCompletionListener(l);
			mPlayer.prepare();
			mPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
			// On a playback error the bubble's animation is stopped at once.
			h.sendEmptyMessage(0);
		}
	}

	/**
	 * Passing null, as onDestroy does, always notifies the current bubble's handler when a player
	 * exists.
	 */
	private void stopMedia(Handler next) {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
			if (mPlayHandler != next)
				mPlayHandler.sendEmptyMessage(0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		tvTitle.setText(mName);
		// self and the heartbeat exist only while the screen is visible, so pushes and polling
		// never reach a paused screen.
		self = this;
		startHeartbeat();
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopHeartbeat();
		// Cleared after stopping the heartbeat, because stopHeartbeat reaches the timer through
		// self.
		self = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopMedia(null);
		// Releases a recorder still running if the screen is destroyed mid-press.
		stopRecord(false, 0);
	}

	/** 推送来的新消息属于当前会话时，取回未读消息 */
	static public void notify(String data) {
		// Does nothing when no chat is visible. data is a JSON object whose relationId must match
		// this conversation; malformed JSON is only logged.
		if (self != null) {
			try {
				if (self.relationId.equals(new JSONObject(data).getString("relationId")))
					self.loadNoRead();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/** 会话打开时每 10 秒取一次未读消息 */
	static public void startHeartbeat() {
		// At most one timer per instance. The first poll fires 10 s after start and then every 10
		// s. The timer thread only posts HEARTBEAT, so the load itself starts on the main thread.
		if (self != null && self.mTimer == null) {
			final Handler handler = self.taskHandler;
			self.mTimer = new Timer();
			self.mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.sendEmptyMessage(HEARTBEAT);
				}
			}, 10000L, 10000L);
		}
	}

	static public void stopHeartbeat() {
		// Cancelling and clearing the timer lets the next onResume start a fresh one.
		if (self != null && self.mTimer != null) {
			self.mTimer.cancel();
			self.mTimer = null;
		}
	}
}
