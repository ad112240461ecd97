/*
 * Confirms leaving the app: the exit button clears the app's notification, turns off XinGe push
 * and calls SysExitUtil to exit, while tapping the background only dismisses the dialog. onCreate
 * also dims the screen behind the dialog and sets its window animation.
 */
package com.evroto.xiaohei.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.push_xg.XinGePushSwitch;
import com.evroto.xiaohei.utils.SysExitUtil;

public class ExitDialog extends Dialog{
	private NotificationExtend notification = null;
	private Context context;
	
	
	public ExitDialog(Context context) {
		super(context);
		this.context = context;
	}
	
	public ExitDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exit_dialog);	
		//通知消息帮助类
		notification = new NotificationExtend((Activity) context);
		Button btnExit = (Button) findViewById(R.id.btn_exit);
		btnExit.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The notification is cleared and push is closed before exit() is called.
				if (notification != null) {
					notification.cancelNotification();//清除通知消息
				}
				XinGePushSwitch.closeXinGePush(context);//注销信鸽推送
				SysExitUtil.getInstance().exit();
			}
		});
		
		View bg = findViewById(R.id.lo_bg);
		bg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ExitDialog.this.dismiss();				
			}
		});
		//获取对话框所在的窗体
		Window window = this.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// alpha makes the dialog window slightly see-through, and dimAmount 0.7 darkens the screen
		// behind it, which only applies with FLAG_DIM_BEHIND set below.
		lp.alpha = 0.97f; // 设置透明度 
        lp.dimAmount = 0.7f; // 设置遮罩层的透明度
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);  
		window.setWindowAnimations(R.style.contact_dailog_style);
	}
	
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // The menu key closes the dialog and returns false, which reports the key as not handled;
        // every other key gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {  
            this.dismiss();
            return false;  
        } else {  
            return super.onKeyDown(keyCode, event);  
        }  
    } 
}
