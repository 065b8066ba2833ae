/*
 * A full-screen viewer for one image, whose address comes in the intent's "url" extra. init sets
 * the content view and reads the address. initView then finds the PhotoView, which only works
 * after setContentView has run. setViewData hands the address to the inherited imageLoader with
 * the inherited options. A tap on the image reaches onClick through the listener set in initEvent
 * and closes the activity.
 */
package com.talranix.other;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.talranix.Wallpaper.R;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.photoview.PhotoView;

public class ShowImage1Activity extends MyBaseFragmentActivity {

    //XXX====================变量========================

    private String url;
    private PhotoView photo;


    //XXX====================点击事件====================
    @Override
    public void onClick(View v) {

        // Only the image's id is handled; clicks from other views do nothing.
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
        setContentView(R.layout.fragment_photoview);

        // Null if the caller put no "url" extra; it is passed on unchanged.
        url = getIntent().getStringExtra("url");
    }

    //    XXX====================查找控件====================
    @Override
    protected void initView() {
        photo = (PhotoView) findViewById(R.id.photo);

    }

    //    XXX====================加载数据====================
    @Override
    protected void setViewData() {
        imageLoader.displayImage(url, photo, options);
    }

    //    XXX====================设置点击事件====================
    @Override
    protected void initEvent() {
        // The activity itself is the listener, so taps go to onClick above.
        photo.setOnClickListener(this);
    }

    //    XXX====================获取数据====================
    @Override
    protected void getData() {

    }

}
