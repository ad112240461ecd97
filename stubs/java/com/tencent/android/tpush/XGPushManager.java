// Stand-in for Tencent XG push (com.tencent.android.tpush) XGPushManager: registering answers with this install's token; while registered, deliver() hands a pushed message to the app.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class XGPushManager {
	/** The broadcast a pushed message arrives in; its text is the extra {@link #EXTRA_CONTENT}. */
	public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
	public static final String EXTRA_CONTENT = "content";

	private static Context registered;

	public static void registerPush(Context context, final XGIOperateCallback callback) {
		SharedPreferences sp = context.getSharedPreferences("tpush", Context.MODE_PRIVATE);
		// The token is random and kept in the tpush preferences; the XG SDK gets its token from
		// the push server.
		final String token = sp.getString("token", UUID.randomUUID().toString().replace("-", ""));
		sp.edit().putString("token", token).commit();
		registered = context.getApplicationContext();
		new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(token, 0));
	}

	public static void unregisterPush(Context context) {
		registered = null;
	}

	/**
	 * The push server's side: sends the message to the app (a broadcast to its own package, on the
	 * main thread). Returns false, delivering nothing, while no app is registered.
	 */
	public static boolean deliver(final String content) {
		final Context context = registered;
		if (context == null) {
			return false;
		}
		new Handler(Looper.getMainLooper()).post(() -> context.sendBroadcast(new Intent(ACTION_PUSH_MESSAGE)
				.setPackage(context.getPackageName()).putExtra(EXTRA_CONTENT, content)));
		return true;
	}
}
