/*
 * Keeps a static list of activities, which callers add and remove themselves. finish() closes
 * every listed activity and empties the list, and every method synchronizes on the class.
 */
package com.talranix.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录打开着的界面(基类在 onCreate 加入, onDestroy 移除)
 */
public class CrashHandler {

	private static List<Activity> activityList = new ArrayList<Activity>();

	public static synchronized void addActivity(Activity activity) {
		activityList.add(activity);
	}

	public static synchronized void removeActivity(Activity activity) {
		activityList.remove(activity);
	}

	public static synchronized int getActivityListSize() {
		return activityList.size();
	}

	/**
	 * 关闭所有界面, 退出程序
	 */
	public static synchronized void finish() {
		// Iterating over a copy means a removeActivity call made while the loop runs cannot
		// disturb the iteration.
		for (Activity activity : new ArrayList<Activity>(activityList))
			activity.finish();
		activityList.clear();
	}
}
