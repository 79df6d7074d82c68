package com.zenvenor.peer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * 启动应用（不是普通测试，只用 mvn -q -B test -Dtest=AppStart 运行）：先在本进程起服务器替身，再像 Android 一样
 * 启动应用：Application（Robolectric 按清单创建），然后清单里的启动页，每打开一个页面就跟过去，直到页面不再打开别的页面；
 * 打印停在哪个页面，并把它的截图存到 target/screenshot.png。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/** 等一个页面打开下一个页面的最长时间（应用内的时间，延时任务按它跑） */
	private static final Duration SETTLE = Duration.ofSeconds(15);

	@Test
	public void start() throws Exception {
		Session.server();
		// 绑定服务时像 Android 一样创建真实的服务（BackService 的 Socket 连到服务器替身）
		System.setProperty("robolectric.bindRealServices", "true");
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<? extends Activity> current = null;
		// An intent without an explicit component can't be mapped to a class here, so it also ends
		// the loop.
		while (intent != null && intent.getComponent() != null) {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// setup() takes the new page through create, start and resume before the old one is
			// paused.
			ActivityController<? extends Activity> next = Robolectric.buildActivity(cls, intent).setup();
			if (current != null) {
				// 上一个页面退到后台，自己 finish 了的就销毁
				current.pause().stop();
				if (current.get().isFinishing()) {
					current.destroy();
				}
			}
			current = next;
			System.out.println("[AppStart] opened " + cls.getSimpleName());
			intent = settle(app);
		}
		Activity landed = current.get();
		System.out.println("[AppStart] landed on " + landed.getClass().getSimpleName());
		File png = new File("target/screenshot.png");
		screenshot(landed, png);
		System.out.println("[AppStart] screenshot " + png.getAbsolutePath());
	}

	/** 让主线程和后台任务跑起来，返回应用打开的下一个页面；到时限还没有就返回 null */
	private static Intent settle(Application app) throws InterruptedException {
		// 15000 ms divided by 100 gives 150 rounds. Each round advances the app clock by 100 ms,
		// so the app sees 15 seconds while wall time is about 150 × 20 ms plus the work done.
		long steps = SETTLE.toMillis() / 100;
		for (int i = 0; i < steps; i++) {
			shadowOf(getMainLooper()).idle();
			// Checked after every idle, so a page opened by a delayed task is caught in the round
			// it fires.
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(20); // 后台任务（HTTP、Socket）按真实时间完成
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return null;
	}

	private static void screenshot(Activity activity, File file) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// A page that was never laid out has zero size, so it is measured and laid out at the
		// display size first; otherwise createBitmap would get a zero dimension.
		if (decor.getWidth() == 0 || decor.getHeight() == 0) {
			int w = activity.getResources().getDisplayMetrics().widthPixels;
			int h = activity.getResources().getDisplayMetrics().heightPixels;
			decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, w, h);
		}
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
