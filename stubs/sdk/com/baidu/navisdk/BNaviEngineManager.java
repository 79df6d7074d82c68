// Stand-in for the Baidu Navigation SDK (com.baidu.navisdk): the served SDK is native Android code that does not load on the JVM; no route guidance runs here.
package com.baidu.navisdk;

public class BNaviEngineManager {

	public interface NaviEngineInitListener {
		void engineInitSuccess();

		void engineInitStart();

		void engineInitFail();
	}
}
