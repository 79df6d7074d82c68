/*
 * Tests UserCenterActivity's profile form and its choice of photo source. saveProfile enters name,
 * id card, plate and age. One id number is rejected locally and another accepted, after which the
 * local user and the server's copy both hold the new values. The photo test feeds a fake gallery
 * result through a RoboCursor, then checks that the camera is told to write user.jpg under
 * Tool.getRootFilePath(). popup returns the content of the latest PopupWindow, where radio2 and
 * radio3 select the photo source.
 */
package com.zenvenor.peer.start;

import static com.zenvenor.peer.Session.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.zenvenor.peer.R;
import com.zenvenor.peer.activity.UserCenterActivity;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.util.Tool;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowEnvironment;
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
		// The rejected number differs from the accepted one only in its last digit. It gets a
		// toast while the activity stays open.
		assertEquals("身份证号不正确", ShadowToast.getTextOfLatestToast());
		assertFalse(center.isFinishing());

		((EditText) center.findViewById(R.id.card_id)).setText("110101199003070011");
		center.findViewById(R.id.commit).performClick();
		// Acceptance is asynchronous, so the toast and stored values are checked only after the
		// activity finishes.
		waitFor(center::isFinishing);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		UserInfo saved = PeerDBHelper.getInstance(center).selectUserInfo();
		assertEquals("张三", saved.getName());
		assertEquals("110101199003070011", saved.getIdNo());
		assertEquals("京A12345", saved.getCarNo());
		// The server's record is checked as well, so the profile must have reached the server and
		// not only the local database.
		assertEquals("110101199003070011", server().users.get(user.getId()).idNo);
	}

	/** 先从相册选了图，再拍照：相机写到应用自己的图片文件，不写到相册里选过的那张上 */
	@Test
	public void cameraAfterGalleryLeavesThePickedPicture() throws Exception {
		login(phone(), "driver");
		// Storage is set to mounted before the activity is built, so the activity already sees it
		// at creation.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		UserCenterActivity center = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
		Uri picked = Uri.parse("content://gallery/images/7"); // 图库应用给回的一张图片
		RoboCursor gallery = new RoboCursor();
		gallery.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
		gallery.setResults(new Object[][] { { "/sdcard/DCIM/picked.jpg" } });
		// The content resolver answers a query for picked with one row whose DATA column holds the
		// file path.
		shadowOf(center.getContentResolver()).setCursor(picked, gallery);

		center.findViewById(R.id.imageView1).performClick();
		popup().findViewById(R.id.radio3).performClick();
		// receiveResult returns RESULT_OK with the picked Uri for the intent just started, as if
		// the gallery app had answered. The crop intent must follow.
		shadowOf(center).receiveResult(shadowOf(center).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(picked));
		assertEquals("com.android.camera.action.CROP", shadowOf(center).getNextStartedActivity().getAction()); // 裁剪
		center.findViewById(R.id.imageView1).performClick();
		popup().findViewById(R.id.radio2).performClick();
		Intent camera = shadowOf(center).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera output must be user.jpg under Tool.getRootFilePath(), not the path of the
		// picture chosen from the gallery.
		assertEquals(Tool.getRootFilePath() + "user.jpg", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
	}

	private static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}
}
