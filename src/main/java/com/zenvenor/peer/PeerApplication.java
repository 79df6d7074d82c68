/*
 * Runs once when the process starts: copies the share_icon drawable into an image cache folder on
 * external storage, then initialises the Baidu map SDK and JPush with debug logging turned on.
 * onTerminate and checkNet add nothing beyond the superclass.
 */
package com.zenvenor.peer;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;

import cn.jpush.android.api.JPushInterface;

import com.zenvenor.peer.util.Tool;
import com.baidu.mapapi.SDKInitializer;

import java.io.File;

public class PeerApplication extends Application{
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		//保存分享图标到本地缓存
		BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.share_icon);
		Bitmap bm = bd.getBitmap();
        File sdcardDir = Environment.getExternalStorageDirectory();
        // The path is rebuilt from the storage directory's parent and name, giving
        // <storage>/peer/imagecache, and the bitmap is saved there under the name share_icon.
        Tool.saveBitmap(sdcardDir.getParent()+"/"+sdcardDir.getName()+"/peer/imagecache",bm, "share_icon");
        
        //初始化百度地图sdk
        SDKInitializer.initialize(getApplicationContext());
        
        //初始化极光推送
        JPushInterface.setDebugMode(true); 	// 设置开启日志
        JPushInterface.init(this);     		// 初始化 JPush
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		
	}
	
	public void checkNet(){
	}

	
}
