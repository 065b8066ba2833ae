/*
 * Shows the current user's saved delivery addresses in a pull list and lets each one be picked,
 * edited or deleted, and new ones be added. getData shows the progress dialog and builds the list
 * query from the user's sid. getDataThread then starts a GetDataThread that is handed the handler
 * and the what codes 0x8000 for data and 0x9999 and 0x9998 for errors, all matched in
 * handlerMessage. mArrayList is the shared row list that handlerMessage fills and
 * PlvDesignerAdapter renders. A successful delete, or a return from the editor with result 200,
 * clears it and reloads the whole list.
 */
package com.talranix.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.Wallpaper.R;
import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseAdapter;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.push.PullableListView;
import com.talranix.thread.GetDataThread;
import com.talranix.thread.PostDataThread;
import com.talranix.utils.Resolve;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyAddressListActivity extends MyBaseFragmentActivity {
	private RelativeLayout rl_back, // 返回
	rl_add;
	private PlvDesignerAdapter mAdapter;
	private PullableListView mListView;
	/**
	 * Row data for the adapter: handlerMessage merges server items into it, and deletes and edits
	 * empty it before a reload.
	 */
	private ArrayList<Map<String, Object>> mArrayList;
	private ProgressDialog pd;
	/*
	 * 获取地址
	 */
	private String URL;
	/*
	 * 线程
	 */
	private GetDataThread getDataThread;
	/**
	 * 用户
	 */
	private Map<String, Object> user;
	/**
	 * 类型
	 */
	private String type;

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_my_address);
		pd = new ProgressDialog(this);
		pd.setMessage("正在加载数据...");
		// Parsed copy of the application's current user. Its sid keys the list query and its token
		// signs the delete request.
		user = getParse().parseMap(
				((MyApplication) getApplication()).getCurrentUser());
		// When this is "xiadan", tapping a row returns that address to the caller instead of
		// opening the editor.
		type = getParse().isNull(getIntent().getSerializableExtra("type"));
	}

	@Override
	protected void initView() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		mArrayList = new ArrayList<Map<String, Object>>();
		mListView = (PullableListView) findViewById(R.id.content_view);
		rl_add = (RelativeLayout) findViewById(R.id.rl_add);
	}

	@Override
	protected void setViewData() {

	}

	@Override
	protected void initEvent() {
		rl_back.setOnClickListener(this);
		rl_add.setOnClickListener(this);
	}

	@Override
	protected void getData() {
		pd.show();
		// psize=0 and pos=1 are sent unchanged on every load, and the user's sid is appended as
		// the last part of the query.
		URL = "AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=useraddr_byKHID"
				+ getParse().isNull(user.get("sid"));
		getDataThread();
	}

	/**
	 * 请求数据,获取收货地址
	 */
	public void getDataThread() {
		// The three codes are the what values for success, network failure and data failure,
		// matching the 0x8000, 0x9999 and 0x9998 cases in handlerMessage.
		getDataThread = new GetDataThread(getApplicationContext(), URL,
				handler, 0x8000, 0x9999, 0x9998);
		getDataThread.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true stops the default back handling, so only this finish with the reverse
		// slide animation runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 重写该方法，截获back按键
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
		case R.id.rl_back:
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			break;
		case R.id.rl_add:
			Intent Add = new Intent(getApplicationContext(),
					AddMyAddressActivity.class);
			// Request code 500 is shared with the row edit path, and onActivityResult reloads only
			// when the editor replies with 200.
			startActivityForResult(Add, 500);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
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
		case 0x8000:
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> itemList = Resolve.getInstance()
					.getList(map, "item");
			// 判断集合是否是null
			if (itemList == null || itemList.size() == 0) {
				// An empty or missing item list leaves the rows already shown untouched.
				utils.showToast(getApplicationContext(), "没有更多数据了");
			} else {
				//如果集合是null,就新建一个
				if(mArrayList == null){
					mArrayList = new ArrayList<Map<String,Object>>();
				}
				// Removing equal entries first keeps repeated items from appearing twice: with [A,
				// B] shown and [B, C] received, removeAll leaves [A], and addAll gives [A, B, C].
				mArrayList.removeAll(itemList);
				mArrayList.addAll(itemList);
				// The adapter is attached only once. Later loads just hand it the updated list
				// through setData.
				if (mListView.getAdapter() == null) {
					if(mAdapter == null){
						mAdapter = new PlvDesignerAdapter(mArrayList,
								getApplicationContext(), imageLoader, options);
					}else{
						mAdapter.setData(mArrayList);
					}
					mListView.setAdapter(mAdapter);
				} else {
					mAdapter.setData(mArrayList);
				}
			}
			break;
		case 0x5000:
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> mapXML4 = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> resultList4 = Resolve.getInstance()
					.getList(mapXML4, "result");
			if (resultList4 != null && resultList4.size() > 0) {
				// The code is compared as the string "200". Any other code shows the server's msg,
				// and an empty result list shows nothing.
				if ("200".equals(resultList4.get(0).get("code"))) {
					utils.showToast(getApplicationContext(), "删除地址成功");
					// Clearing is needed because the 0x8000 merge only replaces entries that come
					// back, so the deleted address would otherwise stay on screen.
					mArrayList.clear();
					if (mAdapter != null) {
						mAdapter.setData(mArrayList);
					}
					getDataThread();
				} else {
					utils.showToast(getApplicationContext(),
							getParse().isNull(resultList4.get(0).get("msg")));
				}
			}
			break;
		case 0x9999:
			utils.showToast(getApplicationContext(),
					getString(R.string.network_exception));
			break;
		case 0x9998:
			utils.showToast(getApplicationContext(),
					getString(R.string.data_exception_zh));
			break;
		default:
			break;
		}
		// Runs after every message, including errors and unknown codes, so the loading dialog
		// never stays up once a reply arrives.
		if (pd != null) {
			pd.dismiss();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both add and edit use request code 500, so either one, when it finishes with 200,
		// triggers a full reload.
		if (requestCode == 500 && resultCode == 200) {
			mArrayList.clear();
			if (mAdapter != null) {
				mAdapter.setData(mArrayList);
			}
			getDataThread();
		}
	}

	/**
	 * Renders one address per row from the inherited list and attaches the pick, edit and delete
	 * actions for that row.
	 */
	class PlvDesignerAdapter extends MyBaseAdapter {

		public PlvDesignerAdapter(ArrayList<Map<String, Object>> list,
				Context context, ImageLoader imageLoader,
				DisplayImageOptions options) {
			super(list, context, imageLoader, options);
		}

		@Override
		public View getView(final int position, View layout, ViewGroup parent) {
			ViewHolder holder;
			// Inflates and caches the child views only for a new row. A recycled layout reuses the
			// ViewHolder stored in its tag.
			if (layout == null) {
				// 加载布局
				layout = getInflater.inflate(R.layout.item_my_address, null);
				// 声明viewholder保存控件的结果集
				holder = new ViewHolder();
				// 初始化控件
				holder.rl_feedback = (RelativeLayout) layout
						.findViewById(R.id.rl_feedback);
				holder.tv_username = (TextView) layout
						.findViewById(R.id.tv_username);
				holder.tv_phone = (TextView) layout.findViewById(R.id.tv_phone);
				holder.tv_address = (TextView) layout
						.findViewById(R.id.tv_address);
				// 设置Tag
				layout.setTag(holder);
			} else {
				holder = (ViewHolder) layout.getTag();
			}
			initView(position, holder);

			return layout;
		}

		private void initView(final int position, ViewHolder holder) {
			holder.tv_username.setText(getParse().isNull(list.get(position)
					.get("contact")));
			holder.tv_phone.setText(getParse().isNull(list.get(position)
					.get("tel")));
			// Province, city, area and street are joined with no separator into a single line.
			holder.tv_address.setText(getParse().isNull(list.get(position).get("provname"))
					+ getParse().isNull(list.get(position).get("cityname"))
					+ getParse().isNull(list.get(position).get("areaname"))
					+ getParse().isNull(list.get(position).get("address")));
			holder.rl_feedback.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Pick mode: the chosen address goes back to the caller with result code 3001,
					// and this screen closes.
					if(type != null && type.equals("xiadan")){
						Intent address = new Intent();
						address.putExtra("contact", getParse().isNull(list.get(position).get("contact")));
						address.putExtra("tel", getParse().isNull(list.get(position).get("tel")));
						address.putExtra("address", getParse().isNull(list.get(position).get("address")));
						// "city" carries the province, city and area names joined, while "address"
						// holds only the street part.
						address.putExtra("city", getParse().isNull(list.get(position).get("provname"))
								+ getParse().isNull(list.get(position).get("cityname"))
								+ getParse().isNull(list.get(position).get("areaname")));
						address.putExtra("area", getParse().isNull(list.get(position).get("area")));
						setResult(3001, address);
						finish();
						overridePendingTransition(R.anim.left_in, R.anim.right_out);
					}else{
						Intent Add = new Intent(getApplicationContext(),
								AddMyAddressActivity.class);
						Bundle bundle = new Bundle();
						// Edit mode passes the whole row map as "addObject" with type "update",
						// reusing request code 500 so a saved edit reloads the list.
						bundle.putSerializable("addObject", (Serializable) list.get(position));
						bundle.putSerializable("type", "update");
						Add.putExtras(bundle);
						startActivityForResult(Add, 500);
						overridePendingTransition(R.anim.right_in, R.anim.left_out);
					}
					
				}
			});
			holder.rl_feedback.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					new AlertDialog.Builder(MyAddressListActivity.this.mContext)
							.setTitle("提示")
							.setMessage("确定要删除该地址吗？")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The delete body names the address by its own sid
											// with cmd "delt". The reply arrives as 0x5000, and a
											// failure arrives as 0x9998.
											Map<String, String> bd = new HashMap<String, String>();
											bd.put("cmd", "delt");
											bd.put("sid", getParse().isNull(list.get(position).get("sid")));
											new PostDataThread(
													"CAPool/UpdUAddress.aspx?token="
															+ getParse()
																	.isNull(user.get("token")), bd,
													MyAddressListActivity.this.handler, 0x5000, 0x9998)
													.start();
										}
									}).setNegativeButton("取消", null).show();
					// Consumed, so the tap handler above does not also run on release.
					return true;
				}
			});
		}

		class ViewHolder {
			RelativeLayout rl_feedback; // 地址条目
			TextView tv_username, // 用户名称
					tv_phone, // 电话号码
					tv_address; // 详细地址
		}
	}
}
