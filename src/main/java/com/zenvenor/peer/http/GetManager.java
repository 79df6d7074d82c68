/*
 * Performs an HTTP GET as an AsyncJob: execute first runs the parent's execute, then requests the
 * URL with the given parameters in UTF-8, logs the result, and stores its JSON text in the
 * inherited jsonString.
 */
package com.zenvenor.peer.http;

import android.util.Log;

import com.zenvenor.peer.asyncjob.AsyncJob;
import com.zenvenor.peer.asyncjob.JobCallback;
import com.zenvenor.peer.bean.ResultBean;

import java.util.HashMap;
import java.util.Map;

public class GetManager extends AsyncJob {
	 private static final String TAG = "RequestManager";
	private String url;
	Map<String, String> params=new HashMap<String, String>();
	public GetManager(JobCallback callback,Map<String, String> params,String url) {
		super(callback);
		this.url = url;
		// Replaces the empty default map, so passing null leaves params null.
		this.params=params;
	}

	@Override
	public void execute() {
		super.execute();
		HttpClientUtil httpclient=new HttpClientUtil();
		ResultBean bean = httpclient.get(url, params, "UTF-8");
		Log.d(TAG, "response:"+bean.getResponse());
		Log.d(TAG, "jsonStr:"+bean.getJsonStr());
		jsonString=bean.getJsonStr();
	}

}
