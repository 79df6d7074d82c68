/*
 * Main screen: puts LeftFragment into menu_frame and, for its whole life, listens for app
 * broadcasts with the INTENT_ACTION action. The receiver reads the INTENT_RECEIVER extra and runs
 * independent checks. A logout message sends the user to LoginActivity with the task cleared. Trip
 * data that no open trip screen can take opens the matching trip screen for the user's role. A
 * network-restored message reconnects the socket.
 */
package com.zenvenor.peer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.zenvenor.peer.R;
import com.zenvenor.peer.bean.SearchCarBean;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.fragment.LeftFragment;
import com.zenvenor.peer.util.Contant;
import com.zenvenor.peer.util.SocketUtils;

/**
 * 主界面：放侧滑菜单（LeftFragment），并处理没有其它页面处理的Socket广播
 */
public class MainActivity extends FragmentActivity {

	private Receiver mReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// replace, not add, so menu_frame holds one LeftFragment after this commit.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, new LeftFragment()).commit();

		mReceiver = new Receiver();
		IntentFilter filter = new IntentFilter(Contant.INTENT_ACTION);
		// 只收本应用发的广播
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From API 33 this flag makes the receiver ignore broadcasts from other apps; older
			// versions use the plain call.
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, filter);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(mReceiver);
	}

	private class Receiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Intents without extras carry no message type and are ignored.
			if (intent.getExtras() == null) {
				return;
			}
			String receiverString = intent.getExtras().getString(Contant.INTENT_RECEIVER);
			// 账号在别处登录，回到登录页
			if (Contant.LOGOUT.equals(receiverString)) {
				Toast.makeText(MainActivity.this, "您的账号已在其他设备登录，请重新登录", Toast.LENGTH_SHORT).show();
				Intent loginIntent = new Intent();
				loginIntent.setClass(MainActivity.this, LoginActivity.class);
				// NEW_TASK together with CLEAR_TASK removes every activity in the task, so Back
				// cannot return to the logged-in screens.
				loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(loginIntent);
				finish();
			}
			// 重新登录后服务器发来未结束的行程（method 15、19）或匹配结果，而没有行程页面开着接手：不管哪个页面在前，
			// 都打开行程页面，和PublishActivity收到匹配结果时一样
			if ((Contant.UPDATE_DATA.equals(receiverString) || Contant.SEARCH_DRIVER_RESULT.equals(receiverString)
					|| Contant.ADD_PERSON.equals(receiverString)) && (BaseActivity.mTripScreen == null
					|| BaseActivity.mTripScreen.isFinishing()) && intent.getExtras().get("obj") != null) {
				// Reached only when no trip screen is open or the open one is finishing, so a live
				// trip screen handles the data itself.
				SearchCarBean bean = (SearchCarBean) intent.getExtras().get("obj");
				UserInfo userInfo = PeerDBHelper.getInstance(context).selectUserInfo();
				Intent tripIntent = new Intent();
				tripIntent.putExtra("obj", bean);
				// Drivers always get the passenger list; a passenger goes to the driver result
				// only once a driver with a non-empty phone is in the data.
				if (userInfo.getType().equals("driver")) {
					tripIntent.setClass(MainActivity.this, SearchPersonResultActivity.class);
				} else if (bean.getDriver() != null && !TextUtils.isEmpty(bean.getDriver().getPhone())) {
					tripIntent.setClass(MainActivity.this, SearchDriverResultActivity.class);
				} else {
					// 还在等车主：回到发布页继续等
					tripIntent.setClass(MainActivity.this, PublishActivity.class);
				}
				startActivity(tripIntent);
			}
			// 网络恢复，重连Socket
			if (Contant.NET_ISCONNECT.equals(receiverString)) {
				try {
					// A failed reconnect is only printed; the next network-restored message tries
					// again.
					SocketUtils.getInstance(MainActivity.this).reConnectSocket();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
