/*
 * Shows one image in a zoomable PhotoView as a page of ShowImageListActivity, loading it from the
 * "imgURI" argument. The progress overlay is hidden once loading ends, whether it worked or not. A
 * tap on the image closes the host activity, but only when that host is a ShowImageListActivity.
 */
package com.talranix.picture;

import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.talranix.Wallpaper.R;
import com.talranix.base.BaseFragment;
import com.talranix.other.ShowImageListActivity;
import com.talranix.photoview.PhotoView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * 查看一张图片(ShowImageListActivity 的一页), 参数 "imgURI" 为图片地址. 点击图片关闭
 */
public class ViewImgFragment extends BaseFragment {

	private PhotoView pv_view_img;
	private RelativeLayout rl_progressbar;// 加载中
	private String imgURI;

	@Override
	protected void init() {
		setLayoutRes(R.layout.fragment_view_img01);
		// The fragment needs arguments holding "imgURI"; getArguments is read without a null
		// check.
		imgURI = getArguments().getString("imgURI");
	}

	@Override
	protected void initView(View rootview) {
		pv_view_img = (PhotoView) rootview.findViewById(R.id.pv_view_img);
		rl_progressbar = (RelativeLayout) rootview.findViewById(R.id.rl_progressbar);
	}

	@Override
	protected void setViewData() {
		// Both the done and failed callbacks hide the overlay, so a failed load never leaves it
		// spinning.
		imageLoader.displayImage(imgURI, pv_view_img, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				rl_progressbar.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				rl_progressbar.setVisibility(View.GONE);
			}
		});
	}

	@Override
	protected void initEvent() {
		// PhotoView calls performClick only on a confirmed single tap, so double taps that zoom
		// never close the page.
		pv_view_img.setOnClickListener(this);
	}

	@Override
	protected void getData() {
	}

	@Override
	protected void handlerMessage(Message msg) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pv_view_img:
			// The instanceof check makes a tap do nothing under any other host activity.
			if (getActivity() instanceof ShowImageListActivity) {
				((ShowImageListActivity) getActivity()).close();
			}
			break;
		default:
			break;
		}
	}
}
