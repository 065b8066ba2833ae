/*
 * Shows the child areas of one chosen parent area and hands the picked one back to the caller.
 * init reads the full area list, the parent id and the name built so far from the launching
 * intent. getData keeps only the entries whose pid matches that parent and binds them to the
 * pullable list. Tapping a row returns result code 3001 with the extended name and the row's id.
 * The back key or back button closes the screen with a slide-out animation and no result.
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

public class ThreeListActivity extends MyBaseFragmentActivity {

	private RelativeLayout rl_back;
	private String URL; 
	private TextView tv_title;
	/**
	 * threeList is the unfiltered list from the intent; mArrayList receives only the matching
	 * children and is the list the adapter displays.
	 */
	private ArrayList<Map<String, Object>> mArrayList, threeList;
	private PullableListView mListView;
	private PlvDesignerAdapter mAdapter;
	/**
	 * areaSid is the parent id that each entry's pid is compared against; addressName is the
	 * prefix that gets joined to the chosen row's title.
	 */
	private String areaSid;
	private String addressName;
	private GetDataThread getDataThread;
	private ProgressDialog pd;

	@Override
	protected void init(Bundle arg0) {
		setContentView(R.layout.activity_citys);
		pd = new ProgressDialog(this);
		pd.setMessage("正在加载数据...");
		threeList = getParse().parseList(getIntent().getSerializableExtra("threeList"));
		areaSid = getParse().isNull(getIntent().getSerializableExtra("areaSid"));
		addressName = getParse().isNull(getIntent().getSerializableExtra("addressName"));
	}

	@Override
	protected void initView() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		mArrayList = new ArrayList<Map<String, Object>>();
		mListView = (PullableListView) findViewById(R.id.content_view);
		tv_title = (TextView) findViewById(R.id.tv_title);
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
		// The filtering below runs synchronously on this thread, so the dialog is shown and
		// dismissed within this one call.
		pd.show();
        if(threeList != null && threeList.size() > 0){
        	// keep only the areas that belong to the selected parent area
        	for (int i = 0; i < threeList.size(); i++) {
        		// Both sides are compared as strings. With areaSid "12", entries whose pid gives
        		// "12" are kept and all others are skipped.
        		if(getParse().isNull(threeList.get(i).get("pid")).equals(areaSid)){
        			mArrayList.add(threeList.get(i));
        		}
			}
        	// The first bind creates the adapter, or reuses one that already exists, and attaches
        	// it. If the list view already has an adapter, only its data is replaced.
        	if (mListView.getAdapter() == null) { 
            	if(mAdapter == null){
                	mAdapter = new PlvDesignerAdapter(mArrayList, getApplicationContext(), imageLoader, options);
            	}else{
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
		if (keyCode ==KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			return true;
		}
		return super.onKeyDown( keyCode,  event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			break;
		}
	}
	
	@Override
	protected void handlerMessage(Message msg) {
	}
	
	@Override
	protected boolean isUserMapNull() {
		return false;
	}

	@Override
	protected boolean isToken() {
		return true;
	}

	class PlvDesignerAdapter extends MyBaseAdapter {

		public PlvDesignerAdapter(ArrayList<Map<String, Object>> list,
				Context context, ImageLoader imageLoader,
				DisplayImageOptions options) {
			super(list, context, imageLoader, options);
		}

		@Override
		public View getView(final int position, View lay, ViewGroup parent) {
			ViewHolder holder;
			if (lay == null) {
				// A recycled row already carries its ViewHolder in the tag, so inflating and the
				// findViewById lookups only happen for new rows.
				lay = getInflater.inflate(R.layout.item_address, null);
				holder = new ViewHolder();
				holder.ll_address = (LinearLayout) lay.findViewById(R.id.ll_address);
				holder.tv_address = (TextView) lay.findViewById(R.id.tv_address);
				lay.setTag(holder);
			} else {
				holder = (ViewHolder) lay.getTag();
			}
			initView(position, holder);
			return lay;
		}

		private void initView(final int position, ViewHolder holder) {
			String cityStr = getParse().isNull(list.get(position).get("title"));
			holder.tv_address.setText(cityStr);
			// The listener is set again on every bind, so a recycled row's click always uses the
			// position it currently shows.
			holder.ll_address.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The new name is the old prefix plus this title. For example, "A" and "B"
					// give "AB". The caller receives that name together with this row's id as the
					// new areaSid.
					String addName = addressName+getParse().isNull(list.get(position).get("title"));
					String areaSid = getParse().isNull(list.get(position).get("id"));
					Intent address = new Intent();
					address.putExtra("addressName", addName);
					address.putExtra("areaSid", areaSid);
					// The caller is expected to recognise result code 3001. This activity sets no
					// result on any other exit path.
					setResult(3001, address);
					finish();
				}
			});
		}

		class ViewHolder {
			LinearLayout ll_address;
			TextView tv_address;
		}
	}
}
