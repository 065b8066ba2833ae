package com.talranix;

import android.app.ActivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.List;

/**
 * getRunningServices answers an ArrayList, as on a device (the binder reply is one); Robolectric's own answers a
 * CopyOnWriteArrayList, which the app's isWorked() casts to ArrayList. Turned on for every test in robolectric.properties.
 */
@Implements(ActivityManager.class)
public class RunningServicesShadow extends ShadowActivityManager {

	@Implementation
	@Override
	protected List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum) {
		return new ArrayList<ActivityManager.RunningServiceInfo>(super.getRunningServices(maxNum));
	}
}
