// Stand-in for Tencent XG push's XGPushService: the push connection service the app starts; messages come through XGPushManager.deliver.
package com.tencent.android.tpush.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Does nothing, unlike XG's push service.
 */
public class XGPushService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
