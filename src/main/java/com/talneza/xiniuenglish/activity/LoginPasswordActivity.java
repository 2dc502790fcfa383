/*
 * Password login screen and counterpart of the SMS-code screen, to which it can switch while
 * passing the typed number along. A login tap checks the number and password on the main thread
 * and posts them through MainLoginService with myHandler and whatNormal. The handler dismisses the
 * loading dialog and reads the reply's state. State 0 saves the phone login type and number to
 * preferences, stores the user in ApplicationAttrs and opens MainActivity. State 1 reports a wrong
 * password, and any other reply reports a general failure.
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

public class LoginPasswordActivity extends AppCompatActivity implements View.OnClickListener {
    //常用变量
    private Context context;
    private LoadingDialog dialog;

    //自定义消息(用于子线程内回调主UI)
    private final int whatNormal = 1;
    private MyHandler myHandler;

    //部分变量
    private EditText telEdit,passwordEdit;

    //生命周期-创建
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_password);

        //设置状态栏
        StatusBarCompat.setStatusBarColor(this,ContextCompat.getColor(this, R.color.white));

        //常用变量
        context = this;
        dialog = new LoadingDialog(context,false,null);
        // Created on the main looper so that replies handled here can update views and start
        // activities.
        myHandler = new MyHandler(Looper.myLooper());

        //变量绑定
        telEdit = findViewById(R.id.telEdit);
        final ImageView clearImg = findViewById(R.id.clearImg);
        passwordEdit = findViewById(R.id.passwordEdit);
        TextView passwordText = findViewById(R.id.passwordText);
        TextView btnText = findViewById(R.id.btnText);

        //事件绑定
        clearImg.setOnClickListener(this);
        passwordText.setOnClickListener(this);
        btnText.setOnClickListener(this);

        //赋予历史账号
        String tel = getIntent().getStringExtra("tel");
        // A missing or empty extra falls back to the number saved by the last successful login.
        if(tel == null || tel.equals("")){
            tel = new MethodUtil().getSharedPreferencesParam(context,"loginTel");
        }

        telEdit.setText(tel);
        telEdit.setSelection(telEdit.getText().toString().length());

        //telEdit修改监听
        telEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon is visible only while the field has text.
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
            case R.id.passwordText:{//验证码登录
                Intent intent = new Intent(context, LoginActivity.class);
                intent.putExtra("tel",telEdit.getText().toString().trim());
                startActivity(intent);
                // Finishing here keeps the two login screens from stacking when the user switches
                // back and forth.
                finish();
                break;
            }
            case R.id.btnText:{//登录
                //核查
                if(telEdit.getText().toString().trim().length() != 11){
                    Toast.makeText(context, R.string.activityLoginTelCheck,Toast.LENGTH_LONG).show();
                } else if(passwordEdit.getText().toString().trim().length() == 0){
                    Toast.makeText(context, R.string.activityLoginPasswordHint,Toast.LENGTH_LONG).show();
                } else {
                    dialog.show();

                    Map<String,Object> param = new HashMap<>();
                    new MethodUtil().addToken(context,param);
                    param.put("tel",telEdit.getText().toString().trim());
                    // The password is trimmed before sending, so leading or trailing spaces are
                    // never part of it.
                    param.put("password",passwordEdit.getText().toString().trim());

                    new MainLoginService().post(context,"/data/login/passwordLogin",param,myHandler,whatNormal);
                }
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

            JSONObject jsonObject = (JSONObject) msg.obj;
            if(msg.what == whatNormal)  {//登录反馈
                dialog.dismiss();

                if(null != jsonObject){
                    if(jsonObject.getIntValue("state") == 0){
                        // IndexActivity uses these preferences for its automatic phone login on
                        // the next start.
                        new MethodUtil().setSharedPreferencesParam(context,"loginType",ApplicationAttrs.getInstance().getLoginTel());
                        new MethodUtil().setSharedPreferencesParam(context,"loginTel",telEdit.getText().toString().trim());

                        ApplicationAttrs.getInstance().setUserInfo(jsonObject.getObject("user",UserInfo.class));
                        ApplicationAttrs.getInstance().setLoginType(ApplicationAttrs.getInstance().getLoginTel());

                        // Unlike the SMS-code screen, success here always opens MainActivity
                        // without checking the user's name.
                        startActivity(new Intent(context,MainActivity.class));
                        finish();
                        return;
                    } else if(jsonObject.getIntValue("state") == 1){
                        Toast.makeText(context, R.string.activityLoginPasswordFailed,Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // Reached on a null reply or on any state other than 0 and 1.
                Toast.makeText(context, R.string.activityLoginFailed,Toast.LENGTH_LONG).show();
            }
        }
    }

    //释放资源
    @Override
    protected void onDestroy() {
        //变量置空
        context = null;
        dialog = null;
        // Removes queued replies so that none is delivered once the screen is gone.
        myHandler.removeCallbacksAndMessages(null);
        myHandler = null;

        telEdit = null;
        passwordEdit = null;

        super.onDestroy();
    }
}
