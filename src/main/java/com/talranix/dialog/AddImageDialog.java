package com.talranix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talranix.Wallpaper.R;

/**
 * Bottom sheet offering camera, album or cancel (layout dialog_addimg). A click on any of the three
 * goes to OnDialogClickListener.dialogClick(this, view); the listener dismisses the dialog.
 */
public class AddImageDialog extends Dialog implements View.OnClickListener {
	private OnDialogClickListener listener;

	public interface OnDialogClickListener {
		void dialogClick(Dialog dialog, View v);
	}

	/** width and height are the layout size of the sheet's content. */
	public AddImageDialog(Context context, int theme, int width, int height) {
		super(context, theme);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_addimg, null);
		setContentView(view, new ViewGroup.LayoutParams(width, height));
		view.findViewById(R.id.tv_in_the_to_xiangji).setOnClickListener(this);
		view.findViewById(R.id.tv_in_the_to_xiangce).setOnClickListener(this);
		view.findViewById(R.id.tv_cancel).setOnClickListener(this);
	}

	public void setOnDialogClickListener(OnDialogClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			listener.dialogClick(this, v);
		}
	}
}
