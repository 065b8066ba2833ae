/*
 * A ViewPager for photo pages that swallows an IllegalArgumentException thrown while deciding to
 * intercept a touch. In that case it reports no interception, so the event goes on to the child
 * page. Touch handling itself is passed straight through.
 */
package com.talranix.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 *
 * @description:重写ViewPager
 */
public class PhotoviewPager extends ViewPager {

    public PhotoviewPager(Context context) {
        super(context);
    }

    public PhotoviewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // If the base throws IllegalArgumentException, the exception is dropped and the false
            // below lets the child keep the event.
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
        }
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

}
