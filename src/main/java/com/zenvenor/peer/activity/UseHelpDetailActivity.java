/*
 * Shows a single help topic chosen by the caller. onCreate inflates the layout and binds the views
 * through the findViewById override, which also wires the back button and sets the header. It then
 * reads the integer "type" extra and fills the question and answer text from a fixed switch of
 * cases 1 to 10. onClick closes the screen when back is tapped.
 */
package com.zenvenor.peer.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvenor.peer.R;

/**
 * 类描述：帮助介绍
 */
public class UseHelpDetailActivity extends BaseActivity {

	private ImageView mBack;
	private TextView mTitle;
	private TextView mHelpTitle;
	private TextView mHelpContent;
	
	// 传递过来的信息
	private int type;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.use_help_detail);
		// This must run before the switch, because mHelpTitle and mHelpContent are only assigned
		// inside findViewById.
		findViewById();
		
		// The caller must put extras with a "type" int. A missing key gives getInt's default of 0,
		// which matches no case.
		type = getIntent().getExtras().getInt("type");
		// Any value outside 1 to 10 leaves both help views with whatever text the layout gives
		// them.
		switch(type) {
		case 1:
			mHelpTitle.setText("如何切换身份？");
			mHelpContent.setText("点击左上方按钮进入测滑页，点击【点击切换】即可进行身份切换。");
			break;
		case 2:
			mHelpTitle.setText("如何发布即时出行信息？");
			mHelpContent.setText("点击主界面左下方【马上走】即可发布即时出行信息。");
			break;
		case 3:
			mHelpTitle.setText("如何发布预约拼车信息？");
			mHelpContent.setText("点击主界面中下方的【预约拼车】。\n"
					+ "【单次预约】：点击【单次】选择出发时间、起点位置、终点位置、乘坐人数（或提供座位数）、价格。\n"
					+ "【周期预约】：点击【周期】选择出发周期、出发时间、起点位置、终点位置、乘坐人数（或提供座位数）、价格。");
			break;
		case 4:
			mHelpTitle.setText("如何找车主、找乘客？");
			mHelpContent.setText("切换至乘客身份，点击主界面右下方的【找车主】；\n"
					+ "切换至车主身份，点击主界面右下方的【找乘客】。");
			break;
		case 5:
			mHelpTitle.setText("如何下订单？");
			mHelpContent.setText("找车主界面找到目标信息查看拼车信息详情，点击右下方的【我要下单】按钮即可下单。温馨提示：只有乘客可以对车主下单，车主不可以对乘客下单。");
			break;
		case 6:
			mHelpTitle.setText("如何分享给好友？");
			mHelpContent.setText("点击主页【奖】图标，选择【分享有奖】，可以分享至微信好友、QQ好友、朋友圈、QQ空间。");
			break;
		case 7:
			mHelpTitle.setText("怎样设置安全号码？");
			mHelpContent.setText("进入侧滑页【设置】里的添加安全号码，点击【添加】即可添加安全号码。最多可添加3个安全号码。");
			break;
		case 8:
			mHelpTitle.setText("如何删除发布的预约拼车信息？");
			mHelpContent.setText("侧滑页【我的预约】，点击预约详情右上方的【删除预约】即可删除预约拼车信息。");
			break;
		case 9:
			mHelpTitle.setText("如何查看我的订单？");
			mHelpContent.setText("点击侧滑页【我的订单】即可查看我的订单信息，也可在主界面查看我的订单。");
			break;
		case 10:
			mHelpTitle.setText("如何完善个人信息？");
			mHelpContent.setText("点击侧滑页【个人中心】即可完善个人信息。");
			break;
			
		}
	}
	
	@Override
	public void onClick(View v) {
		// The base class gets the click first. Only the back id is handled here.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		mBack = (ImageView) findViewById(R.id.back);
		mTitle = (TextView) findViewById(R.id.title);
		
		mBack.setImageResource(R.drawable.back);
		// Registering this activity sends back taps to the onClick override above.
		mBack.setOnClickListener(this);
		
		mTitle.setText("帮助介绍");
		
		mHelpTitle = (TextView) findViewById(R.id.help_title);
		mHelpContent = (TextView) findViewById(R.id.help_content);
		
	}
}
