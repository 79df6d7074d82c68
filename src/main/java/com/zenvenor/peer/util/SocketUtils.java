/*
 * Keeps one process-wide link to BackService. The first getInstance starts the service and then
 * binds it, and the binder arrives later through the connection callback. Until that callback
 * runs, iBackService is null, so sends report false and reconnects do nothing; a disconnect puts
 * it back to null.
 */
package com.zenvenor.peer.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.zenvenor.peer.service.BackService;
import com.zenvenor.peer.service.IBackService;

/**
 * 启动并绑定BackService，通过IBackService收发Socket消息
 */
public class SocketUtils {
	private static SocketUtils instance;
	private IBackService iBackService;

	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			iBackService = IBackService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			iBackService = null;
		}
	};

	private SocketUtils(Context context) {
		Intent intent = new Intent(context, BackService.class);
		// Starting before binding keeps the service running on its own after the binding ends.
		context.startService(intent);
		context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	public static synchronized SocketUtils getInstance(Context context) {
		if (instance == null) {
			// The application context is kept instead of the caller's, so the singleton never
			// holds on to an activity.
			instance = new SocketUtils(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * 发送消息，服务未绑定或发送失败返回false
	 */
	public boolean sendMessage(String message) {
		try {
			// The null check short-circuits, so nothing is sent before the service is connected.
			return iBackService != null && iBackService.sendMessage(message);
		} catch (RemoteException e) {
			return false;
		}
	}

	/**
	 * 重新连接Socket；服务未绑定时，绑定后服务自行连接
	 */
	public void reConnectSocket() throws RemoteException {
		if (iBackService != null) {
			iBackService.reConnectSocket();
		}
	}
}
