/*
 * SMS-code login screen. Sending a code posts the phone number through MainLoginService with
 * myHandler and whatCode. A successful reply starts a 60-second countdown that the handler drives
 * by sending itself delayed messages with what 4. Logging in runs two requests in sequence on a
 * worker thread, first checking the code and then logging in, and hands the final reply to the
 * handler as whatNormal. On success the handler saves loginType and loginTel to preferences,
 * stores the user in ApplicationAttrs and opens the next screen.
 */
package com.talneza.xiniuenglish.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.githang.statusbar.StatusBarCompat;
import com.talneza.xiniuenglish.R;
import com.talneza.xiniuenglish.model.UserInfo;
import com.talneza.xiniuenglish.service.MainLoginService;
import com.talneza.xiniuenglish.util.ApplicationAttrs;
import com.talneza.xiniuenglish.util.MethodUtil;
import com.talneza.xiniuenglish.weidget.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    //常用变量
    private Context context;
    private LoadingDialog dialog;

    //自定义消息(用于子线程内回调主UI)
    private final int whatCode = 1;
    private final int whatNormal = 2;
    private MyHandler myHandler;

    //部分变量
    private MethodUtil methodUtil = new MethodUtil();
    private EditText telEdit,codeEdit;
    private TextView codeText,protocolText;
    private ImageView protocolImg;

    //生命周期-创建
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        //设置状态栏
        StatusBarCompat.setStatusBarColor(this,ContextCompat.getColor(this, R.color.white));

        //常用变量
        context = this;
        dialog = new LoadingDialog(context,false,null);
        // Bound to the main thread's looper, since onCreate runs there, so handleMessage can
        // update views.
        myHandler = new MyHandler(Looper.myLooper());

        //变量绑定
        telEdit = findViewById(R.id.telEdit);
        final ImageView clearImg = findViewById(R.id.clearImg);
        codeEdit = findViewById(R.id.codeEdit);
        codeText = findViewById(R.id.codeText);
        TextView passwordText = findViewById(R.id.passwordText);
        TextView btnText = findViewById(R.id.btnText);
        protocolImg = findViewById(R.id.protocolImg);
        protocolText = findViewById(R.id.protocolText);
        ImageView wxImg = findViewById(R.id.wxImg);

        //事件绑定
        clearImg.setOnClickListener(this);
        codeText.setOnClickListener(this);
        passwordText.setOnClickListener(this);
        btnText.setOnClickListener(this);
        protocolImg.setOnClickListener(this);
        protocolText.setOnClickListener(this);
        wxImg.setOnClickListener(this);

        //默认变量
        protocolImg.setTag(true);

        //赋予历史账号
        String tel = getIntent().getStringExtra("tel");
        // A missing or empty extra falls back to the number saved by the last successful login.
        if(tel == null || tel.equals("")){
            tel = new MethodUtil().getSharedPreferencesParam(context,"loginTel");
        }

        telEdit.setText(tel);
        // Places the cursor after the last character.
        telEdit.setSelection(telEdit.getText().toString().length());

        //telEdit修改监听
        telEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon shows only while the field has text.
                if(s.toString().length() > 0){
                    clearImg.setVisibility(View.VISIBLE);
                } else {
                    clearImg.setVisibility(View.GONE);
                }
            }
        });
    }

    //点击事件
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.clearImg:{//清空
                telEdit.setText(null);
                break;
            }
            case R.id.codeText:{//发送验证码
                // The number must be exactly 11 characters after trimming; no other format check
                // is made here.
                if(telEdit.getText().toString().trim().length() != 11){
                    Toast.makeText(context, R.string.activityLoginTelCheck,Toast.LENGTH_LONG).show();
                } else {
                    dialog.show();

                    Map<String,Object> param = new HashMap<>();
                    methodUtil.addToken(context,param);
                    param.put("tel",telEdit.getText().toString().trim());

                    // The reply comes back to myHandler under whatCode, where the dialog shown
                    // above is dismissed.
                    new MainLoginService().post(context,"/data/login/sendSmsToken",param,myHandler,whatCode);
                }
                break;
            }
            case R.id.passwordText:{//账号登录
                Intent intent = new Intent(context, LoginPasswordActivity.class);
                intent.putExtra("tel",telEdit.getText().toString().trim());
                startActivity(intent);
                // This screen is finished so that the two login screens replace each other instead
                // of stacking.
                finish();
                break;
            }
            case R.id.btnText:{//登录
                //核查
                if(telEdit.getText().toString().trim().length() != 11){
                    Toast.makeText(context, R.string.activityLoginTelCheck,Toast.LENGTH_LONG).show();
                } else if(codeEdit.getText().toString().trim().length() != 6){
                    Toast.makeText(context, R.string.activityLoginCodeCheck,Toast.LENGTH_LONG).show();
                } else if(!(boolean)protocolImg.getTag()){
                    Toast.makeText(context, R.string.activityLoginProtocolCheck,Toast.LENGTH_LONG).show();
                } else {
                    dialog.show();

                    // The thread keeps its own references, since onDestroy clears the fields.
                    final String tel = telEdit.getText().toString().trim();
                    final String smsToken = codeEdit.getText().toString().trim();
                    final Context context = this.context;
                    final MethodUtil methodUtil = this.methodUtil;
                    final MyHandler myHandler = this.myHandler;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //创建消息
                            Message message = new Message();
                            message.what = whatNormal;

                            Map<String,Object> param = new HashMap<>();
                            methodUtil.addToken(context,param);
                            param.put("tel",tel);
                            param.put("smsToken",smsToken);

                            // The login request is sent only when the code check returns state 0;
                            // otherwise message.obj stays null and the handler shows the login
                            // failure toast.
                            JSONObject jsonObject = new MainLoginService().doPost(context,"/data/login/checkSmsToken",param);
                            if(null != jsonObject && jsonObject.getIntValue("state") == 0){
                                param = new HashMap<>();
                                methodUtil.addToken(context,param);
                                param.put("tel",tel);
                                // Unlike the code check, the login call also carries the channel
                                // code and the device id.
                                param.put("channelCode",getString(R.string.appChannel));
                                param.put("deviceCode",methodUtil.getDeviceID(context));

                                jsonObject = new MainLoginService().doPost(context,"/data/login/login",param);

                                //赋值
                                message.obj = jsonObject;
                            }

                            //事件发送
                            myHandler.sendMessage(message);
                        }
                    }).start();
                }
                break;
            }
            case R.id.protocolImg:{//服务协议核查
                // Flips the Boolean tag and swaps the icon and text color to match: grey when
                // unchecked, the main color when checked.
                if((boolean) protocolImg.getTag()){
                    protocolImg.setTag(false);
                    protocolImg.setImageResource(R.drawable.activity_login_protocol);

                    protocolText.setTextColor(ContextCompat.getColor(context, R.color.cccccc));
                } else {
                    protocolImg.setTag(true);
                    protocolImg.setImageResource(R.drawable.activity_login_protocol_hit);

                    protocolText.setTextColor(ContextCompat.getColor(context, R.color.mainColor));
                }
                break;
            }
            case R.id.protocolText:{//服务协议
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("title",getString(R.string.activityLoginProtocolTitle));
                // Opens the disclaimer page, whose address is built by appending its path to the
                // site address string.
                intent.putExtra("url",getString(R.string.appWebsite)+"disclaimer");
                startActivity(intent);
                break;
            }
        }
    }

    //回调-主UI数据更新
    private class MyHandler extends Handler {
        private MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            //销毁处理
            if(null == myHandler){
                return;
            }

            //数据解析
            JSONObject jsonObject = (JSONObject) msg.obj;

            //获取并读取类别
            if(msg.what == whatCode){//验证码
                dialog.dismiss();

                if(null != jsonObject && jsonObject.getIntValue("state") == 0){
                    Toast.makeText(context, R.string.activityLoginCodeOk,Toast.LENGTH_LONG).show();

                    Message message = new Message();
                    // Starts the countdown at 60; each tick shows the value, lowers it by one and
                    // posts the next tick after 1000 ms.
                    message.what = 4;
                    message.arg1 = 60;
                    myHandler.sendMessage(message);
                } else {
                    Toast.makeText(context, R.string.activityLoginCodeFailed,Toast.LENGTH_LONG).show();
                }
            } else if(msg.what == 4){//send again
                int arg1 = msg.arg1;

                // Traced from 60, the text shows 60 down to 0, one value per second, and the tick
                // carrying -1 makes the button clickable again, about 61 seconds after the code
                // was sent.
                if(arg1 < 0){
                    codeText.setClickable(true);
                    codeText.setText(getString(R.string.activityLoginCodeGet));
                } else {
                    // Disabling clicks blocks a new send request while the countdown runs.
                    codeText.setClickable(false);
                    codeText.setText(getString(R.string.activityLoginCodeAgain,arg1));

                    Message message = new Message();
                    message.what = 4;
                    arg1--;
                    message.arg1 = arg1;
                    myHandler.sendMessageDelayed(message,1000);
                }
            } else if(msg.what == whatNormal)  {//登录反馈
                dialog.dismiss();

                if(null != jsonObject && jsonObject.getIntValue("state") == 0){
                    // These preferences feed the automatic login in IndexActivity on the next
                    // launch.
                    new MethodUtil().setSharedPreferencesParam(context,"loginType",ApplicationAttrs.getInstance().getLoginTel());
                    new MethodUtil().setSharedPreferencesParam(context,"loginTel",telEdit.getText().toString().trim());

                    UserInfo user = jsonObject.getObject("user",UserInfo.class);

                    ApplicationAttrs.getInstance().setLoginType(ApplicationAttrs.getInstance().getLoginTel());
                    ApplicationAttrs.getInstance().setUserInfo(user);
                    // A user with no name is sent to LoginProfileActivity; otherwise MainActivity
                    // opens.
                    if(user.getName() == null){
                        startActivity(new Intent(context, LoginProfileActivity.class));
                    }else{
                        startActivity(new Intent(context,MainActivity.class));
                    }
                    finish();
                } else {
                    Toast.makeText(context, R.string.activityLoginFailed,Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    //释放资源
    @Override
    protected void onDestroy() {
        //变量置空
        context = null;
        dialog = null;
        // Drops pending countdown ticks and any replies already queued; replies that arrive later
        // are caught by the null check in handleMessage.
        myHandler.removeCallbacksAndMessages(null);
        myHandler = null;
        methodUtil = null;

        telEdit = null;
        codeEdit = null;
        codeText = null;
        protocolImg = null;
        protocolText = null;

        super.onDestroy();
    }
}
