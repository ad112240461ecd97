/*
 * Mail compose screen: it reads the user id, host and orientation from shared preferences, and the
 * mail id, mode and intranet flag from the launching intent. It loads employee names in the
 * background for the recipient check. It then either prefills a signature or, when a mail id is
 * given, fetches that mail and fills the subject, recipients and quoted body for reply, forward or
 * edit. Sending runs SendEmailTask, which validates input on the UI thread before posting the
 * mail; on success the handler field dismisses the progress dialog and closes the screen.
 * progressDialog is shared by the load and send tasks, and the validation reads the list field
 * filled by the employee or address loaders.
 */
package com.evroto.xiaohei.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Toast;

import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.data.HttpDataManager;
import com.evroto.xiaohei.obj.EmployeesBean;
import com.evroto.xiaohei.obj.MailUser;
import com.evroto.xiaohei.ui.data.EmailAddressAdapter;
import com.evroto.xiaohei.ui.data.JsonDataFactory;
import com.evroto.xiaohei.view.AlertDialogEx;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewMailActivity extends Activity {

	private Button btn_send_email;

	private ProgressDialog progressDialog;

	private EditText newmail_subject;
	private MultiAutoCompleteTextView newmail_to;

	private EditText newmail_content;

	private Context mContext;

	/**
	 * Known recipients: filled by the employee loader in onCreate or replaced by GetJsonUserTask,
	 * and read by the send-time name check.
	 */
	private List<MailUser> list;

	private String host;

	private String userid;

	private int screen;

	private String _device;

	private String title;

	private String deviceModel;

	/**
	 * Created on the main thread, so background code can post what 1 with an error string in obj
	 * to have it shown in a dialog; other what values are ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String info = (String) msg.obj;
			switch (msg.what) {
			case 1:
				new AlertDialogEx.Builder(NewMailActivity.this).setTitle("错误")
						.setMessage(info)
						.setPositiveButton(R.string.ok, null, false).show();
				break;
			}
		}
	};

	private String content = "";
	private String to = "";
	private String subject = "";
	/**
	 * Sender; whether it contains '@' picks which recipient check SendEmailTask applies, and
	 * GetJsonUserTask matches list names against it.
	 */
	private String from = "";
	private SharedPreferences sharedata;
	private boolean intranet = false;

	private String mid = "";
	private String type = "";

	/**
	 * Sent after a successful send to close the progress dialog and leave the screen.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.mail_write);
		mContext = this;
		sharedata = Configmanage.getInstance().getSharedata(this);
		// A stored 1 forces portrait and 2 forces landscape; any other value leaves the
		// orientation unset.
		screen = sharedata.getInt("screen", 1);
		if (1 == screen) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (2 == screen) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		userid = sharedata.getString("userid", null);
		host = sharedata.getString("host", null);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// A non-empty mid later switches onCreate from a blank draft to loading that mail, and
		// type selects reply, forward or edit handling.
		if (bundle != null) {
			if (bundle.getString("mid") != null) {
				mid = bundle.getString("mid");
			}
			if (bundle.getString("type") != null) {
				type = bundle.getString("type");
			}
			intranet = bundle.getBoolean("intranet");
		}
		newmail_to= (MultiAutoCompleteTextView) this.findViewById(R.id.newmail_to);
		list=new ArrayList<MailUser>();
		// Loads employees sorted by fullAlpha off the main thread, then on the main thread turns
		// each into a MailUser whose name doubles as its keyword; until this finishes, the send
		// check sees an empty or partial list.
		new AsyncTask<Void, Void, List<EmployeesBean>>() {

			@Override
			protected void onPostExecute(List<EmployeesBean> result) {
				super.onPostExecute(result);
				for (EmployeesBean eb : result) {
					MailUser mailUser = new MailUser();
					mailUser.setName(eb.getName());
					mailUser.setUid(eb.getId());
					mailUser.setKeyword(eb.getName());
					list.add(mailUser);
				}
			}

			@Override
			protected List<EmployeesBean> doInBackground(Void... params) {
				List<EmployeesBean> mList = ContactActivity.getEmployees(
						mContext, "", "ORDER BY fullAlpha");
				return mList;
			}

		}.execute();
		newmail_subject = (EditText) this.findViewById(R.id.newmail_subject);
		
		newmail_content = (EditText) this.findViewById(R.id.newmail_content);

		btn_send_email = (Button) this.findViewById(R.id.btn_send_email);

		btn_send_email.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				new SendEmailTask().execute();
			}
		});
		deviceModel = android.os.Build.MODEL;
		boolean ispad = isTabletDevice();
		_device = "手机";
		if (ispad) {
			_device = "平板电脑";
		}
		title = this.getResources().getString(R.string.new_mail);
		// With a mail id, the form is filled by GetJsonMailContentTask; otherwise the bundle's to
		// value and a blank signature block are used, and focus goes to the body.
		if (!mid.equals("")) {
			new GetJsonMailContentTask().execute();
		} else {
			if (bundle != null) {
				newmail_to.setText(bundle.getString("to"));
			}
			newmail_content.setText("\n\n\n---------------------------------------------------\n发自Android" + _device + "("+deviceModel+"))：\n\n");
			newmail_content.requestFocus();
		}
		
		// Tapping the recipient field opens the contact picker, whose choice arrives in
		// onActivityResult.
		newmail_to.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(mContext, EmailSelectContactAcitvity.class);
				startActivityForResult(it, 0);
			}
		});
		
		
		TiTleBar tiTleBar = new TiTleBar(this, title);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Joins the picked recipients with commas, e.g. [A, B, C] gives "A,B,C", replacing
		// whatever the field held.
		if (data != null && data.getExtras() != null) {
			ArrayList<String> toList = data.getExtras().getStringArrayList("to");
			String tmp = "";
			for (int i =0;i<toList.size();i++) {
				if (i == toList.size() -1) {
					tmp += toList.get(i);
				}else {
					tmp += toList.get(i) + ",";
				}
			}
			newmail_to.setText(tmp);
		}
	}
	/**
	 * 发送邮件
	 * 
	 */
	private class SendEmailTask extends AsyncTask<Void, Void, String> {

		/**
		 * Set in onPreExecute, which runs on the UI thread before doInBackground, so it tells both
		 * later steps whether validation passed.
		 */
		private boolean isOK = false;

		@Override
		protected void onPreExecute() {
			content = newmail_content.getText().toString();
			to = newmail_to.getText().toString();
			subject = newmail_subject.getText().toString();
			if ("".equals(to)) {
				Toast.makeText(NewMailActivity.this, "收件人不能为空", Toast.LENGTH_SHORT)
						.show();
			} else {
				// Without '@' in the sender, each comma-separated recipient, with spaces removed,
				// must equal a loaded name; e.g. "Li, Wang" checks "Li" and "Wang" and stops at
				// the first miss.
				if (from.indexOf("@") == -1) {
					String[] listTo = to.replace(" ", "").split(",");
					for (String u : listTo) {
						boolean bFailed = true;
						for (MailUser user : list) {
							if (user.getName().equals(u)) {
								bFailed = false;
								break;
							}
						}
						if (bFailed) {
							Toast.makeText(NewMailActivity.this, "不存在用户["+u+"]", Toast.LENGTH_SHORT).show();
							return;
						}
					}
				} else if (from.indexOf("@") != -1) {
					if (to.indexOf("@") == -1) {
						Toast.makeText(NewMailActivity.this, "收件地址有误", Toast.LENGTH_SHORT)
								.show();
					}
					return;
				}
				// Only when the subject and body are both non-empty is isOK set and the progress
				// dialog shown.
				if ("".equals(subject)) {
					Toast.makeText(NewMailActivity.this, "主题不能为空",
							Toast.LENGTH_SHORT).show();
				} else if ("".equals(content)) {
					Toast.makeText(NewMailActivity.this, "内容不能为空",
							Toast.LENGTH_SHORT).show();
				} else {
					isOK = true;
					progressDialog = ProgressDialog.show(NewMailActivity.this,
							null, "正在发送...", true, false);
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A failed check makes doInBackground return null, so the result is parsed only when
			// isOK is true.
			if (isOK) {
				progressDialog.dismiss();
				try {
					JSONObject jobj = new JSONObject(result);
					if (jobj.has("code")) {
						// Code -1 shows the server's desc, and any other code counts as success
						// and closes the screen through handler; a reply without a code only
						// dismisses the dialog.
						if (jobj.getString("code").equals("-1")) {
							String desc = jobj.getString("desc");
							Toast.makeText(NewMailActivity.this, desc, Toast.LENGTH_SHORT).show();
						} else {
							progressDialog.dismiss();
							Toast.makeText(NewMailActivity.this, "发送成功",
									Toast.LENGTH_SHORT).show();
							handler.sendEmptyMessage(0);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(NewMailActivity.this, "发送失败!",
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			// nothing is sent when the input check failed
			if (!isOK) {
				return null;
			}
			String rs = JsonDataFactory.getInstance().sendMail(NewMailActivity.this, content, to,
					subject, from);
			return rs;
		}

	}
	/**
	 * Starts the address list fetch 500 ms later through the main-thread handler.
	 */
	public void loadListAddress(){
		mHandler.postDelayed(new Runnable() {
			
			public void run() {
				new GetJsonUserTask().execute();
			}
		}, 500L);
	}
	/**
	 * Requests the address list for host and userid and replaces list with the parsed name, uid
	 * and keyword entries. When intranet is set, it attaches an adapter with threshold 0 and a
	 * comma tokenizer so suggestions work for each recipient.
	 */
	private class GetJsonUserTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			return HttpDataManager.listAddress(mContext, host, userid, "1");
		}

		@Override
		protected void onPostExecute(String user) {
			super.onPostExecute(user);
			// An empty reply keeps the current list; a parse error keeps the entries added before
			// it.
			if (!user.equals("")) {
				try {
					list = new ArrayList<MailUser>();
					JSONArray array = new JSONArray(user);
					for (int i = 0; i < array.length(); i++) {
						JSONObject job = array.getJSONObject(i);
						MailUser mu = new MailUser();
						String name = job.getString("name");
						String uid = job.getString("uid");
						String keyword = job.getString("keyword");
						mu.setName(name);
						mu.setUid(uid);
						mu.setKeyword(keyword);
						list.add(mu);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (list != null) {
				String users = "";
				if (!from.equals("")) {
					for (int i = 0; i < list.size(); i++) {
						MailUser muser = list.get(i);
						if (from.indexOf(muser.getName()) != -1) {
							if (users.equals("")) {
								users = muser.getName();
							} else {
								users += "," + muser.getName();
							}
						}
					}
				}
				if (intranet) {
					EmailAddressAdapter email = new EmailAddressAdapter(
							NewMailActivity.this, list, 10);
					newmail_to.setThreshold(0);
					newmail_to.setAdapter(email);
					newmail_to
							.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
				}
			}
		}

	}
	/**
	 * Returns true only on API 11 and above when the configuration reports at least a large screen
	 * layout, calling isLayoutSizeAtLeast through reflection; any failure leaves it false.
	 */
	private boolean isTabletDevice() {
		boolean isTablet = false;
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			// only when >=api 11 can exec.
			android.content.res.Configuration con = getResources()
					.getConfiguration();
			try {
				// when:screenLayout is at least
				// "SCREENLAYOUT_SIZE_LARGE",it`s
				// a tablet
				Method mIsLayoutSizeAtLeast = con.getClass().getMethod(
						"isLayoutSizeAtLeast", int.class);
				Boolean r = (Boolean) mIsLayoutSizeAtLeast.invoke(con, android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE);
				isTablet = r;
			} catch (Exception x) {
				// give a default value of the layout size
				x.printStackTrace();
			}
		}
		return isTablet;
	}
	
	/**
	 * Shows a loading dialog, fetches the mail given by mid in the background, and fills the form
	 * by type on the main thread.
	 */
	public class GetJsonMailContentTask extends
			AsyncTask<String, String, JSONObject> {

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(NewMailActivity.this, null,
					"加载中...", true, false);
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jobj = null;
			try {
				jobj = JsonDataFactory.getInstance().getMailContent(
						NewMailActivity.this, mid);
			} catch (Exception e) {
				// The failure is reported through mHandler because this runs off the main thread;
				// the null result then makes onPostExecute throw on result.get, which lands in its
				// own error dialog.
				e.printStackTrace();
				Message msg = new Message();
				msg.obj = e.getMessage();
				msg.what = 1;
				mHandler.sendMessage(msg);
			}
			return jobj;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			try {
				// reply prefixes the subject and addresses the original sender; forward and
				// forwardIn only prefix the subject; edit copies the subject and recipients
				// unchanged; other types leave both fields as they are.
				if (type.equals("reply")) {
					title = "回复邮件";
					newmail_subject.setText("回复：" + result.get("subject"));
					newmail_to.setText("" + result.get("from"));
				} else if (type.equals("forward")||type.equals("forwardIn")) {
					title = "转发邮件";
					newmail_subject.setText("转发：" + result.get("subject"));
				} else if (type.equals("edit")) {
					title = "编辑";
					newmail_subject.setText(result.get("subject") + "");
					newmail_to.setText(""+result.get("to"));
				}
				// Rebuilt because title may have changed above.
				new TiTleBar(NewMailActivity.this, title);
				String mailHtml = (result.get("content") + "");
				String mailHtmlNoScript = mailHtml;
				// Removes only the first script block: 9 is the length of "</script>", so
				// "a<script>x</script>b" becomes "ab".
				if (mailHtml.indexOf("<script") != -1
						&& mailHtml.indexOf("</script>") != -1) {
					mailHtmlNoScript = mailHtml.substring(0, mailHtml.indexOf("<script"))
							+ mailHtml.substring(
									mailHtml.indexOf("</script>") + 9,
									mailHtml.length());
				}
				newmail_content.setText("\n " + "发自Android" + _device + "(" + deviceModel +")：\n\n "
						+ Html.fromHtml(mailHtmlNoScript));
			} catch (Exception e) {
				e.printStackTrace();
				new AlertDialog.Builder(NewMailActivity.this).setTitle("错误")
						.setMessage(e.getMessage())
						.setPositiveButton(R.string.ok, null).show();
			}
			// Reached on both the success and error paths, so the loading dialog always closes.
			progressDialog.dismiss();
		}

	}
}
