/*
 * Plain holder for a label, a bitmap and a click listener, with no behaviour.
 */
package com.zenvenor.peer.share;

import android.graphics.Bitmap;
import android.view.View;

/**
 * 可以自定义logo和文字
 */
public class CustomerLogo {
	public String label;
	public Bitmap logo;
	public View.OnClickListener listener;
}
