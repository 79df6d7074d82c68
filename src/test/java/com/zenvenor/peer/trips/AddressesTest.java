/*
 * Robolectric tests that drive the frequent-place and safety-number screens through their own
 * buttons. Each outcome is checked on both sides: on the device through toasts, list adapters and
 * PeerDBHelper, and on the server through its user records or an HTTP query. Every test logs in
 * first, and tearDown runs cleanup afterwards so nothing carries into the next test. The static
 * addSafe helper is also used by ShakeTripTest to give a passenger a safety number before a trip.
 */
package com.zenvenor.peer.trips;

import static com.zenvenor.peer.Session.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.zenvenor.peer.R;
import com.zenvenor.peer.activity.AddAddressActivity;
import com.zenvenor.peer.activity.AddSafeNumActivity;
import com.zenvenor.peer.activity.RockActivity;
import com.zenvenor.peer.activity.SafeNumActivity;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.util.Contant;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import peerserver.Users;

/**
 * 摇一摇的常用地点和安全号码：添加、开关、删除
 */
@RunWith(RobolectricTestRunner.class)
public class AddressesTest {

	@After
	public void tearDown() throws Exception {
		// JUnit runs this @After method after every test, whether the test passed or failed.
		cleanup();
	}

	/** 添加常用地点后摇一摇页列出它；关掉开关后服务器上不再开启；左滑删除后列表为空 */
	@Test
	public void frequentAddressAddToggleDelete() throws Exception {
		UserInfo me = appLogin("passenger");
		AddAddressActivity add = Robolectric.buildActivity(AddAddressActivity.class).setup().get();
		add.findViewById(R.id.edit_end_address).performClick();
		// Clicking the end-address field starts a picker activity. Instead of running it, the test
		// hands back request code 1 with a "city" extra built from the XIASHA coordinates, as if a
		// place had been picked.
		shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), 1,
				new Intent().putExtra("city", city("下沙高教园区", XIASHA[0], XIASHA[1])));
		((EditText) add.findViewById(R.id.editText2)).setText("学校");
		add.findViewById(R.id.top_right).performClick();
		// Saving is asynchronous, so the activity finishing is the signal to wait for; only then
		// is the success toast read.
		waitFor(add::isFinishing);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());

		RockActivity rock = Robolectric.buildActivity(RockActivity.class).setup().get();
		ListView list = (ListView) rock.findViewById(R.id.listView);
		// RockActivity fills its list after setup, so the adapter can be null or empty at first.
		// Waiting for exactly one row also shows that the place was stored once, not twice.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// Passing a null convertView makes the adapter inflate a fresh row for position 0, so
		// clicks on it reach the adapter's own listeners.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("下沙高教园区", text(row, R.id.textView1));
		assertEquals("学校", text(row, R.id.textView2));
		row.findViewById(R.id.toggleButton1).performClick();
		// The toggle result is read back from the server through places() rather than from the
		// button. Index 0 is valid because only one place exists.
		waitFor(() -> !places(me).optJSONObject(0).optBoolean("enabled"));

		// The menu's first item is clicked directly instead of simulating a swipe gesture.
		View menu = ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(1); // 行：内容在下，菜单在上
		((ViewGroup) menu).getChildAt(0).performClick();
		// Removing the last place shows the empty layout. The server list is then checked as well,
		// so a delete that happened only locally would fail.
		waitFor(() -> rock.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE);
		assertEquals(0, places(me).length());
	}

	/** 添加两个安全号码（第一个自动开启）；开启第二个后只有它开启；左滑删除第一个，本地和服务器都只剩一个 */
	@Test
	public void safetyNumbersAddEnableDelete() throws Exception {
		UserInfo me = appLogin("passenger");
		addSafe("13800001111", "妈妈");
		addSafe("13800002222", "爸爸");
		PeerDBHelper db = PeerDBHelper.getInstance(RuntimeEnvironment.getApplication());
		// Both numbers are added before this check, so it shows that adding the second one did not
		// take over the enabled flag.
		assertEquals("13800001111", db.selectEnableSafeUser().getPhone());

		SafeNumActivity screen = Robolectric.buildActivity(SafeNumActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.listView);
		assertEquals(2, list.getAdapter().getCount());
		// The test relies on row 1 being the second number added, which the phone checked on the
		// next line confirms.
		list.getAdapter().getView(1, null, list).findViewById(R.id.toggleButton1).performClick();
		waitFor(() -> "13800002222".equals(db.selectEnableSafeUser().getPhone()));
		// Every server entry is checked: enabled must be true for 13800002222 and false for every
		// other number, so enabling one must switch the others off.
		for (Users.Safe safe : server().users.get(me.getId()).safe) {
			assertEquals(safe.phone.equals("13800002222"), safe.enabled);
		}

		View menu = ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(1); // 行：内容在下，菜单在上
		((ViewGroup) menu).getChildAt(0).performClick();
		// Local deletion is awaited first; the surviving phone and the server count are then
		// checked, so both stores must agree.
		waitFor(() -> db.selectSafeUser().size() == 1);
		assertEquals("13800002222", db.selectSafeUser().get(0).getPhone());
		assertEquals(1, server().users.get(me.getId()).safe.size());
	}

	/** 服务器上已有的号码（比如在别的手机上加的）再添加：显示服务器的原因，页面不关 */
	@Test
	public void safetyNumberRefusedByServerKeepsTheScreen() throws Exception {
		UserInfo me = login(phone(), "passenger");
		// The number is added straight through HttpClient, outside the screen, so the server
		// already holds it when the screen submits the same number.
		post(job -> new HttpClient().addSafeNum(job, me.getId(), "13800003333", "妈妈", Contant.ADD_SAFE_NUM));
		AddSafeNumActivity add = Robolectric.buildActivity(AddSafeNumActivity.class).setup().get();
		((EditText) add.findViewById(R.id.editText1)).setText("13800003333");
		((EditText) add.findViewById(R.id.editText2)).setText("妈妈");
		add.findViewById(R.id.top_right).performClick();
		waitFor(() -> "该号码已经是你的安全号码".equals(ShadowToast.getTextOfLatestToast()));
		// The screen stays open after the refusal so the entry can still be edited.
		assertFalse(add.isFinishing());
	}

	/** 开关安全号码时连不上服务器：提示网络错误；连上后再点一次，仍是把它关掉 */
	@Test
	public void safetyNumberToggleAfterConnectionErrorStillTurnsItOff() throws Exception {
		UserInfo me = login(phone(), "passenger");
		addSafe("13800004444", "妈妈");
		SafeNumActivity screen = Robolectric.buildActivity(SafeNumActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.listView);
		View toggle = list.getAdapter().getView(0, null, list).findViewById(R.id.toggleButton1);
		answerOnce("rest/safeNo_enable", null); // 这一次连不上服务器
		// The first click meets the failed reply. The second click, on the same view, must still
		// switch the number off on the server.
		toggle.performClick();
		waitFor(() -> "网络连接失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
		toggle.performClick();
		waitFor(() -> !server().users.get(me.getId()).safe.get(0).enabled);
	}

	/**
	 * Fills in phone and tag, presses the top-right button and waits for the screen to finish. The
	 * assertion fails the calling test if the latest toast is not the success text.
	 */
	static void addSafe(String phone, String tab) throws Exception {
		AddSafeNumActivity add = Robolectric.buildActivity(AddSafeNumActivity.class).setup().get();
		((EditText) add.findViewById(R.id.editText1)).setText(phone);
		((EditText) add.findViewById(R.id.editText2)).setText(tab);
		add.findViewById(R.id.top_right).performClick();
		waitFor(add::isFinishing);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Posts an address-list request for the user and returns body.result.
	 */
	private static JSONArray places(UserInfo me) {
		try {
			return post(job -> new HttpClient().rockAddressList(job, me.getId(), Contant.ADDRESS_LIST)).getJSONObject("body")
					.getJSONArray("result");
		} catch (Exception e) {
			// Any failure, including a missing key, is rethrown as an IllegalStateException, so
			// callers need no try block.
			throw new IllegalStateException(e);
		}
	}
}
