/*
 * Inflates the timepicker layout, sets WheelMain to a leap day and checks getTime's text and the
 * day wheel's range. judgeDate checks that JudgeDate.isDate rejects an impossible date, a date
 * without its time, placeholder text and null.
 */
package com.talranix.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.talranix.Wallpaper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** OrderActivity parses getTime() with "yyyy-MM-dd HH:mm:ss" and guards with JudgeDate. */
@RunWith(RobolectricTestRunner.class)
public class WheelMainTest {
	@Test
	public void timeTextAndDays() {
		View view = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.timepicker, null);
		WheelMain wheelMain = new WheelMain(view, true);
		// month is 0-based: 1 = February
		wheelMain.initDateTimePicker(2024, 1, 29, 9, 5);
		String time = wheelMain.getTime();
		// Hour and minute are zero-padded, and the seconds read 00.
		assertEquals("2024-02-29 09:05:00", time);
		assertTrue(JudgeDate.isDate(time, "yyyy-MM-dd HH:mm:ss"));
		// 2024 is a leap year, so February's day wheel tops out at 29.
		assertEquals(29, ((NumberPicker) view.findViewById(R.id.day)).getMaxValue());
	}

	@Test
	public void judgeDate() {
		// 2023 is not a leap year, so February 29 must be refused rather than rolled into March.
		assertFalse(JudgeDate.isDate("2023-02-29 10:00:00", "yyyy-MM-dd HH:mm:ss"));
		assertFalse(JudgeDate.isDate("2024-05-01", "yyyy-MM-dd HH:mm:ss"));
		assertFalse(JudgeDate.isDate("请选择预约时间", "yyyy-MM-dd HH:mm:ss"));
		assertFalse(JudgeDate.isDate(null, "yyyy-MM-dd HH:mm:ss"));
	}
}
