// Stand-in for the WeChat Open SDK, old package (com.tencent.mm.sdk): it needs the WeChat app on a device, which does not exist here; a payment never completes.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	boolean sendReq(BaseReq req);
}
