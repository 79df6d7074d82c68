/*
 * First step of setting a new password. Touching the input area opens KeyboardUtil's custom
 * keyboard, and when it reports the input is complete, the value is passed in the "password" extra
 * to InputNewPasswordAginActivity. This screen then finishes, so Back from the confirm step does
 * not return here. It reuses the modify-password layout and replaces the prompt text in
 * findViewById.
 */
package com.zenvenor.peer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvenor.peer.R;
import com.zenvenor.peer.myview.KeyboardUtil;

/**
 * 输入新密码，再到InputNewPasswordAginActivity确认
 */
public class InputNewPasswordActivity extends BaseActivity
{
    private LinearLayout layout_input;
    private ImageView mBack;
    private TextView mTitle;
    private TextView mTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_password);
        findViewById();
        // Declared final so the touch listener below can capture it; the trailing 2 is passed to
        // KeyboardUtil as given.
        final KeyboardUtil keyBoard = new KeyboardUtil(this, this, layout_input,
                new KeyboardUtil.InputFinishListener()
                {

                    @Override
                    public void inputting()
                    {
                    }

                    @Override
                    public void inputHasOver(String newPassword)
                    {
                        // Only the typed value travels forward; the confirm screen receives it
                        // under the key "password".
                        Intent intent = new Intent();
                        intent.putExtra("password", newPassword);
                        intent.setClass(InputNewPasswordActivity.this,
                                InputNewPasswordAginActivity.class);
                        startActivity(intent);
                        InputNewPasswordActivity.this.finish();
                    }
                }, 2);
        layout_input.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Every touch on the input area opens the keyboard again.
                keyBoard.showKeyboard();
                // Returning false lets the touch go on to other handlers.
                return false;
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        switch (v.getId())
        {
        case R.id.back:
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    protected void findViewById()
    {
        super.findViewById();
        mBack = (ImageView) this.findViewById(R.id.back);
        mTitle = (TextView) this.findViewById(R.id.title);
        mBack.setImageResource(R.drawable.back);
        mTitle.setText(R.string.modify_password);
        mTextView = (TextView) findViewById(R.id.textView1);
        layout_input = (LinearLayout) findViewById(R.id.layout_input);
        mBack.setOnClickListener(this);

        // Overrides the prompt that comes with the shared layout.
        mTextView.setText("请输入新密码");
    }
}
