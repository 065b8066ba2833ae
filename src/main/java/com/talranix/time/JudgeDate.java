package com.talranix.time;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;

/**
 * Checks date text against a SimpleDateFormat pattern.
 */
public class JudgeDate {
	/** True when the whole text is a real date in that pattern ("2024-02-30 ..." is not). */
	public static boolean isDate(String str, String formatStr) {
		if (str == null) {
			return false;
		}
		SimpleDateFormat format = new SimpleDateFormat(formatStr);
		format.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		return format.parse(str, pos) != null && pos.getIndex() == str.length();
	}
}
