/*
 * Runs a shake-to-draw lottery screen: shaking the phone plays a box animation, asks the server
 * for a draw and shows the won code in a dialog. onCreate wires views and system services through
 * findViewById, scales the page images and shows the remaining draw count from the local database.
 * Accelerometer events, received between onStart and onStop, post a delayed request whose callback
 * turns the server reply into a Message for SweepstakesHandler. That handler runs on the main
 * thread, stops the animation, lowers the stored count and opens SweepstakesDialog. The back
 * button and the back key both recycle the decoded bitmaps before finishing.
 */
package com.zenvenor.peer.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvenor.peer.R;
import com.zenvenor.peer.asyncjob.BaseJob;
import com.zenvenor.peer.asyncjob.JobCallback;
import com.zenvenor.peer.bean.ResultData;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.util.Contant;
import com.zenvenor.peer.util.Tool;
import com.google.gson.Gson;

/**
 * 抽奖界面
 */
@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class SweepstakesActivity extends BaseActivity implements
		SensorEventListener {

	private ImageView mBack;
	private ImageView mPageBg;
	private ImageView mGQ;
	private ImageView mTP;
	private ImageView mTP2;
	private ImageView mBox;
	private ImageView mTextBg;
	private ImageView mPop;
	/**
	 * The five decoded source bitmaps are kept in fields so the back paths can recycle them;
	 * bitmap3 feeds both mTP and mTP2.
	 */
	private Bitmap bitmap;
	private Bitmap bitmap2;
	private Bitmap bitmap3;
	private Bitmap bitmap4;
	private Bitmap bitmap5;

	private TextView mCodeTextView;
	private ImageView mViewTheIll;

	private TextView mChoujiangCount;

	private AnimationDrawable mAnimationDrawable;

	private SensorManager sensorManager = null;
	private Vibrator vibrator = null;

	/**
	 * A new dialog is built for each successful draw, and pop_cancel dismisses whichever one was
	 * built last.
	 */
	private SweepstakesDialog mSweepstakesDialog;

	private static final int REQUEST_SUCCESS = 1;
	private static final int REQUEST_FAIL = -1;
	/**
	 * Built in a field initializer, so it binds to the main thread's looper; messages sent from
	 * the request callback are handled on the UI thread.
	 */
	private SweepstakesHandler mHandler = new SweepstakesHandler();

	private UserInfo mUserInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sweepstakes);
		findViewById();

		// Posted so the decoding runs on the main thread after onCreate returns. Decode errors,
		// including running out of memory, are caught, and the affected views are left without
		// their image.
		mHandler.post(new Runnable() {
			public void run() {
				try {

					bitmap = BitmapFactory.decodeResource(getResources(),
							R.drawable.sweepstakes_bg);
					mPageBg.setImageBitmap(Tool.zoomImg(bitmap, mScreenWith));
					bitmap2 = BitmapFactory.decodeResource(getResources(),
							R.drawable.sweepstakes_gq);
					mGQ.setImageBitmap(Tool.zoomImg(bitmap2, mScreenWith));
					bitmap3 = BitmapFactory.decodeResource(getResources(),
							R.drawable.sweepstakes_tp);
					mTP.setImageBitmap(Tool.zoomImg(bitmap3, mScreenWith));
					mTP2.setImageBitmap(Tool.zoomImg(bitmap3, mScreenWith));
					bitmap4 = BitmapFactory.decodeResource(getResources(),
							R.drawable.text_bg_down);
					mTextBg.setImageBitmap(Tool.zoomImg(bitmap4, mScreenWith));
					bitmap5 = BitmapFactory.decodeResource(getResources(),
							R.drawable.sweepstakes_pop);
					// The popup image is scaled to a fixed 250 rather than to the screen width
					// used for the other images.
					mPop.setImageBitmap(Tool.zoomImg(bitmap5, 250));
				} catch (Exception e) {

				} catch (OutOfMemoryError e) {

				}
			}
		});

		// This is the initial count display. After a draw, handleMessage rewrites this text and
		// uses a different wording when the count reaches zero.
		mUserInfo = PeerDBHelper.getInstance(this).selectUserInfo();

		if (mUserInfo.getLotteryCount() <= 0) {
			mChoujiangCount.setText("您暂无抽奖机会哦");
		} else {
			mChoujiangCount.setText("您这个月还有" + mUserInfo.getLotteryCount()
					+ "次抽奖机会哦");
		}

	}

	/**
	 * Decodes only the bounds first, then picks an integer inSampleSize from the longer side.
	 * Example: a 2000x1000 image on a 720-wide screen gives 2000/720 = 2, so it decodes at
	 * 1000x500. An image within the screen keeps sample size 1.
	 */
	private Bitmap create(int id) {

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), id, opt);
		int bmpWidth = opt.outWidth;
		int bmpHeight = opt.outHeight;

		// 获取屏幕的宽和高
		WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();

		opt.inSampleSize = 1;

		if (bmpWidth > bmpHeight) {
			if (bmpWidth > screenWidth)
				opt.inSampleSize = bmpWidth / screenWidth;
		} else {
			if (bmpHeight > screenHeight)
				opt.inSampleSize = bmpHeight / screenHeight;
		}
		opt.inJustDecodeBounds = false;

		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), id, opt);
		return bitmap;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.view_the_ill:
			Intent intent = new Intent();
			intent.setClass(this, TheillActivity.class);
			startActivity(intent);
			break;
		// pop_cancel exists only in the dialog layout and gets its listener in
		// SweepstakesDialog.onCreate, so a dialog has already been created when this case runs.
		case R.id.pop_cancel:
			mSweepstakesDialog.dismiss();
			break;
		case R.id.back:
			// Each bitmap is recycled only if present and not already recycled, then nulled, so
			// running this path twice is harmless.
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
				bitmap = null;
			}

			if (bitmap2 != null && !bitmap2.isRecycled()) {
				bitmap2.recycle();
				bitmap2 = null;
			}

			if (bitmap3 != null && !bitmap3.isRecycled()) {
				bitmap3.recycle();
				bitmap3 = null;
			}

			if (bitmap4 != null && !bitmap4.isRecycled()) {
				bitmap4.recycle();
				bitmap4 = null;
			}

			if (bitmap5 != null && !bitmap5.isRecycled()) {
				bitmap5.recycle();
				bitmap5 = null;
			}
			System.gc();
			finish();
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the unregister in onStop, so shakes are only handled while the screen is
		// visible. This relies on findViewById having set sensorManager during onCreate.
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onStop() {
		super.onStop();
		sensorManager.unregisterListener(this);
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		mBack = (ImageView) findViewById(R.id.back);
		mPageBg = (ImageView) findViewById(R.id.page_bg);
		mGQ = (ImageView) findViewById(R.id.gq);
		mTP = (ImageView) findViewById(R.id.tp);
		mTP2 = (ImageView) findViewById(R.id.tp2);
		mBox = (ImageView) findViewById(R.id.box);
		mTextBg = (ImageView) findViewById(R.id.text_bg);
		mPop = (ImageView) findViewById(R.id.pop);

		// The box_list background must be an animation-list drawable, or the cast on the next line
		// fails.
		mBox.setBackgroundResource(R.drawable.box_list);
		mAnimationDrawable = (AnimationDrawable) mBox.getBackground();
		sensorManager = (SensorManager) this
				.getSystemService(Context.SENSOR_SERVICE);
		vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		mChoujiangCount = (TextView) findViewById(R.id.choujiang_count);
		mViewTheIll = (ImageView) findViewById(R.id.view_the_ill);

		mViewTheIll.setOnClickListener(this);
		mBack.setOnClickListener(this);

	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	@Override
	public void onSensorChanged(SensorEvent event) {

		int sensorType = event.sensor.getType();
		float[] values = event.values;
		if (sensorType == Sensor.TYPE_ACCELEROMETER) {
			// Accelerometer values are in m/s², so resting gravity of about 9.8 on one axis never
			// passes the 17 threshold; only a hard shake on some axis does.
			if ((Math.abs(values[0]) > 17 || Math.abs(values[1]) > 17 || Math
					.abs(values[2]) > 17)) {
				Log.d("sensor ", "============ values[0] = " + values[0]);
				Log.d("sensor ", "============ values[1] = " + values[1]);
				Log.d("sensor ", "============ values[2] = " + values[2]);

				// Shakes are ignored while the box animation is running, which keeps repeated
				// shaking from queueing extra requests until handleMessage stops the animation.
				if (!mAnimationDrawable.isRunning()) {

					vibrator.vibrate(500);

					mPop.setVisibility(View.INVISIBLE);

					mAnimationDrawable.start();

					// The request starts only after two seconds of animation. The runnable is
					// posted to the main-thread handler.
					mHandler.postDelayed(runnable, 2000);
				}

			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Handles only the down event of the back key. It frees the same bitmaps as the back
		// button and still passes the event to the superclass.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
				bitmap = null;
			}

			if (bitmap2 != null && !bitmap2.isRecycled()) {
				bitmap2.recycle();
				bitmap2 = null;
			}

			if (bitmap3 != null && !bitmap3.isRecycled()) {
				bitmap3.recycle();
				bitmap3 = null;
			}

			if (bitmap4 != null && !bitmap4.isRecycled()) {
				bitmap4.recycle();
				bitmap4 = null;
			}

			if (bitmap5 != null && !bitmap5.isRecycled()) {
				bitmap5.recycle();
				bitmap5 = null;
			}
			System.gc();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private class SweepstakesHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			// Resetting to frame 0 before stopping leaves the box on its first image. This happens
			// for every reply, failed or not, and the popup is shown again.
			mAnimationDrawable.selectDrawable(0);
			mAnimationDrawable.stop();
			mPop.setVisibility(View.VISIBLE);
			switch (msg.what) {
			case REQUEST_SUCCESS:
				ResultData resultData = new Gson().fromJson((String) msg.obj,
						ResultData.class);
				if (resultData != null) {
					// A reply with sucess 0 is a refusal from the server: its message is shown and
					// the stored count is left unchanged.
					if (resultData.getSucess() == 0) {
						Toast.makeText(SweepstakesActivity.this,
								resultData.getMessage(), Toast.LENGTH_SHORT)
								.show();
					} else {

						// Lowers the stored count by one with a floor of zero (3 becomes 2, 0
						// stays 0), then reads it back so the label shows the stored value.
						UserInfo storedUser = PeerDBHelper.getInstance(
								SweepstakesActivity.this).selectUserInfo();

						if (storedUser.getLotteryCount() > 0) {
							PeerDBHelper.getInstance(SweepstakesActivity.this)
									.updateLotteryCount(
											storedUser.getLotteryCount() - 1);
						} else {
							PeerDBHelper.getInstance(SweepstakesActivity.this)
									.updateLotteryCount(0);
						}

						UserInfo userInfo = PeerDBHelper.getInstance(
								SweepstakesActivity.this).selectUserInfo();
						if (userInfo.getLotteryCount() <= 0) {
							mChoujiangCount.setText("您的抽奖机会已用完");
						} else {
							mChoujiangCount.setText("您这个月还有"
									+ userInfo.getLotteryCount() + "次抽奖机会哦");
						}
						mSweepstakesDialog = new SweepstakesDialog(
								SweepstakesActivity.this, R.style.MyDialog,
								resultData.getLottery());
						// The dialog fills the screen width and wraps its height; the layout is
						// set before show.
						mSweepstakesDialog.getWindow().setLayout(
								WindowManager.LayoutParams.MATCH_PARENT,
								WindowManager.LayoutParams.WRAP_CONTENT);
						// 回复到时已离开页面，就不再弹框（号码在摇奖记录里）
						if (!isFinishing()) {
							mSweepstakesDialog.show();
						}
					}

				}
				break;
			case REQUEST_FAIL:
				Toast.makeText(SweepstakesActivity.this, R.string.connect_erro,
						Toast.LENGTH_SHORT).show();

				break;
			}
		}
	}

	/**
	 * Runs on the main thread via mHandler. It reads the user id afresh from the database and
	 * hands jobCallback to the lottery call.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			UserInfo userInfo = PeerDBHelper.getInstance(
					SweepstakesActivity.this).selectUserInfo();
			HttpClient mHttpClient = new HttpClient();
			mHttpClient
					.lottery(jobCallback, userInfo.getId(),
							Contant.LOTTERY);
		}
	};

	private JobCallback jobCallback = new JobCallback() {

		@Override
		public void asyncJobForResult(BaseJob job) {
			Message msg = new Message();
			// A null or empty response, or one that is not a JSON object (an error page), counts as
			// a connection failure. Only a JSON object reaches the parsing in handleMessage.
			if (TextUtils.isEmpty(job.jsonString) || Tool.parseFromJson(job.jsonString) == null) {
				msg.what = REQUEST_FAIL;
			} else {
				msg.what = REQUEST_SUCCESS;
				msg.obj = job.jsonString;
			}
			mHandler.sendMessage(msg);
		}
	};

	/**
	 * Shows the winning code from the server reply over a popup background. Its cancel button is
	 * routed to the activity's onClick.
	 */
	private class SweepstakesDialog extends Dialog {
		Context context;
		String code;

		public SweepstakesDialog(Context context) {
			super(context);
			this.context = context;
		}

		public SweepstakesDialog(Context context, int theme, String code) {
			super(context, theme);
			this.context = context;
			this.code = code;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.setContentView(R.layout.choujiang_result_pop);
			ImageView mPopBg = (ImageView) findViewById(R.id.pop_bg);
			ImageView mPopCancel = (ImageView) findViewById(R.id.pop_cancel);
			TextView mCode = (TextView) findViewById(R.id.code);
			mCode.setText(code);
			mPopCancel.setOnClickListener(SweepstakesActivity.this);
			// The popup background is scaled to the screen width less 220.
			mPopBg.setImageBitmap(Tool.zoomImg(BitmapFactory.decodeResource(
					getResources(), R.drawable.choujiang_pop), mScreenWith - 220));
		}
	}

	/**
	 * Required by SensorEventListener; accuracy changes do not affect the shake check.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}
}
