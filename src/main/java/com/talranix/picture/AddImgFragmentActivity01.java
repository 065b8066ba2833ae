/*
 * Shows every image in the device media store, newest first, as a grid with tick marks, and
 * returns the ticked paths to the caller. init reads the incoming selectedList and maxImg;
 * setViewData must run before getData, because getData fills the imgList that setViewData creates
 * and binds to the adapter. Paths found in selectedList start ticked. Item taps toggle a map in
 * place, keeping count in step and capping it at maxImg. The confirm button copies the ticked
 * entries into new maps for the result.
 */
package com.talranix.picture;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.Wallpaper.R;
import com.talranix.base.MyBaseAdapter;
import com.talranix.base.MyBaseFragmentActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 从相册选图, 最多 maxImg 张. 回 RESULT_OK 与 "selectedList": 每项 {"isCheck": true, "imagePath": 绝对路径}
 */
public class AddImgFragmentActivity01 extends MyBaseFragmentActivity {

	private RelativeLayout rl_back;
	private TextView tv_determine;// 确定
	private TextView tv_count;// 已选张数
	private GridView gv_img_list;

	private ArrayList<Map<String, Object>> selectedList;// 传入的已选图片
	private ArrayList<Map<String, Object>> imgList;// 相册里的图片 {imagePath, isCheck}
	/**
	 * Defaults to 1 when the caller passes no "maxImg" extra.
	 */
	private int maxImg;
	/**
	 * Equals the number of maps in imgList whose isCheck is true; getData and check both keep it
	 * in step.
	 */
	private int count;// 已选张数
	private PlvDesignerAdapter mAdapter;

	@SuppressWarnings("unchecked")
	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.fragmentactivity_add_img01);
		selectedList = (ArrayList<Map<String, Object>>) getIntent().getSerializableExtra("selectedList");
		if (selectedList == null) {
			selectedList = new ArrayList<Map<String, Object>>();
		}
		maxImg = getIntent().getIntExtra("maxImg", 1);
		// 本地图片不再存磁盘缓存
		options = new DisplayImageOptions.Builder().cacheInMemory(true).considerExifParams(true).build();
	}

	@Override
	protected void initView() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		tv_determine = (TextView) findViewById(R.id.tv_determine);
		tv_count = (TextView) findViewById(R.id.tv_count);
		gv_img_list = (GridView) findViewById(R.id.gv_img_list);
	}

	@Override
	protected void setViewData() {
		imgList = new ArrayList<Map<String, Object>>();
		// The adapter gets this same list object, so items getData adds later show up after
		// notifyDataSetChanged.
		mAdapter = new PlvDesignerAdapter(imgList, getApplicationContext(), imageLoader, options);
		gv_img_list.setAdapter(mAdapter);
	}

	@Override
	protected void initEvent() {
		rl_back.setOnClickListener(this);
		tv_determine.setOnClickListener(this);
		gv_img_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				check(imgList.get(position));
			}
		});
	}

	@Override
	protected void getData() {
		// 系统媒体库里的图片, 新的在前
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Column 0 is the DATA column, the only one requested, holding the file path.
				String path = cursor.getString(0);
				// Matching is by exact path text; isSelected scans the whole selectedList for each
				// row.
				boolean isCheck = isSelected(path);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("imagePath", path);
				map.put("isCheck", isCheck);
				if (isCheck) {
					count++;
				}
				imgList.add(map);
			}
			cursor.close();
		}
		// An empty media store only shows a toast; the grid stays empty.
		if (imgList.size() == 0) {
			utils.showToast(getApplicationContext(), "相册里还没有图片");
		}
		// Shown as selected over limit, e.g. "2/9".
		tv_count.setText(count + "/" + maxImg);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected boolean isUserMapNull() {
		return false;
	}

	@Override
	protected boolean isToken() {
		return false;
	}

	@Override
	protected void handlerMessage(Message msg) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes with the same slide-down animation as the back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(0, R.anim.down_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			overridePendingTransition(0, R.anim.down_out);
			break;
		case R.id.tv_determine:
			// Builds new maps holding only isCheck and imagePath, so the result always has the
			// documented shape.
			ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> img : imgList) {
				if (getParse().parseBool(img.get("isCheck"))) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("isCheck", true);
					map.put("imagePath", img.get("imagePath"));
					list.add(map);
				}
			}
			// Confirming with nothing ticked keeps the activity open and shows a toast.
			if (list.size() == 0) {
				utils.showToast(getApplicationContext(), "请选择图片");
			} else {
				Intent data = new Intent();
				data.putExtra("selectedList", list);
				setResult(RESULT_OK, data);
				finish();
				overridePendingTransition(0, R.anim.down_out);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 传入的 selectedList 里是否有这张图片
	 */
	private boolean isSelected(String path) {
		// Returns on the first map whose imagePath equals the path; duplicates change nothing.
		for (Map<String, Object> map : selectedList) {
			if (getParse().isNull(map.get("imagePath")).equals(path)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 选中或取消一张图片, 已选满时提示
	 */
	private void check(Map<String, Object> img) {
		// Unticking is always allowed; ticking is refused at the cap, e.g. maxImg 3 with count 3
		// shows the toast and returns before the counter or grid change.
		if (getParse().parseBool(img.get("isCheck"))) {
			img.put("isCheck", false);
			count--;
		} else if (count >= maxImg) {
			utils.showToast(getApplicationContext(), "最多只能选择" + maxImg + "张图片");
			return;
		} else {
			img.put("isCheck", true);
			count++;
		}
		tv_count.setText(count + "/" + maxImg);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Draws each map as a thumbnail plus a tick icon taken from its isCheck value.
	 */
	class PlvDesignerAdapter extends MyBaseAdapter {

		public PlvDesignerAdapter(ArrayList<Map<String, Object>> list, Context context, ImageLoader imageLoader,
				DisplayImageOptions options) {
			super(list, context, imageLoader, options);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a cell only when nothing is recycled; the ViewHolder in the tag saves the
			// findViewById lookups later.
			if (convertView == null) {
				convertView = getInflater.inflate(R.layout.item_add_img01, null);
				holder = new ViewHolder();
				holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_img);
				holder.iv_selected = (ImageView) convertView.findViewById(R.id.iv_selected);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			imageLoader.displayImage("file://" + getParse().isNull(list.get(position).get("imagePath")), holder.iv_img, options);
			holder.iv_selected.setImageResource(getParse().parseBool(list.get(position).get("isCheck"))
					? R.drawable.selected_img : R.drawable.selected_img_false);
			return convertView;
		}

		class ViewHolder {
			ImageView iv_img;
			ImageView iv_selected;
		}
	}
}
