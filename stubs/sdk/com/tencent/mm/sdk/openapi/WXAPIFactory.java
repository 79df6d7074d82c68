// Stand-in for the WeChat Open SDK, old package (com.tencent.mm.sdk): it needs the WeChat app on a device, which does not exist here; a payment never completes.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * 这里没有微信客户端：isWXAppInstalled 为 false，sendReq 送不出去（返回 false），
 * 也永远不会有支付结果回来，所以付款总是未完成。
 */
public class WXAPIFactory {
	private static boolean sInstalled;
	private static BaseReq sLastReq;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				return sInstalled;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				// The request is only kept for getLastReqForTest and is never handed on to a
				// WeChat client.
				sLastReq = req;
				return sInstalled;
			}
		};
	}

	/**
	 * 只供测试调用：当作装有微信客户端（请求能送出，但支付依旧不会完成）
	 */
	public static void setWXAppInstalledForTest(boolean installed) {
		sInstalled = installed;
	}

	/**
	 * 只供测试调用：App 最后交给微信的请求
	 */
	public static BaseReq getLastReqForTest() {
		return sLastReq;
	}
}
