/*
 * Builds rows for a letter-indexed city list: each row shows a title and, only on the first row of
 * its letter section, a letter header. Views are reused through a Holder kept in the view tag.
 * Each Holder owns one click listener that is rebound on every bind, so taps reach the
 * OnItemClickListener set by setOnItemClickListener with the list and the row's current position.
 */
package com.talranix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talranix.Wallpaper.R;
import com.talranix.base.MyBaseLetterAdapter;
import com.talranix.other.OnItemClickListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

/**
 * 城市列表适配器
 * 
 */
public class CityAdapter extends MyBaseLetterAdapter {

	private final String[] KEY = {
			"title"
	};

	private OnItemClickListener onItemClickListener;

	public CityAdapter(ArrayList<Map<String, Object>> list, Context context,
			ImageLoader imageLoader, DisplayImageOptions options) {
		super(list, context, imageLoader, options);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = getInflater.inflate(R.layout.item_city, null);

			holder.tv_letter = (TextView) convertView
					.findViewById(R.id.tv_letter);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);

			// Created once per inflated view; the position given here is replaced by setData below
			// on every bind, including this first one.
			holder.click = new MyOnClickListener(holder.tv_title, position,
					list);

			convertView.setTag(holder);
		} else
			holder = (Holder) convertView.getTag();

		// 获取分类首字母的char ascii值
		int section = getSectionForPosition(position);

		// 如果当前位置等于该分类首字母的char的位置，则认为是第一次出现
		if (position == getPositionForSection(section))
			holder.tv_letter.setVisibility(View.VISIBLE);
		else
			holder.tv_letter.setVisibility(View.GONE);
		// The header text is the row's sortLetters value passed through getParse().isNull, and it
		// is set even when the header is hidden.
		holder.tv_letter.setText(getParse().isNull(
				list.get(position).get("sortLetters")));
		
		displayText(KEY, position, holder.tv_title);

		holder.tv_title.setOnClickListener(holder.click);
		// Rebinding is needed because a recycled view keeps its old listener; without it a tap
		// would report the position the view was first created for.
		holder.click.setData(holder.tv_title, position, list);

		return convertView;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	static class Holder {
		TextView tv_letter;
		TextView tv_title;
		MyOnClickListener click;
	}

	class MyOnClickListener implements View.OnClickListener {

		private View v;
		private int position;
		private ArrayList<Map<String, Object>> list;

		public MyOnClickListener(View v, int position,
				ArrayList<Map<String, Object>> list) {
			this.v = v;
			this.position = position;
			this.list = list;
		}

		@Override
		public void onClick(View v) {
			// With no listener set, taps are ignored.
			if (onItemClickListener != null)
				onItemClickListener.itemClick(v, list, position);
		}

		public void setData(View v, int position,
				ArrayList<Map<String, Object>> list) {
			this.v = v;
			this.position = position;
			this.list = list;
		}

	}
}
