/*
 * Shows a centered, title-less loading dialog built from the loading_dialog style and
 * progress_dialog_layout, optionally replacing the layout's tip text with the string given to the
 * constructor. The layout and tip are applied in onCreate, which the framework runs when the
 * dialog is first shown, so the tip must be passed in before then. Back press cancels it, touches
 * outside do not, and it registers itself as its own no-op cancel listener.
 */
package com.zenvenor.peer.myview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenvenor.peer.R;

/***
 * 带字体显示
 * 
 */
public class CustomProgressDialog extends Dialog implements DialogInterface.OnCancelListener{
	private String tips;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public CustomProgressDialog(Context context, String progressTips) {
		super(context, R.style.loading_dialog);
		this.tips = progressTips;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, because the window refuses feature requests once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.progress_dialog_layout);
		// A null or empty tip keeps the layout's own text.
		if (!TextUtils.isEmpty(tips)) {
			TextView tipTxtView = (TextView) findViewById(R.id.pd_tips);
			tipTxtView.setText(tips);
		}
		setCancelable(true);
		setCanceledOnTouchOutside(false);  
		setOnCancelListener(this);
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		dialogWindow.setAttributes(lp);

	}
	
	public void showDialog(){
		WindowManager.LayoutParams wl = getWindow().getAttributes();  
		wl.gravity=Gravity.CENTER;  
	    getWindow().setAttributes(wl);
		show();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		
	}

	

}
