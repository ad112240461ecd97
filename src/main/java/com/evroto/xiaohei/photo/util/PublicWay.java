package com.evroto.xiaohei.photo.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The open picture-choosing screens, closed together by finish().
 */
public class PublicWay {
	public static List<Activity> activityList = new ArrayList<Activity>();

	public static void finish() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
	}
}
