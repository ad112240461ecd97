/*
 * Lists a task's or a meeting's attachments and downloads them into a local folder. onCreate picks
 * the bean and the local folder from the "flag" extra. It turns the ';'-separated affix string
 * into JSON rows, with progress 100 or 0 depending on whether the file already exists, and shows
 * them through MyItemsAttAdapter. DownFile updates a row's progress or error from handler
 * messages, and the back button returns the row count to the caller.
 */
package com.evroto.xiaohei.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.obj.ItemsBean;
import com.evroto.xiaohei.obj.MeetingBean;
import com.evroto.xiaohei.ui.data.MyItemsAttAdapter;
import com.evroto.xiaohei.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentActivity extends Activity {
	private ListView listview;
	private MyItemsAttAdapter adapterAtt;
	private ItemsBean itemBean;
	private MeetingBean meetingBean;
	private String[] affix;
	private String locPath;
	private String flag;
	private boolean isMyItems = false;

	private Handler toastHandler = new Handler() {
		public void handleMessage(Message msg) {
			Toast.makeText(AttachmentActivity.this, "" + msg.obj,
					Toast.LENGTH_SHORT).show();
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(getWindow().FEATURE_NO_TITLE);
		setContentView(R.layout.activity_attachment);
		View.OnClickListener clLeft = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = getIntent();
				intent.putExtra("attachment_count", listview.getCount());
				// The caller gets the row count under "attachment_count", with
				// ATTACHMENT_REQUESTCODE passed as the result code.
				setResult(AppConstant.RequestCode.ATTACHMENT_REQUESTCODE,
						intent);
				AttachmentActivity.this.finish();
			}
		};
		// 标题栏构造
		@SuppressWarnings("unused")
		TiTleBar titleBar = new TiTleBar(this, "附件",
				R.drawable.btn_back, clLeft, 0, null);
		Intent intent = getIntent();
		// Requires extras with a non-null "flag"; any value other than "task" is treated as a
		// meeting.
		flag = intent.getExtras().getString("flag");
		if (flag.equals("task")) {
			itemBean = (ItemsBean) intent.getExtras().getSerializable("bean");
			affix = itemBean.getAffix().split(";");
			locPath = Environment.getExternalStorageDirectory()
					+ "/EVROTO/affix/OATask/";
		} else {
			meetingBean = (MeetingBean) intent.getExtras().getSerializable(
					"bean");
			affix = meetingBean.getAffix().split(";");
			locPath = Environment.getExternalStorageDirectory()
					+ "/EVROTO/affix/OAMeeting/";
		}
		JSONArray jarr = new JSONArray();
		// Empty pieces are skipped, e.g. "a.doc;;b.pdf" gives two rows.
		for (String name : affix) {
			if (!"".equals(name)) {
				try {
					JSONObject j = new JSONObject();
					File file = new File(locPath + name);
					// Files already present under locPath start at progress 100, others at 0.
					if (file.exists()) {
						j.put("progress", 100);
					} else {
						j.put("progress", 0);
					}
					j.put("name", name);
					j.put("filePath", locPath + name);
					jarr.put(j);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		listview = (ListView) findViewById(R.id.attachment_activity_lv_attachment);
		View viewEmpty = findViewById(R.id.attachment_activity_lo_no_data);
		adapterAtt = new MyItemsAttAdapter(this, jarr);
		listview.setAdapter(adapterAtt);
		adapterAtt.notifyDataSetChanged();
		listview.setEmptyView(viewEmpty);

		Button btnAddAttachment = (Button) findViewById(R.id.attachment_activity_btn_add_attachment);

		btnAddAttachment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(AttachmentActivity.this, "没有接口",
						Toast.LENGTH_SHORT).show();

			}
		});

	}

	/**
	 * 下载文件
	 * 
	 * @param pos
	 *            需要下载附件的postion
	 */
	public void DownFile(final int pos) {
		// Created on the calling thread, so DownFile must run on a thread with a Looper, normally
		// the main thread. A non-negative what writes arg1 into the row's progress; a negative
		// what sets err to -1, resets progress to 0 and shows a toast.
		Handler fileHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what >= 0) {
					try {
						JSONObject item = (JSONObject) adapterAtt.getItem(pos);
						item.put("progress", msg.arg1);
						adapterAtt.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					try {
						JSONObject item = (JSONObject) adapterAtt.getItem(pos);
						item.put("err", -1).put("progress", 0);
						adapterAtt.notifyDataSetChanged();
						Toast.makeText(
								AttachmentActivity.this,
								"下载文件[" + item.getString("name") + "]失败",
								Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				super.handleMessage(msg);
			}
		};

		try {

			String fileName = ((JSONObject) adapterAtt.getItem(pos))
					.getString("name");
			// A name that resolves outside locPath, such as "../OAMeeting/x.doc", is reported as a
			// failure and nothing is downloaded.
			if (!isInsideDir(locPath, new File(locPath + fileName))) {
				Message msg = new Message();
				msg.what = -1;
				fileHandler.sendMessage(msg);
				return;
			}
			// The name is URL-encoded as UTF-8, and the server folder chosen by flag is appended
			// after "path=".
			String urlPath = Configmanage.getInstance().getHost()
					+ "/ReadFile?mobile=true&tempFile=path&fileName="
					+ URLEncoder.encode(fileName, "UTF8")
					+ "&path=";
			if (flag.equals("task")) {
				urlPath = urlPath + "/affix/OATask/";
			} else {
				urlPath = urlPath + "/affix/OAMeeting/";
			}

			FileUtils.DownFile(fileHandler, urlPath, locPath + fileName);
		} catch (Exception e) {
			// Any exception, including encoding or path resolution errors, is reported through the
			// same failure message.
			e.printStackTrace();
			Message msg = new Message();
			msg.what = -1;
			fileHandler.sendMessage(msg);
		}
	}

	/**
	 * Both paths are canonicalized, which resolves ".." and symbolic links. A separator is
	 * appended to the base so only entries below dir pass; dir itself and a sibling such as
	 * "OATask2" do not.
	 */
	private boolean isInsideDir(String dir, File file) throws IOException {
		String base = new File(dir).getCanonicalPath();
		String target = file.getCanonicalPath();
		return target.startsWith(base + File.separator);
	}

}
