/*
 * Loads one peer news item, picked by the "id" extra, and shows its title, date, body and image.
 * onCreate binds the views, starts the wait indicator and asks HttpClient for the detail, passing
 * jobCallback. The callback turns the JSON reply into a Message for mHandler. The handler ends the
 * indicator and fills the views on the thread the activity was built on.
 */
package com.zenvenor.peer.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvenor.peer.R;
import com.zenvenor.peer.asyncjob.BaseJob;
import com.zenvenor.peer.asyncjob.JobCallback;
import com.zenvenor.peer.bean.PeerNewsDetailBean;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.util.Contant;
import com.zenvenor.peer.util.Tool;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class PeerNewsDetailActivity extends BaseActivity {

	private ImageView mBack;
	private TextView mTitle;
	/**
	 * Created while the activity is constructed, so it is bound to the main thread's looper and
	 * view updates posted from the callback run there.
	 */
	private PeerNewsDetailHandler mHandler = new PeerNewsDetailHandler();
	private static final int CONNECT_ERROR = 1;
	private static final int GET_DETAIL_SUCCESS = 2;
	private TextView mContentTitle;
	private TextView mTime;
	private ImageView mImageView;
	private TextView mContent;
	/**
	 * Screen width in pixels, read once in onCreate and passed with the image URL to the image
	 * loader.
	 */
	private int mScreenWith;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.peer_news_detail);
		findViewById();
		show(this,"正在获取详细信息...");
		// Read before the request is started, so it is set before any reply reaches the handler.
		mScreenWith = getWindowManager().getDefaultDisplay().getWidth();
		HttpClient httpClient = new HttpClient();
		// getExtras must not be null here; if there is no "id" extra, getInt returns 0 and that id
		// is requested.
		httpClient.getPeerNewsDetail(jobCallback, getIntent().getExtras().getInt("id"),Contant.PEER_NEWS_DETAIL);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()){
		case R.id.back:
			finish();
			break;
		}
	}
	
	
	@Override
	protected void findViewById() {
		super.findViewById();
		mBack = (ImageView) findViewById(R.id.back);
		mTitle = (TextView) findViewById(R.id.title);
		mBack.setImageResource(R.drawable.back);
		mTitle.setText(R.string.peer_content);
		
		mContentTitle  = (TextView) findViewById(R.id.content_title);
		mTime = (TextView) findViewById(R.id.time);
		mImageView = (ImageView) findViewById(R.id.img);
		mContent = (TextView) findViewById(R.id.content);
		
		mBack.setOnClickListener(this);
		
	}
	
	private JobCallback jobCallback = new JobCallback() {
		
		@Override
		public void asyncJobForResult(BaseJob job) {
			Message msg = new Message();
			// A null or empty reply is treated as a connection error.
			if(TextUtils.isEmpty(job.jsonString)){
				msg.what = CONNECT_ERROR;
			}else{
				// The success code is set before parsing. If parsing throws or "body" or "result"
				// is missing, obj stays null and the handler only ends the indicator.
				msg.what = GET_DETAIL_SUCCESS;
				try {
					JSONObject object = Tool.parseFromJson(job.jsonString);
					if(object.has("body")){
						JSONObject body = object.getJSONObject("body");
						if(body.has("result")){
							JSONObject result = body.getJSONObject("result");
							Gson gson = new Gson();
							PeerNewsDetailBean peerNewsDetailBean = gson.fromJson(result.toString(), PeerNewsDetailBean.class);
							msg.obj = peerNewsDetailBean;
						}
					}
				} catch (Exception e) {
				}
			}
			mHandler.sendMessage(msg);
		}
	};
	
	private class PeerNewsDetailHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs before the switch, so the indicator opened in onCreate ends on every outcome.
			cancle(PeerNewsDetailActivity.this);
			switch (msg.what) {
			case CONNECT_ERROR:
				Toast.makeText(PeerNewsDetailActivity.this, R.string.connect_erro, Toast.LENGTH_SHORT).show();
				break;
			case GET_DETAIL_SUCCESS:
				if(msg.obj != null){
					PeerNewsDetailBean peerNewsDetailBean = (PeerNewsDetailBean) msg.obj;
					mContentTitle.setText(peerNewsDetailBean.getTitle());
					SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd"); 
					// create_date must hold a decimal count of epoch milliseconds, which is
					// formatted as year.month.day in the device time zone.
					mTime.setText(df.format(Long.valueOf(peerNewsDetailBean.getCreate_date())));
					mContent.setText(peerNewsDetailBean.getContent());
					// The full image address is the IMG_URL prefix followed by the item's image
					// path.
					Tool.getImageForWith(mImageView, Contant.IMG_URL+peerNewsDetailBean.getImgUrl(),mScreenWith, null);
				}
				break;
			default:
				break;
			}
		}
		
	}
}
