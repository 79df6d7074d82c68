/*
 * Draws one bitmap, decoded from a drawable once at construction, centered in the view. onDraw
 * recomputes the public offsets on each pass; for a view 100 pixels wide and a bitmap 40 wide,
 * left is 50 − 20 = 30.
 */
package com.zenvenor.peer.myview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import com.zenvenor.peer.R;

public class MyIcon extends View {
	public Bitmap mBitmap;
	public int bitmapLeft,bitmapTop;
	public MyIcon(Context context) {
		super(context);
		mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_location_b);

		
		
	}
	


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		bitmapLeft=this.getWidth()/2-mBitmap.getWidth()/2;
		bitmapTop=this.getHeight()/2-mBitmap.getHeight()/2;

	       canvas.drawBitmap(mBitmap, bitmapLeft, bitmapTop, null);


	}
}
