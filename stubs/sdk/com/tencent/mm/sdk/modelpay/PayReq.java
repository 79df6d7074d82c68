// Stand-in for the WeChat Open SDK, old package (com.tencent.mm.sdk): it needs the WeChat app on a device, which does not exist here; a payment never completes.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * 微信支付请求
 */
public class PayReq extends BaseReq {
	public String appId;
	public String partnerId;
	public String prepayId;
	public String packageValue;
	public String nonceStr;
	public String timeStamp;
	public String sign;
}
