/*
 * Adds letter sections to MyBaseAdapter for lists sorted on sortLetters: getSectionForPosition
 * gives the char code of a row's first letter, and getPositionForSection scans for the first row
 * with that code. displayText joins several fields of one row into a TextView.
 */
package com.talranix.base;

import android.content.Context;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

/**
 * 按首字母("sortLetters")分组的列表适配器
 */
public abstract class MyBaseLetterAdapter extends MyBaseAdapter {

	public MyBaseLetterAdapter(ArrayList<Map<String, Object>> list, Context context,
			ImageLoader imageLoader, DisplayImageOptions options) {
		super(list, context, imageLoader, options);
	}

	/**
	 * @return 该位置首字母的char值, 没有字母时 -1
	 */
	public int getSectionForPosition(int position) {
		String letters = getParse().isNull(list.get(position).get("sortLetters"));
		return letters.length() > 0 ? letters.charAt(0) : -1;
	}

	/**
	 * @return 首字母为 section 的第一个位置, 没有时 -1
	 */
	public int getPositionForSection(int section) {
		// Linear scan from the top, so the first match is the start of a group only when the list
		// is sorted by sortLetters; with rows B, C, C, section 'C' (67) returns 1.
		for (int i = 0; i < getCount(); i++) {
			String letters = getParse().isNull(list.get(i).get("sortLetters"));
			if (letters.length() > 0 && letters.charAt(0) == section)
				return i;
		}
		return -1;
	}

	/**
	 * 把该位置 keys 对应的值显示到 tv
	 */
	protected void displayText(String[] keys, int position, TextView tv) {
		StringBuilder text = new StringBuilder();
		for (String key : keys)
			text.append(getParse().isNull(list.get(position).get(key)));
		tv.setText(text);
	}
}
