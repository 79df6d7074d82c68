// Stand-in for the JPush push service SDK, which cannot run here: init does nothing, and the
// registration id is a fixed-form id made once per install from the package name.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	public static void setDebugMode(boolean debug) {
	}

	public static void init(Context context) {
	}

	public static String getRegistrationID(Context context) {
		return "stub-" + Integer.toHexString(context.getPackageName().hashCode());
	}
}
