/*
 * Second step of setting a new password: the user re-enters it on the custom keyboard and, if it
 * matches the "password" extra of the launching intent, it is sent to the server through
 * HttpClient.setPassword. jobCallback reduces the server reply to one of three message codes and
 * posts it to SetPasswordHandler, so the toasts, the local database update and finish() all run on
 * the main thread. mPassword is written when input finishes and read later by the handler, so it
 * must be set before the request goes out.
 */
package com.zenvenor.peer.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvenor.peer.R;
import com.zenvenor.peer.asyncjob.BaseJob;
import com.zenvenor.peer.asyncjob.JobCallback;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.myview.KeyboardUtil;
import com.zenvenor.peer.util.Contant;
import com.zenvenor.peer.util.Tool;

import org.json.JSONObject;

/**
 * 修改密码类
 */
public class InputNewPasswordAginActivity extends BaseActivity
{
    /**
     * Message codes passed from jobCallback to SetPasswordHandler: an empty reply maps to
     * CONNECT_ERROR, a head.result of 0 to SET_SUCCESS, and anything else to SET_FAIL.
     */
    private static final int CONNECT_ERROR = 1;
    private static final int SET_SUCCESS = 2;
    private static final int SET_FAIL = 3;

    private LinearLayout layout_input;
    private ImageView mBack;
    private TextView mTitle;
    private TextView mTextView;

    /**
     * Confirmed password kept from inputHasOver so the handler can store it locally once the
     * server accepts it.
     */
    private String mPassword;

    /**
     * Built with the no-argument Handler constructor while the activity is constructed, so it is
     * bound to the main thread's looper.
     */
    private SetPasswordHandler mHandler = new SetPasswordHandler();

    private JobCallback jobCallback = new JobCallback()
    {
        @Override
        public void asyncJobForResult(BaseJob job)
        {
            Message msg = new Message();
            if (TextUtils.isEmpty(job.jsonString))
            {// 连接失败
                msg.what = CONNECT_ERROR;
            }
            else
            {
                // A reply that parses to null or has no head object falls through to SET_FAIL with
                // a null errmsg, which the handler turns into the generic failure text.
                JSONObject jsonObject = Tool.parseFromJson(job.jsonString);
                JSONObject headObject = jsonObject == null ? null
                        : jsonObject.optJSONObject("head");
                // optInt defaults to -1, so a missing result counts as a failure rather than a
                // success.
                if (headObject != null && headObject.optInt("result", -1) == 0)
                {
                    msg.what = SET_SUCCESS;
                }
                else
                {
                    msg.what = SET_FAIL;
                    // optString with a null fallback keeps msg.obj null when the server sends no
                    // errmsg.
                    msg.obj = headObject == null ? null
                            : headObject.optString("errmsg", null);
                }
            }
            // The message is posted rather than handled here, so all UI work happens on the
            // handler's thread.
            mHandler.sendMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_password);
        findViewById();
        KeyboardUtil keyBoard = new KeyboardUtil(this, this, layout_input,
                new KeyboardUtil.InputFinishListener()
                {

                    @Override
                    public void inputting()
                    {
                    }

                    @Override
                    public void inputHasOver(String onceAginpassword)
                    {
                        UserInfo userInfo = PeerDBHelper.getInstance(
                                InputNewPasswordAginActivity.this)
                                .selectUserInfo();
                        mPassword = onceAginpassword;

                        Bundle bundle = getIntent().getExtras();
                        // The first entry of the new password, handed over in the launching
                        // intent's extras.
                        String psd = bundle.getString("password");

                        // mPassword is the receiver of equals, so a missing extra simply counts as
                        // a mismatch. For example, "123456" against "123465" shows the mismatch
                        // toast and sends nothing.
                        if (mPassword.equals(psd))
                        {
                            HttpClient httpClient = new HttpClient();
                            // The stored user's id identifies the account, and the matched
                            // password is the value sent.
                            httpClient.setPassword(jobCallback,
                                    userInfo.getId(), psd,
                                    Contant.SET_PASSWORD);
                        }
                        else
                        {
                            Toast.makeText(InputNewPasswordAginActivity.this,
                                    "确认密码输入有误", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 2);
        layout_input.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Touching the input area brings up the custom keyboard. Returning false leaves
                // the touch unconsumed.
                keyBoard.showKeyboard();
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

        mTextView.setText("请输再次入新密码");
    }

    private class SetPasswordHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // cancle runs before the switch, so it is called for every message code, including
            // unknown ones.
            cancle(InputNewPasswordAginActivity.this);
            switch (msg.what)
            {
            case CONNECT_ERROR:
                Toast.makeText(InputNewPasswordAginActivity.this,
                        R.string.connect_erro, Toast.LENGTH_SHORT).show();
                break;
            // The local copy is changed only after the server reports result 0, using the
            // confirmed mPassword.
            case SET_SUCCESS:
                // 修改本地上保存的password
                PeerDBHelper.getInstance(InputNewPasswordAginActivity.this)
                        .updateBankpsd(mPassword);
                Toast.makeText(InputNewPasswordAginActivity.this, "密码修改成功",
                        Toast.LENGTH_SHORT).show();
                // The screen closes only on success. On a connection error or a failure it stays
                // open so the user can try again.
                InputNewPasswordAginActivity.this.finish();
                break;
            case SET_FAIL:
                // msg.obj is either null or the server's errmsg. A null or empty value falls back
                // to the generic failure text.
                String errmsg = (String) msg.obj;
                Toast.makeText(InputNewPasswordAginActivity.this,
                        TextUtils.isEmpty(errmsg) ? "密码修改失败" : errmsg,
                        Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
            }
        }

    }

}
