/*
 * Shows a list of places loaded from an XML file, lets the user pick one, and passes the pick back
 * to its caller. getData shows a progress dialog and starts a GetDataThread with the inherited
 * handler and three message codes. handlerMessage splits the parsed map into "P", "C" and "A"
 * lists, shows the "P" entries through the inner adapter, and keeps the other two lists in fields.
 * Tapping a row opens AreaListActivity with those fields. onActivityResult then forwards its 3001
 * result (addressName, areaSid) to this activity's caller and finishes.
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
import com.talranix.utils.Resolve;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

public class CityListActivity extends MyBaseFragmentActivity {

	private PullableListView mListView;
	private RelativeLayout rl_back;
	private ArrayList<Map<String, Object>> mArrayList;
	private PlvDesignerAdapter mAdapter;
	private String URL;
	private GetDataThread getDataThread;
	/**
	 * Entries under "C" from the last load; handed as a whole to AreaListActivity as "areaList" on
	 * every row tap.
	 */
	private ArrayList<Map<String, Object>> areaList;
	/**
	 * Entries under "A" from the last load; handed as a whole to AreaListActivity as "threeList".
	 */
	private ArrayList<Map<String, Object>> threeList;
	private ProgressDialog pd;

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_citys);
		pd = new ProgressDialog(this);
		pd.setMessage("正在加载数据...");
	}

	@Override
	protected void initView() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		mArrayList = new ArrayList<Map<String, Object>>();
		mListView = (PullableListView) findViewById(R.id.content_view);
	}

	@Override
	protected void setViewData() {

	}

	@Override
	protected void initEvent() {
		rl_back.setOnClickListener(this);
	}

	@Override
	protected void getData() {
		pd.show();
		URL = "/xml/AreaLib/index.xml";
		// Code 32768 carries the parsed map on success, and handlerMessage answers 39321 and 39320
		// with network and data error toasts.
		getDataThread = new GetDataThread(getApplicationContext(), URL,
				handler, 32768, 39321,
				39320);
		getDataThread.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.left_in,
					R.anim.right_out);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			overridePendingTransition(R.anim.left_in,
					R.anim.right_out);
			break;
		default:
			break;
		}
	}

	@Override
	protected boolean isUserMapNull() {
		return false;
	}

	@Override
	protected boolean isToken() {
		return true;
	}

	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		case 32768:
			//获取到城市列表的xml解析
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) msg.obj;
			//province为省
			ArrayList<Map<String, Object>> itemList = Resolve.getInstance()
					.getList(map, "P");
			//city为市
			areaList=Resolve.getInstance().getList(map, "C");
			//area为区
			threeList=Resolve.getInstance().getList(map, "A");
			// An empty or missing "P" list leaves the current rows as they are and only shows a
			// toast.
			if (itemList != null && itemList.size() != 0) {
				if (mArrayList == null) {
					mArrayList = new ArrayList<Map<String, Object>>();
				}
				// Removing equal maps before appending keeps a repeated load from showing a row
				// twice; with rows [a,b] and a new list [b,c], removeAll leaves [a] and addAll
				// gives [a,b,c].
				mArrayList.removeAll(itemList);
				mArrayList.addAll(itemList);
				// The adapter is attached only once, and later loads just hand the list to
				// setData.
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

			} else {
				utils.showToast(getApplicationContext(), "没有更多数据了");
			}
			break;
		case 39320:
			utils.showToast(getApplicationContext(),
					getString(R.string.data_exception_zh));
			break;
		case 39321:
			utils.showToast(getApplicationContext(),
					getString(R.string.network_exception));
			break;

		}
		// Runs after any message code, so the dialog from getData closes on success and on both
		// error codes.
		if (pd != null) {
			pd.dismiss();
		}
	}

	/**
	 * Each row shows the entry's "title" and opens the next level for that entry when tapped.
	 */
	class PlvDesignerAdapter extends MyBaseAdapter {

		public PlvDesignerAdapter(ArrayList<Map<String, Object>> list,
				Context context, ImageLoader imageLoader,
				DisplayImageOptions options) {
			super(list, context, imageLoader, options);

		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = getInflater.inflate(
						R.layout.item_address, null);
				holder = new ViewHolder();
				holder.ll_address = (LinearLayout) convertView
						.findViewById(R.id.ll_address);
				holder.tv_address = (TextView) convertView
						.findViewById(R.id.tv_address);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Binding runs on every call, so a recycled row gets the text and click target of its
			// new position.
			initView(position, holder);
			return convertView;
		}

		class ViewHolder {
			LinearLayout ll_address;
			TextView tv_address;
		}

		private void initView(final int position, ViewHolder holder) {
			String cityStr = getParse().isNull(
					list.get(position).get("title"));
			holder.tv_address.setText(cityStr);
			holder.ll_address.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(),
							AreaListActivity.class);
					Bundle bundle=new Bundle();
					bundle.putSerializable("areaList", areaList);
					bundle.putSerializable("threeList", threeList);
					// The row's "id" and "title" pass through isNull before being stored, the same
					// way as the label shown in the row.
					bundle.putSerializable("citySid", getParse().isNull(list.get(position).get("id")));
					bundle.putSerializable("cityName", getParse().isNull(list.get(position).get("title")));
					intent.putExtras(bundle);
					// Request code 3000 is what onActivityResult checks, and only a reply with
					// result 3001 is forwarded.
					startActivityForResult(intent, 3000);
					overridePendingTransition(R.anim.right_in,
							R.anim.left_out);
				}
			});
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request or result code just returns to this list; a match passes the picked
		// area up with the same 3001 code and closes this screen.
		if (requestCode == 3000 && resultCode == 3001) {
			String addressName = data.getStringExtra("addressName");
			String areaSid = data.getStringExtra("areaSid");
			Intent address = new Intent();
			address.putExtra("addressName", addressName);
			address.putExtra("areaSid", areaSid);
			setResult(3001, address);
			finish();
			overridePendingTransition(R.anim.left_in,
					R.anim.right_out);
		}
	}
}
