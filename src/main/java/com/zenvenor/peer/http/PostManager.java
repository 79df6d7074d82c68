/*
 * A queued job that posts a form map to one URL through HttpClientUtil, logs the result and keeps
 * the returned JSON text in the inherited jsonString field.
 */
package com.zenvenor.peer.http;

import android.util.Log;

import com.zenvenor.peer.asyncjob.AsyncJob;
import com.zenvenor.peer.asyncjob.JobCallback;
import com.zenvenor.peer.bean.ResultBean;

import java.util.HashMap;
import java.util.Map;

public class PostManager extends AsyncJob{
	Map<String,String> params = new HashMap<String, String>();

    private String url;

    public PostManager(JobCallback jobcallback,Map<String,String> params, String url) {
        super(jobcallback);
        this.url = url;
        // The job keeps the caller's map by reference, not a copy.
        this.params=params;

    }

    private static final String TAG = "RequestManager";

    @Override
    public void execute() {
        // The base class's execute runs before the request is sent. The logs below use the tag
        // "RequestManager".
        super.execute();
        HttpClientUtil httpClientUtil = new HttpClientUtil();
        ResultBean bean = httpClientUtil.post(url,params);
        Log.d(TAG, "response:" + bean.getResponse());
        Log.d(TAG, "jsonStr:" + bean.getJsonStr());
        // The JSON text is the only part of the result kept on the job.
        jsonString = bean.getJsonStr();
    }
}
