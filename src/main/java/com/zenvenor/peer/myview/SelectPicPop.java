/*
 * Builds a full-screen, focusable popup from the picture-choice layout with two tappable items.
 * Both items are wired to the one click listener the caller passes, so that listener has to tell
 * them apart by view id (radio2, radio3). The background is black at alpha 0xb0, so the screen
 * behind shows dimmed.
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
 * @功能: 
 * 	选择图片  拍照或者相册
 */
@SuppressWarnings("deprecation")
public class SelectPicPop extends PopupWindow{

	private View mMenuView = null;
	private TextView mPhotograph = null;
	private TextView mChooseFromAlbum = null;
	
	public SelectPicPop(Context context,View.OnClickListener itemsOnClick) {
		super(context);
		LayoutInflater mMenuInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = mMenuInflater.inflate(R.layout.select_pic, null);
		
		mPhotograph = (TextView) mMenuView.findViewById(R.id.radio2);
		mChooseFromAlbum = (TextView) mMenuView.findViewById(R.id.radio3);
		
		mPhotograph.setOnClickListener(itemsOnClick);
		mChooseFromAlbum.setOnClickListener(itemsOnClick);
		
		this.setContentView(mMenuView);
		this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		this.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
		this.setFocusable(true);
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		this.setBackgroundDrawable(dw);
		// Consumes every touch that reaches the root view and dismisses on ACTION_UP, so a tap on
		// the dimmed area closes the popup.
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
