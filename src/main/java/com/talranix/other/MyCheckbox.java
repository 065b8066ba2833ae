/*
 * A composite checkbox made of an icon and a label, inflated from a layout and added to this
 * LinearLayout. isCheck holds the committed state, and setCheck and the touch listener both update
 * the icon image and text color to match it. During a touch the look previews the flipped state,
 * and a release near the press point commits the flip. Each commit, and each setCheck call, passes
 * the state to the single OnIsCheckend listener. A pre-draw listener, active only while attached,
 * keeps the icon square to the view's height and scales the text from it.
 */
package com.talranix.other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.Wallpaper.R;
import com.talranix.utils.MyUtils;

public class MyCheckbox extends LinearLayout {
	private RelativeLayout rl_check;
	private ImageView iv_check;
	private TextView tv_check;
	/**
	 * The committed state; touch moves change only the look, and only a release inside the
	 * tolerance changes this.
	 */
	private boolean isCheck;
	
	/**
	 * Also the tap tolerance: a finger may drift under w across and under h down from the press
	 * point and still count as a tap.
	 */
	private int h;
	private int w;
	private ViewTreeObserver.OnPreDrawListener preDraw;
	/**
	 * Receives the state after every setCheck call and every finished release, even when the state
	 * did not change.
	 */
	public interface OnIsCheckend{
		void isCheckend(boolean b);
	}
	private OnIsCheckend onIsCheckend;

	public MyCheckbox(Context context) {
		super(context);
		init(context);
	}



	public MyCheckbox(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}


	public MyCheckbox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);

	}

	private void init(Context context) {
		// With a null parent the root's layout_ attributes are not applied, and addView then gives
		// the root default LinearLayout params.
		View view = LayoutInflater.from(context).inflate(R.layout.my_check, null);
		rl_check = (RelativeLayout) view.findViewById(R.id.rl_check);
		iv_check = (ImageView) view.findViewById(R.id.iv_check);
		tv_check = (TextView) view.findViewById(R.id.tv_check);
		addView(view);
		// The listener is on the whole container, so a press on the label toggles too.
		setOnTouchListener(new MyOnTouchListerner());
		
		// Size the check icon and text to the measured height before each draw
		// The listener is registered while the view is attached, so it runs before every draw of
		// its window. h and w stay 0 until the first run, and while they are 0 no release counts
		// as a tap.
		preDraw = new ViewTreeObserver.OnPreDrawListener() {
			
			@Override
			public boolean onPreDraw() {
				h = getMeasuredHeight();  
				w = getMeasuredWidth();  
				ViewGroup.LayoutParams lp = iv_check.getLayoutParams();
				// Width set to the height keeps the icon square. Only a change is set, because
				// setting it asks for another layout and so another draw.
				if (lp.width != h) {
					lp.width = h;
					iv_check.setLayoutParams(lp);
				}
				// The size is 0.6 of the height after px2dp, in the scaled units
				// setTextSize(float) uses; a height giving 40 from px2dp yields text size 24.
				tv_check.setTextSize(0.6F * MyUtils.getInstance().px2dp(getContext(), h));
				// Returning true lets the pending draw go ahead.
				return true;
			}
		};
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		getViewTreeObserver().addOnPreDrawListener(preDraw);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removed from the window's observer, which would otherwise keep this view.
		getViewTreeObserver().removeOnPreDrawListener(preDraw);
		super.onDetachedFromWindow();
	}
	
	/**
	 * Always fires the callback, even if the value equals the current one.
	 */
	public void setCheck(boolean isCheck){
		this.isCheck = isCheck;
		if (this.isCheck) {
			iv_check.setImageResource(R.drawable.gou_true);
			tv_check.setTextColor(getContext().getResources().getColor(R.color.main_color));
		} else {
			iv_check.setImageResource(R.drawable.gou_false);
			tv_check.setTextColor(getContext().getResources().getColor(R.color.gray));
		}
		isCheck();
	}
	
	public void setText(CharSequence text){
		// Null becomes empty, so getText does not have to handle a null set through here.
		if (text == null) text = "";
		tv_check.setText(text);
	}
	
	public CharSequence getText(){
		return tv_check.getText()==null?"":tv_check.getText();
	}
	
	public void setTextVisibility(int visibility){
		tv_check.setVisibility(visibility);
	}
	
	
	/**
	 * Re-sends the current state to the listener without changing it; does nothing with no
	 * listener.
	 */
	public void isCheck(){
		if (onIsCheckend != null) {
			onIsCheckend.isCheckend(isCheck);
		}
	}

	/**
	 * Only one listener is kept: a new one replaces the old, and null stops callbacks.
	 */
	public void setOnIsCheckend(OnIsCheckend onIsCheckend) {
		this.onIsCheckend = onIsCheckend;
	}



	class MyOnTouchListerner implements OnTouchListener{
		private float oldX;
		private float oldY;
		private float newX;
		private float newY;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The press shows the opposite look as a preview, but isCheck is left unchanged
				// until release.
				if (isCheck) {
					iv_check.setImageResource(R.drawable.gou_false);
					tv_check.setTextColor(getContext().getResources().getColor(R.color.gray));
				} else {
					iv_check.setImageResource(R.drawable.gou_true);
					tv_check.setTextColor(getContext().getResources().getColor(R.color.main_color));
				}
				// The press point is the origin for the tolerance checks in move and release.
				oldX = event.getX();
				oldY = event.getY();
				break;
			case  MotionEvent.ACTION_UP:
				newX = event.getX();
				newY = event.getY();
				
				

				// Example with w 300 and h 60, press at (10,20): release at (100,70) gives dx 90
				// and dy 50, a tap that flips; release at (100,90) gives dy 70, not a tap.
				if (Math.abs(newX-oldX)<w&&Math.abs(newY-oldY)<h) {
					if (isCheck) {
						isCheck = false;
						iv_check.setImageResource(R.drawable.gou_false);
						tv_check.setTextColor(getContext().getResources().getColor(R.color.gray));
					} else {
						isCheck = true;
						iv_check.setImageResource(R.drawable.gou_true);
						tv_check.setTextColor(getContext().getResources().getColor(R.color.main_color));
					}
					isCheck();
					
				} else {
					// Outside the tolerance, the look for the unchanged state comes back, yet the
					// listener is still called with it.
					if (isCheck) {
						iv_check.setImageResource(R.drawable.gou_true);
						tv_check.setTextColor(getContext().getResources().getColor(R.color.main_color));
					} else {
						iv_check.setImageResource(R.drawable.gou_false);
						tv_check.setTextColor(getContext().getResources().getColor(R.color.gray));
					}
					isCheck();
					
				}

				break;
			case MotionEvent.ACTION_MOVE: {
				newX = event.getX();
				newY = event.getY();
				// Same test as on release, but only the preview changes, so sliding out and back
				// in toggles the preview.
				if (Math.abs(newX-oldX)<w&&Math.abs(newY-oldY)<h) {
					if (isCheck) {
						iv_check.setImageResource(R.drawable.gou_false);
						tv_check.setTextColor(getContext().getResources().getColor(R.color.gray));
					} else {
						iv_check.setImageResource(R.drawable.gou_true);
						tv_check.setTextColor(getContext().getResources().getColor(R.color.main_color));
					}
				} else {
					if (isCheck) {
						iv_check.setImageResource(R.drawable.gou_true);
						tv_check.setTextColor(getContext().getResources().getColor(R.color.main_color));
					} else {
						iv_check.setImageResource(R.drawable.gou_false);
						tv_check.setTextColor(getContext().getResources().getColor(R.color.gray));
					}
				}
			}
				break;
			case MotionEvent.ACTION_CANCEL:
				// A parent took the touch (e.g. a scroll): the current look comes back, as for a
				// release outside.
				setCheck(isCheck);
				break;
			default:
				// Other actions, such as extra pointers, are left unconsumed.
				return false;
			}
			// Consuming ACTION_DOWN is what makes the move and up events of the same gesture reach
			// this listener.
			return true;		
		}
	}
}
