/*
 * Forwards a runnable to View.postOnAnimation, a call added in API level 16.
 */
package com.evroto.xiaohei.photo.zoom;

import android.annotation.TargetApi;
import android.view.View;

@TargetApi(16)
public class SDK16 {

	public static void postOnAnimation(View v, Runnable r) {
		v.postOnAnimation(r);
	}
}
