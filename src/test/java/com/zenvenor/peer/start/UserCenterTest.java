package com.zenvenor.peer.start;

import static com.zenvenor.peer.Session.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.zenvenor.peer.R;
import com.zenvenor.peer.activity.UserCenterActivity;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 个人中心：完善个人信息 */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {

	/** 身份证号不对时提示且不提交；填对了提交到服务器，本地用户随之更新，页面关闭 */
	@Test
	public void saveProfile() throws Exception {
		UserInfo user = login("13800000401", "driver");
		UserCenterActivity center = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
		((EditText) center.findViewById(R.id.name)).setText("张三");
		((EditText) center.findViewById(R.id.card_id)).setText("110101199003070012");
		((EditText) center.findViewById(R.id.car_num)).setText("京A12345");
		((EditText) center.findViewById(R.id.age)).setText("30");
		center.findViewById(R.id.commit).performClick();
		assertEquals("身份证号不正确", ShadowToast.getTextOfLatestToast());
		assertFalse(center.isFinishing());

		((EditText) center.findViewById(R.id.card_id)).setText("110101199003070011");
		center.findViewById(R.id.commit).performClick();
		waitFor(center::isFinishing);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		UserInfo saved = PeerDBHelper.getInstance(center).selectUserInfo();
		assertEquals("张三", saved.getName());
		assertEquals("110101199003070011", saved.getIdNo());
		assertEquals("京A12345", saved.getCarNo());
		assertEquals("110101199003070011", server().users.get(user.getId()).idNo);
	}
}
