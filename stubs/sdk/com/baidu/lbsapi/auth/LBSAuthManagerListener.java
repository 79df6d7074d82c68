// Stand-in for the Baidu LBS key check (com.baidu.lbsapi.auth) that the navigation SDK's initEngine takes: the served SDK does not load on the JVM; there is no key check here.
package com.baidu.lbsapi.auth;

public interface LBSAuthManagerListener {
	void onAuthResult(int status, String message);
}
