/*
 * Order form for a booking passed in the "booking" extra. The user picks a seat count from 1 to 4
 * in a dialog and can type a remark of at most 70 characters. "sure" sends the stored user's id,
 * the seat count and the booking's id to HttpClient.placeOrder. jobCallback forwards the raw reply
 * to PlaceOrderHandler. On the main thread the handler parses a ResultData, broadcasts and closes
 * on a positive result, and always shows the server message. The seat field is shared between the
 * dialog listener and the order request.
 */
package com.zenvenor.peer.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvenor.peer.R;
import com.zenvenor.peer.asyncjob.BaseJob;
import com.zenvenor.peer.asyncjob.JobCallback;
import com.zenvenor.peer.bean.BookingPeerLog;
import com.zenvenor.peer.bean.ResultData;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.util.Contant;
import com.google.gson.Gson;

public class PlaceOrderActivity extends BaseActivity {

	private ImageView mBack;
	private TextView mTitle;
	private Dialog mSelectNumDialog;
	private RelativeLayout mSelectNumLayout;
	private EditText mRemark;
	private Button mSure;
	private BookingPeerLog.BookingPeerItem mBookingPeerItem;
	/**
	 * Starts at 1, so an order sent without opening the dialog asks for one seat. The dialog
	 * changes it to 1 to 4.
	 */
	private int seat = 1;
	private PlaceOrderHandler mHandler = new PlaceOrderHandler();
	private static final int PLACE_ORDER_SUCCESS = 2;
	/**
	 * Message codes passed from jobCallback to PlaceOrderHandler.
	 */
	private static final int CONNECT_ERROR = -1;
	private static final int SUCCESS = 1;
	private UserInfo mUserInfo;
	private TextView mNumText;
	private TextView mTextNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.place_order);
		// The local user record is read once. Its id is sent with the order, and its type picks
		// the dialog title.
		mUserInfo = PeerDBHelper.getInstance(this).selectUserInfo();
		// The cast fails if the "booking" extra holds another type.
		mBookingPeerItem = (BookingPeerLog.BookingPeerItem) getIntent().getExtras().get(
				"booking");
		findViewById();
		// Attached after findViewById because mRemark is only assigned there.
		mRemark.addTextChangedListener(mTextWatcher);

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.select_num:
			mSelectNumDialog.show();
			break;
		case R.id.sure:
			// Paired with cancle in PlaceOrderHandler, which ends this indicator whatever the
			// reply.
			show(this, "下单中...");
			HttpClient httpClient = new HttpClient();
			// Without an id of its own the booking is ordered by its appointment id
			if(mBookingPeerItem.getId() == 0){
				httpClient.placeOrder(jobCallback, mUserInfo.getId(), seat,
						mBookingPeerItem.getAppointId(),
						Contant.PLACE_ORDER);
			}else{
				httpClient.placeOrder(jobCallback, mUserInfo.getId(), seat,
						mBookingPeerItem.getId(),
						Contant.PLACE_ORDER);
			}
			break;

		}
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		mBack = (ImageView) findViewById(R.id.back);
		mBack.setImageResource(R.drawable.back);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText("我要下单");
		mNumText = (TextView) findViewById(R.id.num_text);

		mSelectNumLayout = (RelativeLayout) findViewById(R.id.select_num);
		mRemark = (EditText) findViewById(R.id.remark);
		mTextNum = (TextView) findViewById(R.id.text_num);
		mSure = (Button) findViewById(R.id.sure);
		// Built once and reused. Its content view is set in its onCreate, which Dialog runs on
		// first show.
		mSelectNumDialog = new SelectNumDialog(PlaceOrderActivity.this,
				R.style.MyDialog);
		mSelectNumDialog.getWindow().setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);

		mBack.setOnClickListener(this);
		mSelectNumLayout.setOnClickListener(this);
		mSure.setOnClickListener(this);

	}

	private class SelectNumDialog extends Dialog {
		Context context;

		public SelectNumDialog(Context context) {
			super(context);
			this.context = context;
		}

		public SelectNumDialog(Context context, int theme) {
			super(context, theme);
			this.context = context;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.take_num_pop);

			RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radiogroup);

			TextView textView = (TextView) findViewById(R.id.pop_title);
			// Any type other than "passenger" switches the title to the provide-seat text.
			if (!mUserInfo.getType().equals("passenger")) {
				textView.setText(R.string.provide_seat);
			}

			radioGroup
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(RadioGroup arg0, int arg1) {
							// Each choice closes the dialog, updates the label and sets seat.
							// other_num maps to 4, so the largest count sent is 4.
							switch (arg1) {
							case R.id.one_num:
								mSelectNumDialog.dismiss();
								mNumText.setText("1人");
								seat = 1;
								break;
							case R.id.two_num:
								mSelectNumDialog.dismiss();
								mNumText.setText("2人");
								seat = 2;
								break;
							case R.id.three_num:
								mSelectNumDialog.dismiss();
								mNumText.setText("3人");
								seat = 3;
								break;
							case R.id.other_num:
								mSelectNumDialog.dismiss();
								mNumText.setText("4人");
								seat = 4;
								break;
							default:
								break;
							}
						}
					});
		}
	}

	private JobCallback jobCallback = new JobCallback() {

		@Override
		public void asyncJobForResult(BaseJob job) {
			Message msg = new Message();
			// A null or empty reply becomes a connection error. Otherwise the raw string is handed
			// on unparsed, so Gson runs on the handler's thread.
			if (TextUtils.isEmpty(job.jsonString)) {
				msg.what = CONNECT_ERROR;
			} else {
				msg.what = SUCCESS;
				msg.obj = job.jsonString;
			}
			mHandler.sendMessage(msg);
		}
	};

	private class PlaceOrderHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Ends the indicator started in onClick before any result is shown.
			cancle(PlaceOrderActivity.this);
			switch (msg.what) {
			case CONNECT_ERROR:
				Toast.makeText(PlaceOrderActivity.this, R.string.connect_erro,
						Toast.LENGTH_SHORT).show();
				break;
			case SUCCESS:
				Gson gson = new Gson();
				ResultData data = gson.fromJson((String) msg.obj,
						ResultData.class);
				// A positive result means the order was created. The broadcast lets receivers of
				// "com.zenvenor.peer" refresh their new-order state before the screen closes. The
				// server message is shown in every case.
				if (data.getResult() > 0) {
					Intent newOrderIntent = new Intent();
					newOrderIntent.setAction("com.zenvenor.peer");
					newOrderIntent.putExtra("receiverString", "updateIsNewOrder");
					sendBroadcast(newOrderIntent);
					finish();
				}
				Toast.makeText(PlaceOrderActivity.this, data.getMessage(),
						Toast.LENGTH_LONG).show();
				break;
			}
		}

	}

	// Shows the remark length and keeps the remark at 70 characters at most
	TextWatcher mTextWatcher = new TextWatcher() {
		// Holds the text as it was passed to beforeTextChanged. afterTextChanged uses it to test
		// the 70-character limit.
		private CharSequence temp;
		private int editStart;
		private int editEnd;

		@Override
		public void beforeTextChanged(CharSequence s, int arg1, int arg2,
				int arg3) {
			temp = s;
		}

		@Override
		public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			// Updates the counter on every change. For example, 12 characters display "12/70".
			mTextNum.setText(s.length() + "/70");
		}

		@Override
		public void afterTextChanged(Editable s) {
			try {
				editStart = mRemark.getSelectionStart();
				editEnd = mRemark.getSelectionEnd();
				// Over the limit, the code deletes from one character before the cursor start to
				// the selection end, writes the text back and restores the cursor to its earlier
				// start.
				if (temp.length() > 70) {
					s.delete(editStart - 1, editEnd);
					int tempSelection = editStart;
					mRemark.setText(s);
					mRemark.setSelection(tempSelection);
				}
			} catch (Exception | StackOverflowError e) {

			}
		}
	};
}
