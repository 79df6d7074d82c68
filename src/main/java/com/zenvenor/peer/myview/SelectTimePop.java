/*
 * Builds a full-screen, focusable time popup from the select_time layout. Its confirm and cancel
 * views share the caller's click listener, which tells them apart by id. This class does not
 * dismiss the popup on either click, so the listener has to.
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

/**
 * @功能: 选择时间
 */
@SuppressWarnings("deprecation")
public class SelectTimePop extends PopupWindow {

	private View mMenuView = null;
	private TextView mButton;
	private TextView mCancel;

	public SelectTimePop(Context context, View.OnClickListener itemsOnClick) {
		super(context);
		LayoutInflater mMenuInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = mMenuInflater.inflate(R.layout.select_time, null);

		mButton = (TextView) mMenuView.findViewById(R.id.sure_time);
		mCancel = (TextView) mMenuView.findViewById(R.id.cancel_time);
		mButton.setOnClickListener(itemsOnClick);
		mCancel.setOnClickListener(itemsOnClick);

		this.setContentView(mMenuView);
		this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		this.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
		this.setFocusable(true);
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		this.setBackgroundDrawable(dw);
		// Unlike the gender and picture popups, this one dismisses on the first touch event of any
		// action, usually ACTION_DOWN, for touches that no child view takes.
		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismiss();
				return true;
			}
		});
	}
}
