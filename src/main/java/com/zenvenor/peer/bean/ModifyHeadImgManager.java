/*
 * Sends a caller-built multipart body as an HTTP POST to the given URL and records the outcome on
 * the AsyncJob base class. The response body is stored in the inherited jsonString field, and
 * success is set true only when that body is non-empty. Any exception during the request marks the
 * job unsuccessful.
 */
package com.zenvenor.peer.bean;

import android.text.TextUtils;
import android.util.Log;

import com.zenvenor.peer.asyncjob.AsyncJob;
import com.zenvenor.peer.asyncjob.JobCallback;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ModifyHeadImgManager extends AsyncJob {

	private String url;
	private MultipartEntity mulentity;
	private static final String TAG = "ModifyHeadImgManager";

	public ModifyHeadImgManager(JobCallback jobcallback,
			MultipartEntity mulentity, String url) {
		super(jobcallback);
		this.url = url;
		this.mulentity = mulentity;
	}

	@Override
	public void execute() {
		super.execute();
		try {
			HttpClient httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter("http.protocol.content-charset",
					"UTF-8"); // 设置一下，就木有乱码啦！
			HttpPost request = new HttpPost(url);
			request.setEntity(mulentity);
			
			HttpResponse response = httpclient.execute(request);
			// The "utf-8" argument is only the fallback charset, used when the response entity
			// declares none of its own.
			String body = EntityUtils.toString(response.getEntity(), "utf-8");
			Log.d(TAG, "code:" + body);
			jsonString = body;

			//判断返回的JsonString是否为空，不为空则成功
			if (!TextUtils.isEmpty(jsonString)) {
				setSuccess(true);
			} else {
				setSuccess(false);
			}
		} catch (Exception e) {
			setSuccess(false);
		}
	}
}
