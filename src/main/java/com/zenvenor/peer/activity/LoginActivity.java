/*
 * Login screen that signs a user in with a phone number and an SMS verification code. A code
 * request goes over HTTP: jobCallback turns the reply into message 1 or -1 for LoginHandler, which
 * on success starts a 60-second resend countdown. The login itself is a JSON message written to
 * the shared SocketUtils connection, and its outcome arrives as a "com.zenvenor.peer" broadcast
 * handled by Receiver. On success Receiver stores the user through PeerDBHelper, remembers the
 * phone number in the "peer" preferences and opens MainActivity. The receiver is registered in
 * onCreate and unregistered in onDestroy, and onResume clears the stored user tables and
 * reconnects the socket every time the screen returns.
 */
package com.zenvenor.peer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.zenvenor.peer.R;
import com.zenvenor.peer.asyncjob.BaseJob;
import com.zenvenor.peer.asyncjob.JobCallback;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.util.Contant;
import com.zenvenor.peer.util.SocketUtils;
import com.zenvenor.peer.util.Tool;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 登录
 *
 */
public class LoginActivity extends BaseActivity
{

    private TextView mTitle;
    private EditText mPhone;
    private EditText mCode;
    private Button mLogin;
    private TextView refresh_tv;
    /**
     * Seconds left on the resend countdown. countDownRunnable decrements it and resets it to
     * NUMBER when it reaches zero.
     */
    private int countDownTime = 60;
    /**
     * Runs countDownRunnable with one-second delays on the main thread.
     */
    Handler countDownHandler = new Handler();
    private LoginHandler mHandler = new LoginHandler();
    private CheckBox mCheckBox;
    private CheckBox mCheckBox2;

    /**
     * The private "peer" preferences, used here to remember the last phone number under
     * "username".
     */
    private SharedPreferences spPreferences;

    private Receiver mReciver;

    private EditText mCode2;

    /**
     * Account type sent as "type" in the login request. The two check-box listeners keep it at
     * "passenger" or "driver".
     */
    private String mType = "passenger";
    private TextView mLoginXieyi;
    private String code;

    /** remaining number */
    private static final int NUMBER = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        findViewById();
        mLoginXieyi.setText(Html.fromHtml(getString(R.string.login_xieyi)));
        mTitle.setText(R.string.login);
        spPreferences = getSharedPreferences("peer", MODE_PRIVATE);
        // Prefills the phone field with the last number that logged in successfully, or leaves it
        // empty on the first run.
        String oldusername = spPreferences.getString("username", "");
        mPhone.setText(oldusername);

        // 手机号被监听
        mPhone.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count)
            {
                // Login is enabled only when the phone passes Tool.isPhoneNO and the code field
                // holds exactly 4 characters. For example, a valid phone with "123" typed keeps
                // the button disabled.
                if (!TextUtils.isEmpty(s.toString())
                        && Tool.isPhoneNO(s.toString()))
                {
                    String code = mCode.getText().toString();
                    if (!TextUtils.isEmpty(code) && code.length() == 4)
                    {
                        mLogin.setEnabled(true);
                    }
                    else
                    {
                        mLogin.setEnabled(false);
                    }
                }
                else
                {
                    mLogin.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        // 输入验证码被监听
        mCode.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count)
            {
                // Mirror of the phone watcher, so the button state reflects both fields whichever
                // one changes last. A 5-character code also disables it.
                if (!TextUtils.isEmpty(s.toString()) && s.toString().length() == 4)
                {
                    String phone = mPhone.getText().toString();
                    if (!TextUtils.isEmpty(phone) && Tool.isPhoneNO(phone))
                    {
                        mLogin.setEnabled(true);
                    }
                    else
                    {
                        mLogin.setEnabled(false);
                    }
                }
                else
                {
                    mLogin.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        // 注册广播接收器
        mReciver = new Receiver();
        IntentFilter intentFilter = new IntentFilter("com.zenvenor.peer");
        // 只收本应用发的广播
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 an export flag can be given at registration. RECEIVER_NOT_EXPORTED
            // limits delivery to broadcasts sent by this app.
            registerReceiver(mReciver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReciver, intentFilter);
        }
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked)
            {
                // Unchecking the other box fires its listener, whose else-branch sees this box
                // already checked and only unchecks itself. The two boxes therefore stay mutually
                // exclusive without bouncing back and forth.
                if (isChecked)
                {
                    mType = "passenger";
                    mCheckBox2.setChecked(false);
                    mCheckBox.setChecked(true);
                }
                else
                {
                    // If the other box is on, this one just stays off. If neither is on, the user
                    // tried to clear the only selection, so this box is checked again and the type
                    // is reset. For example, tapping an already checked passenger box leaves
                    // passenger selected.
                    if (mCheckBox2.isChecked())
                    {
                        mCheckBox.setChecked(false);
                    }
                    else
                    {
                        // 二者必选一
                        mType = "passenger";
                        mCheckBox2.setChecked(false);
                        mCheckBox.setChecked(true);
                    }
                }
            }
        });
        mCheckBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked)
            {
                if (isChecked)
                {
                    mType = "driver";
                    mCheckBox.setChecked(false);
                    mCheckBox2.setChecked(true);
                }
                else
                {
                    if (mCheckBox.isChecked())
                    {
                        mCheckBox2.setChecked(false);
                    }
                    else
                    {
                        // 二者必选一
                        mType = "driver";
                        mCheckBox.setChecked(false);
                        mCheckBox2.setChecked(true);
                    }
                }
            }
        });

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Paired with the registration in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(mReciver);
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        switch (v.getId())
        {
        // The timer view doubles as the get-code button. The request is refused before it is sent
        // when the phone number is empty or invalid.
        case R.id.timer:
            String phone = mPhone.getText().toString();
            if (TextUtils.isEmpty(phone))
            {
                Toast.makeText(this, R.string.please_input_phone_number,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            if (!Tool.isPhoneNO(phone))
            {
                Toast.makeText(this, R.string.phone_number_no,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // The progress indicator opened here is closed by LoginHandler through cancle when the
            // reply arrives.
            show(this, "获取验证码...");
            HttpClient httpClient = new HttpClient();
            httpClient.getCode(jobCallback, phone,
                    Contant.GET_CODE);
            break;
        case R.id.login:
            String loginPhone = mPhone.getText().toString();
            // The code length is not checked here, because the watchers only enable the login
            // button when the code has 4 characters.
            String code = mCode.getText().toString().trim();
            if (TextUtils.isEmpty(loginPhone))
            {
                Toast.makeText(this, R.string.please_input_phone_number,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            if (!Tool.isPhoneNO(loginPhone))
            {
                Toast.makeText(this, R.string.phone_number_no,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            try
            {
                show(this, "登录中...");
                // The login request is a single JSON message: the phone number as username, the
                // SMS code, the selected mType, method "1" and plat "android".
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("username", loginPhone);
                jsonObject.put("code", code);// 获取的验证码
                jsonObject.put("type", mType);
                jsonObject.put("method", "1");
                jsonObject.put("plat", "android");

                // The JPush registration id is sent as clientId.
                String registrationID = JPushInterface.getRegistrationID(this);
                jsonObject.put("clientId", registrationID);
                // The optional referral field is added only when it is non-empty, so an empty box
                // leaves the key out entirely.
                String codeString = mCode2.getText().toString();
                if (!TextUtils.isEmpty(codeString))
                {// 不为空的话
                    jsonObject.put("referralCode", codeString);
                }

                // The boolean reports only whether the message was sent. The login outcome itself
                // comes back as a "login" broadcast handled by Receiver, which also closes the
                // indicator.
                boolean sent = SocketUtils.getInstance(this).sendMessage(
                        jsonObject.toString());
                if (!sent)
                {// 发送失败的话重新链接
                    // A failed send reconnects the socket for the next attempt and closes the
                    // indicator here, since Receiver will not see a result for this attempt.
                    SocketUtils.getInstance(this).reConnectSocket();
                    Toast.makeText(this, "登录失败，请稍后重试", Toast.LENGTH_SHORT)
                            .show();
                    cancle(this);
                }
            }
            catch (Exception e)
            {
            }
            break;
        case R.id.login_xieyi:
            Intent intent = new Intent();
            intent.setClass(LoginActivity.this, AgreementActivity.class);
            startActivity(intent);
            break;
        }
    }

    @Override
    protected void findViewById()
    {
        super.findViewById();
        mTitle = (TextView) this.findViewById(R.id.title);
        mPhone = (EditText) this.findViewById(R.id.phone);
        mCode = (EditText) this.findViewById(R.id.code);
        mLogin = (Button) this.findViewById(R.id.login);
        refresh_tv = (TextView) findViewById(R.id.timer);
        mCheckBox = (CheckBox) findViewById(R.id.checkBox1);
        mCheckBox2 = (CheckBox) findViewById(R.id.checkBox2);
        mLoginXieyi = (TextView) findViewById(R.id.login_xieyi);
        mCode2 = (EditText) findViewById(R.id.code2);
        mLogin.setOnClickListener(this);
        refresh_tv.setOnClickListener(this);
        mLoginXieyi.setOnClickListener(this);
    }

    // 倒计时的现成
    Runnable countDownRunnable = new Runnable()
    {

        @Override
        public void run()
        {
            // The count is decremented before display, so the first run shows 59. The runnable
            // reposts itself every second while the count is positive, keeping the button
            // disabled. At a count of 1 it reaches 0, restores the re-get text, enables the button
            // and resets to NUMBER.
            countDownTime--;
            if (countDownTime > 0)
            {
                refresh_tv.setText(getString(R.string.refresh_code1,
                        countDownTime));
                refresh_tv.setEnabled(false);
                countDownHandler.postDelayed(this, 1000);
            }
            else
            {
                refresh_tv.setText(R.string.reget_code);
                refresh_tv.setEnabled(true);
                countDownTime = NUMBER;
            }
        }
    };

    /**
     * Handles only the HTTP get-code reply. The code is 1 when head.result is 0 and -1 in every
     * other case.
     */
    private JobCallback jobCallback = new JobCallback()
    {

        @Override
        public void asyncJobForResult(BaseJob job)
        {
            Message msg = new Message();
            // 回复解析不了或没有head时也算获取失败，而不是0（登录）
            msg.what = -1;
            try
            {
                if (TextUtils.isEmpty(job.jsonString))
                {
                    msg.what = -1;
                }
                else
                {

                    // new JSONObject throws on malformed text, and the catch blocks leave what at
                    // -1.
                    JSONObject jsonObject = new JSONObject(job.jsonString);
                    if (jsonObject.has("body"))
                    {
                        JSONObject bodyObject = jsonObject.getJSONObject("body");
                        if (bodyObject.has("result"))
                        {
                            code = bodyObject.getString("result");

                        }

                    }
                    if (jsonObject.has("head"))
                    {
                        JSONObject headObject = jsonObject.getJSONObject("head");
                        // Only head.result == 0 gives 1. A missing result or any other value stays
                        // -1.
                        if (headObject.has("result")
                                && headObject.getInt("result") == 0)
                        {
                            msg.what = 1;
                        }
                        else
                        {
                            msg.what = -1;
                        }
                    }

                }
            }
            catch (JSONException e)
            {
            }
            catch (Exception e)
            {
            }
            // The message is sent on every path, including after an exception, so the handler
            // always calls cancle and shows a toast.
            mHandler.sendMessage(msg);
        }
    };

    private class LoginHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Closes the indicator opened by show in onClick before reporting either outcome.
            cancle(LoginActivity.this);
            switch (msg.what)
            {
            case -1:
                Toast.makeText(LoginActivity.this, "验证码获取失败",
                        Toast.LENGTH_SHORT).show();
                break;
            case 1:
                Toast.makeText(LoginActivity.this, "验证码已下发到您的手机，请注意查收",
                        Toast.LENGTH_SHORT).show();
                // Starts the countdown immediately after a successful request. The button is
                // disabled from the first tick until the count runs out.
                countDownHandler.post(countDownRunnable);
                break;
            case 0:
                UserInfo userInfo = (UserInfo) msg.obj;
                if (userInfo != null)
                {
                    // 存储到本地数据库
                    PeerDBHelper.getInstance(LoginActivity.this).insertUserInfo(
                            (UserInfo) msg.obj);
                    if (userInfo.getResult() != null
                            && userInfo.getResult().size() != 0)
                    {
                        PeerDBHelper.getInstance(LoginActivity.this)
                                .insertSafeUser(userInfo.getResult());
                    }

                    // 保存当前登陆使用的用户名到本地
                    SharedPreferences.Editor editor = spPreferences.edit();
                    editor.putString("username", mPhone.getText().toString());
                    editor.commit();
                    // 启动界面
                    Intent intent = new Intent();
                    intent.setClass(LoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    Toast.makeText(LoginActivity.this, R.string.login_success,
                            Toast.LENGTH_SHORT).show();

                }

                break;
            case 2:
                Toast.makeText(LoginActivity.this, R.string.login_fail,
                        Toast.LENGTH_SHORT).show();
                break;

            default:
                break;
            }
        }
    }

    // 广播接收器
    private class Receiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals("org.feng.heart_beat_ACTION"))
            {
                return;
            }

            // receiverString selects the branch. Each test puts the literal first, so a null value
            // matches no branch.
            String receiverString = intent.getExtras().getString(
                    "receiverString");

            if ("login".equals(receiverString))
            {
                if (intent.getExtras() == null
                        || intent.getExtras().get("obj") == null)
                {

                    Toast.makeText(LoginActivity.this, R.string.login_fail,
                            Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // The user and, when non-empty, its result list are stored through
                    // PeerDBHelper before MainActivity starts, so the data is already saved when
                    // the new screen opens.
                    UserInfo userInfo = (UserInfo) intent.getExtras()
                            .get("obj");
                    // 存储到本地数据库
                    PeerDBHelper.getInstance(LoginActivity.this).insertUserInfo(
                            userInfo);
                    if (userInfo.getResult() != null
                            && userInfo.getResult().size() != 0)
                    {
                        PeerDBHelper.getInstance(LoginActivity.this)
                                .insertSafeUser(userInfo.getResult());
                    }

                    // 保存当前登陆使用的用户名到本地
                    SharedPreferences.Editor editor = spPreferences.edit();
                    // The phone number is read from the field when the broadcast arrives, and
                    // onCreate reads it back to prefill the next login.
                    editor.putString("username", mPhone.getText().toString());
                    editor.commit();
                    // 启动界面
                    Intent mainIntent = new Intent();
                    mainIntent.setClass(LoginActivity.this, MainActivity.class);
                    startActivity(mainIntent);
                    Toast.makeText(LoginActivity.this, R.string.login_success,
                            Toast.LENGTH_SHORT).show();
                    // Finishing removes the login screen, so pressing back from MainActivity does
                    // not return here.
                    LoginActivity.this.finish();
                } // 取消进度条
                cancle(LoginActivity.this);

            }
            // 此广播接收一般类型的对话框
            if ("showToast".equals(receiverString))
            {
                // The branches are independent if-statements, so only the receiverString value
                // decides which one runs. This one toasts the free-form msg extra and closes the
                // indicator.
                Toast.makeText(getApplicationContext(),
                        (String) intent.getExtras().get("msg"),
                        Toast.LENGTH_SHORT).show();
                cancle(LoginActivity.this);// 取消进度条
            }
            if ("loginFail".equals(receiverString))
            {
                cancle(LoginActivity.this);
                Toast.makeText(LoginActivity.this,
                        intent.getExtras().getString("msg"), Toast.LENGTH_SHORT)
                        .show();
            }
            // A socket failure only closes the indicator, with no message to the user.
            if ("socketFailed".equals(receiverString))
            {
                cancle(LoginActivity.this);

            }
            // A network change triggers the same socket reconnect that onResume performs.
            if ("updateNet".equals(receiverString))
            {
                try
                {
                    SocketUtils.getInstance(LoginActivity.this).reConnectSocket();
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Every return to this screen clears both stored user tables, so no earlier account data
        // survives a visit to the login screen.
        PeerDBHelper.getInstance(LoginActivity.this).delectTable("userInfo");
        PeerDBHelper.getInstance(LoginActivity.this).delectTable("safeUser");

        try
        {
            // The socket is reconnected on each resume, so a login is sent over a fresh
            // connection.
            SocketUtils.getInstance(LoginActivity.this).reConnectSocket();
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // 按下返回键的时候,取消进度条
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            Log.d("LoginActivity", "here is back cancel");
            cancle(this);
        }
        // Returning super's result keeps the default back behaviour once the indicator is
        // dismissed.
        return super.onKeyDown(keyCode, event);
    }

}
