// Stand-in for the Baidu Map SDK (com.baidu.mapapi): the served SDK is native Android code that does not load on the JVM.
package com.baidu.mapapi.map;

/**
 * 底图上的兴趣点。没有底图，所以不会有点到它的时候。
 */
public class MapPoi {
}
