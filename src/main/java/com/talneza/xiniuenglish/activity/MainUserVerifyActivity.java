/*
 * Lets the user confirm their phone number with an SMS code and then opens either the password
 * screen or the phone-number screen. Clicks on the code link and the confirm button check the
 * input lengths, show the loading dialog and post a request through MainService, passing myHandler
 * and a what code. The reply comes back to MyHandler, which dismisses the dialog. It then either
 * starts a 60-second resend countdown or moves on, based on the "type" intent extra. onDestroy
 * drops pending messages and nulls myHandler, and handleMessage checks that field, so replies that
 * arrive later are ignored.
 */
package com.talneza.xiniuenglish.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.githang.statusbar.StatusBarCompat;
import com.talneza.xiniuenglish.R;
import com.talneza.xiniuenglish.service.MainService;
import com.talneza.xiniuenglish.util.ApplicationAttrs;
import com.talneza.xiniuenglish.util.MethodUtil;
import com.talneza.xiniuenglish.weidget.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能：验证手机号
 *
 */

public class MainUserVerifyActivity extends BaseActivity implements View.OnClickListener {

    private Context context;
    private LoadingDialog dialog; // 加载对话框
    private MethodUtil methodUtil = new MethodUtil(); // 通用方法
    /**
     * Tags the reply to the send-code request; whatVerify tags the reply to the check-code
     * request. MyHandler also uses what 4 for countdown ticks, so these values must stay distinct
     * from 4 and from each other.
     */
    private final int whatCode = 1;
    private final int whatVerify = 2;
    private MyHandler myHandler;
    private EditText telEdit;
    private EditText codeEdit;
    private TextView codeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_user_verify);
        // 设置状态栏颜色
        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this, R.color.mainColor));
        context = this;
        dialog = new LoadingDialog(context, false, null);
        // onCreate runs on the main thread, so this handler runs handleMessage there, and the
        // handler may update views directly.
        myHandler = new MyHandler(Looper.myLooper());
        // 页面元素
        ImageView returnImg = findViewById(R.id.returnImg);
        TextView titleText = findViewById(R.id.titleText);
        returnImg.setOnClickListener(this);
        titleText.setText(getIntent().getStringExtra("title"));
        telEdit = findViewById(R.id.telEdit);
        codeEdit = findViewById(R.id.codeEdit);
        codeText = findViewById(R.id.codeText);
        TextView btnText = findViewById(R.id.btnText);
        codeText.setOnClickListener(this);
        btnText.setOnClickListener(this);
        // 设置页面元素
        telEdit.setText(ApplicationAttrs.getInstance().getUserInfo().getTel());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.passwordText:
                Intent intent = new Intent(context, LoginPasswordActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.returnImg:
                finish();
                break;
            case R.id.clearImg:
                telEdit.setText(null);
                break;
            case R.id.codeText:
                // The number must be exactly 11 characters after trimming, or no SMS is requested.
                if (telEdit.getText().toString().trim().length() != 11) {
                    Toast.makeText(context, R.string.activityLoginTelCheck, Toast.LENGTH_LONG).show();
                    return;
                }
                dialog.show();
                Map<String, Object> data = new HashMap<>();
                // The token fields go into the map first, then the trimmed number, so the length
                // check above and the sent value use the same trimmed text.
                this.methodUtil.addToken(context, data);
                data.put("tel", telEdit.getText().toString().trim());
                MainService mainService = new MainService();
                // MyHandler receives the reply with what = whatCode.
                mainService.post(context, "/data/login/sendSmsToken", data, myHandler, whatCode);
                break;
            case R.id.btnText:
                // The phone number is checked before the code, so a single click shows at most one
                // toast.
                if (telEdit.getText().toString().trim().length() != 11) {
                    Toast.makeText(context, R.string.activityLoginTelCheck, Toast.LENGTH_LONG).show();
                    return;
                }
                // The SMS code must be exactly 6 characters after trimming before the check
                // request is sent.
                if (codeEdit.getText().toString().trim().length() != 6) {
                    Toast.makeText(context, R.string.activityLoginCodeCheck, Toast.LENGTH_LONG).show();
                    return;
                }
                dialog.show();
                Map<String, Object> checkData = new HashMap<>();
                this.methodUtil.addToken(context, checkData);
                checkData.put("tel", telEdit.getText().toString().trim());
                checkData.put("smsToken", codeEdit.getText().toString().trim());
                // MyHandler receives the reply with what = whatVerify; the server decides whether
                // tel and smsToken match.
                new MainService().post(context, "/data/login/checkSmsToken", checkData, myHandler, whatVerify);
                break;
            default:
                break;
        }
    }

    /**
     * Handles the two server replies and the resend countdown on one looper, so the countdown and
     * the replies never run at the same time.
     */
    private class MyHandler extends Handler {
        private MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 防止空指针异常，防止activity已经销毁了
            if (myHandler == null) return;
            // Countdown messages carry no obj, so json is null for them; it is only read in the
            // reply branches.
            JSONObject json = (JSONObject) msg.obj;
            if (msg.what == whatCode) {
                dialog.dismiss();
                // A reply counts as success only when it is present and its "state" is 0; a null
                // reply counts as failure and the button stays clickable.
                if (json != null && json.getIntValue("state") == 0) {
                    Toast.makeText(context, R.string.activityLoginCodeOk, Toast.LENGTH_LONG).show();
                    Message msgOk = new Message();
                    msgOk.what = 4;
                    // The countdown starts at 60, and the first tick is handled right away rather
                    // than after a second.
                    msgOk.arg1 = 60;
                    myHandler.sendMessage(msgOk);
                } else {
                    Toast.makeText(context, R.string.activityLoginCodeFailed, Toast.LENGTH_LONG).show();
                }
            } else if (msg.what == 4) { // 按钮倒计时，每1秒更新1次
                int sec = msg.arg1;
                // Trace: 60 is shown immediately, then 59 one second later, and so on down to 0 at
                // about 60 s. The -1 tick then arrives at about 61 s and restores the button.
                // While the countdown runs, codeText is not clickable, so no second send request
                // can start.
                if (sec < 0) {
                    codeText.setClickable(true);
                    codeText.setText(getString(R.string.activityLoginCodeGet));
                } else {
                    codeText.setClickable(false);
                    codeText.setText(getString(R.string.activityLoginCodeAgain, sec));
                    Message msgOk = new Message();
                    msgOk.what = 4;
                    msgOk.arg1 = sec - 1;
                    myHandler.sendMessageDelayed(msgOk, 1000);
                }
            } else if (msg.what == whatVerify) {
                dialog.dismiss();
                if (json != null && json.getIntValue("state") == 0) {
                    String type = getIntent().getStringExtra("type");
                    // "password" opens the password screen and "tel" opens the phone screen; any
                    // other value opens nothing, but the activity still finishes on success.
                    if (type.equals("password")) {
                        Intent intent = new Intent(context, MainUserPasswordActivity.class);
                        startActivity(intent);
                    } else if (type.equals("tel")) {
                        Intent intent = new Intent(context, MainUserTelActivity.class);
                        startActivity(intent);
                    }
                    finish();
                } else {
                    Toast.makeText(context, R.string.activityMainUserVerifyFailed, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        context = null;
        dialog = null;
        // 清空所有消息、移除所有回调
        myHandler.removeCallbacksAndMessages(null);
        // With the field null, any message that is still delivered hits the null check in
        // handleMessage and does nothing.
        myHandler = null;
        methodUtil = null;
        telEdit = null;
        codeEdit = null;
        codeText = null;
        super.onDestroy();
    }
}
