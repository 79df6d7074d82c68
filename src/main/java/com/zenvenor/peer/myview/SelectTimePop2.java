/*
 * Builds the same full-screen time popup as SelectTimePop, from select_time2, over a black
 * background at alpha 0xb0. The confirm and cancel views sure_time2 and cancel_time2 both go to
 * the caller's one click listener.
 */
package com.zenvenor.peer.myview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvenor.peer.R;

@SuppressWarnings("deprecation")
public class SelectTimePop2 extends PopupWindow {

	private View mMenuView = null;
	private TextView mButton;
	private TextView mCancel;

	public SelectTimePop2(Context context, View.OnClickListener itemsOnClick) {
		super(context);
		LayoutInflater mMenuInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = mMenuInflater.inflate(R.layout.select_time2, null);

		mButton = (TextView) mMenuView.findViewById(R.id.sure_time2);
		mCancel = (TextView) mMenuView.findViewById(R.id.cancel_time2);
		mButton.setOnClickListener(itemsOnClick);
		mCancel.setOnClickListener(itemsOnClick);

		this.setContentView(mMenuView);
		this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		this.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
		this.setFocusable(true);
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		this.setBackgroundDrawable(dw);
		// Any touch event that reaches the root, not only ACTION_UP, is consumed and dismisses the
		// popup, so pressing the dimmed area closes it at once.
		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismiss();
				return true;
			}
		});
	}
}
