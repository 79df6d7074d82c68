/*
 * Lets the user tick weekdays in a dialog and turns the selection into a tag string and a readable
 * weekday label. Each checkbox change adds or removes the box text in day and a weekday digit in
 * dayTag. If a listener was set through the static setter, the change then pushes getSelect's
 * result to it. The confirm view only runs the click listener given to the three-argument
 * constructor.
 */
package com.zenvenor.peer.myview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenvenor.peer.R;

import java.util.ArrayList;
import java.util.Arrays;

public class PeriodDialog extends Dialog implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Texts of the checked boxes and their weekday digits ("1" for Monday through "6", "0" for
	 * Sunday), kept in tick order; every toggle changes both lists together.
	 */
	private ArrayList<String> day = new ArrayList<String>();
	private ArrayList<String> dayTag = new ArrayList<String>();
	private int dayNum;

	/**
	 * Static, so one listener is shared by every PeriodDialog and stays set after a dialog closes.
	 */
	private static UpdateTime mUpdateTime;

	public interface UpdateTime {
		public void update(String[] str);
	}

	Context context;
	private View.OnClickListener onClickListener;

	public PeriodDialog(Context context, int theme,
			android.view.View.OnClickListener onClickListener) {
		super(context, theme);
		this.context = context;
		this.onClickListener = onClickListener;
	}

	public PeriodDialog(Context context) {
		super(context);
		this.context = context;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_zq_pop);
		CheckBox mon = (CheckBox) findViewById(R.id.monday);
		CheckBox tue = (CheckBox) findViewById(R.id.tuesday);
		CheckBox wed = (CheckBox) findViewById(R.id.wednesday);
		CheckBox thu = (CheckBox) findViewById(R.id.thursday);
		CheckBox fri = (CheckBox) findViewById(R.id.friday);
		CheckBox sat = (CheckBox) findViewById(R.id.saturday);
		CheckBox sun = (CheckBox) findViewById(R.id.sunday);
		TextView sure = (TextView) findViewById(R.id.sure_change);
		sure.setOnClickListener(onClickListener);
		mon.setOnCheckedChangeListener(this);
		tue.setOnCheckedChangeListener(this);
		wed.setOnCheckedChangeListener(this);
		thu.setOnCheckedChangeListener(this);
		fri.setOnCheckedChangeListener(this);
		sat.setOnCheckedChangeListener(this);
		sun.setOnCheckedChangeListener(this);

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.monday:
			if (isChecked) {
				day.add(buttonView.getText().toString());
				dayTag.add("1");
			} else {
				// Unticking removes the first equal entry by value, so the remaining ticks keep
				// their order.
				day.remove(buttonView.getText().toString());
				dayTag.remove("1");
			}
			break;
		case R.id.tuesday:
			if (isChecked) {
				day.add(buttonView.getText().toString());
				dayTag.add("2");
			} else {
				day.remove(buttonView.getText().toString());
				dayTag.remove("2");
			}
			break;
		case R.id.wednesday:
			if (isChecked) {
				day.add(buttonView.getText().toString());
				dayTag.add("3");
			} else {
				day.remove(buttonView.getText().toString());
				dayTag.remove("3");
			}
			break;
		case R.id.thursday:
			if (isChecked) {
				day.add(buttonView.getText().toString());
				dayTag.add("4");
			} else {
				day.remove(buttonView.getText().toString());
				dayTag.remove("4");
			}
			break;
		case R.id.friday:
			if (isChecked) {
				day.add(buttonView.getText().toString());
				dayTag.add("5");
			} else {
				day.remove(buttonView.getText().toString());
				dayTag.remove("5");
			}
			break;
		case R.id.saturday:
			if (isChecked) {
				day.add(buttonView.getText().toString());
				dayTag.add("6");
			} else {
				day.remove(buttonView.getText().toString());
				dayTag.remove("6");
			}
			break;
		case R.id.sunday:
			if (isChecked) {
				day.add(buttonView.getText().toString());
				dayTag.add("0");
			} else {
				day.remove(buttonView.getText().toString());
				dayTag.remove("0");
			}
			break;

		}
		// Runs after every toggle, including unticks, so the listener also sees the empty
		// selection when the last box is cleared.
		if (mUpdateTime != null) {
			mUpdateTime.update(getSelect());
		}
	}

	/**
	 * Returns the digits in tick order at index 0 and a label at index 1. Sunday's tag 0 becomes 7
	 * so that it sorts after Saturday. Ticks 1,2,3 give "123" and "周一至周三". Ticks 3,1 give "31" and
	 * "周一、三". No ticks give "" and "周".
	 */
	public String[] getSelect() {
		String[] result = new String[2];
		String str = "";
		int[] timeArr = new int[dayTag.size()];
		for (int i = 0; i < dayTag.size(); i++) {
			str += dayTag.get(i);
			if (Integer.parseInt(dayTag.get(i)) == 0) {
				timeArr[i] = 7;
			} else {
				timeArr[i] = Integer.parseInt(dayTag.get(i));
			}
		}
		StringBuffer buffer = new StringBuffer();
		// Two or more consecutive days are shown as first to last. isSeriesArray sorts timeArr in
		// place, so the switches below and the else branch both read ascending order.
		if (dayTag.size() > 1 && isSeriesArray(timeArr)) {
			switch (timeArr[0]) {
			case 0:
				break;
			case 1:
				buffer.append("周一");
				break;

			case 2:
				buffer.append("周二");
				break;
			case 3:
				buffer.append("周三");
				break;
			case 4:
				buffer.append("周四");
				break;
			case 5:
				buffer.append("周五");
				break;
			case 6:
				buffer.append("周六");
				break;
			case 7:
				buffer.append("周日");
				break;
			}
			buffer.append("至");
			switch (timeArr[timeArr.length - 1]) {
			case 0:
				break;
			case 1:
				buffer.append("周一");
				break;

			case 2:
				buffer.append("周二");
				break;
			case 3:
				buffer.append("周三");
				break;
			case 4:
				buffer.append("周四");
				break;
			case 5:
				buffer.append("周五");
				break;
			case 6:
				buffer.append("周六");
				break;
			case 7:
				buffer.append("周日");
				break;
			}
		} else {
			// Otherwise each day's character is followed by a separator; ticks 1,3,0 become
			// [1,3,7] and build "周一、三、日、".
			buffer = new StringBuffer();
			buffer.append("周");
			for (int i = 0; i < timeArr.length; i++) {
				switch (timeArr[i]) {
				case 0:
					break;
				case 1:
					buffer.append("一");
					buffer.append("、");
					break;

				case 2:
					buffer.append("二");
					buffer.append("、");
					break;
				case 3:
					buffer.append("三");
					buffer.append("、");
					break;
				case 4:
					buffer.append("四");
					buffer.append("、");
					break;
				case 5:
					buffer.append("五");
					buffer.append("、");
					break;
				case 6:
					buffer.append("六");
					buffer.append("、");
					break;
				case 7:
					buffer.append("日");
					buffer.append("、");
					break;
				}
			}
			// Drops the trailing separator; with no ticks the buffer is just "周" (length 1) and is
			// returned unchanged.
			if (buffer.toString().length() > 1)
				buffer.deleteCharAt(buffer.toString().length() - 1);
		}
		result[1] = buffer.toString();
		result[0] = str;
		return result;
	}

	/**
	 * True when the sorted values span exactly length − 1; for example, [5,6,7] gives 7 − 5 = 2.
	 * The sort reorders the caller's array. The array must not be empty, and getSelect ensures
	 * this by checking size > 1 first.
	 */
	public boolean isSeriesArray(int[] a) {
		Arrays.sort(a);
		return (a[a.length - 1] - a[0] == a.length - 1);
	}

	/**
	 * Replaces the listener shared by all dialogs; null stops the updates.
	 */
	public static void setUpdateTimeListener(UpdateTime u) {
		mUpdateTime = u;
	}

}
