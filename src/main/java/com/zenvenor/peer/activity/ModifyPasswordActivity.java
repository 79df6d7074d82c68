/*
 * First step of changing the password. The user types the current password on the custom keyboard,
 * and it is sent with the stored user's id to HttpClient.checkPassword. A head.result of 0 opens
 * InputNewPasswordActivity in place of this screen. jobCallback only tells an empty reply from a
 * non-empty one and hands the raw JSON text to ModifyPasswordHandler, which parses it on the main
 * thread and either navigates on or shows the server's errmsg.
 */
package com.zenvenor.peer.activity;

import android.content.Intent;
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
public class ModifyPasswordActivity extends BaseActivity
{
    /**
     * CONNECT_ERROR means the reply was empty. CHECK_SUCCESS only means some reply text arrived;
     * the handler still decides whether the password was accepted.
     */
    private static final int CONNECT_ERROR = 1;
    private static final int CHECK_SUCCESS = 2;

    private LinearLayout layout_input;
    private ImageView mBack;
    private TextView mTitle;
    private TextView mTextView;

    /**
     * The current password as typed, passed into the check request.
     */
    private String mOldPassword;

    private ModifyPasswordHandler mHandler = new ModifyPasswordHandler();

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
                msg.what = CHECK_SUCCESS;
                // The raw reply string travels in msg.obj, so parsing happens in the handler
                // rather than in the callback.
                msg.obj = job.jsonString;
            }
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
                    public void inputHasOver(String oldPassword)
                    {
                        // Every completed entry sends a new check, using the id from
                        // selectUserInfo.
                        mOldPassword = oldPassword;
                        UserInfo userInfo = PeerDBHelper.getInstance(
                                ModifyPasswordActivity.this).selectUserInfo();
                        HttpClient httpClient = new HttpClient();
                        httpClient.checkPassword(jobCallback,
                                userInfo.getId(), mOldPassword,
                                Contant.CHECK_PASSWORD);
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
    }

    private class ModifyPasswordHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
            case CONNECT_ERROR:
                Toast.makeText(ModifyPasswordActivity.this,
                        R.string.connect_erro, Toast.LENGTH_SHORT).show();
                break;
            case CHECK_SUCCESS:
                // Parses the raw reply on the main thread, since the callback forwarded only the
                // string.
                JSONObject jsonObject = Tool.parseFromJson((String) msg.obj);
                if (jsonObject.has("head"))
                {
                    try
                    {
                        JSONObject headObject = jsonObject
                                .getJSONObject("head");
                        // A result of 0 means the old password was accepted. For example, a result
                        // of 1 shows the server's errmsg and keeps this screen open for another
                        // try.
                        if (headObject.getInt("result") == 0)
                        {
                            Intent intent = new Intent();
                            intent.setClass(ModifyPasswordActivity.this,
                                    InputNewPasswordActivity.class);
                            startActivity(intent);
                            // Finished so that pressing back from the new-password step does not
                            // return to the old-password check.
                            ModifyPasswordActivity.this.finish();
                        }
                        else
                        {
                            Toast.makeText(ModifyPasswordActivity.this, headObject.getString("errmsg"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
                break;

            default:
                break;
            }
        }

    }
}
