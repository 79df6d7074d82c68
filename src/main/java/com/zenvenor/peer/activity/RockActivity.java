/*
 * Lists the signed-in user's saved shake destinations in a swipe-to-delete list and turns a phone
 * shake into a prompt to publish a shake request. onResume starts accelerometer listening and
 * requests the list. Each HttpClient call reports back through a JobCallback, which turns the
 * result into a Message for RockHandler, so all UI updates happen in one place. Toggle and delete
 * requests both end in a fresh list request, so the list is reloaded from the server after each
 * successful change. The rock flag gates shake handling: a detected shake clears it while the
 * dialog is open, and the dialog buttons or onResume set it again.
 */
package com.zenvenor.peer.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvenor.peer.R;
import com.zenvenor.peer.asyncjob.BaseJob;
import com.zenvenor.peer.asyncjob.JobCallback;
import com.zenvenor.peer.bean.RockBean;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.swipemenulistview.SwipeMenu;
import com.zenvenor.peer.swipemenulistview.SwipeMenuCreator;
import com.zenvenor.peer.swipemenulistview.SwipeMenuItem;
import com.zenvenor.peer.swipemenulistview.SwipeMenuListView;
import com.zenvenor.peer.util.Contant;
import com.zenvenor.peer.util.Tool;
import com.baidu.location.BDLocation;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class RockActivity extends BaseActivity implements SensorEventListener {

	/**
	 * Message codes set by the callbacks and switched on in RockHandler; every callback sends
	 * CONNECT_ERROR when the response text is empty.
	 */
	private final static int CONNECT_ERROR = 1;
	private final static int GET_LIST_SUCCESS = 2;
	private final static int CHANGE_SUCCESS = 3;
	private final static int DEL_SUCCESS = 4;
	private ImageView mBack;
	private TextView mTitle, mAdd,mTextView;
	private LinearLayout mEmptyLayout;
	private SwipeMenuListView listView;
	private ListAdapter mListAdapter;
	/**
	 * Assigned only when the server returns at least one item; the delete menu handler reads from
	 * it by swipe position.
	 */
	private ArrayList<RockBean.RockItem> mRockItems;
	private RockDialog mRockDialog;
	private RockHandler mHandler = new RockHandler();
	/**
	 * Taken from the "obj" intent extra; shakes open the dialog only when it is non-null, and it
	 * is passed on to AddAddressActivity.
	 */
	private BDLocation mLocation;
	private RockBean.RockItem mDelRockItem;
	private SensorManager sensorManager = null;
    private Vibrator vibrator = null;
    /**
     * Any non-empty response counts as a successful delete; the body is not parsed.
     */
    private JobCallback delCallback = new JobCallback() {
		
		@Override
		public void asyncJobForResult(BaseJob job) {
			Message msg = new Message();
			if (TextUtils.isEmpty(job.jsonString)) {
				msg.what = CONNECT_ERROR;
			}
			else {
				// DEL_SUCCESS reloads the list like a status change does.
				msg.what = DEL_SUCCESS;
			}
			mHandler.sendMessage(msg);
		}
	};
	/**
	 * Parses the response with Tool.parseFromJson and maps its "body" object into a RockBean with
	 * Gson. With no "body" key msg.obj stays null, which the handler shows as an empty list; any
	 * exception while parsing becomes CONNECT_ERROR.
	 */
	private JobCallback jobCallback = new JobCallback() {

		@Override
		public void asyncJobForResult(BaseJob job) {
			Message msg = new Message();
			if (TextUtils.isEmpty(job.jsonString)) {
				msg.what = CONNECT_ERROR;
			} else {
				msg.what = GET_LIST_SUCCESS;
				try {
					JSONObject jsonObject = Tool.parseFromJson(job.jsonString);
					if (jsonObject.has("body")) {
						JSONObject body = jsonObject.getJSONObject("body");
						RockBean rockBean = new Gson().fromJson(
								body.toString(), RockBean.class);
						msg.obj = rockBean;
					}

				} catch (Exception e) {
					msg.what = CONNECT_ERROR;
				}
			}
			mHandler.sendMessage(msg);
		}
	};
	/**
	 * Gives each row a single red delete item 90dp wide, which arrives as index 0 in the menu
	 * click listener.
	 */
	SwipeMenuCreator creator = new SwipeMenuCreator() {

        @Override
        public void create(SwipeMenu menu) {
            // create "delete" item
            SwipeMenuItem deleteItem = new SwipeMenuItem(
                    getApplicationContext());
            // set item background
            deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                    0x3F, 0x25)));
            // set item width
            deleteItem.setWidth(dp2px(90));
            deleteItem.setTitle(R.string.delect);
            deleteItem.setIcon(R.drawable.delect_bg);
            // add to menu
            menu.addMenuItem(deleteItem);
        }
    };
    /**
     * Scales by screen density and truncates, e.g. 90dp at density 2.0 gives 180px, and 90dp at
     * 1.5 gives 135px.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }
	/**
	 * Like delCallback, any non-empty response counts as success.
	 */
	private JobCallback changeCallback = new JobCallback() {

		@Override
		public void asyncJobForResult(BaseJob job) {
			Message msg = new Message();
			if (TextUtils.isEmpty(job.jsonString)) {
				msg.what = CONNECT_ERROR;
			} else {
				msg.what = CHANGE_SUCCESS;
			}
			mHandler.sendMessage(msg);
		}
	};

	/**
	 * Created while the activity is constructed, so messages are handled on the main thread. Every
	 * message calls cancle before the switch, whatever its code.
	 */
	private class RockHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			cancle(RockActivity.this);
			switch (msg.what) {

			case CONNECT_ERROR:
				Log.d("RockActivity", "here is error in connect!!!!!");
				Toast.makeText(RockActivity.this, R.string.connect_erro,
						Toast.LENGTH_SHORT).show();
				break;
			case GET_LIST_SUCCESS:
				RockBean rockBean = (RockBean) msg.obj;
				// A null bean, a null result or zero items install an empty adapter, show the add
				// button and the empty layout, and return before the swipe menu is set.
				if (rockBean == null || rockBean.getResult() == null
						|| rockBean.getResult().size() <= 0) {
					mListAdapter = new ListAdapter(RockActivity.this,
							new ArrayList<RockBean.RockItem>());
					listView.setAdapter(mListAdapter);
					mAdd.setVisibility(View.VISIBLE);
					mEmptyLayout.setVisibility(View.VISIBLE);
					return;
				}
				mEmptyLayout.setVisibility(View.GONE);

				// Fewer than three items shows the add button, e.g. two items make it visible;
				// with three or more it stays hidden because onResume hid it.
				if (rockBean.getResult().size() < 3) {
					mAdd.setVisibility(View.VISIBLE);
				}
				mRockItems = rockBean.getResult();
				mListAdapter = new ListAdapter(RockActivity.this, mRockItems);
	            listView.setAdapter(mListAdapter);
				listView.setMenuCreator(creator);
				break;
			// Re-requests the list through jobCallback, so the reply comes back as
			// GET_LIST_SUCCESS and rebuilds the adapter.
			case CHANGE_SUCCESS:
				UserInfo userInfo = PeerDBHelper
						.getInstance(RockActivity.this).selectUserInfo();
				HttpClient httpClient = new HttpClient();
				httpClient.rockAddressList(jobCallback, userInfo.getId(),
						Contant.ADDRESS_LIST);
				break;
			case DEL_SUCCESS:
				UserInfo userInfo1 = PeerDBHelper
						.getInstance(RockActivity.this).selectUserInfo();
				HttpClient httpClient1 = new HttpClient();
				httpClient1.rockAddressList(jobCallback, userInfo1.getId(),
						Contant.ADDRESS_LIST);
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rock);
		findViewById();
		show(this, getString(R.string.loading));
		if (getIntent().getExtras() != null) {
			mLocation = (BDLocation) getIntent().getExtras().get("obj");
		}
		// Only index 0, the delete item, is handled; an exception from the list lookup or the
		// request is swallowed, and no request is sent.
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			 
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                case 0:
                	try {
                		mDelRockItem =mRockItems.get(position);
                    	HttpClient httpClient = new HttpClient();
        				httpClient.rockDel(delCallback, mDelRockItem.getId(),
        						Contant.ROCK_DEL);
					} catch (Exception e) {
					}
                	
                    break;
                default:
                	break;
                }
            }
        });
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.top_right:
			Intent intent = new Intent();
			if (mLocation != null) {
				intent.putExtra("obj", mLocation);
			}
			intent.setClass(RockActivity.this, AddAddressActivity.class);
			startActivity(intent);
			break;
		// Cancelling re-enables shake detection; the dialog cannot be dismissed any other way.
		case R.id.cancel_send:
			rock = true;
			mRockDialog.dismiss();
			break;
		case R.id.sure_send:
			rock = true;
			mRockDialog.dismiss();
			
			// 发布页先注册好接收再发送摇一摇（method 17），匹配结果在那里处理
			Intent publishIntent = new Intent();
			publishIntent.setClass(RockActivity.this, PublishActivity.class);
			publishIntent.putExtra("type", 17);
			startActivity(publishIntent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Hidden until the list reply decides whether adding is allowed.
		mAdd.setVisibility(View.GONE);
		// 回到本页：重新允许摇一摇（行程页面会把它关掉），并开始监听加速度
		rock = true;
		// Listening starts here and stops in onPause, so shakes are only read while the screen is
		// in the foreground.
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		// The stored user's id identifies whose destination list is fetched.
		UserInfo userInfo = PeerDBHelper.getInstance(RockActivity.this)
				.selectUserInfo();
		HttpClient httpClient = new HttpClient();
		httpClient.rockAddressList(jobCallback, userInfo.getId(),
				Contant.ADDRESS_LIST);
	}

	@Override
	protected void onPause() {
		super.onPause();
		sensorManager.unregisterListener(this);
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		// Built once with a full-width window; as it is not cancelable, only its two buttons close
		// it, and both route to this activity's onClick.
		mRockDialog = new RockDialog(RockActivity.this, R.style.MyDialog);
		mRockDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mRockDialog.setCancelable(false);
		
		// Both services are fetched before onResume, which needs sensorManager to register the
		// listener.
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		mBack = (ImageView) findViewById(R.id.back);
		mBack.setImageResource(R.drawable.back);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(R.string.rock);
		mAdd = (TextView) findViewById(R.id.top_right);
		mTextView = (TextView) findViewById(R.id.textView1);
		listView = (SwipeMenuListView) findViewById(R.id.listView);
		mEmptyLayout = (LinearLayout) findViewById(R.id.empty_layout);
		mAdd.setText(R.string.add);
		mAdd.setVisibility(View.GONE);
		mAdd.setOnClickListener(this);
		mBack.setOnClickListener(this);
		
	}

	/**
	 * Backs the list with the given item list; hashMap keeps the first view returned for each
	 * position and is exposed through getHashMap and setHashMap.
	 */
	private class ListAdapter extends BaseAdapter {

		HashMap<Integer, View> hashMap = new HashMap<Integer, View>();
		private LayoutInflater listContainer; // 视图容器
		private ArrayList<RockBean.RockItem> vector;
		private Context context;

		public ListAdapter(Context context, ArrayList<RockBean.RockItem> vector) {
			super();
			this.context = context;
			this.listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
			this.vector = vector;
		}
		
		

		public HashMap<Integer, View> getHashMap() {
			return hashMap;
		}



		public void setHashMap(HashMap<Integer, View> hashMap) {
			this.hashMap = hashMap;
		}



		public int getCount() {
			return this.vector.size();
		}

		public RockBean.RockItem getItem(int position) {
			return this.vector.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView and its ViewHolder tag when present, so a new row layout is inflated
		 * only when there is no view to recycle.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder viewHolder;
			if (convertView == null) {
				convertView = View.inflate(getApplicationContext(), R.layout.rock_item, null);
				viewHolder = new ViewHolder(convertView);
			} else {

				viewHolder = (ViewHolder) convertView.getTag();

			}

			final RockBean.RockItem local = getItem(position);
			viewHolder.endAddress.setText(local.getEndName());
			if (local.isEnabled()) {
				viewHolder.toggleButton.setImageResource(R.drawable.toggle_me_on);
			} else {
				viewHolder.toggleButton.setImageResource(R.drawable.toggle_me_off);
			}
			viewHolder.remark.setText(local.getTab());
		
			// Flips the item's enabled flag locally before the request and sends the new value,
			// e.g. an enabled item is set to false and the request carries false; success then
			// reloads the list from the server.
			viewHolder.toggleButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					show(RockActivity.this, "更改中...");
					HttpClient httpClient = new HttpClient();
					RockBean.RockItem item = getItem(position);
					if (item.isEnabled()) {
						item.setEnabled(false);
						httpClient.rockAddressEnable(changeCallback, item.getId(),false,
								Contant.LOCATION_ENABLE);
					} else {
						item.setEnabled(true);
						httpClient.rockAddressEnable(changeCallback, item.getId(),true,
								Contant.LOCATION_ENABLE);
					}
					
				}
			});

			// Only the first view seen for a position is kept, so later recycled views for that
			// position do not replace it.
			if (!hashMap.containsKey(position)) {

				hashMap.put(position, convertView);

			}

			return convertView;
		}


		class ViewHolder {

			TextView endAddress, remark;

			ImageView toggleButton;
			

			/**
			 * Storing itself as the view's tag is what lets getView get the holder back from a
			 * recycled view.
			 */
			public ViewHolder(View view) {

				this.endAddress = (TextView) view
						.findViewById(R.id.textView1);
				this.toggleButton = (ImageView) view
						.findViewById(R.id.toggleButton1);
				this.remark = (TextView) view.findViewById(R.id.textView2);
				view.setTag(this);

			}

		}

	}

	/**
	 * Uses the rock_pop layout and sends both of its button clicks to RockActivity's onClick,
	 * which handles the cancel and confirm cases.
	 */
	private class RockDialog extends Dialog {

		Context context;

		public RockDialog(Context context) {
			super(context);
			this.context = context;
		}

		public RockDialog(Context context, int theme) {
			super(context, theme);
			this.context = context;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.rock_pop);
			TextView leaveOne = (TextView) findViewById(R.id.cancel_send);
			TextView leaveTwo = (TextView) findViewById(R.id.sure_send);
			leaveOne.setOnClickListener(RockActivity.this);
			leaveTwo.setOnClickListener(RockActivity.this);
		}

	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		int sensorType = event.sensor.getType();
		// values[0]:X轴，values[1]：Y轴，values[2]：Z轴
		float[] values = event.values;
		if (sensorType == Sensor.TYPE_ACCELEROMETER) {
			// While the dialog is open rock is false, so samples are dropped until a dialog button
			// or onResume sets it again.
			if (!rock) {
				return;
			}

			/*
			 * 正常情况下任意轴数值最大在9.8~10之间，只有突然摇动手机时瞬时加速度才会增大，
			 * 所以三个方向有任意一个方向大于17即视为摇动
			 */
			if (Math.abs(values[0]) > 17 || Math.abs(values[1]) > 17
					|| Math.abs(values[2]) > 17) {
				// Reached when any single axis exceeds 17. A non-zero status2 blocks the shake
				// with a long toast; rock stays true, so each further strong sample shows the
				// toast again.
				UserInfo userInfo = PeerDBHelper.getInstance(RockActivity.this)
						.selectUserInfo();
				if (userInfo.getStatus2() != 0) {
					Toast.makeText(RockActivity.this, "使用摇一摇功能之前，请先把之前的出行信息取消",
							Toast.LENGTH_LONG).show();
				} else {
					Log.d("sensor ", "============ values[0] = " + values[0]);
					Log.d("sensor ", "============ values[1] = " + values[1]);
					Log.d("sensor ", "============ values[2] = " + values[2]);
					// With no location the shake is ignored silently. With one, the phone vibrates
					// for 500 ms, the dialog opens, and rock is cleared so repeated samples from
					// the same shake do not reopen it.
					if (mLocation != null) {
						vibrator.vibrate(500);
						mRockDialog.show();
						rock = false;
					}
				}
				
			}
			
			
		}
	}
}
