/*
 * Settings screen that sends every row tap through one shared onClick. Feedback and logout start
 * other activities, help opens a dialog built on first use whose ten question rows report back to
 * this same onClick, and about shows a one-off dialog. Checking for updates shows a progress
 * prompt, calls HttpClient.checkVersion with the installed versionName, and receives the reply
 * through jobCallback, which turns it into a Message for SettingHandler. The handler closes the
 * prompt, reads body.isNew and body.version, and picks a toast. findViewById must run in onCreate
 * before the version label is set, because it fills mVersion.
 */
package com.zenvenor.peer.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvenor.peer.R;
import com.zenvenor.peer.asyncjob.BaseJob;
import com.zenvenor.peer.asyncjob.JobCallback;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.util.Contant;
import com.zenvenor.peer.util.Tool;

import org.json.JSONObject;

/**
 * 设置：意见反馈、使用帮助、检查新版本、关于我们、退出登录
 */
public class SettingActivity extends BaseActivity {

	/**
	 * Message codes posted by jobCallback and read by SettingHandler; the handler ignores any
	 * other value.
	 */
	private static final int CHECK_SUCCESS = 1;
	private static final int CONNECT_ERROR = -1;
	// 使用帮助里的十个问题，依次对应UseHelpDetailActivity的type 1–10
	private static final int[] HELP_IDS = { R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4,
			R.id.textView5, R.id.textView6, R.id.textView7, R.id.textView8, R.id.textView9, R.id.textView10 };

	private ImageView mBack;
	private TextView mTitle;
	private TextView mVersion;
	/**
	 * Keeps its initial value if the package lookup fails; that value is then both shown in the
	 * label and sent with the version check.
	 */
	private String mVersionName = "";
	private UseHelpDialog mHelpDialog;
	/**
	 * Created on the thread that builds the activity, so handleMessage runs there and may touch
	 * views whichever thread calls jobCallback.
	 */
	private SettingHandler mHandler = new SettingHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		findViewById();
		try {
			mVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		mVersion.setText("当前版本" + mVersionName);
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		mBack = (ImageView) findViewById(R.id.back);
		mBack.setImageResource(R.drawable.back);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(R.string.setting);
		mVersion = (TextView) findViewById(R.id.version);

		mBack.setOnClickListener(this);
		findViewById(R.id.feed_back).setOnClickListener(this);
		findViewById(R.id.use_help).setOnClickListener(this);
		findViewById(R.id.check_version).setOnClickListener(this);
		findViewById(R.id.about_us).setOnClickListener(this);
		findViewById(R.id.logout).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.feed_back:
			Intent intent = new Intent();
			intent.setClass(this, FeadbackActivity.class);
			startActivity(intent);
			break;
		case R.id.use_help:
			// Built once and reused; its onCreate runs on the first show and wires the ten
			// question rows to this activity's onClick.
			if (mHelpDialog == null) {
				mHelpDialog = new UseHelpDialog(this, R.style.MyDialog);
			}
			mHelpDialog.show();
			break;
		case R.id.check_version:
			show(this, "正在检查新版本...");
			HttpClient httpClient = new HttpClient();
			// The reply arrives later through jobCallback, and the progress prompt shown above
			// stays up until SettingHandler calls cancle.
			httpClient.checkVersion(jobCallback, "android", mVersionName, Contant.VERSION);
			break;
		case R.id.about_us:
			Dialog aboutDialog = new Dialog(this, R.style.MyDialog);
			aboutDialog.setContentView(R.layout.about_us);
			aboutDialog.setCanceledOnTouchOutside(true);
			aboutDialog.show();
			break;
		case R.id.logout:
			// 回到登录页（登录页会清除本地的用户信息），关掉之前的页面
			Intent loginIntent = new Intent();
			loginIntent.setClass(this, LoginActivity.class);
			// NEW_TASK with CLEAR_TASK drops every activity in the task, so back from the login
			// screen cannot return here; finish() then ends this one as well.
			loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(loginIntent);
			finish();
			break;
		default:
			// 使用帮助里的问题
			for (int i = 0; i < HELP_IDS.length; i++) {
				if (v.getId() == HELP_IDS[i]) {
					// Question rows are only wired inside UseHelpDialog, so mHelpDialog is already
					// set when this runs; the dialog is closed before the detail page opens.
					mHelpDialog.dismiss();
					Intent helpIntent = new Intent();
					helpIntent.setClass(this, UseHelpDetailActivity.class);
					// Array index plus one, e.g. textView3 sits at index 2 and opens type 3.
					helpIntent.putExtra("type", i + 1);
					startActivity(helpIntent);
				}
			}
			break;
		}
	}

	/**
	 * Turns the job result into a Message so the handling happens on the handler's thread; an
	 * empty or null jsonString counts as a connection error.
	 */
	private JobCallback jobCallback = new JobCallback() {

		@Override
		public void asyncJobForResult(BaseJob job) {
			Message msg = new Message();
			if (TextUtils.isEmpty(job.jsonString)) {
				msg.what = CONNECT_ERROR;
			} else {
				msg.what = CHECK_SUCCESS;
				msg.obj = job.jsonString;
			}
			mHandler.sendMessage(msg);
		}
	};

	private class SettingHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Closes the prompt opened by show() for every result, success or failure.
			cancle(SettingActivity.this);
			switch (msg.what) {
			case CONNECT_ERROR:
				Toast.makeText(SettingActivity.this, R.string.connect_erro, Toast.LENGTH_SHORT).show();
				break;
			case CHECK_SUCCESS:
				JSONObject object = Tool.parseFromJson((String) msg.obj);
				// A reply that does not parse, or has no body object, is reported the same way as
				// a connection error.
				JSONObject body = object == null ? null : object.optJSONObject("body");
				if (body == null) {
					Toast.makeText(SettingActivity.this, R.string.connect_erro, Toast.LENGTH_SHORT).show();
				} else if (body.optBoolean("isNew")) {
					Toast.makeText(SettingActivity.this, "发现新版本" + body.optString("version"), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(SettingActivity.this, "当前已是最新版本", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	}

	// 使用帮助：问题列表，点一个问题打开它的说明
	private class UseHelpDialog extends Dialog {

		public UseHelpDialog(Context context, int theme) {
			super(context, theme);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.use_help);
			setCanceledOnTouchOutside(true);
			// Runs once, when the dialog is first shown; these clicks land in the default branch
			// of the outer activity's onClick.
			for (int id : HELP_IDS) {
				findViewById(id).setOnClickListener(SettingActivity.this);
			}
		}
	}
}
