/*
 * Builds a ViewPager and, above its bottom edge, a row of dot ImageViews in code. setData installs
 * a new adapter and rebuilds the dots, and each page change restyles them through showIndex. The
 * index setters return this for chaining and rebuild the dots themselves, so they work before or
 * after setData. The nextPage runnable posts itself again every DELAY on the view's handler until
 * onPause removes it.
 */
package com.talranix.widget;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talranix.Wallpaper.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Ad banner: one page per ad record showing its "img" (relative to the ip string), a row of index
 * dots at the bottom, and automatic paging every 3 s between onResume() and onPause().
 * Pages are plain ImageViews, not fragments: the banner sits in a list header, where a fragment
 * container may be detached when a page is created.
 */
public class MyBannerView extends FrameLayout {
	private static final long DELAY = 3000;
	private ViewPager bvp_banner;
	private LinearLayout dotLayout;
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private int normalRes, selectedRes;
	private int indexWidth = LinearLayout.LayoutParams.WRAP_CONTENT, indexHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
	/**
	 * new Handler() binds to the looper of the thread that builds the view, so nextPage and its
	 * page changes run there.
	 */
	private Handler handler = new Handler();

	public MyBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		bvp_banner = new ViewPager(context);
		bvp_banner.setId(R.id.bvp_banner);
		addView(bvp_banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		dotLayout = new LinearLayout(context);
		dotLayout.setId(R.id.dotLayout);
		// 5dp rounded down to pixels; for example, density 3 gives 15px.
		int pad = (int) (5 * getResources().getDisplayMetrics().density);
		dotLayout.setPadding(pad, pad, pad, pad);
		// Added after the pager, so the dots are drawn on top of its bottom edge.
		addView(dotLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		// Covers both swipes and automatic paging, since both go through page selection.
		bvp_banner.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndex();
			}
		});
	}

	public MyBannerView setIndexBackgroundColor(int color) {
		dotLayout.setBackgroundColor(color);
		return this;
	}

	/** No titles are shown, so there is nothing to hide. */
	public MyBannerView setTitleVisibility(int visibility) {
		return this;
	}

	public MyBannerView setIndexGravity(int gravity) {
		dotLayout.setGravity(gravity);
		return this;
	}

	/**
	 * When no data is set, no dots exist yet; the stored images are then applied by the initIndex
	 * that setData runs.
	 */
	public MyBannerView setIndexImageResource(int normalRes, int selectedRes) {
		this.normalRes = normalRes;
		this.selectedRes = selectedRes;
		initIndex();
		return this;
	}

	public MyBannerView setIndexSide(int width, int height) {
		indexWidth = width;
		indexHeight = height;
		// Sizes are used only when dots are created, so the dots are rebuilt.
		initIndex();
		return this;
	}

	/** The FragmentManager is not needed: pages are plain image views. */
	public void setData(List<Map<String, Object>> items, FragmentManager fm) {
		// The caller's list is kept, not copied.
		list = items == null ? new ArrayList<Map<String, Object>>() : items;
		bvp_banner.setAdapter(new BannerAdapter());
		initIndex();
	}

	public ViewPager getBannerViewPager() {
		return bvp_banner;
	}

	/** 开始自动翻页 */
	public void onResume() {
		// Removing first means repeated onResume calls never queue two cycles, which would page
		// twice as often.
		handler.removeCallbacks(nextPage);
		handler.postDelayed(nextPage, DELAY);
	}

	/** 停止自动翻页 */
	public void onPause() {
		handler.removeCallbacks(nextPage);
	}

	private Runnable nextPage = new Runnable() {
		@Override
		public void run() {
			// With 0 or 1 page nothing moves, but the runnable still reschedules itself; with 3
			// pages, page 2 goes to (2+1)%3 = 0.
			if (list.size() > 1) {
				bvp_banner.setCurrentItem((bvp_banner.getCurrentItem() + 1) % list.size());
			}
			// Reposting from inside run keeps the cycle going until removeCallbacks stops it.
			handler.postDelayed(this, DELAY);
		}
	};

	/** One dot per page. */
	private void initIndex() {
		dotLayout.removeAllViews();
		for (int i = 0; i < list.size(); i++) {
			ImageView dot = new ImageView(getContext());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(indexWidth, indexHeight);
			// Each dot gets half its width on both sides, so neighbouring dots are one width
			// apart; for example, 20px gives 10px margins and a 20px gap. WRAP_CONTENT is negative
			// and gets no margin.
			lp.leftMargin = lp.rightMargin = indexWidth > 0 ? indexWidth / 2 : 0;
			dotLayout.addView(dot, lp);
		}
		showIndex();
	}

	private void showIndex() {
		for (int i = 0; i < dotLayout.getChildCount(); i++) {
			// A resource of 0 means none was set, and the dot is left without an image.
			int res = i == bvp_banner.getCurrentItem() ? selectedRes : normalRes;
			if (res != 0) {
				((ImageView) dotLayout.getChildAt(i)).setImageResource(res);
			}
		}
	}

	class BannerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its own view, which instantiateItem returns.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView iv_banner = new ImageView(getContext());
			iv_banner.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Object img = list.get(position).get("img");
			// The image URL is the ip string followed by the record's "img"; a missing img loads
			// the bare ip string.
			ImageLoader.getInstance().displayImage(getContext().getString(R.string.ip) + (img == null ? "" : img), iv_banner);
			// The page must be in the container before it is returned, because the pager matches
			// the returned key to its child views.
			container.addView(iv_banner);
			return iv_banner;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
