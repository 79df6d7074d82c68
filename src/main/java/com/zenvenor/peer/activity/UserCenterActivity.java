/*
 * Lets the signed-in user view and edit their profile (name, ID number, gender, age and remark,
 * plus car number, type, colour and a licence picture for drivers) and open the VIP and withdrawal
 * screens. onCreate and onResume fill the views from the single UserInfo row read through
 * PeerDBHelper. A picture from the camera or the gallery goes through a crop activity, is saved to
 * a file and is added as the "file" part of mulentity. The commit click then adds the text parts
 * and uploads everything. The server's answer comes back through jobCallback to UserCenterHandler,
 * which writes the returned user to the database and closes the screen.
 */
package com.zenvenor.peer.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvenor.peer.R;
import com.zenvenor.peer.asyncjob.BaseJob;
import com.zenvenor.peer.asyncjob.JobCallback;
import com.zenvenor.peer.bean.ModifyUserInfo;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.myview.SelectGenderPop;
import com.zenvenor.peer.myview.SelectPicPop;
import com.zenvenor.peer.util.Contant;
import com.zenvenor.peer.util.Tool;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.james.mime4j.util.CharsetUtil;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the click listener for its own views and both popups, and as the gender popup's
 * radio-group listener. onClick passes every click to BaseActivity first.
 */
public  class UserCenterActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
	
	
	private ImageView     mBack;
	
	/**
	 * Multipart request body that lives across clicks. onActivityResult adds the cropped picture
	 * to it, and the text fields are added only at commit. An empty one replaces it right after
	 * each upload, so a picture must be cropped before the commit it belongs to.
	 */
	private MultipartEntity   mulentity;
	
	private TextView      mTitle;
	
	private EditText      mName;
	
	private EditText      mCardNum;
	
	private EditText      mCarNum;
	
	private LinearLayout  mCarLayout;
	
	private TextView      mSex;
	
	private EditText      mAge;
	
	private EditText      mCarType;
	
	private EditText      mCarColor;
	
	private ImageView     mImageView;
	
	private Button        mCommit;
	
	private EditText      mRemark;
	
	private LinearLayout  mUnVIPLayou,
	                      mVIPLayout;
	
	private TextView 	  mMoney;
	
	private TextView 	  mWorth;
	
	/**
	 * Created while the activity is constructed, so it is bound to that thread's looper.
	 * jobCallback hands results to it so that the views are changed on that thread rather than on
	 * the job's thread.
	 */
	private UserCenterHandler mHandler = new UserCenterHandler();
	
	private boolean            canClick = false;
	
	/**
	 * Request codes for the camera, gallery and crop activities, and message codes shared by
	 * jobCallback and UserCenterHandler.
	 */
	private static final int UPDATE_SUCCESS = 2,
                   PHOTOGRAPH = 100,
                   ALBUMS = 101,
                   PHONE_CROP = 103,
                   CONNECT_ERROR = 1;

	
	private  RadioButton     mRadioButton1,
	                         mRadioButton2;
	
	private SelectGenderPop    mPopupWindow = null;
	
	/**
	 * Imgfilepath is the camera output file or, after a gallery pick, the picked image's path.
	 * headimg is where the cropped picture is written, and it is the file that gets uploaded.
	 */
	private String Imgfilepath = null,
		 	 headimg = null,
		 	 name,
		 	 idNo,
		 	 sex,
		 	 carNo,
		 	 age,
		 	 remark,
		 	 carType,
		 	 carColor,
		 	 license;
	
	private LinearLayout mWithdrawalLayout,
						 mApplyVipLayout;
	
	private SelectPicPop   mPicPop;
	
	private String upperCarNo;
	/**
	 * Step counter for the car number watcher: 0 waits for user input, 1 means the field was just
	 * cleared, and 2 means the upper-cased text was just appended.
	 */
	private int changeCase;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.user_center);
		
		Imgfilepath = Tool.getRootFilePath() + "user.jpg";
		
		findViewById();
		
		PeerDBHelper dbHelper = PeerDBHelper.getInstance(this);
		
		UserInfo userInfo = dbHelper.selectUserInfo();
		
		// Only driver accounts see the car number and car details. For other types those fields
		// stay hidden.
		if(userInfo.getType().equals("driver")){
			
			mCarNum.setVisibility(View.VISIBLE);
			mCarLayout.setVisibility(View.VISIBLE);
		}
		else{
			
			mCarNum.setVisibility(View.GONE);
			mCarLayout.setVisibility(View.GONE);
		}
		
		if(userInfo.getName() != null && !TextUtils.isEmpty(userInfo.getName().trim())) {
			
			mName.setText(userInfo.getName());
		}
		
		if(userInfo.getIdNo() != null && !TextUtils.isEmpty(userInfo.getIdNo().trim())) {
			
    		// Once an ID number is stored, the field is locked against edits here and the commit
    		// button's label changes.
    		mCardNum.setText(userInfo.getIdNo());
    		
			mCommit.setText("保存修改");
			
			mCardNum.setEnabled(false);
		}
		
		if(userInfo.getCarNo() != null && !TextUtils.isEmpty(userInfo.getCarNo().trim())) {
			
			mCarNum.setText(userInfo.getCarNo());
			
			// A stored car number is locked in the same way.
			mCarNum.setEnabled(false);
		}
		
		if(!TextUtils.isEmpty(userInfo.getSex())) {
			
			mSex.setText(userInfo.getSex());
		}
		
		if(!TextUtils.isEmpty(userInfo.getAge())) {
			
			mAge.setText(userInfo.getAge());
		}
		
		if(!TextUtils.isEmpty(userInfo.getRemark())) {
			
			mRemark.setText(userInfo.getRemark());
		}
		
			// The stored colour may hold the literal text "null", which is skipped just like an
			// empty value.
			if(!TextUtils.isEmpty(userInfo.getCarColor()) && !userInfo.getCarColor().equals("null")) {
			
			mCarColor.setText(userInfo.getCarColor());
		}
		
		if(!TextUtils.isEmpty(userInfo.getCarType())) {
			
			mCarType.setText(userInfo.getCarType());
		}
		
		if(!TextUtils.isEmpty(userInfo.getLicense())) {
			
			Tool.getImageForWith(mImageView, userInfo.getLicense(), mScreenWith, null);
		}
		
		// Only the second gender radio button is preset. Otherwise the popup keeps its layout
		// default.
		if(userInfo.getSex() != null && userInfo.getSex().equals("女")) {
			
				mRadioButton2.setChecked(true);
		}
		
		// forces the car number to upper case: clear the field, then append the upper-cased text
		mCarNum.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				// Each user edit causes two nested calls to this method. Typing "a" with the
				// counter at 0 stores "A" and sets 1. clear() re-enters with 1, sets 2 and appends
				// "A". That append re-enters with 2 and resets to 0, leaving "A" in the field
				// without looping further.
				if(changeCase == 0){
					
					UserCenterActivity.this.upperCarNo = s.toString().toUpperCase();
					
					// An empty field leaves the counter at 0, so nothing is appended back.
					if(s.toString().equals(""))
                        changeCase = 0;
					else
                        changeCase = 1;
					
					s.clear();
					
				}else if(changeCase == 1){
					
					changeCase = 2;
					
					s.append(UserCenterActivity.this.upperCarNo);
					
				}else{
					
					changeCase = 0;
				}
				
			}
		});
		
		// payWay 0 shows the non-VIP layout with the apply entry. Any other value shows the VIP
		// layout.
		if(userInfo.getPayWay() == 0){
			
			mUnVIPLayou.setVisibility(View.VISIBLE);
			mVIPLayout.setVisibility(View.GONE);
		}
		else{
			
			mUnVIPLayou.setVisibility(View.GONE);
			mVIPLayout.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onResume() {
		// Runs after onCreate and again after returning from the VIP or withdrawal screens, so the
		// amounts and the VIP layout are re-read from the database each time.
		super.onResume();
		
		PeerDBHelper dbHelper = PeerDBHelper.getInstance(this);
		
		UserInfo userInfo = dbHelper.selectUserInfo();
		
		mWorth.setText(userInfo.getWorth() + "元");
		
		mMoney.setText(userInfo.getRefund() + "元");
		
		if(userInfo.getPayWay() == 0){
			
			mUnVIPLayou.setVisibility(View.VISIBLE);
			mVIPLayout.setVisibility(View.GONE);
		}
		else{
			
			mUnVIPLayou.setVisibility(View.GONE);
			mVIPLayout.setVisibility(View.VISIBLE);
		}
		
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onClick(View v) {
		
		super.onClick(v);
		
		InputMethodManager imm;
		
		switch (v.getId()) {
		
		
		// Hides the keyboard before showing the picture source popup. That popup's buttons come
		// back here as radio2 and radio3.
		case R.id.imageView1:
			
			imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			
			mPicPop.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
			
			break;
			
		case R.id.back:
			
			finish();
			
			break;
	
		// Quick save of name, ID and car number only. It is refused when all three are empty.
		case R.id.top_right:
			
			name = mName.getText().toString().trim();
			idNo = mCardNum.getText().toString().trim();
			carNo = mCarNum.getText().toString().trim();
			
			if(TextUtils.isEmpty(name) && TextUtils.isEmpty(idNo) && TextUtils.isEmpty(carNo)) {
				
				Toast.makeText(this, "请先完善个人信息", Toast.LENGTH_SHORT).show();
				break;
			}
			
			UserInfo userInfo = PeerDBHelper.getInstance(this).selectUserInfo();
			
			// The ID format is checked only when no ID is stored yet and one was typed, since a
			// stored ID already locks the field.
			if(TextUtils.isEmpty(userInfo.getIdNo()) && !TextUtils.isEmpty(idNo) && !Tool.Is_Identification(idNo)){
				
				Toast.makeText(this, "身份证号输入有误", Toast.LENGTH_SHORT).show();
				break;
			}
			show(this, "正在提交您的信息...");
			HttpClient httpClient = new HttpClient();
			httpClient.updateUserInfo(jobCallback, userInfo.getId(), name, idNo, carNo, Contant.UPDATE_USER_INFO);
			
			break;
			
		case R.id.radio2: //start user camera 
			
			if(Tool.hasSDCard()) {
				
				mPicPop.dismiss();
				

				 // 拍照写到应用自己的文件，不写到从相册选过的图片上
				 Imgfilepath = Tool.getRootFilePath() + "user.jpg";
				 // Passing EXTRA_OUTPUT makes the camera write the full picture to this file,
				 // which the PHOTOGRAPH result then sends to cropping.
				 File file = new File(Imgfilepath);
				 Uri imageUri = Uri.fromFile(file);
				 
				 Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				 openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				 startActivityForResult(openCameraIntent, PHOTOGRAPH);
				
				
			}else {
				
				Toast.makeText(getApplicationContext(),"没有SD卡无法拍照",Toast.LENGTH_SHORT).show();
			}
			
			break;
			
		case R.id.radio3: // start user picture gallery
			
			mPicPop.dismiss();
			
			Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);   
			startActivityForResult(i, ALBUMS);  
			
			break;
			
		case R.id.commit:
			
			UserInfo ui = PeerDBHelper.getInstance(this).selectUserInfo();
			
			name = mName.getText().toString();
			sex = mSex.getText().toString();
			age = mAge.getText().toString();
			idNo = mCardNum.getText().toString().trim();
			
			// A value containing "*" is taken as a masked display of the stored ID, so the stored
			// value is sent instead. For example, "1101**********1234" becomes the full stored
			// number.
			if(!TextUtils.isEmpty(idNo) && idNo.contains("*")) {
				
				idNo = ui.getIdNo();
			}
			
			remark = mRemark.getText().toString().trim();
			carNo = mCarNum.getText().toString().trim();
			carType = mCarType.getText().toString().trim();
			carColor = mCarColor.getText().toString().trim();
			
			if(TextUtils.isEmpty(name)) {
				
				Toast.makeText(this, "请填写姓名", Toast.LENGTH_SHORT).show();
				break;
			}
			
			if(TextUtils.isEmpty(idNo)) {
				
				Toast.makeText(this, "请填写身份证号", Toast.LENGTH_SHORT).show();
				break;
			}
			
			if(!Tool.Is_Identification(idNo)) {
				
				Toast.makeText(this, "身份证号不正确", Toast.LENGTH_SHORT).show();
				break;
			}
			
			// The car number is required and format-checked only for drivers.
			if(ui.getType().equals("driver") && TextUtils.isEmpty(carNo)) {
			
				Toast.makeText(this, "请填写车牌号", Toast.LENGTH_SHORT).show();
				break;
			}
			
			if(ui.getType().equals("driver") && !TextUtils.isEmpty(carNo) && !Tool.isCarNo(carNo)) {
				
				Toast.makeText(this, "车牌号不正确", Toast.LENGTH_SHORT).show();
				break;
			}
			
			
			try {
				// The id becomes text through +"" because StringBody takes a string. Every part is
				// encoded as UTF-8 so that non-ASCII names and genders survive.
				mulentity.addPart("id", new StringBody(ui.getId()+"", CharsetUtil.UTF_8));
				mulentity.addPart("name", new StringBody(name, CharsetUtil.UTF_8));
				mulentity.addPart("gender", new StringBody(sex, CharsetUtil.UTF_8));
				mulentity.addPart("age", new StringBody(age, CharsetUtil.UTF_8));
				mulentity.addPart("idNo", new StringBody(idNo, CharsetUtil.UTF_8));
				mulentity.addPart("signature", new StringBody(remark, CharsetUtil.UTF_8));
				mulentity.addPart("carNo", new StringBody(carNo, CharsetUtil.UTF_8));
				mulentity.addPart("carBrand", new StringBody(carType, CharsetUtil.UTF_8));
				mulentity.addPart("carColor", new StringBody(carColor, CharsetUtil.UTF_8));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			show(this, "正在提交您的信息...");
			HttpClient hcHttpClient = new HttpClient();
			hcHttpClient.modifyUserInfo(jobCallback, mulentity, Contant.UPDATE_USER_INFO);
			
			// Replaced after the old entity is handed to the request, so a later commit does not
			// resend these parts. A picture cropped before this point is not carried into the next
			// commit.
			mulentity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			
			break;
			
		case R.id.apply_vip:
			
			Intent applyVipIntent = new Intent();
			applyVipIntent.setClass(this, ApplyVipActivity.class);
			startActivity(applyVipIntent);
			
			break;
			
		case R.id.withdrawal:
			
			Intent intent = new Intent();
			intent.setClass(this, WithdrawalsActivity.class);
			startActivity(intent);
			
			break;
			
		// Hides the keyboard and shows the gender popup. The choice arrives through
		// onCheckedChanged.
		case R.id.sex: // user gender popup
			
			imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			
			mPopupWindow.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
		
			break;
		
	
		}

	}
	
	@Override
	protected void findViewById() {
		
		super.findViewById();
		
		mBack = (ImageView) findViewById(R.id.back);
		mTitle = (TextView) findViewById(R.id.title);
		
		mBack.setImageResource(R.drawable.back);
		mTitle.setText(R.string.user_center);
		
		mName = (EditText) findViewById(R.id.name);
		
		mCardNum = (EditText) findViewById(R.id.card_id);
		
		mCarNum = (EditText) findViewById(R.id.car_num);
		
		mCarLayout = (LinearLayout) findViewById(R.id.car_layout);
		
		mSex = (TextView) findViewById(R.id.sex);
		
		mAge = (EditText) findViewById(R.id.age);
		
		mCarType = (EditText) findViewById(R.id.car_type);
		
		mCarColor = (EditText) findViewById(R.id.car_color);
		
		mImageView = (ImageView) findViewById(R.id.imageView1);
		
		mCommit = (Button) findViewById(R.id.commit);
		
		mRemark = (EditText) findViewById(R.id.remark);
		
		mUnVIPLayou = (LinearLayout) findViewById(R.id.un_vip);
		
		// The first entity is made here, before any picture result can add a part to it.
		mulentity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		
		mPopupWindow = new SelectGenderPop(this, this);
		
		// The radio buttons are looked up in the gender popup's content view so that onCreate can
		// preset the stored gender.
		mRadioButton1 = (RadioButton) mPopupWindow.getContentView().findViewById(R.id.radio0);
		
		mRadioButton2 = (RadioButton) mPopupWindow.getContentView().findViewById(R.id.radio1);
		
		mWithdrawalLayout = (LinearLayout) findViewById(R.id.withdrawal);
		
		mApplyVipLayout = (LinearLayout) findViewById(R.id.apply_vip);
		
		mVIPLayout = (LinearLayout) findViewById(R.id.vip_layout);
		
		mWorth = (TextView) findViewById(R.id.worth);
		
		mMoney = (TextView) findViewById(R.id.money);
		
		mPicPop = new SelectPicPop(this, this);
		
		
		mBack.setOnClickListener(this);
		mSex.setOnClickListener(this);
		mImageView.setOnClickListener(this);
		mCommit.setOnClickListener(this);
		mWithdrawalLayout.setOnClickListener(this);
		mApplyVipLayout.setOnClickListener(this);
		
		
	}

	@Override
	public void onCheckedChanged(RadioGroup arg0, int checkedId) {
		
		switch (checkedId) {
		// The text set here is what commit later sends as "gender". The popup closes after either
		// choice.
		case R.id.radio0:
			
			mSex.setText("男");
			mPopupWindow.dismiss();
			
			break;
			
		case R.id.radio1:
			
			mSex.setText("女");
			mPopupWindow.dismiss();
			
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bitmap photo;
		FileOutputStream fOut = null;
		switch(requestCode){
		case PHOTOGRAPH: // crop the camera picture
			// Only a missing data intent is handled. With EXTRA_OUTPUT the picture is already in
			// Imgfilepath, which is passed on to cropping.
			if (data == null) {
				
				try {
					File imageFile = new File(Imgfilepath);
					startPhotoZoom(Uri.fromFile(imageFile), 150);
				} catch (Exception e) {
					
				}
			}
			break;
		case ALBUMS: // crop the gallery picture
			// Looks up the picked image's file path through the media store's DATA column and
			// keeps it in Imgfilepath, then crops the picked URI itself.
			if (data!=null) {
				try {
					Uri selectedImage = data.getData();
			        String[] filePathColumn = { MediaStore.Images.Media.DATA };

			        Cursor cursor = getContentResolver().query(selectedImage,
			                filePathColumn, null, null, null);
			        cursor.moveToFirst();

			        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			        Imgfilepath = cursor.getString(columnIndex);
					
					startPhotoZoom(data.getData(), 150);
				} catch (Exception e) {
					
				}
			}
			
			break;
		case PHONE_CROP: // show, save and attach the cropped picture
			// The crop activity returns the bitmap inline under the "data" extra because
			// startPhotoZoom asks for return-data.
			if(data != null){
				Bundle extras = data.getExtras();
			if (extras != null) {    
				photo = extras.getParcelable("data");
				
				if(photo != null){
					
					try {
						mImageView.setImageBitmap(Tool.zoomImg(photo, mScreenWith));
						// The file goes under /peer/ on external storage when an SD card exists,
						// otherwise under the app-private "sethmouth" directory. The folder is
						// created first so that the stream can be opened.
						if(Tool.hasSDCard()) {
	    					File file = new File(Environment.getExternalStorageDirectory() + "/peer/");
	    					if(!file.exists()) {
	    						file.mkdirs();
	    					}
	    					headimg = Environment.getExternalStorageDirectory().getAbsolutePath() + "/peer/user.jpg";
	    				}else {
	    					File file = new File(getDir("sethmouth", MODE_PRIVATE) + "/peer/");
	    					if(!file.exists()) {
	    						file.mkdirs();
	    					}
	    					headimg = getDir("sethmouth", MODE_PRIVATE) + "/peer/user.jpg";
	    				}
	    				
	    				File file = new File(headimg);
	    				// Any earlier picture at this path is deleted before the new one is
	    				// written.
	    				if (file.exists()) {    // delete the old file
							
															
							if(file.delete()){
								
								file.exists();
							}else{
							
								file.exists();
							}
						} else {
							    
						file.exists();
						}
	    				try {
							fOut = new FileOutputStream(file);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						 // PNG is lossless, so the quality argument of 100 has no effect. The
						 // bitmap is written as PNG data into a file named user.jpg.
						 photo.compress(Bitmap.CompressFormat.PNG, 100, fOut);
						 try {
							fOut.flush();
						} catch (IOException e) {
							e.printStackTrace();
						}
						 try {
							fOut.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} catch (Exception e) {
						e.printStackTrace();
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
						
						    // The saved file is attached as the "file" part and goes out with the
						    // next commit.
						    FileBody fileBody = new FileBody(new File(headimg)); 
							
						    mulentity.addPart("file", fileBody);
					}
				}	
			}
			
			break;
		}
	}
	
	/**
	 * Starts the crop activity for a 5 by 3 frame and a 330 by 200 output, returned inline to
	 * PHONE_CROP. Any failure to start it is swallowed, and then no crop result follows.
	 */
	private void startPhotoZoom(Uri uri, int size) {
    	try {
			Intent intent = new Intent("com.android.camera.action.CROP"); 
    		intent.setDataAndType(uri, "image/*");
    		intent.putExtra("crop", "true"); 
    		intent.putExtra("aspectX", 5); // 裁剪框比例 
    		intent.putExtra("aspectY", 3);
    		intent.putExtra("outputX", 330); // 输出图片大小 
    		intent.putExtra("outputY", 200);
    		intent.putExtra("return-data", true);
    		startActivityForResult(intent, PHONE_CROP);
		} catch (Exception e) {
		}catch (OutOfMemoryError e) {
		}
		
    }
	
	/**
	 * Called when an HttpClient job ends, by both quick save and commit. An empty response counts
	 * as a connection error. Otherwise the raw JSON text travels on as msg.obj.
	 */
	private JobCallback jobCallback = new JobCallback() {
		
		@Override
		public void asyncJobForResult(BaseJob job) {
			
			Message msg = new Message();
			
			if(TextUtils.isEmpty(job.jsonString)) {
				
				msg.what = CONNECT_ERROR;
				
			}else {
				
				msg.obj = job.jsonString;
				msg.what = UPDATE_SUCCESS;
			}
			
			mHandler.sendMessage(msg);
			
		}
	};
	
	/**
	 * Each branch first dismisses the progress dialog that onClick opened with show before sending
	 * the request.
	 */
	private class UserCenterHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			
			super.handleMessage(msg);
			
			switch(msg.what) {
			
			case CONNECT_ERROR:
				
				cancle(UserCenterActivity.this);
				Toast.makeText(UserCenterActivity.this, R.string.connect_erro, Toast.LENGTH_SHORT).show();
				
				break;
				
			case UPDATE_SUCCESS:
				
				cancle(UserCenterActivity.this);
				
				// Expects a "body" object holding a "user" object. On a parse failure or a missing
				// key the dialog is already gone, but the screen stays open with no message.
				JSONObject object = Tool.parseFromJson((String)msg.obj);
				
				if(object != null) {
					
					try {
						
						JSONObject body = object.getJSONObject("body");
						
						JSONObject user = body.getJSONObject("user");
						
						Gson gson = new Gson();
						
						ModifyUserInfo info = gson.fromJson(user.toString(), 
																ModifyUserInfo.class);
						
						// Shows the licence picture from the server's reply rather than the local
						// crop.
						Tool.getImageForWith(mImageView, info.getLicence(), mScreenWith, null);
						
						// Writes the server's version of the profile to the local row, so that
						// onCreate and onResume later read the accepted values.
						PeerDBHelper.getInstance(UserCenterActivity.this).updateUserInfo(info.getName(),
								info.getGender(), info.getAge(), info.getIdNo(), info.getSignature(), info.getCarNo(),
								info.getCarBrand(), info.getColor(), info.getLicence());
						
						Toast.makeText(UserCenterActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
						finish();
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
				
				break;
			
			}
			
		}
		
	}
	
}
