/*
 * Binds the five NumberPicker wheels found in the given view, and initDateTimePicker gives them
 * their ranges and starting values. The year and month wheels share one listener that recomputes
 * the last selectable day, and getTime reads all the wheels back as text. Call initDateTimePicker
 * after the constructor and before getTime; until then the wheels keep whatever values the layout
 * gave them.
 */
package com.talranix.time;

import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.talranix.Wallpaper.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Date-time picker over the NumberPicker wheels year, month, day, hour, min of R.layout.timepicker.
 * getTime() gives "yyyy-MM-dd HH:mm:ss" (seconds always 00).
 */
public class WheelMain {
	private static final int START_YEAR = 1990, END_YEAR = 2100;
	/** 屏幕高度（由调用者设置；NumberPicker 自己决定字号） */
	public int screenheight;
	private NumberPicker wv_year, wv_month, wv_day, wv_hours, wv_mins;
	private boolean hasTime;

	public WheelMain(View view, boolean hasTime) {
		this.hasTime = hasTime;
		wv_year = (NumberPicker) view.findViewById(R.id.year);
		wv_month = (NumberPicker) view.findViewById(R.id.month);
		wv_day = (NumberPicker) view.findViewById(R.id.day);
		wv_hours = (NumberPicker) view.findViewById(R.id.hour);
		wv_mins = (NumberPicker) view.findViewById(R.id.min);
	}

	/** month is 0-based as in Calendar.MONTH. */
	public void initDateTimePicker(int year, int month, int day, int h, int m) {
		init(wv_year, START_YEAR, END_YEAR, year);
		// The wheel shows months 1 to 12, so the 0-based Calendar month is shifted by one; for
		// example, 0 (January) becomes 1.
		init(wv_month, 1, 12, month + 1);
		// The day wheel first allows 31 so that any starting day fits; updateDays then lowers the
		// maximum, and NumberPicker clamps the value to it (day 31 in February 2023 becomes 28).
		init(wv_day, 1, 31, day);
		init(wv_hours, 0, 23, h);
		init(wv_mins, 0, 59, m);
		// Must run after the year and month wheels hold their values, because it reads them.
		updateDays();
		// 年、月变化时调整当月天数
		NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updateDays();
			}
		};
		// Only year and month change the length of a month, so the other wheels need no listener.
		wv_year.setOnValueChangedListener(listener);
		wv_month.setOnValueChangedListener(listener);
		// Hidden wheels keep their values, but getTime reports 00 for them whenever hasTime is
		// false.
		if (!hasTime) {
			wv_hours.setVisibility(View.GONE);
			wv_mins.setVisibility(View.GONE);
		}
	}

	private void init(NumberPicker picker, int min, int max, int value) {
		picker.setMinValue(min);
		picker.setMaxValue(max);
		picker.setValue(value);
		// 不弹出键盘输入，只能滚动
		picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
	}

	private void updateDays() {
		Calendar c = Calendar.getInstance();
		// clear() drops the current time of day, and the day is set to 1 so the month cannot roll
		// over; for example, 2024 with wheel month 2 gives February, whose actual maximum is 29.
		c.clear();
		c.set(wv_year.getValue(), wv_month.getValue() - 1, 1);
		wv_day.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	public String getTime() {
		// Locale.US keeps the digits ASCII; for example, 2024, 2, 9, 7 and 5 give "2024-02-09
		// 07:05:00".
		return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:00", wv_year.getValue(), wv_month.getValue(),
				wv_day.getValue(), hasTime ? wv_hours.getValue() : 0, hasTime ? wv_mins.getValue() : 0);
	}
}
