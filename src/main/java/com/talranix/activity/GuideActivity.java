/*
 * Shows three guide pages in a ViewPager, built once from three layouts in initView and served by
 * an inner PagerAdapter that adds and removes those same views. Only the third page's start button
 * is wired: it writes isFirstIn=false to the first_pref preferences, opens MainActivity and closes
 * the guide.
 */
package com.talranix.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talranix.Wallpaper.R;
import com.talranix.base.MyBaseFragmentActivity;

import java.util.ArrayList;

/**
 * 第一次安装后的引导页. 最后一页的按钮记下已引导(first_pref/isFirstIn=false)并进入主界面
 */
public class GuideActivity extends MyBaseFragmentActivity {

	private ViewPager viewpager;
	private ArrayList<View> views;
	private View iv_start_weibo;// 开始使用

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.guide);
	}

	@Override
	protected void initView() {
		viewpager = (ViewPager) findViewById(R.id.viewpager);
		LayoutInflater inflater = LayoutInflater.from(this);
		views = new ArrayList<View>();
		views.add(inflater.inflate(R.layout.what_new_one, null));
		views.add(inflater.inflate(R.layout.what_new_two, null));
		views.add(inflater.inflate(R.layout.what_new_three, null));
		// The button lives inside the third inflated page, which is not yet attached to the
		// activity, so it is looked up on that page view.
		iv_start_weibo = views.get(2).findViewById(R.id.iv_start_weibo);
	}

	@Override
	protected void setViewData() {
		viewpager.setAdapter(new GuidePagerAdapter());
	}

	@Override
	protected void initEvent() {
		iv_start_weibo.setOnClickListener(this);
	}

	@Override
	protected void getData() {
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_start_weibo:
			// 记下已看过引导, FirstActivity 下次直接进主界面
			SharedPreferences.Editor editor = getSharedPreferences("first_pref", MODE_PRIVATE).edit();
			editor.putBoolean("isFirstIn", false);
			// commit writes synchronously, so the flag is stored before the next screen starts.
			editor.commit();
			startActivity(new Intent(getApplicationContext(), MainActivity.class));
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Pages are never recreated: instantiateItem adds the prebuilt view at that position and
	 * destroyItem removes it, so a view is detached before it can be added again.
	 */
	class GuidePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are matched by the view itself, which is exactly what instantiateItem returns.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(views.get(position));
			return views.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views.get(position));
		}
	}
}
