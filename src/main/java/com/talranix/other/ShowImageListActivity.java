/*
 * A swipeable viewer for a list of images passed in the intent's "selectedList" extra. init reads
 * the list, initView finds the pager, and setViewData attaches an adapter that reads the list, so
 * init must run before setViewData. Each page is a new ViewImgFragment whose "imgURI" argument is
 * the entry's "img" value resolved through BaseApplication.getUrl. The back key and close() both
 * finish the activity with a left_in/right_out transition.
 */
package com.talranix.other;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.KeyEvent;
import android.view.View;

import com.talranix.Wallpaper.R;
import com.talranix.base.BaseApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.picture.ViewImgFragment;

import java.util.ArrayList;
import java.util.Map;

public class ShowImageListActivity extends MyBaseFragmentActivity {

	//XXX====================变量========================
	private com.talranix.widget.PhotoviewPager pp_view_img;
	/**
	 * Each map is expected to hold the image path under the "img" key; the list's order is the
	 * page order.
	 */
	private ArrayList<Map<String, Object>> selectedList;

	//XXX====================点击事件====================
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.photo:
			finish();
			break;
		}
	}


	//XXX====================判空Map===================
	@Override
	protected boolean isUserMapNull() {
		return false;
	}
	
	//XXX====================用户未登陆=================
	@Override
	protected boolean isToken() {
		return false;
	}

	//XXX====================Handler====================

	@Override
	protected void handlerMessage(Message myMessage) {

	}

	//XXX====================获取传递过来参数====================
	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.fragment_photoviewlist);

		// The cast is unchecked: only the outer ArrayList type is checked at runtime, and the map
		// contents are not.
		selectedList = (ArrayList<Map<String, Object>>) getIntent().getSerializableExtra("selectedList");
	}

	//    XXX====================查找控件====================
	@Override
	protected void initView() {
		pp_view_img = (com.talranix.widget.PhotoviewPager) findViewById(R.id.pp_view_img);

	}

	//    XXX====================加载数据====================
	@Override
	protected void setViewData() {
		// FragmentStatePagerAdapter drops and saves fragments for pages far from the current one,
		// so getItem runs again when one is revisited.
		pp_view_img.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
	}

	//    XXX====================设置点击事件====================
	@Override
	protected void initEvent() {
	}

	//    XXX====================获取数据====================
	@Override
	protected void getData() {
	}
	
	class MyPagerAdapter extends FragmentStatePagerAdapter {

	
		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// A fresh fragment per call; "ID" is 0 for every page.
			ViewImgFragment vif = new ViewImgFragment();
			Bundle bundle = new Bundle();
			// Each entry's "img" value goes through getParse().isNull and is appended to the server
			// address.
			bundle.putString("imgURI", BaseApplication.getUrl(getParse().isNull(selectedList.get(position).get("img"))));
			bundle.putInt("ID", 0);
			vif.setArguments(bundle);
			return vif;
		}

		@Override
		public int getCount() {
			// An empty list gives a pager with no pages.
			return selectedList.size();
		}
	}

	  //    XXX====================捕获activity返回事件====================  
	public void close() {
		finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true stops default back handling, so the activity is finished only once and
		// the custom exit animation applies.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			return true;
		}
		// Any other key gets the default handling.
		return super.onKeyDown(keyCode, event);
	}

}
