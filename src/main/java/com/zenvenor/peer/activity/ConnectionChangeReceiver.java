/*
 * Reacts to a connectivity change by checking the active network first and the mobile network
 * second. It then sends one "updateNet" broadcast on the shared action that app screens register
 * for.
 */
package com.zenvenor.peer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Sends "updateNet" on the "com.zenvenor.peer" action when the active or mobile network is
 * available. Losing the network sends nothing.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// 获得网络连接服务
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo(); // 获取活动网络连接信息
		NetworkInfo mobNetInfo = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); // 获取移动网络连接信息
		if (activeNetInfo != null || mobNetInfo != null) { // 网络连接
			// The else-if makes a usable active network skip the mobile check. Both branches send
			// an identical intent, so one change yields at most one broadcast.
			if (activeNetInfo != null && activeNetInfo.isAvailable()) { // 判断网络是否可用
				Intent updateIntent = new Intent();
				updateIntent.setAction("com.zenvenor.peer");
				updateIntent.putExtra("receiverString","updateNet");
				context.sendBroadcast(updateIntent);
			} else if (mobNetInfo != null && mobNetInfo.isAvailable()) {
				Intent updateIntent = new Intent();
				updateIntent.setAction("com.zenvenor.peer");
				updateIntent.putExtra("receiverString","updateNet");
				context.sendBroadcast(updateIntent);
			}
		}
	}
}
