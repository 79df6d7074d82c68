package com.zenvenor.peer.myview;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvenor.peer.R;

import java.util.ArrayList;

/**
 * 输入密码的数字键盘（R.xml.symbols_num，放在调用者布局里 id 为 keyboard_view 的 KeyboardView 上）。
 * 输入的数字以圆点显示在 layout 的各个 TextView 格子里，格子填满时回调 inputHasOver。
 * type 为 2 时填满后收起键盘；为 1 时键盘留着，可以删了再改。
 */
public class KeyboardUtil {
	private KeyboardView keyboardView;
	private Keyboard keyboard;
	private ArrayList<TextView> cells = new ArrayList<TextView>();
	private InputFinishListener finishListener;
	private int type;
	private StringBuilder password = new StringBuilder();

	public interface InputFinishListener {
		/** 格子填满 */
		public void inputHasOver(String text);

		/** 还没填满 */
		public void inputting();
	}

	public KeyboardUtil(Activity act, Context ctx, LinearLayout layout,
			InputFinishListener finishListener, int type) {
		this.finishListener = finishListener;
		this.type = type;
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof TextView) {
				cells.add((TextView) layout.getChildAt(i));
			}
		}
		keyboard = new Keyboard(ctx, R.xml.symbols_num);
		keyboardView = (KeyboardView) act.findViewById(R.id.keyboard_view);
		keyboardView.setKeyboard(keyboard);
		keyboardView.setEnabled(true);
		keyboardView.setPreviewEnabled(false);
		keyboardView.setOnKeyboardActionListener(listener);
	}

	private KeyboardView.OnKeyboardActionListener listener = new KeyboardView.OnKeyboardActionListener() {

		@Override
		public void onKey(int primaryCode, int[] keyCodes) {
			if (primaryCode == Keyboard.KEYCODE_CANCEL) {// 完成
				hideKeyboard();
				return;
			} else if (primaryCode == Keyboard.KEYCODE_DELETE) {// 删除
				if (password.length() == 0) {
					return;
				}
				password.deleteCharAt(password.length() - 1);
			} else if (primaryCode >= '0' && primaryCode <= '9') {
				if (password.length() >= cells.size()) {
					return;
				}
				password.append((char) primaryCode);
			} else {
				return;
			}
			for (int i = 0; i < cells.size(); i++) {
				cells.get(i).setText(i < password.length() ? "●" : "");
			}
			if (password.length() == cells.size()) {
				if (type == 2) {
					hideKeyboard();
				}
				finishListener.inputHasOver(password.toString());
			} else {
				finishListener.inputting();
			}
		}

		@Override
		public void onPress(int primaryCode) {
		}

		@Override
		public void onRelease(int primaryCode) {
		}

		@Override
		public void onText(CharSequence text) {
		}

		@Override
		public void swipeLeft() {
		}

		@Override
		public void swipeRight() {
		}

		@Override
		public void swipeDown() {
		}

		@Override
		public void swipeUp() {
		}
	};

	public void showKeyboard() {
		if (keyboardView.getVisibility() != View.VISIBLE) {
			keyboardView.setVisibility(View.VISIBLE);
		}
	}

	private void hideKeyboard() {
		if (keyboardView.getVisibility() == View.VISIBLE) {
			keyboardView.setVisibility(View.GONE);
		}
	}
}
