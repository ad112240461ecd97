/*
 * Keeps one process-wide list of screens, added as they open, so exit() can finish them all at
 * once and then empty the list.
 */
package com.evroto.xiaohei.utils;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * 记录打开的界面，退出程序时全部关闭
 */
public class SysExitUtil {

	private static SysExitUtil instance;
	private List<Activity> activities = new LinkedList<Activity>();

	public static synchronized SysExitUtil getInstance() {
		if (instance == null) {
			instance = new SysExitUtil();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		// Finished screens are dropped here so the list does not keep them alive.
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (activities.get(i).isFinishing())
				activities.remove(i);
		}
		activities.add(activity);
	}

	public void exit() {
		for (Activity activity : activities) {
			activity.finish();
		}
		activities.clear();
	}
}
