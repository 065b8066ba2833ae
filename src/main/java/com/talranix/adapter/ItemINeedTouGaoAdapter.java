/*
 * Binds a grid of photo tiles in which each row map chooses between an add tile and a local image
 * with a delete view, plus an optional progress overlay. Every tile is forced to a square of the
 * width given to the constructor. Views are reused through a Holder in the view tag. Each bind
 * attaches fresh click listeners to the photo, delete and add views, and all of them report to one
 * OnItemClickListener with the list and the current position.
 */
package com.talranix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.Wallpaper.R;
import com.talranix.base.MyBaseAdapter;
import com.talranix.other.OnItemClickListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

public class ItemINeedTouGaoAdapter extends MyBaseAdapter {

	/**
	 * Side length applied to the tile frame, the photo and the add image. It stays 0 when one of
	 * the two shorter constructors is used, so those views are then sized 0 by 0.
	 */
	private int width;

	private OnItemClickListener onItemClickListener;

	public ItemINeedTouGaoAdapter(ArrayList<Map<String, Object>> list,
			Context context) {
		super(list, context);
	}

	public ItemINeedTouGaoAdapter(ArrayList<Map<String, Object>> list,
			Context context, ImageLoader imageLoader,
			DisplayImageOptions options) {
		super(list, context, imageLoader, options);
	}
	
	public ItemINeedTouGaoAdapter(ArrayList<Map<String, Object>> list,
			Context context, ImageLoader imageLoader,
			DisplayImageOptions options, int width) {
		super(list, context, imageLoader, options);
		this.width = width;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = getInflater.inflate(R.layout.item_i_need_tougao, null);

			holder.fl_photo = (FrameLayout) convertView.findViewById(R.id.fl_photo);
			holder.rl_photo = (RelativeLayout) convertView.findViewById(R.id.rl_photo);
			holder.iv_photo = (ImageView) convertView.findViewById(R.id.iv_photo);
			holder.iv_del_photo = (ImageView) convertView
					.findViewById(R.id.iv_del_photo);
			holder.iv_add_photo = (ImageView) convertView
					.findViewById(R.id.iv_add_photo);
			
			holder.rl_progress = (RelativeLayout) convertView.findViewById(R.id.rl_progress);
			holder.tv_progress_1 = (TextView) convertView.findViewById(R.id.tv_progress_1);
			holder.pb_1 = (ProgressBar) convertView.findViewById(R.id.pb_1);

			convertView.setTag(holder);
		} else
			holder = (Holder) convertView.getTag();
		
		// All three views get width as both width and height, so a width of 240 gives 240 by 240
		// squares.
		ViewGroup.LayoutParams lp = holder.fl_photo.getLayoutParams();
		lp.width = width;
		lp.height = width;
		holder.fl_photo.setLayoutParams(lp);
		
		ViewGroup.LayoutParams lp1 = holder.iv_photo.getLayoutParams();
		lp1.width = width;
		lp1.height = width;
		holder.iv_photo.setLayoutParams(lp1);
		
		ViewGroup.LayoutParams lp2 = holder.iv_add_photo.getLayoutParams();
		lp2.width = width;
		lp2.height = width;
		holder.iv_add_photo.setLayoutParams(lp2);

		if (getParse().parseBool(list.get(position).get("isAdd"))) {
			holder.rl_photo.setVisibility(View.GONE);
			holder.iv_add_photo.setVisibility(View.VISIBLE);
			holder.iv_add_photo.setImageResource(R.drawable.add_img_img);
		} else {
			holder.rl_photo.setVisibility(View.VISIBLE);
			holder.iv_add_photo.setVisibility(View.GONE);
			imageLoader.displayImage("file://"+getParse().isNull(list.get(position).get("imagePath")),
					holder.iv_photo, options, animateFirstListener);
		}
		
		// Rows with isSubmit show the overlay: a progress of 45 gives the text "45  %" (two
		// spaces) and sets the bar to 45. Both branches set visibility, so a recycled view does
		// not keep the previous row's overlay.
		if (getParse().parseBool(list.get(position).get("isSubmit"))) {
			holder.rl_progress.setVisibility(View.VISIBLE);
			holder.tv_progress_1.setText(new StringBuilder().append(getParse().parseInt(list.get(position).get("progress"))).append("  %").toString());
			holder.pb_1.setProgress(getParse().parseInt(list.get(position).get("progress"))); 
		} else {
			holder.rl_progress.setVisibility(View.GONE);
		}

		// New listeners are built on every bind, so each carries the current position. The
		// receiver can tell the three views apart by the view passed to onClick.
		holder.iv_photo.setOnClickListener(new MyOnClickListener(
				holder.iv_photo, list, position));
		holder.iv_del_photo.setOnClickListener(new MyOnClickListener(
				holder.iv_del_photo, list, position));
		holder.iv_add_photo.setOnClickListener(new MyOnClickListener(
				holder.iv_add_photo, list, position));

		return convertView;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	static class Holder {
		FrameLayout fl_photo;
		RelativeLayout rl_photo;
		ImageView iv_photo;
		RelativeLayout rl_progress;
		TextView tv_progress_1;
		ProgressBar pb_1;
		ImageView iv_del_photo;
		ImageView iv_add_photo;
	}

	class MyOnClickListener implements View.OnClickListener {

		private View v;
		private ArrayList<Map<String, Object>> list;
		private int position;

		public MyOnClickListener(View v, ArrayList<Map<String, Object>> list,
				int position) {

			this.v = v;
			this.list = list;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// The clicked view itself, not the stored one, is passed on; with no listener set, the
			// tap does nothing.
			if (onItemClickListener != null) {
				onItemClickListener.itemClick(v, list, position);
			}
		}
	}

}
