/*
 * Shows a mail list, or one mail's detail with downloadable attachments, inside a ViewFlipper.
 * onCreate reads the intent extras. With a non-empty refid it fetches that one mail through
 * GetMailInfoTask; otherwise ListDataTask loads the list using the bid and fid pairs in keylist.
 * Tapping an attachment starts DownFile on a worker thread, which reports back through fileHandler
 * messages. fileHandler writes each item's "progress" (and "err" on failure) into the adapter's
 * JSONObjects, and the click listener reads those fields to decide whether to download, retry or
 * open.
 */
package com.evroto.xiaohei.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.ui.data.JsonDataFactory;
import com.evroto.xiaohei.ui.data.MailAttAdapter;
import com.evroto.xiaohei.utils.DateUtils;
import com.evroto.xiaohei.utils.FileUtils;
import com.evroto.xiaohei.view.xlistview.XListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailContentActivity extends Activity implements XListView.IXListViewListener {

	/**
	 * Preferences from Configmanage; only the "screen" value is read here.
	 */
	private SharedPreferences sharedata;
	/**
	 * True shows the compact header (layout_hide) and false the expanded one (layout_show); every
	 * click on the four toggle views flips it and initDetail applies it.
	 */
	private boolean bHide = true;
	/**
	 * Taken from the "intranet" extra and passed on to NewMailActivity.
	 */
	private  boolean intranet = false;
	/**
	 * 1 forces portrait and 2 forces landscape; any other value leaves the orientation alone, and
	 * a missing key defaults to 1.
	 */
	private int screen;
	/**
	 * ListDataTask replaces it and LoadMoreListDataTask appends to it; onLoadMore reads the "id"
	 * of its last row.
	 */
	private List<Map<String, Object>> mailList;
	/**
	 * Holds the bid and fid pairs added in onCreate and is sent with every first-page load;
	 * onLoadMore copies it so that lastmid is never added here.
	 */
	private List<NameValuePair> keylist = new ArrayList<NameValuePair>();
	/**
	 * When non-empty, the activity opens straight onto one mail, and back closes the activity
	 * instead of flipping to the list.
	 */
	String refid="";
	private String selectmail_id ="";
 	/**
 	 * Assigned in GetMailInfoTask.doInBackground and read in its onPostExecute; it stays null if
 	 * the fetch throws.
 	 */
 	private JSONObject mailinfojobj = null;
 
    /**
     * onRefresh sets this to false, and only GetNewListDataTask.onPreExecute reads it.
     */
    private boolean showdialog = true;   
 
	/**
	 * Shared by all tasks; each onPreExecute that shows a dialog overwrites the previous
	 * reference.
	 */
	private ProgressDialog progressDialog;

	  private LinearLayout layout_detail;
	   

    private LinearLayout layout_detail_head;    
    private LinearLayout layout_hide; 
    private LinearLayout layout_show; 
   private TextView tv_from_show,tv_from_hide,tv_time_show,tv_time_hide;
   private  TextView tv_subject;
 
    private TextView tv_cc,tv_to,tv_att_label;
    private RelativeLayout layout_back_detail,layout_menu,layout_cc;
    private Button btn_show,btn_hide,btn_reply,btn_forward;
    private WebView wv_content;
    private ListView lv_att;
    private MailAttAdapter adapterAtt;
    private TextView tv_title, tv_note; 
	private XListView mailcontent_listview;
	public static int mailCount = 0;
	private String LAG = "MainContentActivity.this";
	 /**
	  * Sent as the "bid" and "fid" request parameters; a missing extra gives a pair with a null
	  * value.
	  */
	 private String bid,fid;
	 private String backflag="";
	private String TAG ="MailContent";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or requesting the window feature throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mailcontent);
		sharedata = Configmanage.getInstance().getSharedata(this);
		sharedata = Configmanage.getInstance().getSharedata(this);
		screen = sharedata.getInt("screen", 1);
		if (1 == screen) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (2 == screen) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		Intent mintent = getIntent();
		// Starts as "" so it is non-null without extras, but getString can still set it to null
		// when the key is absent, hence the null checks later on.
		refid = "";
		Bundle bundle = mintent.getExtras();
		if (bundle != null) {
			refid = bundle.getString("refid");
			bid = bundle.getString("bid");
			fid = bundle.getString("fid");
			intranet = bundle.getBoolean("intranet");
			bundle.getString("title");
			
			backflag = bundle.getString("backflag");
			 
		}

		layout_menu = (RelativeLayout) findViewById(R.id.layout_bottom);
		tv_note = (TextView) findViewById(R.id.note);
		tv_title = (TextView) findViewById(R.id.tv_top_title);
		mailcontent_listview = (XListView) findViewById(R.id.mailcontent_listview);
		// Back sends the ACTION_UPDATE_DATE broadcast and then finishes; the right button opens
		// NewMailActivity with the intranet flag.
		new TiTleBar(this, "我的邮件", R.drawable.btn_back, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent it = new Intent("com.evroto.erp.activity.ACTION_UPDATE_DATE");
						sendBroadcast(it);
					
						finish();
					}

				}, R.drawable.btn_edit, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MailContentActivity.this,
								NewMailActivity.class);
						intent.putExtra("intranet", intranet);
						startActivity(intent);
					}

				});
		
		
		Intent intent = new Intent();
	 	// Unless something sets another result later, a caller that used startActivityForResult
	 	// receives RESULT_CANCELED.
	 	setResult(Activity.RESULT_CANCELED,intent);

		 NameValuePair keyvaluepair2 = new BasicNameValuePair("bid", bid);
	      NameValuePair keyvaluepair3 = new BasicNameValuePair("fid", fid);

		keylist.add(keyvaluepair2);
		keylist.add(keyvaluepair3);

		 layout_detail = (LinearLayout)findViewById(R.id.page_detail);
		
		    // The header is inflated without a parent and added as the attachment list's header,
		    // so the subject, addresses and body WebView scroll together with the attachments.
		    layout_detail_head = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.mail_detail_head, null);
		    tv_att_label = (TextView)layout_detail_head.findViewById(R.id.tv_att_label);
		    lv_att= (ListView)layout_detail.findViewById(R.id.lv_att);
		  
		    // Adds the header before any adapter is set, which older ListView versions require;
		    // the header takes position 0, so item n sits at adapter index n-1.
		    lv_att.addHeaderView(layout_detail_head);
		    lv_att.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> paramAdapterView, View paramView,
						final int paramInt, long paramLong) {
					// Position 0 is the header view, not an attachment.
					if (paramInt < 1) {
						return;
					}
					JSONObject item = (JSONObject)adapterAtt.getItem(paramInt-1);
					try {
						final String path = item.getString("path");
						final String name = item.getString("name");
						// A progress of 0 means not downloaded and 100 means saved; any other
						// value means a download is running or has failed (marked by "err").
						int progress = item.getInt("progress");
						if(progress==0){
							// fileHandler opens a finished file by itself only while this count is
							// exactly 1. With two downloads started the count is 2, so neither
							// opens automatically.
							mClickCount++;
							 // DownFile does network and file I/O, so it runs off the UI thread
							 // and reports only through fileHandler.
							 Thread thread = new Thread(){
								 public void run() {
									 DownFile(path,name,paramInt-1);
								 };
							 }; 
							thread.start();
						} else if(progress==100){
							mClickCount = 0;
							String sdPath = Environment.getExternalStorageDirectory()+"/moffice/mailAtt/";
							String savePath =sdPath+name;
							File file= new File(savePath);  
							try {
								// The canonical path check rejects names such as "../x" that would
								// resolve outside the attachment folder.
								if (!isInsideDir(sdPath, file)) {
									throw new IOException("Invalid attachment name");
								}
								FileUtils.openFile(MailContentActivity.this, file);
							} catch (Exception e) {
								e.printStackTrace();
								Message msg = new Message();
								msg.what = 0;
								msg.obj ="无法打开["+name+"]";
								UIHandler.sendMessage(msg);
							}
							
							
						} else {
							// Restarts only items that fileHandler marked with err -1, removing
							// the mark first. A tap on a download still in progress does nothing,
							// so no second parallel download starts.
							if(item.has("err") && item.getInt("err")<0){
								item.remove("err");
								   Thread thread = new Thread(){
									    public void run() {
											 DownFile(path,name,paramInt-1);
								        };
							        };
								thread.start();
								
								 
							}
							
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		    layout_show = (LinearLayout)layout_detail_head.findViewById(R.id.layout_head_show);
		    layout_hide = (LinearLayout)layout_detail_head.findViewById(R.id.layout_head_hide);
		    
		    tv_subject = (TextView)layout_detail_head.findViewById(R.id.tv_subject);
		    
		    tv_from_show = (TextView)layout_detail_head.findViewById(R.id.tv_from_show);
		    tv_from_hide = (TextView)layout_detail_head.findViewById(R.id.tv_from_hide);
		    tv_time_show = (TextView)layout_detail_head.findViewById(R.id.tv_time_show); 
		    tv_time_hide = (TextView)layout_detail_head.findViewById(R.id.tv_time);
		    tv_to = (TextView)layout_detail_head.findViewById(R.id.tv_to);
		    layout_cc = (RelativeLayout)layout_detail_head.findViewById(R.id.layout_cc);
		    tv_cc = (TextView)layout_detail_head.findViewById(R.id.tv_cc);
		    wv_content =	(WebView)layout_detail_head.findViewById(R.id.wv_content);
	 
		    layout_back_detail = (RelativeLayout)layout_detail.findViewById(R.id.layout_back);
		    // Without refid the detail page was reached from the list, so back flips to the
		    // previous page; with refid there is no list to return to, so the activity finishes.
		    View.OnClickListener clContentBack =   new View.OnClickListener() {
		    	 
				@Override
				public void onClick(View v) {
					if(refid ==null ||"".equals(refid)){
					 	ViewFlipper vf = (ViewFlipper)findViewById(R.id.viewFlipper1);
					 	vf.showPrevious();
					} else{
		        		 finish();
		        	 }
					
				}
			};
			layout_back_detail.setOnClickListener(clContentBack); 
			
			btn_show = (Button)layout_detail_head.findViewById(R.id.btn_show);
			btn_hide = (Button)layout_detail_head.findViewById(R.id.btn_hide);
			 
			View.OnClickListener clShow = new View.OnClickListener() {
				
				@Override
				public void onClick(View paramView) {
					bHide = !bHide;
					initDetail();
					
				}
			};
			btn_show.setOnClickListener(clShow);
			btn_hide.setOnClickListener(clShow);
			layout_show.setOnClickListener(clShow);
			layout_hide.setOnClickListener(clShow);
			
		 	// Applies the initial compact state (bHide true) before any data arrives.
		 	initDetail();	 

		 if(refid !=null && !"".equals(refid)){
			 selectmail_id = refid;
			 // The detail page stays hidden while the single mail is fetched.
			 layout_detail.setVisibility(View.GONE);
			  new GetMailInfoTask().execute("");
		 } else{
		  new ListDataTask().execute("");		 }
		
		
	 
	}
	/**
	 * Shows exactly one of the two header layouts according to bHide, then moves focus to the
	 * subject view.
	 */
	private void initDetail() {
		if(bHide){
			layout_hide.setVisibility(View.VISIBLE);
			layout_show.setVisibility(View.GONE);
		} else{
			layout_hide.setVisibility(View.GONE);
			layout_show.setVisibility(View.VISIBLE);
		}
		
		tv_subject.setFocusable(true);
		tv_subject.setFocusableInTouchMode(true);
		tv_subject.requestFocus();
		tv_subject.requestFocusFromTouch();
		
		 
	}
	/**
	 * Stops both XListView spinners and stamps the refresh time; every list task calls it in
	 * onPostExecute.
	 */
	private void onLoad() {
		mailcontent_listview.stopRefresh();
		mailcontent_listview.stopLoadMore();
		mailcontent_listview.setRefreshTime(DateUtils.formatDate(new Date()));
	}

	@Override
	public void onRefresh() {
		showdialog = false;

		// Reloads the first page with keylist only, so mailList is replaced rather than appended
		// to.
		new ListDataTask().execute("");

	}

	@Override
	public void onLoadMore() {

		// A fresh list is used so the lastmid pair goes only into this request and keylist stays
		// at bid and fid.
		List<NameValuePair> newkeylist = new ArrayList<NameValuePair>();
		newkeylist.addAll(keylist);
		// The XListView listener is registered only after ListDataTask has assigned mailList, so
		// mailList is non-null here; an empty list sends no lastmid.
		if (mailList.size() > 0) {
			// Sends the id of the last loaded row; for rows with ids 10 down to 1 the request
			// carries lastmid "1".
			Map<String, Object> m = mailList.get(mailList.size() - 1);
			String lastmid = "" + m.get("id");
			NameValuePair keyvaluepair4 = new BasicNameValuePair("lastmid",
					lastmid);
			newkeylist.add(keyvaluepair4);
		}
		new LoadMoreListDataTask().execute(newkeylist);

	}
	/**
	 * Runs on a worker thread. Its messages use what -1 for failure and what 0 for progress, with
	 * arg1 the adapter index, arg2 the percent and obj the save path.
	 */
	public void DownFile(String path,String fileName,int pos) {
		String sdPath = Environment.getExternalStorageDirectory()+"/moffice/mailAtt/";
		String savePath =sdPath+fileName;
		File file= new File(savePath);
		if (!isInsideDir(sdPath, file)) {
			Message msg = new Message();
			msg.what = -1;
			msg.arg1 = pos;
			fileHandler.sendMessage(msg);
			return;
		}
		// Any earlier copy is deleted so the new download starts from an empty file.
		if (file.exists()) file.delete();
		try {
			String encodedUrl = path.substring(0, path.lastIndexOf("=") + 1)
					+ URLEncoder.encode(path.substring(path.lastIndexOf("=") + 1), "UTF8");
			URL m_Url = new URL(encodedUrl);
			URLConnection conn = m_Url.openConnection();
			if(conn.getReadTimeout() == 3) {
				Log.d(TAG,"三次读文件["+fileName+"]超时");
				Message msg = new Message();
				msg.what = -1;
				msg.arg1 = pos;
				fileHandler.sendMessage(msg);
			}else {
				InputStream ips = conn.getInputStream();
				if(!file.getParentFile().exists()) file.getParentFile().mkdirs();
				if(!file.exists())	file.createNewFile();
				FileOutputStream ops = new FileOutputStream(savePath);
				byte[] buff = new byte[4096];
				// getContentLength gives -1 when the server sends no length.
				int nRead,fileLen = conn.getContentLength(),downLen = 0;
				// An initial 0 percent message lets the row show the download as started.
				Message msg = new Message();
				msg.what = 0;
				msg.arg1= pos;
				msg.arg2 = 0;
				fileHandler.sendMessage(msg);
				// read returns -1 at end of stream, which ends the loop.
				while ((nRead = ips.read(buff)) >= 0 && nRead != -1) {
					downLen += nRead;
					ops.write(buff, 0, nRead);
					msg = new Message();
					msg.what = 0;
					msg.arg1= pos;
					// With an unknown length, 1 is reported so the row leaves state 0 without
					// reaching 100.
					if(-1 == fileLen) 
						msg.arg2 = 1;
					else 
						msg.arg2 = downLen*100/fileLen;
					msg.obj =  savePath ;
					fileHandler.sendMessage(msg);
				}
				// The final 100 message marks the item finished and can trigger the automatic open
				// in fileHandler.
				msg = new Message();
				msg.what =0;
				msg.arg1 = pos;
				msg.arg2 =100;
				msg.obj = savePath;
				fileHandler.sendMessage(msg);
			}
		}catch (Exception e) {
			// Any failure reports what -1, which leads fileHandler to set err -1 and enable a
			// retry, and the partly written file is removed.
			Message msg = new Message();
			msg.what = -1;
			msg.arg1 = pos;
			fileHandler.sendMessage(msg);
			if (file.exists()) file.delete();
			e.printStackTrace();
		}

	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The appended separator keeps a sibling such
	 * as "/sd/moffice/mailAttX" from matching the base "/sd/moffice/mailAtt/". A resolution error
	 * counts as outside.
	 */
	private static boolean isInsideDir(String dir, File file) {
		try {
			String base = new File(dir).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
 
		/**
		 * Created with the activity on the main thread, so worker threads can post toast text
		 * here.
		 */
		private Handler UIHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				Toast.makeText(MailContentActivity.this, msg.obj + "", Toast.LENGTH_SHORT).show();
				super.handleMessage(msg);
			};
		};

		/**
		 * Runs on the main thread, so it is the only place download results touch the adapter.
		 * Progress updates the item's "progress"; failure sets "err" to -1, which the click
		 * listener uses to allow a retry.
		 */
		private Handler fileHandler =  new Handler() {
			public void handleMessage(android.os.Message msg) {
			 	if(msg.what>=0 ){ 
			 		try {
			 			JSONObject item = (JSONObject)adapterAtt.getItem(msg.arg1);
			 			item.put("progress", msg.arg2);
						adapterAtt.notifyDataSetChanged();
						// Opens the file only when the download is complete and exactly one tap is
						// pending, then clears the count.
						if(100 == msg.arg2 && mClickCount==1){
						 
							File file= new File((String)msg.obj);
						  
							FileUtils.openFile(MailContentActivity.this, file);
							mClickCount = 0;
						}
						 
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			 	else{
			 		try {
			 			JSONObject item = (JSONObject)adapterAtt.getItem(msg.arg1);
			 			item.put("err", -1);
			 			adapterAtt.notifyDataSetChanged();
			 			Toast.makeText(MailContentActivity.this, "下载文件["+item.getString("name")+"]失败", Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
			  	} 
			 	super.handleMessage(msg);
			};
		};
	
	

	/**
	 * Counts taps that started downloads since the last open; fileHandler and the open branch
	 * reset it to 0.
	 */
	private int mClickCount = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// On the detail page without refid, back flips to the list and consumes the key. Otherwise
		// the activity finishes, broadcasts ACTION_UPDATE_DATE, and still passes the key to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
        	ViewFlipper vf = (ViewFlipper)findViewById(R.id.viewFlipper1);
        	 if(vf.getCurrentView().getId()==R.id.page_detail){
        		 if(refid ==null ||"".equals(refid)){
 					vf.showPrevious();
 					return true;
        		 }
        	 }
        	finish();
	        Intent it = new Intent("com.evroto.erp.activity.ACTION_UPDATE_DATE");
	        sendBroadcast(it);
       	
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Fetches one more page and appends it to mailList. It returns only the new rows, so an empty
	 * result means no more data and the footer is hidden.
	 */
	class LoadMoreListDataTask extends
			AsyncTask<List<NameValuePair>, Void, List<Map<String, Object>>> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected List<Map<String, Object>> doInBackground(
				List<NameValuePair>... formparams) {

			List<Map<String, Object>> morelist = new ArrayList<Map<String, Object>>();

			try {
				morelist = JsonDataFactory.getInstance().getData(
						MailContentActivity.this, "listMail", formparams[0]);
				// New rows are appended to mailList in the background, so the next onLoadMore
				// takes lastmid from the newest page.
				if (morelist.size() != 0) {
					mailList.addAll(morelist);

				}
			} catch (JSONException e) {

			}
			return morelist;

		}

		@Override
		protected void onPostExecute(List<Map<String, Object>> result) {

			onLoad();
			// An empty page, including one lost to a JSONException, hides the footer and stops
			// further load-more requests.
			if(result.size()>0){
				Toast.makeText(MailContentActivity.this, "更新成功.", Toast.LENGTH_SHORT).show();
				mailcontent_listview.showFooter();
	 					}else{
	 						Toast.makeText(MailContentActivity.this, "无新数据.", Toast.LENGTH_SHORT).show();
	 						mailcontent_listview.hideFooter();
	 					}

		}

	}

	class GetNewListDataTask extends
			AsyncTask<List<NameValuePair>, Void, List<Map<String, Object>>> {

		@Override
		protected void onPreExecute() {
			// The dialog appears only while showdialog is true, so after onRefresh this task loads
			// without one.
			if (showdialog) {
				progressDialog = ProgressDialog.show(MailContentActivity.this, null,
						"加载中...", true, false);
			}

		}

		@Override
		protected List<Map<String, Object>> doInBackground(
				List<NameValuePair>... formparams) {

			try {
				List<Map<String, Object>> datalist = JsonDataFactory.getInstance().getData(
						MailContentActivity.this, "listMail", formparams[0]);
				// The list is refilled in place, so existing holders of mailList keep the same
				// instance.
				if (mailList != null) {
					mailList.clear();
				} else {
					mailList = new ArrayList<Map<String, Object>>();
				}

				mailList.addAll(datalist);

			} catch (JSONException e) {

			}

			return mailList;

		}

		@Override
		protected void onPostExecute(List<Map<String, Object>> result) {

			super.onPostExecute(result);
			layout_menu.setVisibility(View.GONE);
			onLoad();
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

		 
				Toast.makeText(MailContentActivity.this, "更新成功.", Toast.LENGTH_SHORT).show();
			 
		}

	}
 

	/**
	 * Fetches the mail named by selectmail_id, then fills the detail header, the attachment list
	 * and the WebView body. onPostExecute reads mailinfojobj, not its result argument.
	 */
	private class GetMailInfoTask extends AsyncTask<String, Void, List<Map<String, Object>>> {
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(MailContentActivity.this, null,
					"加载中...", true, false);  
		}

		@Override
		protected List<Map<String, Object>> doInBackground(String... params) {
	 
			try {
				mailinfojobj = JsonDataFactory.getInstance().getMailContent(MailContentActivity.this, selectmail_id); 
				System.out.println(mailinfojobj.toString());
			} catch (Exception e) {
				e.printStackTrace();
				// A fetch failure shows its toast through UIHandler; mailinfojobj stays null, so
				// onPostExecute then fails and lands in its catch block.
				Message msg = new Message();
				msg.what = 0;
				msg.obj = "无法获取邮件信息";
				UIHandler.sendMessage(msg);
			} 
			return mailList;
		}

		@Override
		protected void onPostExecute(List<Map<String, Object>> result) {

			super.onPostExecute(result);
			try {
				// A negative "code" is a server-side error. Its "desc" is shown, and a mail opened
				// directly by refid closes the activity.
				if(mailinfojobj.has("code") && mailinfojobj.getInt("code")<0){
					Toast.makeText(MailContentActivity.this,
							mailinfojobj.getString("desc"), Toast.LENGTH_SHORT).show();
					progressDialog.dismiss();
					if (refid != null && !"".equals(refid)) {
						finish();
					}
				
					return;
				}
				boolean hasAttachments = mailinfojobj.getBoolean("attach");
				JSONArray attrs;
				if(hasAttachments){
				 attrs = mailinfojobj.getJSONArray("listAttach");
				String sdPath = Environment.getExternalStorageDirectory()+"/moffice/mailAtt/";
				// An attachment already saved inside the folder is marked 100 so that a tap opens
				// it without downloading again; every other one starts at 0.
				for(int i=0;i<attrs.length();i++){
					JSONObject item = (JSONObject)attrs.get(i);
					String name = item.getString("name");
					File file= new File(sdPath+name);
					if(isInsideDir(sdPath, file) && file.exists()){
						item.put("progress", 100);
					} else{
						item.put("progress",0);
					}
				}
				
				 } else{
					 // With no attachments an empty array still backs the adapter, and the label
					 // is hidden.
					 attrs = new JSONArray();
					 tv_att_label.setVisibility(View.GONE);
				} 
				 adapterAtt = new MailAttAdapter(MailContentActivity.this,attrs);
					lv_att.setAdapter(adapterAtt);
			 
			// JSONObject.get throws when a key is missing; that throw is caught below, shows the
			// error toast and, with refid, finishes the activity.
			tv_from_show.setText(	mailinfojobj.get("from")+"");
			tv_from_hide.setText(	mailinfojobj.get("from")+"");
			tv_to.setText(	mailinfojobj.get("to")+"");
			tv_att_label.setText("附件："+"共 "+attrs.length()+" 个");
			// The cc row is shown only when "cc" exists and its text is non-empty.
			if(mailinfojobj.has("cc")){
				layout_cc.setVisibility(View.VISIBLE);
				String cc = ""+mailinfojobj.get("cc");
				tv_cc.setText(cc);
				if(cc.length()==0){
					layout_cc.setVisibility(View.GONE);
				}
			} else{
				layout_cc.setVisibility(View.GONE);
				tv_cc.setText("");
			}
			tv_subject.setText(	mailinfojobj.get("subject")+"");
			String sTime = ""+mailinfojobj.get("receivedTime");
			tv_time_show.setText(DateUtils.formatDateLong(sTime,"yyyy-MM-dd HH:mm:ss"));
			tv_time_hide.setText(DateUtils.formatDateShort(sTime,"yyyy-MM-dd HH:mm:ss"));
			wv_content.loadDataWithBaseURL(null,""+mailinfojobj.get("content"),"text/html","utf-8",null);

	 	// Advances the flipper from the list to the detail page; when opened by refid it advances
	 	// one more step.
	 	ViewFlipper vf = (ViewFlipper)findViewById(R.id.viewFlipper1);
		vf.showNext();
		if(refid!=null &&!"".equals(refid)){
			vf.showNext();
		}
			initDetail();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(MailContentActivity.this,
						"无法获取邮件信息", Toast.LENGTH_SHORT).show();
				if (refid != null && !"".equals(refid)) {
					finish();
				}
				}
			// Reached after both success and the catch path; the early error return dismisses the
			// dialog itself before returning.
			progressDialog.dismiss();
			 
		}

	}
	 /**
	  * Loads the first page with keylist and replaces mailList. A failed or null load becomes an
	  * empty list, so onPostExecute can read its size safely.
	  */
	 private class ListDataTask extends AsyncTask<String, Void, List<Map<String, Object>>> {
			@Override
			protected void onPreExecute() {
				progressDialog = ProgressDialog.show(MailContentActivity.this, null,
						"加载中...", true, false);
				
			}

			@Override
			protected List<Map<String, Object>> doInBackground(String... params) {
		 
				try {
					
					 mailList =JsonDataFactory.getInstance().getData(MailContentActivity.this,"listMail", keylist);
				} catch (JSONException e) {
					e.printStackTrace();
				} 
				if (mailList == null) {
					mailList = new ArrayList<Map<String, Object>>();
				}
				return mailList;
			}

			@Override
			protected void onPostExecute(List<Map<String, Object>> result) {

				super.onPostExecute(result);
				onLoad();
				
				// The refresh and load-more listener is registered only after the first load, so
				// onLoadMore never sees mailList null.
				mailcontent_listview.setXListViewListener(MailContentActivity.this);
				progressDialog.dismiss();
				layout_menu.setVisibility(View.GONE);
				// With no rows, the footer is hidden and the tv_note message is shown instead.
				if (result.size() > 0) {
					Toast.makeText(MailContentActivity.this, "更新成功", Toast.LENGTH_SHORT)
							.show();
					mailcontent_listview.showFooter();
					tv_note.setVisibility(View.GONE);
				} else {
					Toast.makeText(MailContentActivity.this, "无数据", Toast.LENGTH_SHORT)
					.show();
					mailcontent_listview.hideFooter();
					tv_note.setVisibility(View.VISIBLE);
				}
			}

		}
}
