/*
 * Shows a home screen made of a list header and a pull-to-refresh list below it. The header holds
 * a banner and a horizontal strip of categories, and the list shows service items in pages.
 * GetDataThread instances fetch the category list and each page of items on background threads,
 * and they report back through the handler with numeric message codes that handlerMessage
 * dispatches on. The fields pos, isRefresh and isLoadMore hold the paging state, and serviceSid
 * holds the category filter. Pull, load-more, category taps and the MyApplication.isExit flag all
 * change that state before asking for a page again.
 */
package com.talranix.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talranix.Wallpaper.R;
import com.talranix.activity.LoginActivity;
import com.talranix.activity.MainActivity;
import com.talranix.activity.YuyueActivity;
import com.talranix.application.MyApplication;
import com.talranix.base.BaseFragment;
import com.talranix.base.MyBaseAdapter;
import com.talranix.other.OnItemClickListener;
import com.talranix.other.HorizontalListView;
import com.talranix.push.PullToRefreshLayout;
import com.talranix.push.PullableListView;
import com.talranix.thread.GetDataThread;
import com.talranix.utils.Resolve;
import com.talranix.widget.MyBannerView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the PullToRefreshLayout listener, so pull-down and load-more gestures call onRefresh and
 * onLoadMore, which drive the paging.
 */
public class HomeFragment extends BaseFragment implements PullToRefreshLayout.OnRefreshListener{
	private PullableListView mListView;
	private PullToRefreshLayout mRefreshLayout;
	protected ArrayList<Map<String, Object>> mArrayList; 
	private PlvDesignerAdapter mAdapter;
	private CategoryAdapter mCategoryAdapter;
	private ArrayList<View> mViewArray =new ArrayList<View>();
	private GetDataThread getDataThread;
	private String URL;
	/**
	 * tv_old_message and old_L1 hold the views of the category cell that is currently highlighted,
	 * so the next tap can restyle them as unselected.
	 */
	private TextView tv_old_message;
	private LinearLayout old_L1;
	/**
	 * Position of the selected category in the strip; CategoryAdapter.initView compares each bound
	 * row against it.
	 */
	private int index;
	private boolean isRefresh,isLoadMore;
	/**
	 * Number of the last page requested; getDataThread pre-increments it, so pos=0 produces a
	 * request for page 1.
	 */
	private int pos=0;
	private int width;
	private HorizontalListView listview;
	/**
	 * Category filter appended to the AppType query value; an empty string applies no filter.
	 */
	private String serviceSid;
	private MyBannerView mbv_banner;
	private MainActivity mainActivity;
	/**
	 * Stays true until the first category row is bound, and that binding highlights the row and
	 * resets index to 0.
	 */
	private boolean isfirst;
	protected DisplayImageOptions optionsR;
	private ProgressDialog pd;
	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}
	private Map<String, Object> user;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}
	@Override
	protected void init() {
		setLayoutRes(R.layout.fragment_home);
		isFrist=true;
		user = getParse().parseMap(
				((MyApplication) getActivity().getApplication())
						.getCurrentUser());	
		pd=new ProgressDialog(getActivity());
		optionsR = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.setting_headimg)
				.showImageForEmptyUri(R.drawable.setting_headimg)
				.showImageOnFail(R.drawable.setting_headimg)
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(utils.dp2px(getActivity().getApplicationContext(), 25)))
				.build();
		// Screen width in pixels; CategoryAdapter gives each category cell a third of it.
		width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		isfirst=true;
		serviceSid="";
	}

	@Override
	protected void initView(View rootview) {
		mArrayList=new ArrayList<Map<String,Object>>();
		mListView = (PullableListView) rootview.findViewById(R.id.content_view);
		mRefreshLayout = (PullToRefreshLayout) rootview.findViewById(R.id.refresh_view);
		// The header is inflated without a parent and added as a list header, so the banner and
		// category strip scroll together with the items.
		View view=LayoutInflater.from(getActivity()).inflate(R.layout.fragment_home0, null);
		mbv_banner=(MyBannerView) view.findViewById(R.id.mbv_banner);
		listview=(HorizontalListView) view.findViewById(R.id.hv_listview);
		mListView.addHeaderView(view);
		mRefreshLayout.setBannerViewPager(mbv_banner.getBannerViewPager());
		// Attaches an adapter on the still-empty list before any reply arrives; later calls find
		// it already set and only pass new data through setData.
		setAdapter(mArrayList);
	}
	@Override
	protected void setViewData() {
		ViewGroup.LayoutParams lp=mbv_banner.getLayoutParams();
		lp.width=getActivity().getWindowManager().getDefaultDisplay().getWidth();
		// The banner is kept at a 2:1 ratio, so a display 1080 px wide gives a banner 540 px high.
		lp.height=lp.width/2;
		mbv_banner.setLayoutParams(lp);
		int indexXY=utils.dp2px(getActivity().getApplicationContext(), 5);
		mbv_banner.setIndexBackgroundColor(0)
				  .setTitleVisibility(View.GONE)
				  .setIndexGravity(Gravity.CENTER)
				  .setIndexImageResource(R.drawable.feature_point,R.drawable.feature_point_cur)
				  .setIndexSide(indexXY, indexXY);
		// The banner images come from the static MyApplication.imgList, not from a request made
		// here.
		mbv_banner.setData(MyApplication.imgList, getChildFragmentManager());
		setAdapter(mArrayList);
	}

	@Override
	protected void initEvent() {
		mRefreshLayout.setOnRefreshListener(this);
	}
	@Override
	protected void getData() {
		// The single shared dialog is dismissed before its message is reset and shown again;
		// handlerMessage dismisses it at the end of every message it handles.
		if(pd.isShowing()){
			pd.dismiss();
		}
		pd.setMessage("正在加载数据，请稍后...");
		pd.show();
		// The page request and the category request run on separate threads at the same time, and
		// their replies can arrive in either order.
		getDataThread();
		databd();
	}
	private void getDataThread() {
		// With pos at 0, serviceSid empty and a user sid of 12, this yields
		// pos=1&psize=16&AppType=comm_byServiceSid_byCltSid12. The values are concatenated without
		// URL encoding.
		String url="AMAPI/DataListCenter.aspx?pos="+(++pos)+"&psize=16"+"&AppType=comm_byServiceSid"+serviceSid+"_byCltSid"+getParse().isNull(user.get("sid"));
		// success, network error and data error message codes
		getDataThread = new GetDataThread(getActivity().getApplicationContext(), url,
				handler, 32768, 39321,
				39320);
		getDataThread.start();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	
		super.onConfigurationChanged(newConfig);
	}
	private void databd(){
		String keyword ="";
		try {
			// If encoding fails, keyword stays empty and the request is still sent.
			keyword = URLEncoder.encode("服务分类", "utf-8");
		} catch (UnsupportedEncodingException e1) {
			
		}
		String URL = "AMAPI/DataListCenter.aspx?AppType=ccls_byPrtNm" + keyword;
		// The category list replies with code 4096 and shares the data error code with the page
		// request. Its network error has its own code, 39322, which leaves the page counter alone.
		getDataThread = new GetDataThread(
				getActivity(), URL, handler,
				4096, 39322,
				39320);
		getDataThread.start();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void handlerMessage(Message msg) {
		Map<String, Map<String, Object>> map;
		ArrayList<Map<String, Object>> itemList;
		switch (msg.what) {
		// Reply to the category request: it fills the horizontal strip.
		case 4096:
			map=(Map<String, Map<String, Object>>) msg.obj;
			itemList=Resolve.getInstance().getList(map, "item");
			// Prepends an entry with an empty sid, so tapping it sets serviceSid to "" and removes
			// the filter.
			Map<String, Object> mapx=new HashMap<String, Object>();
			mapx.put("sid", "");
			mapx.put("name", "全部");
			itemList.add(0,mapx);
			if(itemList!=null&&itemList.size()>0){
				itemList.get(0).put("ischeck", true);
				// Uses the same create-or-update adapter pattern as setAdapter, applied here to
				// the category strip.
				if(listview.getAdapter()==null){
					if(mCategoryAdapter==null){
						mCategoryAdapter=new CategoryAdapter(itemList, getActivity().getApplicationContext(), imageLoader, options);
					}else{
						mCategoryAdapter.setData(itemList);
					}
					listview.setAdapter(mCategoryAdapter);
				}else{
					mCategoryAdapter.setData(itemList);
				}
			}else{
				utils.showToast(getActivity().getApplicationContext(), "没有更多数据了");
			}
			break;
		// Reply to a page request: it merges the items into mArrayList, which the list adapter
		// shares.
		case 32768:
			map=(Map<String, Map<String, Object>>) msg.obj;
			itemList=Resolve.getInstance().getList(map, "item");
			if(itemList!=null&&itemList.size()!=0){
				if(mArrayList==null){
					mArrayList=new ArrayList<Map<String,Object>>();
				}if(isRefresh){
					mArrayList.clear();
				}
				// Map equality compares contents, so an item that is already listed is removed and
				// appended again rather than shown twice.
				mArrayList.removeAll(itemList);
			    mArrayList.addAll(itemList);
				if(mListView.getAdapter()==null){
					if(mAdapter==null){
						mAdapter=new PlvDesignerAdapter(mArrayList, getActivity().getApplicationContext(), imageLoader, options);
					}else{
						mAdapter.setData(mArrayList);
					}
					mListView.setAdapter(mAdapter);
				}else{
					mAdapter.setData(mArrayList);
				}
			// Passes 0 to the finish calls to report success to the refresh layout; the error
			// branches pass 1.
			if (isRefresh) {
				mRefreshLayout.refreshFinish(0);
				isRefresh = false;
			}
			if (isLoadMore) {
				mRefreshLayout.loadmoreFinish(0);
				isLoadMore = false;
			}
			}else{
				utils.showToast(getActivity().getApplicationContext(), "没有更多数据了");
				// An empty page rolls pos back, so if page 3 came back empty, pos returns to 2 and
				// the next load-more asks for page 3 again.
				pos--;
				// An empty reply to a refresh leaves the list empty instead of keeping stale rows.
				if(isRefresh){
					if(mArrayList==null){
						mArrayList=new ArrayList<Map<String,Object>>();
					}
					mArrayList.clear();
					if(mAdapter!=null){
						mAdapter.setData(mArrayList);
					}
				}
				if (isRefresh) {
					mRefreshLayout.refreshFinish(0);
					isRefresh = false;
				}
				if (isLoadMore) {
					mRefreshLayout.loadmoreFinish(0);
					isLoadMore = false;
				}
			}
			break;
		case 39321:
			// A network failure rolls pos back so the failed page is retried. The category list's
			// (39322) and the data-error branch below leave pos as it is.
			pos--;
		// Has no break above it, so a page network failure (39321) decrements pos and then falls
		// through to the shared toast and failure-finish handling.
		case 39322:
			utils.showToast(getActivity().getApplicationContext(), getString(R.string.network_exception));
			if (isRefresh) {
				mRefreshLayout.refreshFinish(1);
				isRefresh = false;
			}
			if (isLoadMore) {
				mRefreshLayout.loadmoreFinish(1);
				isLoadMore = false;
			}
			break;
		// Reply with bad data: only the toast and the failure finish happen here.
		case 39320:
			utils.showToast(getActivity().getApplicationContext(), getString(R.string.data_exception_zh));
			if (isRefresh) {
				mRefreshLayout.refreshFinish(1);
				isRefresh = false;
			}
			if (isLoadMore) {
				mRefreshLayout.loadmoreFinish(1);
				isLoadMore = false;
			}
			break;
		}
		// Runs for every message, so the first of the two parallel replies dismisses the dialog.
		pd.dismiss();
	}
	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		mbv_banner.onResume();
		// Reloads the user only while logged in, so the sid sent with the new request matches the
		// current session.
		if(isLogin()){
			user = getParse().parseMap(
					((MyApplication) getActivity().getApplication())
							.getCurrentUser());		
		}
		isRefresh=true;
		// Resetting pos to 0 makes getDataThread request page 1, and isRefresh makes the reply
		// replace the list.
		pos=0;
		getDataThread();
	}
	@Override
	public void onPause() {
		super.onPause();
		mbv_banner.onPause();
	}
	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// Leaves pos unchanged, so the pre-increment in getDataThread requests the next page.
		isLoadMore=true;
		getDataThread();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// On becoming visible, the fragment re-reads the user and, if MyApplication.isExit is set,
		// clears the flag and reloads from page 1. onResume applies the same check, and whichever
		// runs first consumes the flag.
		if(!hidden){
			mbv_banner.onResume();
			user = getParse().parseMap(
					((MyApplication) getActivity().getApplication())
							.getCurrentUser());	
			if(MyApplication.isExit){
				MyApplication.isExit = false;
				clear();
				getDataThread();
			}
		}else{
			mbv_banner.onPause();
		}
	}
	/**
	 * Empties the shared list and resets pos but does not set isRefresh, so the next page reply is
	 * appended to an empty list.
	 */
	public void clear(){
		mArrayList.clear();
		if(mAdapter!=null){
			mAdapter.setData(mArrayList);
		}
		pos=0;
	}
	@Override
	public void onResume() {
		super.onResume();
		mbv_banner.onResume();
		user = getParse().parseMap(
				((MyApplication) getActivity().getApplication())
						.getCurrentUser());	
		// Calls mainActivity.showOrder, so setMainActivity has to have run first.
		if(isLogin()){
			if(MyApplication.ISORDER){
				mainActivity.showOrder();	
			}
		}
		if(MyApplication.isExit){
			MyApplication.isExit = false;
			clear();
			getDataThread();
		}
	}


	/**
	 * Creates the list adapter on first use and reuses it afterwards; mAdapter keeps a reference
	 * to the list it was given.
	 */
	private void setAdapter(ArrayList<Map<String,Object>> mArrayList2) {
		if (mListView.getAdapter() == null ) {
			if(mAdapter==null){
				mAdapter=new PlvDesignerAdapter(mArrayList2, getActivity().getApplicationContext(), imageLoader, options);
			}else{
				mAdapter.setData(mArrayList2);
			}				
			mListView.setAdapter(mAdapter);
		} else {
			mAdapter.setData(mArrayList2);
		}
	}
	/**
	 * Binds one row for each service item map; both the row and its booking icon open the booking
	 * screen.
	 */
	class PlvDesignerAdapter extends MyBaseAdapter{

		public PlvDesignerAdapter(ArrayList<Map<String, Object>> list,
				Context context, ImageLoader imageLoader,
				DisplayImageOptions options) {
			super(list, context, imageLoader, options);
		}

		@Override
		public View getView(final int position, View layout, ViewGroup parent) {
			ViewHolder holder;
			// Standard holder pattern: a recycled layout reuses the views it found the first time
			// through its tag.
			if (layout == null) {
				layout = getInflater.inflate(R.layout.item_home, null);
				holder = new ViewHolder();
				holder.ll_show=(LinearLayout) layout.findViewById(R.id.ll_show);
	            holder.iv_yuyue=(ImageView) layout.findViewById(R.id.iv_yuyue);
				holder.iv_head=(ImageView) layout.findViewById(R.id.iv_head);
				holder.tv_name=(TextView) layout.findViewById(R.id.tv_name);
				holder.tv_minprice=(TextView) layout.findViewById(R.id.tv_minprice);
				holder.tv_price=(TextView) layout.findViewById(R.id.tv_price);
				holder.tv_old_price=(TextView) layout.findViewById(R.id.tv_old_price);
				holder.tv_danwei=(TextView) layout.findViewById(R.id.tv_danwei);
				holder.tv_person=(TextView) layout.findViewById(R.id.tv_person);
				holder.tv_content=(TextView) layout.findViewById(R.id.tv_content);
				layout.setTag(holder);
			} else {
				holder = (ViewHolder)layout.getTag();
			}
			initView(position,holder);
			return layout;
		}
		class ViewHolder{
			LinearLayout ll_show;
			ImageView iv_head;
			TextView tv_name,tv_minprice,tv_price,tv_old_price,tv_danwei,tv_person,tv_content;
			ImageView iv_yuyue;
		}
		private void initView(final int position, ViewHolder holder) {
			// The image URL is the R.string.ip resource followed by the item's img path.
			imageLoader.displayImage(MyApplication.context.getString(R.string.ip)+getParse().isNull(list.get(position).get("img")), holder.iv_head,options);
			holder.tv_name.setText(getParse().isNull(list.get(position).get("title")));
			String price=getParse().isNull(list.get(position).get("discount"));
			String oldPrice=getParse().isNull(list.get(position).get("total"));
			holder.tv_price.setText(price+"￥");
			// The struck-through total is shown only to a logged-in user and only when it differs
			// from the discount price.
			if(isLogin()){
				if(oldPrice.equals(price)){
					holder.tv_old_price.setVisibility(View.GONE);
				}else{
					holder.tv_old_price.setVisibility(View.VISIBLE);
					holder.tv_old_price.setText(oldPrice+"￥");
					holder.tv_old_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				}
			}else{
				holder.tv_old_price.setVisibility(View.GONE);
			}
			holder.tv_danwei.setText("/"+getParse().isNull(list.get(position).get("comp")));
			holder.tv_minprice.setText("(起步价:"+MyApplication.ORDMINPRICE+"元)");
			holder.tv_content.setText(getParse().isNull(list.get(position).get("content")));
			holder.tv_person.setText(getParse().isNull(list.get(position).get("count"))+"人预约过");
			holder.iv_yuyue.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A logged-in user goes to YuyueActivity with the item map in the serviceObj
					// extra; anyone else gets a toast and LoginActivity, started with request code
					// 4000.
					if(isLogin()){
					    Intent yuyue = new Intent(getActivity().getApplicationContext(),
							YuyueActivity.class);
					    Bundle bundle=new Bundle();
					    bundle.putSerializable("serviceObj", (Serializable) list.get(position));
					    yuyue.putExtras(bundle);
					    startActivity(yuyue);
					    getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
					}else{
						utils.showToast(getActivity().getApplicationContext(), "亲，请先登录~");
						Intent login=new Intent(getActivity().getApplicationContext(),LoginActivity.class);
						startActivityForResult(login, 4000);
						getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
					}
				}
			});
			holder.ll_show.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(isLogin()){
					    Intent yuyue = new Intent(getActivity().getApplicationContext(),
							YuyueActivity.class);
					    Bundle bundle=new Bundle();
					    bundle.putSerializable("serviceObj", (Serializable) list.get(position));
					    yuyue.putExtras(bundle);
					    startActivity(yuyue);
					    getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
					}else{
						utils.showToast(getActivity().getApplicationContext(), "亲，请先登录~");
						Intent login=new Intent(getActivity().getApplicationContext(),LoginActivity.class);
						startActivityForResult(login, 4000);
						getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
					}
				
				}
			});
		}
	}
	
	/**
	 * Fills the category strip and keeps one cell highlighted, using the fragment fields index,
	 * tv_old_message and old_L1.
	 */
	class CategoryAdapter extends MyBaseAdapter{
		private OnItemClickListener listener;
		public CategoryAdapter(ArrayList<Map<String, Object>> list,
				Context context, ImageLoader imageLoader,
				DisplayImageOptions options) {
			super(list, context, imageLoader, options);
		}

		@Override
		public View getView(int position, View layout, ViewGroup parent) {
			ViewHolder holder;
			if (layout == null) {
				layout = getInflater.inflate(R.layout.item_infotext, null);
				holder = new ViewHolder();
				holder.tv_message=(TextView) layout.findViewById(R.id.tv_message);
				holder.L1=(LinearLayout) layout.findViewById(R.id.L1);
				layout.setTag(holder);
			} else {
				holder = (ViewHolder)layout.getTag();
			}
			initView(position,holder);
			return layout;
		}
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
		class ViewHolder{
			TextView tv_message;
			LinearLayout L1;
		}
		private void initView(final int position, final ViewHolder holder) {
			ViewGroup.LayoutParams lp=holder.L1.getLayoutParams();
			// Sets each cell to a third of the screen width, so a 1080 px display gives 360 px
			// cells and three fit across.
			lp.width=width/3;
			holder.L1.setLayoutParams(lp);
			// The first binding highlights its cell and sets index to 0; later bindings highlight
			// only the row at index. Because views are recycled, every other row is explicitly
			// restyled as unselected.
			if(isfirst){
				isfirst=false;
				holder.tv_message.setTextColor(getResources().getColor(R.color.main_color));
				holder.L1.setBackgroundResource(R.drawable.bt_general_true_eaecf0);
				tv_old_message=holder.tv_message;
				old_L1=holder.L1;
				index=0;
			}else if(position==index){
				holder.tv_message.setTextColor(getResources().getColor(R.color.main_color));
				holder.L1.setBackgroundResource(R.drawable.bt_general_true_eaecf0);
				tv_old_message=holder.tv_message;
				old_L1=holder.L1;
			}else{
				holder.tv_message.setTextColor(getResources().getColor(R.color.liu));
				holder.L1.setBackgroundResource(R.drawable.bt_general_false_eaecf0);
			}
			holder.tv_message.setText(getParse().isNull(list.get(position).get("name")));
			// A tap moves the highlight to this cell, stores its sid as the filter, and refreshes
			// from page 1 with that filter.
			holder.L1.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					pd.setMessage("正在加载数据...");
					pd.show();
					if(tv_old_message!=null&&old_L1!=null){
						tv_old_message.setTextColor(getResources().getColor(R.color.liu));
						old_L1.setBackgroundResource(R.drawable.bt_general_false_eaecf0);
					}
					holder.tv_message.setTextColor(getResources().getColor(R.color.main_color));
					holder.L1.setBackgroundResource(R.drawable.bt_general_true_eaecf0);
					tv_old_message=holder.tv_message;
					old_L1=holder.L1;
					index=position;
					serviceSid=getParse().isNull(list.get(position).get("sid"));
					isRefresh=true;
					pos=0;
					getDataThread();
				}
			});
		}
	}
}
