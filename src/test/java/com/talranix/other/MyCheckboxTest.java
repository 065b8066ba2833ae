/*
 * Puts a MyCheckbox at the top of a ScrollView much taller than the screen, sends a touch that
 * starts on the box and then drags 450 px up, and checks the box still shows its unchecked look.
 * The drag makes the ScrollView take over the gesture, so the box gets a down but never a plain
 * up.
 */
package com.talranix.other;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talranix.Wallpaper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The checkbox at the top of a scrolling screen. */
@RunWith(RobolectricTestRunner.class)
public class MyCheckboxTest {

	/** A touch that the scroll view takes over as a scroll leaves the box as it was. */
	@Test
	public void aScrollStartedOnTheBoxKeepsItsLook() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MyCheckbox box = new MyCheckbox(activity);
		box.setText("记住密码");
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		content.addView(box, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100));
		// 5000 px of filler gives the scroll view room to scroll.
		content.addView(new View(activity), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 5000));
		ScrollView scroll = new ScrollView(activity);
		scroll.addView(content);
		activity.setContentView(scroll);
		// Idles so layout is done before any touch arrives.
		ShadowLooper.idleMainLooper();

		long t = SystemClock.uptimeMillis();
		// Down at y 50, inside the 100 px box.
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 10, 0));
		// Going from 10 to -400 is far past the touch slop, so the ScrollView intercepts and the
		// box is sent a cancel.
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, -400, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, -400, 0));

		TextView text = (TextView) box.findViewById(R.id.tv_check);
		// Gray text and the gou_false icon: the look before any touch.
		assertEquals(activity.getResources().getColor(R.color.gray), text.getCurrentTextColor());
		ImageView icon = (ImageView) box.findViewById(R.id.iv_check);
		assertEquals(R.drawable.gou_false, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}
}
