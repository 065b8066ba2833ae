/*
 * Lists the areas of one city as the second step of a region chooser and returns the picked area
 * to the caller. The caller passes the full area list, a third-level list, the city id and the
 * city name as extras. getData keeps only the areas whose "pid" equals the city id and binds them
 * through PlvDesignerAdapter. Tapping a row either opens ThreeListActivity when that area has
 * third-level entries, or finishes at once with result 3001 carrying an address name and an area
 * id. A 3001 result coming back from ThreeListActivity is relayed up with the same extras, so the
 * whole chain closes on one pick.
 */
package com.talranix.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.Wallpaper.R;
import com.talranix.base.MyBaseAdapter;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.push.PullableListView;
import com.talranix.thread.GetDataThread;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

/**
 * 区域列表
 * 
 */
public class AreaListActivity extends MyBaseFragmentActivity {
	private PullableListView mListView;// 列表控件
	private ArrayList<Map<String, Object>> mArrayList;// 数据数组
	private TextView tv_title;// 标题
	private RelativeLayout rl_back;// 返回按钮
	private ProgressDialog pd;
	/**
	 * Each third-level entry belongs to an area when its "pid" equals that area's "id". The list
	 * decides whether a tapped area has sub-areas and is passed on whole.
	 */
	private ArrayList<Map<String, Object>> threeList;
	private ArrayList<Map<String, Object>> areaList;
	private String citySid;
	/**
	 * The city name is put in front of every returned address name, so the caller gets the city
	 * and area text together.
	 */
	private String cityName;
	
	
	private String URL;// 列表请求地址
	private PlvDesignerAdapter mAdapter;// 列表适配器
	private GetDataThread getDataThread;// 获取数据线程
	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_citys);
		pd = new ProgressDialog(this);
		pd.setMessage("正在加载数据...");
		areaList = getParse().parseList(getIntent().getSerializableExtra("areaList"));
		threeList = getParse().parseList(getIntent().getSerializableExtra("threeList"));
		citySid = getParse().isNull(getIntent().getSerializableExtra("citySid"));
		cityName = getParse().isNull(getIntent().getSerializableExtra("cityName"));
	}

	@Override
	protected void initView() {
		rl_back = (RelativeLayout)findViewById(R.id.rl_back);
		mArrayList = new ArrayList<Map<String, Object>>();
		mListView = (PullableListView)findViewById(R.id.content_view);
		tv_title =(TextView)findViewById(R.id.tv_title);
	}

	@Override
	protected void setViewData() {
		tv_title.setText("选择区域");

	}

	@Override
	protected void initEvent() {
		rl_back.setOnClickListener(this);
	}

	@Override
	protected void getData() {
		// The dialog is shown and dismissed within this same call, because the filtering works
		// only on the extras and makes no network request.
		pd.show();
		if(areaList != null && areaList.size() >0) {
			for(int i=0;i<areaList.size();i++) {
				// For example, with citySid "5", entries with pid "5" are kept and those with pid
				// "6" are dropped. An empty or missing areaList leaves the list with no adapter
				// set.
				if(getParse().isNull(areaList.get(i).get("pid")).equals(citySid)) {
					mArrayList.add(areaList.get(i));
				}
			}
			// The first call creates the adapter and attaches it; later calls only swap the data
			// on the same adapter.
			if (mListView.getAdapter() == null) {
				if (mAdapter == null) {
					mAdapter = new PlvDesignerAdapter(mArrayList,
							getApplicationContext(), imageLoader, options);
				} else {
					mAdapter.setData(mArrayList);
				}
				mListView.setAdapter(mAdapter);
			} else {
				mAdapter.setData(mArrayList);
			}
		}
		pd.dismiss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:// 返回按钮
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			break;
		}
	}

	@Override
	protected boolean isUserMapNull() {
		return false;
	}

	@Override
	protected void handlerMessage(Message msg) {
		
	}
	
	@Override
	protected boolean isToken() {
		return true;
	}

	class PlvDesignerAdapter extends MyBaseAdapter {
		public PlvDesignerAdapter(ArrayList<Map<String, Object>> list,
				Context mContext, ImageLoader imageLoader,
				DisplayImageOptions options) {
			super(list, mContext, imageLoader, options);
		}

		@Override
		public View getView(int position, View layout, ViewGroup arg2) {
			ViewHolder holder;
			// Each row is inflated once and then reused. The ViewHolder stored as the view's tag
			// saves the findViewById lookups on later binds.
			if (layout == null) {
				layout = getInflater.inflate(R.layout.item_address, null);
				holder = new ViewHolder();
				holder.ll_address = (LinearLayout)layout.findViewById(R.id.ll_address);
				holder.tv_address = (TextView)layout.findViewById(R.id.tv_address);
				layout.setTag(holder);
			} else {
				holder = (ViewHolder) layout.getTag();
			}
			initView(position, holder);
			return layout;
		}
		
		class ViewHolder {
			LinearLayout ll_address;
			TextView tv_address;
		}
		
		private void initView(final int position,ViewHolder holder) {
			String cityStr = getParse().isNull(list.get(position).get("title"));
			holder.tv_address.setText(cityStr);
			// The listener is set again on every bind, so a recycled row acts on its current
			// position and not on the one it was first built for.
			holder.ll_address.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					String sid = getParse().isNull(list.get(position).get("id"));
					ArrayList<Map<String, Object>> subAreas = new ArrayList<Map<String,Object>>();
					// This collects the tapped area's sub-areas by matching their pid to the
					// area's id. Only whether any exist is used; the full threeList is what gets
					// sent on.
					for(int i=0;i<threeList.size();i++) {
						if(getParse().isNull(threeList.get(i).get("pid")).equals(sid)) {
							subAreas.add(threeList.get(i));
						}
					}
					// For example, with cityName "A市" and a tapped row titled "B区" with id "12":
					// if no entry in threeList has pid "12", the screen returns addressName "A市B区"
					// and areaSid "12". Otherwise those values go to ThreeListActivity as extras.
					if(subAreas != null && subAreas.size() >0) {
						Intent intent = new Intent(getApplicationContext(), ThreeListActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("threeList", threeList);
						bundle.putSerializable("areaSid", getParse().isNull(list.get(position).get("id")));
						bundle.putSerializable("addressName", cityName+getParse().isNull(list.get(position).get("title")));
						intent.putExtras(bundle);
						startActivityForResult(intent, 3000);
						overridePendingTransition(R.anim.right_in, R.anim.left_out);
					} else {
						String addressName = cityName+getParse().isNull(list.get(position).get("title"));
						String areaSid = getParse().isNull(list.get(position).get("id"));
						Intent address = new Intent();
						address.putExtra("addressName", addressName);
						address.putExtra("areaSid", areaSid);
						setResult(3001, address);
						finish();
					}
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This relays the final pick from ThreeListActivity to this screen's caller with the same
		// result code and extras, then closes this screen too. Any other result leaves the area
		// list open.
		if(requestCode == 3000 && resultCode == 3001) {
			String addressName = data.getStringExtra("addressName");
			String areaSid = data.getStringExtra("areaSid");
			Intent address = new Intent();
			address.putExtra("addressName", addressName);
			address.putExtra("areaSid", areaSid);
			setResult(3001, address);
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
		}
	}
}
