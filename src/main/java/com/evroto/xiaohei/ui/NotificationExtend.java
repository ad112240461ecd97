package com.evroto.xiaohei.ui;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.evroto.xiaohei.activity.R;

/**
 * 状态栏上"程序正在运行"的常驻通知，点击回到该Activity。
 */
public class NotificationExtend {

	private static final int NOTIFY_ID = 0x1001;
	private static final String CHANNEL_ID = "running";
	private Activity context;

	public NotificationExtend(Activity context) {
		this.context = context;
	}

	public void showNotification() {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(context, context.getClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.logo).setContentTitle(context.getString(R.string.app_name))
				.setContentText("正在运行").setContentIntent(pi).setOngoing(true);
		manager.notify(NOTIFY_ID, builder.build());
	}

	public void cancelNotification() {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(NOTIFY_ID);
	}
}
