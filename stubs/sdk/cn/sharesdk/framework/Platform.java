// Stand-in for ShareSDK (cn.sharesdk.framework): the share platforms need their apps and accounts on a device; only the types share/ShareContentCustomizeCallback names.
package cn.sharesdk.framework;

/**
 * 分享平台
 */
public abstract class Platform {

	/**
	 * 分享的内容
	 */
	public static class ShareParams {
	}
}
