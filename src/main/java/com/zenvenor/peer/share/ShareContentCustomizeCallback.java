/*
 * Receives a ShareSDK Platform and its ShareParams and returns nothing, so any change has to be
 * made on the params object.
 */
package com.zenvenor.peer.share;

import cn.sharesdk.framework.Platform;

//在集成第三方平台的客户端中若需要对分享内容根据第三方平台进行特殊设置时，则可通过设置此回调接口实现。
public interface ShareContentCustomizeCallback {

	public void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
