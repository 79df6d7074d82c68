// Stand-in for the Baidu Map SDK (com.baidu.mapapi): the served SDK is native Android code that does not load on the JVM.
package com.baidu.mapapi.map;

/**
 * 覆盖物的选项，由 BaiduMap.addOverlay 变成覆盖物
 */
public abstract class OverlayOptions {

	abstract Overlay getOverlay();
}
