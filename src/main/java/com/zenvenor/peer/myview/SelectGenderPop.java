/*
 * Shows the gender layout as a full-screen, focusable popup over a translucent black background
 * and forwards radio-group changes to the caller's listener. The constructor only builds the
 * popup; the caller still has to show it.
 */
package com.zenvenor.peer.myview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import com.zenvenor.peer.R;

/**
 * @功能: 
 * 	选择性别
 */
@SuppressWarnings("deprecation")
public class SelectGenderPop extends PopupWindow{
	
	private View mMenuView = null;
	private RadioGroup mRadioGroup; 
	
	public SelectGenderPop(Context context,RadioGroup.OnCheckedChangeListener onChangeListener) {
		super(context);
		LayoutInflater mMenuInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = mMenuInflater.inflate(R.layout.select_gender, null);
		
		mRadioGroup = (RadioGroup)mMenuView.findViewById(R.id.radioGroup1);
		mRadioGroup.setOnCheckedChangeListener(onChangeListener);
		
		this.setContentView(mMenuView);
		this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		this.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
		this.setFocusable(true);
		// 0xb0000000 is black at alpha 0xb0 (176 of 255), which dims what lies behind the popup.
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		this.setBackgroundDrawable(dw);
		// Every touch that reaches the root instead of being handled by a child is consumed, and
		// lifting a finger there dismisses the popup.
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
		
		@Override
			public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction()==MotionEvent.ACTION_UP){
							dismiss();
					}
				return true;
			}
		});
	}
	
}
