/*
 * Starts and stops Tencent XG push registration, both gated on the "info_nodify" preference, which
 * defaults to true. openXinGePush registers and reports the outcome through the caller's Handler;
 * a usable token is saved locally and posted to the server on a background thread. closeXinGePush
 * unregisters only while that preference is on.
 */
package com.evroto.xiaohei.push_xg;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.data.CustomerHttpClient;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.service.XGPushService;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 信鸽推送工具类
 *
 */

public class XinGePushSwitch {
	
	public static void openXinGePush(final Context context, final Handler mHanlder) {
		
		//先检测一下用户是否开启了推送通知
		final SharedPreferences sp = Configmanage.getInstance().getSharedata(context);
		boolean switch_opened = sp.getBoolean("info_nodify", true);
		if(switch_opened) {
			
			System.out.println("准备打开信鸽推送");
			
			//注册推送
			XGPushManager.registerPush(context.getApplicationContext(), new XGIOperateCallback() {

				@Override
				public void onSuccess(final Object token, int flag) {
					
					// A null or empty token counts as failure, so the handler gets 110 just as it
					// does from onFail; 888 is sent only for a non-empty token.
					if(token != null && token.toString().length() != 0) {
						mHanlder.sendEmptyMessage(888);  //获取token成功
						// Saving the token under "deviceId" and posting it to "returnToken" run on
						// a new thread, so the callback does not wait on the commit or the HTTP
						// call; post errors are only printed.
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								
								SharedPreferences.Editor editor = sp.edit();
								editor.putString("deviceId", token.toString());
								editor.commit();
								
								//发送device_id到服务器
								NameValuePair parm = new BasicNameValuePair("token",token.toString());
								
								try {
									CustomerHttpClient.post(context, "returnToken", parm);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).start();
						System.out.println("注册成功");
					}else {
						mHanlder.sendEmptyMessage(110);
					}
				}
				
				@Override
				public void onFail(Object token, int flag, String msg) {
					mHanlder.sendEmptyMessage(110);
					System.out.println("注册失败");
				}
			});

			// The service is started right after the registerPush call, whether or not
			// registration later succeeds.
			Intent intent = new Intent(context.getApplicationContext(), XGPushService.class);
			context.getApplicationContext().startService(intent);
		}
	}
	
	public static void closeXinGePush(Context context) {
		
		boolean switch_opened = Configmanage.getInstance().getSharedata(context)
				.getBoolean("info_nodify", true);
		
		if(switch_opened) {
			
			System.out.println("关闭推送");
			//反注册
			XGPushManager.unregisterPush(context.getApplicationContext());
		}
	}
}
