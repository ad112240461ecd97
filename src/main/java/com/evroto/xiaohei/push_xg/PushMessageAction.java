/*
 * Turns a pushed JSON message into an activity launch: parserMessage reads the "type" field and,
 * for each recognised value, copies the needed fields into extras and starts the matching screen.
 * noneNull gates each launch on its fields being non-null, and logoutOut passes unregistration on
 * to XinGePushSwitch. An unrecognised type starts nothing, and malformed JSON surfaces as a
 * JSONException from the JSONObject constructor.
 */
package com.evroto.xiaohei.push_xg;

import android.content.Context;
import android.content.Intent;

import com.evroto.xiaohei.activity.AdviceActivity;
import com.evroto.xiaohei.activity.MeetingActivity;
import com.evroto.xiaohei.activity.Message.MessagesContentActivity;
import com.evroto.xiaohei.activity.MissionDetailActivity;
import com.evroto.xiaohei.activity.MyEmailActivity;
import com.evroto.xiaohei.activity.workflow.WorkflowContentActivity;
import com.evroto.xiaohei.activity.worklog.WorkLogInfoActivity;
import com.evroto.xiaohei.client.ClientDetailActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 信鸽推送消息类别
 */
public class PushMessageAction {

	public static void parserMessage(Context context, String msg) throws JSONException {

		JSONObject jsonObj = new JSONObject(msg);
		String type = jsonObj.optString("type");
		Intent intent = new Intent();
		// Android requires NEW_TASK to start an activity from a non-Activity context, such as an
		// application context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Extra key names differ per branch (refid, logid, id, sendID, clientId) and must match
		// what each target screen reads.
		if(type.equals("advice")) {
			String id = jsonObj.optString("id");
			String time = jsonObj.optString("time");
			if(noneNull(id,time)) {
				intent.setClass(context, AdviceActivity.class);
				// Advice passes the push type itself and an empty content along with id and time.
				intent.putExtra("type", type);
				intent.putExtra("id", id);
				intent.putExtra("content", "");
				intent.putExtra("time", time);
				context.startActivity(intent);
			}
		}else if(type.equals("mail")) {
			intent.setClass(context, MyEmailActivity.class);
			String id = jsonObj.optString("id");
			if(noneNull(id)) {
				intent.putExtra("refid", id);
				context.startActivity(intent);
			}
		}else if(type.equals("log")) {
			intent.setClass(context, WorkLogInfoActivity.class);
			String id = jsonObj.optString("id");
			if(noneNull(id)) {
				intent.putExtra("logid", id);
				context.startActivity(intent);
			}
		}else if(type.equals("flow")) {
			intent.setClass(context, WorkflowContentActivity.class);
			String id = jsonObj.optString("id");
			if(noneNull(id)) {
				intent.putExtra("refid", id);
				context.startActivity(intent);
			}
		}else if(type.equals("task")) {
			intent.setClass(context, MissionDetailActivity.class);
			String id = jsonObj.optString("id");
			if(noneNull(id)) {
				intent.putExtra("id", id);				
				intent.putExtra("isMyItems", false);
				context.startActivity(intent);
			}
		}else if(type.equals("meeting")) {
			intent.setClass(context, MeetingActivity.class);
			String id = jsonObj.optString("id");
			if(noneNull(id)) {
				intent.putExtra("refid", id);
				context.startActivity(intent);
			}
		}else if(type.equals("chat")) {
			intent.setClass(context, MessagesContentActivity.class);
			String id = jsonObj.optString("id");
			String name = jsonObj.optString("name");
			// Chat takes its sub-type from "OperType" and passes it as the "type" extra, so the
			// chat screen receives the operation type rather than "chat".
			String s_type = jsonObj.optString("OperType");
			if(noneNull(id,name,s_type)) {
				intent.putExtra("sendID", id);
				intent.putExtra("name", name);
				intent.putExtra("type", s_type);
				context.startActivity(intent);
			}
		}else if(type.equals("client")) {
			intent.setClass(context, ClientDetailActivity.class);
			String clientId = jsonObj.optString("id");
			if(noneNull(clientId)) {
				intent.putExtra("clientId", clientId);
				intent.putExtra("moduleID", "");
				context.startActivity(intent);
			}
		}
	}

	//注销时候回调
	public static void logoutOut(Context context) {

		XinGePushSwitch.closeXinGePush(context); //执行注销
	}

	/**
	 * 校验值是否为null
	 * 
	 * @param paramsKeys value数组
	 * @return : true代表没有null值，false代表有null值
	 */
	static boolean noneNull(String...paramsKeys) {
		
		// Returns false as soon as any argument is null; with no arguments the loop never runs and
		// the result is true. For example, noneNull("5", null) gives false.
		boolean flag = true;
		
		for(int i=0; i<paramsKeys.length; i++) {
			
			if(paramsKeys[i] == null || paramsKeys.length == 0){
				
				flag =false;
				break;
			}
		}
		
		return flag;
	}
}
