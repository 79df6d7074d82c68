/*
 * A queued job that sends a form map to one URL through HttpClientUtil.post, logs the reply and
 * keeps its JSON text in the inherited jsonString field.
 */
package com.zenvenor.peer.http;

import android.util.Log;

import com.zenvenor.peer.asyncjob.AsyncJob;
import com.zenvenor.peer.asyncjob.JobCallback;
import com.zenvenor.peer.bean.ResultBean;

import java.util.HashMap;
import java.util.Map;

public class RequestManager extends AsyncJob {
	Map<String,String> params = new HashMap<String, String>();

    private String url;

    public RequestManager(JobCallback jobcallback,Map<String,String> params, String url) {
        super(jobcallback);
        this.url = url;
        // The job keeps the caller's map by reference, not a copy.
        this.params=params;

    }

    private static final String TAG = "RequestManager";

    @Override
    public void execute() {
        // The base class's execute runs first, and then the request is sent with post, the same
        // call PostManager makes.
        super.execute();
        HttpClientUtil httpClientUtil = new HttpClientUtil();
        ResultBean bean = httpClientUtil.post(url,params);
        Log.d(TAG, "response:" + bean.getResponse());
        Log.d(TAG, "jsonStr:" + bean.getJsonStr());
        // Only the JSON text is stored on the job. The response object itself is used just for
        // logging.
        jsonString = bean.getJsonStr();
    }

}
