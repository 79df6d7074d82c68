/*
 * Lists the user's bank cards and lets them add a card, delete one from a swipe menu, start a
 * withdrawal for one, or open the money and withdrawal logs. onCreate shows a progress dialog and
 * requests the card list. Its JobCallback turns the reply into a Message code, and MyMoneyHandler
 * then dismisses the dialog and switches between the empty add-card layout and the list.
 * mCardItems is shared by the handler, the adapter and the delete listener. mDelCardItem is set
 * when a delete request is sent and read when its reply arrives. onActivityResult repeats the list
 * request so the screen reloads after a card is added.
 */
package com.zenvenor.peer.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvenor.peer.R;
import com.zenvenor.peer.asyncjob.BaseJob;
import com.zenvenor.peer.asyncjob.JobCallback;
import com.zenvenor.peer.bean.CardBean;
import com.zenvenor.peer.bean.CardBean.CardItem;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.swipemenulistview.SwipeMenu;
import com.zenvenor.peer.swipemenulistview.SwipeMenuCreator;
import com.zenvenor.peer.swipemenulistview.SwipeMenuItem;
import com.zenvenor.peer.swipemenulistview.SwipeMenuListView;
import com.zenvenor.peer.swipemenulistview.SwipeMenuListView.OnMenuItemClickListener;
import com.zenvenor.peer.util.Contant;
import com.zenvenor.peer.util.Tool;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONObject;

public class MyMoneyActivity extends BaseActivity {

	private ImageView		mBack;
	private TextView		mTitle;
	private LinearLayout	mAddCarLayout;
	private LinearLayout	mListLayout;
	private SwipeMenuListView		mListView;
	private LinearLayout	mAddCardButton;
	private TextView		mMoneyLog;
	private TextView		mWithdrawLog;
	/**
	 * Cards from the last successful load; the adapter is built on this same list, so list
	 * positions index straight into it.
	 */
	private ArrayList<CardItem>		mCardItems;
	private ListAdapter		mListAdapter;
	/**
	 * Card whose delete request is in flight, kept so DEL_SUCCESS knows which entry to remove;
	 * only the latest one is held.
	 */
	private CardItem		mDelCardItem;
	
	/**
	 * Codes that the callbacks put in Message.what to tell the handler which UI update to run.
	 */
	private final static int	CONNECT_ERROR	= 1;
	private final static int	GET_LIST_SUCCESS	= 2;
	private final static int	DEL_SUCCESS	= 3;
	private MyMoneyHandler		mHandler		= new MyMoneyHandler();
	
	/**
	 * Any non-empty response counts as a successful delete; the body is not parsed.
	 */
	private JobCallback delCallback = new JobCallback()
	{
		@Override
		public void asyncJobForResult(BaseJob job)
		{
			Message msg = new Message();
			if(TextUtils.isEmpty(job.jsonString))
			{
				msg.what = CONNECT_ERROR;
			}
			else
			{
				msg.what = DEL_SUCCESS;
			}
			mHandler.sendMessage(msg);
		}
	};

	/**
	 * Parses the "body" object into a CardBean with Gson; if "body" is absent, msg.obj stays null
	 * and the handler shows the empty state, while a parse exception turns the message into
	 * CONNECT_ERROR.
	 */
	private JobCallback jobCallback = new JobCallback()
	{

		@Override
		public void asyncJobForResult(BaseJob job)
		{
			Message msg = new Message();
			if(TextUtils.isEmpty(job.jsonString))
			{
				msg.what = CONNECT_ERROR;
			}
			else
			{
				msg.what = GET_LIST_SUCCESS;
				JSONObject jsonObject;
				try
				{
					jsonObject = Tool.parseFromJson(job.jsonString);
					if(jsonObject.has("body"))
					{
						JSONObject mainJson = jsonObject.getJSONObject("body");
						Gson gson = new Gson();
						CardBean rockBean = gson.fromJson(mainJson.toString(), CardBean.class);
						msg.obj = rockBean;
					}
				}
				catch(Exception e)
				{
					msg.what = CONNECT_ERROR;
				}
			}
			mHandler.sendMessage(msg);
		}
	};

	/**
	 * Every message first dismisses the progress dialog shown before the request, whatever the
	 * outcome.
	 */
	private class MyMoneyHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			cancle(MyMoneyActivity.this);
			switch(msg.what)
			{
			case DEL_SUCCESS:
				Toast.makeText(MyMoneyActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
				mCardItems.remove(mDelCardItem);
				mListAdapter.vector = mCardItems;
				mListAdapter.notifyDataSetChanged();
				// Three cards is the cap for the add button: deleting one of three leaves two, so
				// the button reappears; at zero the list and button hide and the add-card
				// placeholder shows instead.
				if(mCardItems.size() < 3)
				{
					mAddCardButton.setVisibility(View.VISIBLE);
				}
				if(mCardItems.size() == 0)
				{
					mAddCarLayout.setVisibility(View.VISIBLE);
					mListLayout.setVisibility(View.GONE);
					mAddCardButton.setVisibility(View.GONE);
				}
				break;
			case CONNECT_ERROR:
				Toast.makeText(MyMoneyActivity.this, R.string.connect_erro, Toast.LENGTH_SHORT).show();
				break;
			case GET_LIST_SUCCESS:
				CardBean rockBean = (CardBean) msg.obj;
				// A null bean, null result or empty result all fall back to the add-card
				// placeholder.
				if(rockBean == null || rockBean.getResult() == null || rockBean.getResult().size() <= 0)
				{
					mAddCarLayout.setVisibility(View.VISIBLE);
					mListLayout.setVisibility(View.GONE);
				}
				else
				{
					mListLayout.setVisibility(View.VISIBLE);
					mAddCarLayout.setVisibility(View.GONE);
					if(rockBean.getResult().size() < 3)
					{
						mAddCardButton.setVisibility(View.VISIBLE);
					}
					else
					{
						mAddCardButton.setVisibility(View.GONE);
					}
					// Each load builds a new adapter on the fetched list and reattaches the menu
					// creator.
					mCardItems = rockBean.getResult();
					mListAdapter = new ListAdapter(this.getOuterType(), mCardItems);
					mListView.setAdapter(mListAdapter);
					mListView.setMenuCreator(creator);
				}
				break;
			}
		}

		/**
		 * Gives the adapter the activity as its Context from inside the handler.
		 */
		private MyMoneyActivity getOuterType()
		{
			return MyMoneyActivity.this;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_money);
		findViewById();
		show(this, "正在获取银行卡...");
		UserInfo mInfo = PeerDBHelper.getInstance(this).selectUserInfo();
		HttpClient httpClient = new HttpClient();
		// Cards are requested for the user id stored in the local database.
		httpClient.getCardList(jobCallback, mInfo.getId(), Contant.CARD_LIST);
		mListView.setOnMenuItemClickListener(new OnMenuItemClickListener(){

			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				switch (index)
				{
					// Index 0 is the only menu item, the delete entry added by creator.
					case 0:
						// delete
						try
						{
							show(MyMoneyActivity.this, "正在删除...");
							// The tapped position maps directly onto mCardItems because the
							// adapter shows that list.
							mDelCardItem = mCardItems.get(position);
							HttpClient httpClient = new HttpClient();
							httpClient.delCard(delCallback, mDelCardItem.getId(), Contant.DEL_CARD);
						}
						catch(Exception e)
						{
							
						}
					break;
				}
				
			}});
		
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		switch(v.getId())
		{
		case R.id.back:
			finish();
			break;
		case R.id.add_card_button:
		// Both the add button and the empty placeholder open AddCardActivity with request code 1,
		// whose result is handled in onActivityResult.
		case R.id.add_car_layout:
			Intent intent = new Intent();
			intent.setClass(MyMoneyActivity.this, AddCardActivity.class);
			startActivityForResult(intent, 1);
			break;
		case R.id.money_log:
			Intent moneyLogIntent = new Intent();
			moneyLogIntent.setClass(MyMoneyActivity.this, MoneyLogActivity.class);
			startActivity(moneyLogIntent);
			break;
		case R.id.withdraw_log:
			Intent withdrawLogIntent = new Intent();
			withdrawLogIntent.setClass(MyMoneyActivity.this, WithDrawLogActivity.class);
			startActivity(withdrawLogIntent);
			break;
		}
	}

	@Override
	protected void findViewById()
	{
		super.findViewById();
		mBack = (ImageView) findViewById(R.id.back);
		mTitle = (TextView) findViewById(R.id.title);
		mBack.setImageResource(R.drawable.back);
		mTitle.setText(R.string.my_money);
		mAddCarLayout = (LinearLayout) findViewById(R.id.add_car_layout);
		mListLayout = (LinearLayout)findViewById(R.id.list_layout);
		mListView = (SwipeMenuListView)findViewById(R.id.listView);
		mAddCardButton = (LinearLayout) findViewById(R.id.add_card_button);
		mMoneyLog = (TextView) findViewById(R.id.money_log);
		mWithdrawLog = (TextView) findViewById(R.id.withdraw_log);
		mAddCarLayout.setOnClickListener(this);
		mBack.setOnClickListener(this);
		mAddCardButton.setOnClickListener(this);
		mMoneyLog.setOnClickListener(this);
		mWithdrawLog.setOnClickListener(this);
	}

	private class ListAdapter extends BaseAdapter
	{
		private LayoutInflater listContainer;
		private Context context;

		public ListAdapter(Context context, ArrayList<CardItem> vector)
		{
			this.context = context;
			listContainer = LayoutInflater.from(context);
			this.vector = vector;
		}

		private ArrayList<CardItem>	vector;

		@Override
		public int getCount()
		{
			return vector.size();
		}

		@Override
		public CardItem getItem(int position)
		{
			return vector.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			if(convertView == null)
			{
				// The ViewHolder constructor stores itself as the view's tag, so the read just
				// below works for new and recycled views alike.
				convertView = View.inflate(getApplicationContext(), R.layout.card_item, null);
				holder = new ViewHolder(convertView);
			}
			holder = (ViewHolder) convertView.getTag();
			final CardItem cardItem = getItem(position);
			// Shows only the last four characters of the card number, e.g. "6222001234" gives
			// "1234", followed by the name in parentheses.
			holder.msg.setText("尾号：  " + cardItem.getCardNo().substring(cardItem.getCardNo().length() - 4) + "("
					+ cardItem.getName() + ")");
			holder.button.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					// Passes the tapped card to the withdrawal screen under the key "obj".
					intent.putExtra("obj", getItem(position));
					intent.setClass(MyMoneyActivity.this, WithDrawalActivity.class);
					startActivity(intent);
				}
			});
			return convertView;
		}

		class ViewHolder
		{
			TextView msg;
			Button   button;

			public ViewHolder(View view)
			{
				msg = (TextView) view.findViewById(R.id.msg);
				button = (Button)view.findViewById(R.id.tixian);
				view.setTag(this);
			}
		}
	}
	
	/**
	 * Builds a single red delete item 90dp wide; being the first item, it arrives as index 0 in
	 * the menu click listener.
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
			// set title and icon
			deleteItem.setTitle(R.string.delect);
			deleteItem.setIcon(R.drawable.delect_bg);
			// add to menu
			menu.addMenuItem(deleteItem);
		}
	};
	
	/**
	 * Converts dp to pixels with the display metrics, e.g. 90 dp at density 2.0 gives 180 px; the
	 * cast truncates any fraction.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only resultCode is checked, not requestCode; a result of 1 reloads the list through
		// jobCallback, which rebuilds the adapter.
		if(resultCode == 1)
		{
			show(this, "正在更新银行卡...");
			UserInfo mInfo = PeerDBHelper.getInstance(this).selectUserInfo();
			HttpClient httpClient = new HttpClient();
			httpClient.getCardList(jobCallback, mInfo.getId(), Contant.CARD_LIST);
		}
		
	}
}
