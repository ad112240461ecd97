/*
 * Posts one chat message to the server's sendChatMsg endpoint off the UI thread and reports each
 * phase to a Handler. One of the init methods must run before execute so sender, receiver and type
 * are set; passing an existing message switches the task to resend mode. doInBackground publishes
 * the bean, posts it and sets its state from the reply, then onPostExecute maps that state to
 * SEND_SUCCEED or SEND_FAILED.
 */
package com.evroto.xiaohei.activity.Message.asynctasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.evroto.xiaohei.activity.Message.MessageSendState;
import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.data.CustomerHttpClient;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MessageSendAsyncTask extends AsyncTask<Object, MessageSendState, MessageSendState> {
	
	protected String fromUserid = "";
	protected String fromUsername = "";
	protected String toUserid = "";
	protected String type = "";
	protected String host = "";
	protected Context context;
	protected Handler handler;
	
	/**
	 * When non-null, the task updates this bean's state instead of building a new one.
	 */
	protected MessageSendState message;//补发用
	
	public static final int SENDING = 200;
	public static final int RESENDING = 201;
    public static final int SEND_SUCCEED = 210;
    public static final int SEND_FAILED = 220;
	
	public MessageSendAsyncTask(Context context,Handler handler){
		super();
		this.context = context;
		this.handler = handler;
		SharedPreferences shared=Configmanage.getInstance().getSharedata(context);
		// host is read once here from shared preferences and defaults to an empty string.
		host = shared.getString("host", "");
	}
	
	public void init(String fu,String fu1,String tu,String t){
		fromUserid = fu;
		fromUsername = fu1;
		toUserid = tu;
		type = t;
	}
	
	public void init(MessageSendState msg){//补发用
		message = msg;
		init(msg.getSend(), msg.getSendName(), msg.getRelationId(), msg.getType());
	}
	
	@Override
    protected void onProgressUpdate(MessageSendState... values) {
		Message msg = new Message();
		if(message == null){
			msg.what = SENDING;
			msg.obj = values[0];
			
		}else{
			message.setState(MessageSendState.State.SENDING);//补发把原本消息体更改状态
			msg.what = RESENDING;
			msg.obj = message;
		}
        // handleMessage is called directly rather than queued, so the handler runs synchronously
        // inside this callback.
        handler.handleMessage(msg);
    }

	@SuppressLint("SimpleDateFormat")
	@Override
	protected MessageSendState doInBackground(Object... arg0) {
		// Arguments are positional: message type, text and affix; each must be non-null because
		// toString is called outside the try block.
		String msgType = arg0[0].toString();
		String msg = arg0[1].toString();
		String affix = arg0[2].toString();
		MessageSendState messageBean;
		NameValuePair _relationId = new BasicNameValuePair("relationId", toUserid);
		NameValuePair _type = new BasicNameValuePair("type", type);
		NameValuePair _msgType = new BasicNameValuePair("msgType", msgType);
		NameValuePair _affix = new BasicNameValuePair("affix", affix);
		NameValuePair _msg = new BasicNameValuePair("msg", msg);
		Date date;
		SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		date = new Date();
		String datetime = d.format(date);
		
		// A new message gets an empty id and the current time as yyyy-MM-dd HH:mm:ss; a resend
		// publishes an empty array, which onProgressUpdate ignores in favor of the stored message.
		if(message == null){
			messageBean = new MessageSendState("",  fromUserid,fromUsername,  toUserid,
					 type,  msg,  msgType,  affix,
					 datetime);
			publishProgress(messageBean);
		}else{
			messageBean = message;
			publishProgress(new MessageSendState[]{});
		}
		try {
			String sendMessage = CustomerHttpClient.post(context, "sendChatMsg", _relationId,
					_type, _msgType, _affix, _msg);
			
			// A null or empty reply leaves the state untouched, so a new message stays SENDING and
			// onPostExecute reports it as SEND_FAILED.
			if (sendMessage != null && sendMessage.length() > 0) {
				JSONObject obj = new JSONObject(sendMessage);
				// Success is code "0"; a code of "3" marks the bean failed, and a non-numeric code
				// throws into the catch below, which also marks it failed.
				int code = Integer.parseInt(obj.getString("code"));
				if(code == 0){
					messageBean.setState(MessageSendState.State.SEND_SUCCEED);
				}else {
					messageBean.setState(MessageSendState.State.SEND_FAILED);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			messageBean.setState(MessageSendState.State.SEND_FAILED);
		}
		return messageBean;
	}
	@Override
    protected void onPostExecute(MessageSendState result) {
        super.onPostExecute(result);
        
        Message msg = new Message();
        // Subclasses return null when their file read fails before the post.
        if(result != null){
        	if(MessageSendState.State.SEND_SUCCEED == result.getState()){
	        	//发送完毕
	           msg.what = SEND_SUCCEED;
        	}else{
        		//发送失败
        		msg.what = SEND_FAILED;
        	}
        	msg.obj = result;
        	
        }else{
        	//发送失败
        	msg.what = SEND_FAILED;
        	msg.obj = null;
        }
    	handler.handleMessage(msg);
    }

}
