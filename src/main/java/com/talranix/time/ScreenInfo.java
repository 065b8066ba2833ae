/*
 * Fills a DisplayMetrics from the activity's default display once, in the constructor, and
 * getHeight returns the stored pixel height, so later display changes are not picked up.
 */
package com.talranix.time;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Size of the activity's screen in pixels.
 */
public class ScreenInfo {
	private DisplayMetrics dm = new DisplayMetrics();

	public ScreenInfo(Activity activity) {
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	}

	public int getHeight() {
		return dm.heightPixels;
	}
}
