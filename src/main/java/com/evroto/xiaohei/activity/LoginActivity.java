/*
 * Runs the login screen. onCreate loads the saved name, password, host and device id from shared
 * preferences, fills the form and wires the listeners. The login button or the Enter key on the
 * password field starts LoginAsyncTask, which calls CustomerHttpClient.login and writes the
 * credentials back to preferences on success. It then chains GetAllChatUserTask, which loads chat
 * users and, after a one-second delay, swaps this screen for TabManagerActivity. Keyboard show and
 * hide events travel through mLogoHandler to toggle the logo area, and two back presses within two
 * seconds end the process.
 */
package com.evroto.xiaohei.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evroto.xiaohei.activity.base.TabManagerActivity;
import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.data.CustomerHttpClient;
import com.evroto.xiaohei.data.UserInfo;
import com.evroto.xiaohei.regesiter.ForgetActivity;
import com.evroto.xiaohei.regesiter.RegisterActivity;
import com.evroto.xiaohei.utils.BitmapManager;
import com.evroto.xiaohei.utils.DataCleanManager;
import com.evroto.xiaohei.utils.DialogUtil;
import com.evroto.xiaohei.utils.MD5;
import com.evroto.xiaohei.utils.SysExitUtil;
import com.evroto.xiaohei.utils.ToastUtil;
import com.evroto.xiaohei.view.AlertDialogEx;
import com.evroto.xiaohei.view.KeyboardLayout;

import java.util.Random;

public class LoginActivity extends Activity {

    private ImageView mLogoIv;
    private EditText mNameEt;
    private EditText mPassWordEt;
    private TextView tv_serverSetting;
    private Button mLoginBt;
    private TextView register;
    private TextView forget;
    private SharedPreferences mSP;
    private String mName;
    private String mPassWord;
    /**
     * Set to true by passwordWatcher once the password field holds text that differs from the
     * password loaded from preferences.
     */
    private boolean mChangePsw = false;
    private boolean mAuto = true;
    private boolean mRemember = false;
    private String mHost;
    private String mDeviceId;
    private LoginActivity mContext;
    public static final int CODE_LOGIN = 1;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SysExitUtil.getInstance().addActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);
        mContext = LoginActivity.this;
        // These preferences hold every value read below; LoginAsyncTask writes uname, upwd,
        // auto_login and rem_login back after a successful login.
        mSP = Configmanage.getInstance().getSharedata(this);
        mName = mSP.getString("uname", "");
        mPassWord = mSP.getString("upwd", "");
        mHost = mSP.getString("host", "");
        mDeviceId = mSP.getString("deviceId", "");
        // The settings' switches (both on unless turned off there); the password is kept only
        // while remember-password is on.
        mAuto = mSP.getBoolean("auto_login", true);
        mRemember = mSP.getBoolean("rem_login", true);
        String mUserId = mSP.getString("userid", "");

        // The device id is built only when none is stored, then committed so later launches reuse
        // the same value.
        if (mDeviceId.length() == 0) {
            mDeviceId = getDeviceId(this);
            SharedPreferences.Editor editor = mSP.edit();
            editor.putString("deviceId", mDeviceId);
            editor.commit();
        }
        initView();
        // The avatar is loaded only when a user id was saved by an earlier session; otherwise the
        // layout's default logo stays.
        if (mUserId == null || mUserId.length() == 0) {
        } else {
            UserInfo.setHead(mUserId, mLogoIv, false);
        }



        // Keyboard events are turned into handler messages rather than changing the view directly:
        // message 0 hides logo_layout and message 1 shows it.
        keyboardLayout.setOnkbdStateListener(new KeyboardLayout.onKybdsChangeListener() {
            @Override
            public void onKeyBoardStateChange(int state) {
                switch (state) {
                    case KeyboardLayout.KEYBOARD_STATE_SHOW:
                        // 隐藏logo
                        mLogoHandler.sendEmptyMessage(0);
                        break;
                    case KeyboardLayout.KEYBOARD_STATE_HIDE:
                        // 显示logo
                        mLogoHandler.sendEmptyMessage(1);
                        break;
                }
            }
        });
        register.setOnClickListener(new View.OnClickListener() {
            // 立即注册
            @Override
            public void onClick(View v) {
                Intent it = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(it);
            }
        });
        forget.setOnClickListener(new View.OnClickListener() {
            // 忘记密码
            @Override
            public void onClick(View v) {
                Intent it = new Intent(LoginActivity.this, ForgetActivity.class);
                startActivity(it);
            }
        });
    }

    private KeyboardLayout keyboardLayout;
    private RelativeLayout logo_layout;

    private void initView() {
        keyboardLayout = (KeyboardLayout) findViewById(R.id.main_layout);
        mLogoIv = (ImageView) keyboardLayout.findViewById(R.id.login_logo);
        mNameEt = (EditText) findViewById(R.id.login_name);
        mPassWordEt = (EditText) findViewById(R.id.login_password);
        mLoginBt = (Button) findViewById(R.id.login_submit);
        register = (TextView) findViewById(R.id.quik_register);
        forget = (TextView) findViewById(R.id.forget_password);
        logo_layout = (RelativeLayout) findViewById(R.id.logo_layout);

        mNameEt.setText(mName);
        mPassWordEt.setText(mPassWord);
        // Each field swaps its left icon between the focused and normal drawable as focus moves.
        mNameEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_account_focus);
                    // setCompoundDrawables draws with the drawable's own bounds, so they must be
                    // set first or the icon has zero size.
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());// 设置边界
                    mNameEt.setCompoundDrawables(drawable, null, null, null);
                } else {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_account);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());// 设置边界
                    mNameEt.setCompoundDrawables(drawable, null, null, null);
                }

            }
        });
        mPassWordEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_password_focus);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());// 设置边界
                    mPassWordEt.setCompoundDrawables(drawable, null, null, null);
                } else {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_password);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());// 设置边界
                    mPassWordEt.setCompoundDrawables(drawable, null, null, null);
                }

            }
        });
        // The checks run in a fixed order (host, then name, then password), and only the first
        // failure is reported.
        mLoginBt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Message msg = new Message();
                msg.what = 0;
                // The host is re-read from preferences on each click instead of reusing the value
                // loaded in onCreate.
                mHost = mSP.getString("host", "");
                if (mHost.length() == 0) {
                    msg.what = -1;
                    msg.obj = "请验证服务器地址";
                } else if (mNameEt.getText().length() == 0) {
                    msg.what = -1;
                    msg.obj = "请输入用户名";
                } else if (mPassWordEt.getText().length() == 0) {
                    msg.what = -1;
                    msg.obj = "请输入密码";
                }
                // A negative what marks a validation failure that is shown as a toast; otherwise
                // the task runs and reads the fields itself.
                if (msg.what < 0) {
                    mHandler.sendMessage(msg);
                } else {
                    new LoginAsyncTask().execute();
                }
            }
        });
        // The same listener serves both fields and tells them apart by the view it receives.
        mNameEt.setOnKeyListener(enterKeyListener);
        mPassWordEt.setOnKeyListener(enterKeyListener);
        mPassWordEt.addTextChangedListener(passwordWatcher);
    }

    /**
     * Shows msg.obj as a toast; String.valueOf turns a null obj into the text "null" instead of
     * throwing.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ToastUtil.show(LoginActivity.this, String.valueOf(msg.obj));
        }
    };
    /**
     * Only what values 0 (hide) and 1 (show) are acted on; any other value is ignored.
     */
    private Handler mLogoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                logo_layout.setVisibility(View.VISIBLE);
            } else if (msg.what == 0) {
                logo_layout.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Performs the login request off the UI thread and returns a Message whose what value is
     * negative on failure. On success it saves the credentials and hands over to
     * GetAllChatUserTask.
     */
    public class LoginAsyncTask extends AsyncTask<Void, Void, Message> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DialogUtil.showDialog(LoginActivity.this, "登录中...");
        }

        @Override
        protected Message doInBackground(Void... paramArrayOfParams) {
            Message msg = new Message();
            msg.what = 0;
            try {
                // The field text is copied into mName and mPassWord so the branch below saves
                // exactly what was sent to the server.
                mName = mNameEt.getText().toString();
                mPassWord = mPassWordEt.getText().toString();
                msg = CustomerHttpClient.login(LoginActivity.this, mName, mPassWord);
                // Any what of 0 or more counts as success here.
                if (msg.what > -1) {// 登录成功
                    //判断是不是之前登录过的人名
                    if (!mName.equals(mSP.getString("uname", ""))) {
                        BitmapManager.clearCache();
                        deleteDatabase(Configmanage.getInstance().getHost().replaceFirst("^https?://", "") + ".db");
                        //清除缓存文件
                        DataCleanManager.cleanFiles(LoginActivity.this);
                    }
                    SharedPreferences.Editor editor = mSP.edit();
                    editor.putString("uname", mName);
                    // When remember-password is off, an empty string is stored, so the next launch
                    // fills in the name but leaves the password field blank.
                    editor.putString("upwd", mRemember ? mPassWord : "");
                    editor.putBoolean("auto_login", mAuto);
                    editor.putBoolean("rem_login", mRemember);
                    editor.commit();
                }
            } catch (Exception e) {
                msg = new Message();
                msg.what = -1;
                msg.obj = e.getMessage();
            }
            return msg;
        }

        @Override
        protected void onPostExecute(final Message result) {
            super.onPostExecute(result);
            // On failure the progress dialog is closed and the message is shown in an alert. On
            // success the dialog stays open until GetAllChatUserTask finishes.
            if (result.what < 0) {
                DialogUtil.cancelDialog();
                new AlertDialogEx.Builder(LoginActivity.this)
                        .setMessage((String) result.obj)
                        .setPositiveButton(LoginActivity.this.getResources().getString(R.string.ok), null, true).show();
            } else {//登录成功,加载联系人后进入主页面
                new GetAllChatUserTask().execute();
            }
        }
    }

    /**
     * Second step of the login: loads all chat users, closes the progress dialog and opens the
     * main screen.
     */
    class GetAllChatUserTask extends AsyncTask<Void, Void, Object> {
        @Override
        protected Object doInBackground(Void... voids) {
            return CustomerHttpClient.getAllChatUser(LoginActivity.this);
        }

        @Override
        protected void onPostExecute(Object result) {
            DialogUtil.cancelDialog();
            Message message = (Message) result;
            // This requires what greater than 0, a stricter test than the login step uses, and
            // also a non-null UserInfo. If either fails, the dialog closes and the user stays on
            // this screen with no message.
            if (message.what > 0) {//正确返回
                if (UserInfo.getUserInfo(LoginActivity.this) != null)
                {
                    // After 1000 ms this activity finishes and TabManagerActivity starts.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LoginActivity.this.finish();
                            Intent it = new Intent(LoginActivity.this, TabManagerActivity.class);
                            startActivity(it);
                        }
                    }, 1000);
                }
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Starts at 0, so on the first back press the elapsed time is far above 2000 ms and only the
     * toast is shown.
     */
    private long exitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i("Tag", "<<<<<<<<<<<<<<<<<back");

            // Example: a press at t=5000 shows the toast and sets exitTime to 5000. A second press
            // at t=6500 (1500 ms later) exits. A second press at t=7600 (2600 ms later) shows the
            // toast again and resets exitTime.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                // SysExitUtil closes the activities registered with it, including this one from
                // onCreate, before System.exit ends the process.
                SysExitUtil.getInstance().exit();
                System.exit(0);
            }
        }
        // Returning true for every key, not only back, means this activity consumes all key-down
        // events.
        return true;
    }

    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The identity check ensures the flag reacts only to this field's own Editable.
            if (s == mPassWordEt.getText() && !s.toString().equals(mPassWord)) {
                mChangePsw = true;
            }
        }
    };

    /**
     * Acts only on the release of Enter: in the name field it moves focus to the password, and in
     * the password field it starts the login. The event is consumed only in that case.
     */
    private View.OnKeyListener enterKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            boolean result = false;
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                if (view == mNameEt) {
                    mPassWordEt.requestFocus();

                } else if (view == mPassWordEt) {
                    DialogUtil.showDialog(LoginActivity.this, "登录中");
                    // This path starts the task directly, without the host, name and password
                    // checks that the login button performs.
                    new LoginAsyncTask().execute();
                }
                result = true;
            }
            return result;
        }
    };

    /**
     * Returns the first non-empty value in this order: telephony device id, Wi-Fi MAC address, SIM
     * serial number, then the persisted UUID. For example, a device with no telephony id but a MAC
     * address gets the MAC. If any lookup throws, the result is "uuid" followed by the UUID,
     * appended to whatever was built so far.
     */
    public String getDeviceId(Context context) {
        StringBuilder deviceId = new StringBuilder();
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            if (!isEmpty(imei)) {
                deviceId.append(imei);
                return deviceId.toString();
            }

            // 如果是手机的wifi mac地址
            WifiManager wifi = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            String wifiMac = info.getMacAddress();
            if (!isEmpty(wifiMac)) {
                deviceId.append(wifiMac);
                return deviceId.toString();
            }

            // SIM卡序列号
            String sn = tm.getSimSerialNumber();
            if (!isEmpty(sn)) {
                deviceId.append(sn);
                return deviceId.toString();
            }
            // 如果都没有则用UUID
            String uuid = getUUID();
            if (!isEmpty(uuid)) {
                deviceId.append(uuid);
                return deviceId.toString();
            }

        } catch (Exception e) {
            e.printStackTrace();
            deviceId.append("uuid").append(getUUID());
        }
        return deviceId.toString();
    }

    /**
     * Returns the UUID stored under "uuid" in preferences. If none exists, it creates one by
     * MD5-hashing the string form of a Random seeded with the current time, then commits it so
     * later calls return the same value.
     */
    private String getUUID() {
        String uuid = "";
        if (mSP != null)
            uuid = mSP.getString("uuid", "");

        if (isEmpty(uuid)) {
            uuid = MD5.getMD5(new Random(System.currentTimeMillis()).toString());
            SharedPreferences.Editor editor = mSP.edit();
            editor.putString("uuid", uuid);
            editor.commit();
        }
        return uuid;
    }

    private boolean isEmpty(String str) {
        // True for null or a zero-length string, so a blank value from any source falls through to
        // the next source in getDeviceId.
        return !(str != null && str.length() > 0);
    }

}
