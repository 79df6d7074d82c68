// Stand-in for the WeChat Open SDK, old package (com.tencent.mm.sdk): it needs the WeChat app on a device, which does not exist here; a payment never completes.
package com.tencent.mm.sdk.modelbase;

/**
 * 发给微信的请求
 */
public abstract class BaseReq {
}
