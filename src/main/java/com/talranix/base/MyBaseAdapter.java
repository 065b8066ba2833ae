/*
 * Base for list adapters over an ArrayList of maps: it holds the list, an inflater from the given
 * context and the image loader with its display options, and answers getCount, getItem and
 * getItemId, so subclasses write only getView. setData swaps the list and notifies the view. The
 * two-argument constructor uses the shared ImageLoader and BaseApplication.OPTIONS.
 */
package com.talranix.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import com.talranix.utils.Parse;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 列表适配器基类, 子类只实现 getView.
 * 内部类适配器会用到外部类的 handler、user、pd 等名字, 这里不要声明同名成员.
 */
public abstract class MyBaseAdapter extends BaseAdapter {

	protected ArrayList<Map<String, Object>> list;
	protected LayoutInflater getInflater;
	protected ImageLoader imageLoader;
	protected DisplayImageOptions options;

	/**
	 * 图片第一次显示时淡入
	 */
	protected ImageLoadingListener animateFirstListener = new SimpleImageLoadingListener() {
		// Remembers the URIs that have already faded in, so a row that reloads the same image
		// shows it without the 500 ms fade.
		private final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null && !displayedImages.contains(imageUri)) {
				FadeInBitmapDisplayer.animate(view, 500);
				displayedImages.add(imageUri);
			}
		}
	};

	public MyBaseAdapter(ArrayList<Map<String, Object>> list, Context context) {
		this(list, context, ImageLoader.getInstance(), BaseApplication.OPTIONS);
	}

	public MyBaseAdapter(ArrayList<Map<String, Object>> list, Context context,
			ImageLoader imageLoader, DisplayImageOptions options) {
		this.list = list;
		this.getInflater = LayoutInflater.from(context);
		this.imageLoader = imageLoader;
		this.options = options;
	}

	/**
	 * 更换数据并刷新
	 */
	public void setData(ArrayList<Map<String, Object>> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so an adapter can be built before data arrives; getItem
		// still needs a real list.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	protected Parse getParse() {
		return Parse.getInstance();
	}
}
