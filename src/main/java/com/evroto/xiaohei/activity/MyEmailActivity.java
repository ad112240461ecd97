/*
 * Shows one mail message, fetched by id in the background, with its header, HTML body and
 * attachment list, and downloads or opens attachments on tap. onCreate reads the mail id,
 * initLayout wires the views and starts GetMailInfoTask, and that task's onPostExecute fills the
 * views and builds the attachment adapter. Attachment downloads run on plain threads in DownFile
 * and report back only through fileHandler messages, which update each attachment's JSON
 * "progress" and "err" fields on the main thread. The title bar's popup menu opens the compose
 * screen for replying to or forwarding this mail.
 */
package com.evroto.xiaohei.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evroto.xiaohei.ui.EmailPopupWindow;
import com.evroto.xiaohei.ui.data.JsonDataFactory;
import com.evroto.xiaohei.ui.data.MailAttAdapter;
import com.evroto.xiaohei.utils.DateUtils;
import com.evroto.xiaohei.utils.DialogUtil;
import com.evroto.xiaohei.utils.FileUtils;
import com.evroto.xiaohei.utils.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyEmailActivity extends Activity {
	private static final String TAG = "MyEmailActivity";
	/**
	 * True shows the compact header (layout_hide) and false shows the expanded one; clShow flips
	 * it and initDetail applies it.
	 */
	private boolean bHide = true;
	private boolean intranet = false;
	private String refid = "";
	/**
	 * Set from refid just before the task starts, then used both for the fetch and as the "mid"
	 * extra for reply and forward.
	 */
	private String selectmail_id = "";
	private JSONObject mailinfojobj = null;
	/**
	 * Counts taps that started a download; fileHandler opens a finished file by itself only while
	 * the count is exactly 1, so starting two downloads stops either from opening automatically.
	 */
	private int mClickCount = 0;
	
	private LinearLayout layout_show,layout_hide;
	private RelativeLayout layout_cc;
	private TextView tv_subject,tv_from_show,tv_from_hide,tv_time_show,tv_to,tv_cc,tv_att_label;
	private WebView wv_content;
	private Button btn_show,btn_hide;
	
	private LinearLayout layout_detail_head;
	private ListView lv_att;
	private MailAttAdapter adapterAtt;
	private String fid;
	private String bid;
	private EmailPopupWindow menuWindow;
	
	/**
	 * Shows msg.obj as a short toast; the attachment tap handler posts its "cannot open" messages
	 * here.
	 */
	private Handler UIHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			 Toast.makeText(MyEmailActivity.this,msg.obj+"", Toast.LENGTH_SHORT).show();
			 super.handleMessage(msg);
		 }
	 };
	
	//为弹出窗口实现监听类
    private OnClickListener itemsOnClick = new OnClickListener(){

		@Override
		public void onClick(View v) {
			System.out.println("clicked !!!!!!!!!!!!!!!!");
			int id = v.getId();
            switch (id) {
            case R.id.lo_reply_email:
            	Intent it = new Intent(MyEmailActivity.this,NewMailActivity.class);
    			it.putExtra("mid", selectmail_id);
    			it.putExtra("type", "reply");
    			it.putExtra("intranet", intranet);
    			startActivity(it);
    			menuWindow.dismiss();
                    break;
            case R.id.lo_forward_email:
            	Intent it2 = new Intent(MyEmailActivity.this,NewMailActivity.class);
    			it2.putExtra("mid", selectmail_id);
    			it2.putExtra("type", "forward");
    			it2.putExtra("intranet", intranet);
    			startActivity(it2);
    			menuWindow.dismiss();
                    break;
            default:
                    break;
            }
		}
    };
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_email);
        
        // getExtras() returns null if the activity was started without extras, so a "refid" extra
        // is required.
        refid = getIntent().getExtras().getString("refid");
        
        initLayout();
    }
	
	/**
	 * The y argument is not used: each call builds a new popup and anchors it under btn_top_right,
	 * raised by 14 pixels.
	 */
	public void showMoreMenu(int y) {
		//实例化EmailPopupWindow
		menuWindow = new EmailPopupWindow(MyEmailActivity.this, itemsOnClick);
		menuWindow.showAsDropDown(findViewById(R.id.btn_top_right), 0, -14);  
	}


	
	private void initLayout(){
		OnClickListener moreClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int[] location = new int[2];
				v.getLocationOnScreen(location);
				int x = location[0];//获取X坐标
				int y = location[1];//获取Y坐标  
				showMoreMenu(y+70);
			}
		};
		TiTleBar ttb = new TiTleBar(this, "我的邮件", R.drawable.more, moreClickListener);
		
		// The header is inflated with no parent and added as the list's header view, so subject,
		// addresses, body and attachments scroll as one list.
		layout_detail_head = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.mail_detail_head, null); 
		
		tv_att_label = (TextView) layout_detail_head.findViewById(R.id.tv_att_label);
		
		lv_att = (ListView) findViewById(R.id.lv_att);
		
		lv_att.addHeaderView(layout_detail_head);
		
		OnItemClickListener attClickListener = new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position,
					long id) {
				// Position 0 is the header view, so list positions are one ahead of adapter
				// indexes; tapping the first attachment gives position 1 and adapter item 0.
				if (position < 1) {
					return;
				}
				JSONObject item = (JSONObject) adapterAtt.getItem(position-1);
				
				try {
					final String path = item.getString("path");
					final String name = item.getString("name");
					int progress = item.getInt("progress");
					// Progress 0 means not downloaded yet and starts a download, 100 means the
					// file is on disk and opens it, and any other value is an active or failed
					// download that is retried only after fileHandler has set "err" to -1.
					if(progress == 0){
						mClickCount++;
						Thread thread = new Thread(){
							@Override
							public void run() {
								DownFile(path,name,position-1);
							}
						};
						thread.start();
					}else if(progress == 100){
						mClickCount = 0;
						String savePath = Environment.getExternalStorageDirectory() + "/moffice/mailAtt/"+name;
			        	File file = new File(savePath);
						try {
							// A name that resolves outside the attachment directory raises an
							// IOException here, and the catch below reports it as a file that
							// cannot be opened.
							if(!isInAttachmentDir(file)){
								throw new IOException(savePath);
							}
							FileUtils.openFile(MyEmailActivity.this, file);
						} catch (Exception e) {
		        			e.printStackTrace();
		        			Message msg = new Message();
		       			 	msg.what = 0;
		       			 	msg.obj = "无法打开["+name+"]";
		        			UIHandler.sendMessage(msg);
		        		}
					}else{
						if(item.has("err") && item.getInt("err")<0){
							// Removing "err" before the retry means a second tap during the retry
							// does not start another thread.
							item.remove("err");
							Thread thread = new Thread(){
								@Override
								public void run() {
									DownFile(path,name,position-1);
								}
							};
							thread.start();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		};
		
		lv_att.setOnItemClickListener(attClickListener);
		
		layout_show = (LinearLayout) layout_detail_head.findViewById(R.id.layout_head_show);
		layout_hide = (LinearLayout) layout_detail_head.findViewById(R.id.layout_head_hide);
		tv_subject = (TextView) layout_detail_head.findViewById(R.id.tv_subject);
		tv_from_show = (TextView) layout_detail_head.findViewById(R.id.tv_from_show);
		tv_from_hide = (TextView) layout_detail_head.findViewById(R.id.tv_from_hide);
		tv_time_show = (TextView) layout_detail_head.findViewById(R.id.tv_time_show);
		tv_to = (TextView) layout_detail_head.findViewById(R.id.tv_to);
		layout_cc = (RelativeLayout) layout_detail_head.findViewById(R.id.layout_cc);
		tv_cc = (TextView) layout_detail_head.findViewById(R.id.tv_cc);
		wv_content = (WebView) layout_detail_head.findViewById(R.id.wv_content);
		btn_show = (Button) layout_detail_head.findViewById(R.id.btn_show);
		btn_hide = (Button) layout_detail_head.findViewById(R.id.btn_hide);
	
		
		
		OnClickListener clShow = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// One listener on both buttons and both layouts, so tapping any of them switches
				// between the compact and the expanded header.
				bHide = !bHide;
				initDetail();
			}
		};
		
		btn_show.setOnClickListener(clShow);
		btn_hide.setOnClickListener(clShow);
		layout_show.setOnClickListener(clShow);
		layout_hide.setOnClickListener(clShow);
		
		
		initDetail();
		
		//获取邮件内容
		selectmail_id = refid;
		
		new GetMailInfoTask().execute("");
		
	}
	
	
	/**
	 * Exactly one of the two header layouts is visible at a time, then focus is moved to the
	 * subject view.
	 */
	private void initDetail(){
		if(bHide){
			layout_hide.setVisibility(View.VISIBLE);
			layout_show.setVisibility(View.GONE);
		}else{
			layout_hide.setVisibility(View.GONE);
			layout_show.setVisibility(View.VISIBLE);
		}
		tv_subject.setFocusable(true);
		tv_subject.setFocusableInTouchMode(true);
		tv_subject.requestFocus();
		tv_subject.requestFocusFromTouch();

	}
	
	/**
	 * Runs on the main thread. For what >= 0, arg1 is the adapter index, arg2 the percent and obj
	 * the saved path; for what < 0 the item gets "err" = -1 and a failure toast.
	 */
	private Handler  fileHandler = new Handler() {
        
        public void handleMessage(Message msg) {
            
        	if(msg.what >= 0){
        		try {
					JSONObject item = (JSONObject) adapterAtt.getItem(msg.arg1);
					item.put("progress", msg.arg2);
					adapterAtt.notifyDataSetChanged();
					if(100 == msg.arg2 && mClickCount == 1){
						File file = new File((String) msg.obj);
						FileUtils.openFile(MyEmailActivity.this, file);
						mClickCount = 0;
					}
					
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
        	}else{
        		try {
        			JSONObject item = (JSONObject) adapterAtt.getItem(msg.arg1);
        			item.put("err", -1);
        			adapterAtt.notifyDataSetChanged();
        			Toast.makeText(MyEmailActivity.this, "下载文件["+item.getString("name")+"]失败", Toast.LENGTH_SHORT).show();
        		} catch (JSONException e) {
        			e.printStackTrace();
				}
        	}
        	super.handleMessage(msg);
        }
    };
    
    
    /**
     * Runs on a worker thread and touches no views; every result, failure included, goes to
     * fileHandler with arg1 = pos.
     */
    public void DownFile(String path,String fileName,int pos){
	    String savePath = Environment.getExternalStorageDirectory() + "/moffice/mailAtt/"+fileName;
		File file = new File(savePath);
		if(!isInAttachmentDir(file)){
			Message msg = new Message();
			msg.what = -1;
			msg.arg1 = pos;
			fileHandler.sendMessage(msg);
			return;
		}
		// Any earlier copy is deleted, so each download starts from an empty file.
		if(file.exists()){
			file.delete();
		}
    	try{
    		String url = path.substring(0,path.lastIndexOf("=")+1)+ URLEncoder.encode(path.substring(path.lastIndexOf("=")+1),"UTF8");
        	URL myurl = new URL(url);  
        	
            URLConnection conn = myurl.openConnection();//连接  
            if(conn.getReadTimeout() == 3){
            	Log.d(TAG,"三次读文件["+fileName+"]超时");
            	Message msg = new Message();
				msg.what = -1;
				msg.arg1 = pos;
				fileHandler.sendMessage(msg);
				return;
            }
            InputStream ips=conn.getInputStream();
            if (! file.getParentFile().exists()){
				file.getParentFile().mkdirs();
			}
            if (!file.exists()) {
				file.createNewFile();
			}
			FileOutputStream ops = new FileOutputStream(savePath);
			
			byte[] buff = new byte[4096]; 
			int nRead = 0;
			//获取文件长度
			int fileLen = conn.getContentLength();
			int downLen = 0;
			Message msg = new Message();
			msg.what = 0;
			msg.arg1 = pos;
			msg.arg2 = 0;
			// A 0% message goes out before the first read, so the list shows the item as started.
			fileHandler.sendMessage(msg);
			while(  (nRead = ips.read(buff))>= 0&& nRead != -1) {
				downLen += nRead;
				ops.write( buff, 0, nRead );
				msg = new Message();
				msg.what = 0;
				msg.arg1 = pos;
				if(-1 == fileLen){//表示长度服务器没有返回长度
					msg.arg2 = 1;
				}else{
					// The product is computed as a long because downLen * 100 overflows an int
					// once more than 21,474,836 bytes have been read. For example, 2048 of 8192
					// bytes gives 25; with an unknown length every chunk reports 1.
					msg.arg2 = (int) (downLen*100L/fileLen);
				}
				msg.obj = savePath;
				fileHandler.sendMessage(msg);
			}
			ops.close();
			ips.close();
			// The final 100% message is sent after both streams are closed, and with an unknown
			// length it is the only one that reaches 100.
			msg = new Message();
			msg.what = 0;
			msg.arg1 = pos;
			msg.arg2 = 100;
			msg.obj = savePath;
			fileHandler.sendMessage(msg);		
    	}catch (Exception e) {
    		// Any failure is reported and the partial file is removed, so a later reload does not
    		// find the file on disk and mark it as downloaded.
    		Message msg = new Message();
			msg.what = -1;
			msg.arg1 = pos;
			fileHandler.sendMessage(msg);
			
			if (file.exists()) {
				file.delete();
			}
			e.printStackTrace();
		}  
    	
    }
    
    /**
     * Canonical paths resolve ".." and symbolic links. The trailing separator keeps a sibling such
     * as "mailAttX" from matching. Any IOException counts as outside.
     */
    private static boolean isInAttachmentDir(File file) {
    	try {
    		String base = new File(Environment.getExternalStorageDirectory(), "moffice/mailAtt").getCanonicalPath() + File.separator;
    		return file.getCanonicalPath().startsWith(base);
    	} catch (IOException e) {
    		return false;
    	}
    }
    
    
    /**
     * Shows a loading dialog, fetches the mail JSON off the main thread, then fills every view and
     * the attachment adapter in onPostExecute.
     */
    private class GetMailInfoTask extends AsyncTask<String, Void, Void>{

		@Override
		protected void onPreExecute() {
			DialogUtil.showDialog(MyEmailActivity.this, "加载中...");
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				mailinfojobj = JsonDataFactory.getInstance().getMailContent(MyEmailActivity.this,selectmail_id);
				System.out.println(mailinfojobj.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(null == mailinfojobj){
				ToastUtil.show(MyEmailActivity.this, "无法获取邮件信息");
			}
			try {
				// A negative "code" is a server error: its "desc" is shown, and the activity
				// closes when it was opened with a non-empty refid.
				if(mailinfojobj.has("code") && mailinfojobj.getInt("code") < 0){
					Toast.makeText(MyEmailActivity.this, mailinfojobj.getString("desc"), Toast.LENGTH_SHORT).show();
					DialogUtil.cancelDialog();
					if(null != refid && !"".equals(refid)){
						finish();
					}
					return;
				}
				// Each attachment's progress starts at 100 if its file already exists in the
				// attachment directory and at 0 otherwise, which sets what the first tap does.
				boolean hasAttachments = mailinfojobj.getBoolean("attach");
				JSONArray attrs;
				if(hasAttachments){
					attrs = mailinfojobj.getJSONArray("listAttach");
					String locPath = Environment.getExternalStorageDirectory() + "/moffice/mailAtt/";
					for(int i = 0 ;i < attrs.length() ;i ++){
						JSONObject item = (JSONObject) attrs.get(i);
						String name = item.getString("name");
						File file = new File(locPath + name);
						if(file.exists() && isInAttachmentDir(file)){
							item.put("progress", 100);
						}else{
							item.put("progress", 0);
						}
					}
				}else{
					// An empty array still gives the list an adapter, so the header is shown, but
					// the attachment label is hidden.
					attrs = new JSONArray();
					tv_att_label.setVisibility(View.GONE);
				}
				
				adapterAtt = new MailAttAdapter(MyEmailActivity.this, attrs);
				lv_att.setAdapter(adapterAtt);
				tv_from_show.setText(mailinfojobj.get("from")+"");
				tv_from_hide.setText(mailinfojobj.get("from")+"");
				tv_to.setText(mailinfojobj.get("to")+"");
				tv_att_label.setText("附件：共 "+attrs.length()+" 个");
				
				// The cc row shows only when "cc" is present and its text is not empty.
				if(mailinfojobj.has("cc")){
					layout_cc.setVisibility(View.VISIBLE);
					String cc = mailinfojobj.get("cc")+"";
					tv_cc.setText(cc);
					if(cc.length() == 0){
						layout_cc.setVisibility(View.GONE);
					}
				}else{
					layout_cc.setVisibility(View.GONE);
					tv_cc.setText("");
				}
				
				tv_subject.setText(mailinfojobj.get("subject")+"");
				String sTime = mailinfojobj.get("receivedTime")+"";
				tv_time_show.setText(DateUtils.formatDateLong(sTime ,"yyyy-MM-dd HH:mm:ss"));
				// The body is loaded as UTF-8 HTML with no base URL.
				wv_content.loadDataWithBaseURL(null,
						   mailinfojobj.get("content")+"","text/html", "utf-8", null);
				// Called again after the views are filled so that focus goes back to the subject.
				initDetail();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(MyEmailActivity.this, "无法获取邮件信息", Toast.LENGTH_SHORT).show();
				if(null != refid && !"".equals(refid)){
					finish();
				}
			}
			
			// Dismisses the loading dialog after success or the catch block; the negative-code
			// path dismisses it itself before returning.
			DialogUtil.cancelDialog();
		}
    	
    }
    

}
