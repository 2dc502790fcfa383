/*
 * Lets the user change their phone number after confirming it with an SMS code. Tapping the code
 * button sends an 11-character number to /data/user/checkTelRegister; if the server reports it
 * unregistered, MyHandler requests an SMS code and then runs a countdown on the button from 60 by
 * re-posting messages to itself. Tapping save posts the number and the six-character code to
 * /data/user/editUser. A successful reply stores the number under loginTel, replaces the cached
 * UserInfo and closes the screen. All replies arrive on the creating thread's looper and are told
 * apart by what: 1 check, 2 save, 3 SMS sent, 4 countdown tick.
 */
package com.talneza.xiniuenglish.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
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
import com.talneza.xiniuenglish.service.MainFileService;
import com.talneza.xiniuenglish.service.MainService;
import com.talneza.xiniuenglish.util.ApplicationAttrs;
import com.talneza.xiniuenglish.util.MethodUtil;
import com.talneza.xiniuenglish.weidget.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("SdCardPath")
public class MainUserTelActivity extends BaseActivity  implements View.OnClickListener {

    private Context context;

    private LoadingDialog dialog;

    private MyHandler myHandler;
    /**
     * Codes 3 (SMS request reply) and 4 (countdown tick) are used as literals in MyHandler, so any
     * new code must avoid 1 through 4.
     */
    private final int whatCheck = 1;
    private final int whatSave = 2;

    /**
     * Used only to add the token to the SMS request.
     */
    private MethodUtil methodUtil = new MethodUtil();
    private EditText editText;
    private EditText codeEdit;
    private TextView codeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_user_tel);
        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this,R.color.mainColor));

        context = this;
        dialog = new LoadingDialog(context,false,null);
        myHandler = new MyHandler(Looper.myLooper());

        final ImageView returnImg = findViewById(R.id.returnImg);
        TextView titleText = findViewById(R.id.titleText);
        TextView otherText = findViewById(R.id.otherText);

        returnImg.setOnClickListener(this);
        otherText.setOnClickListener(this);

        titleText.setText(R.string.activityMainUserTelChange);
        otherText.setText(R.string.appSave);
        otherText.setVisibility(View.VISIBLE);

        editText = findViewById(R.id.editText);
        codeEdit = findViewById(R.id.codeEdit);
        codeText = findViewById(R.id.codeText);
        final ImageView clearImg = findViewById(R.id.clearImg);

        codeText.setOnClickListener(this);
        clearImg.setOnClickListener(this);

        // No length filter is set here; the 11-character rule is enforced only when requesting a
        // code.
        editText.setHint(R.string.activityMainUserTelChangeHint);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.toString().length()>0){
                    clearImg.setVisibility(View.VISIBLE);
                }else{
                    clearImg.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.returnImg:
                this.finish();
                break;
            case R.id.otherText:
                // Save needs a non-blank number and a trimmed code of exactly six characters; the
                // number is not length-checked at this step, and whether a code was requested is
                // not tracked.
                if(editText.getText().toString().trim().length()==0) {
                    Toast.makeText(context, R.string.activityMainUserTelChangeHint, Toast.LENGTH_LONG).show();
                }else if(codeEdit.getText().toString().trim().length()!=6){
                    Toast.makeText(context, R.string.activityLoginCodeCheck, Toast.LENGTH_LONG).show();
                }else{
                    dialog.show();

                    Map<String, Object> paramWraper = new HashMap<String, Object>();
                    // The code is sent under smsToken alongside the new number, and both are
                    // trimmed.
                    paramWraper.put("tel", editText.getText().toString().trim());
                    paramWraper.put("smsToken", codeEdit.getText().toString().trim());

                    MainFileService service = new MainFileService();
                    service.post(context,"/data/user/editUser", null,paramWraper, myHandler, whatSave);
                }
                break;
            case R.id.codeText:
                // For example, "13800000000" passes with 11 characters, while a 10-character entry
                // shows the activityLoginTelCheck toast and sends nothing.
                if(editText.getText().toString().trim().length()!=11){
                    Toast.makeText(context, R.string.activityLoginTelCheck, Toast.LENGTH_LONG).show();
                }else {
                    // The dialog stays up through both the check and the SMS request; it is
                    // dismissed on the whatCheck failure paths or on the what 3 reply.
                    dialog.show();
                    Map<String, Object> paramWraper = new HashMap<>();
                    paramWraper.put("tel", editText.getText().toString().trim());

                    MainService service = new MainService();
                    service.post(context, "/data/user/checkTelRegister", paramWraper, myHandler, whatCheck);
                }
                break;
            case R.id.clearImg:
                // Only the number field is cleared; the code field keeps its text.
                editText.setText(null);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        context = null;
        dialog = null;
        // Removing queued messages also stops a running countdown, since each tick is a delayed
        // message on this handler.
        myHandler.removeCallbacksAndMessages(null);
        myHandler = null;
        methodUtil = null;
        editText = null;
        codeEdit = null;
        codeText = null;
        super.onDestroy();
    }

    /**
     * 定义Handler
     */
    private class MyHandler extends Handler {
        private MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(myHandler==null){
                return;
            }

            JSONObject json = (JSONObject)msg.obj;
            if(msg.what==whatCheck) {
                // A missing reply or a non-zero state counts as a failed check; only state 0 with
                // isRegister 0 goes on to request the code.
                if(json!=null && json.getIntValue("state")==0){
                    if(json.getIntValue("isRegister")==0){
                        Map<String, Object> params = new HashMap<>();
                        // The token is added to the parameter map before the number, and the
                        // request's reply comes back to this handler with what 3.
                        methodUtil.addToken(context,params);
                        params.put("tel",editText.getText().toString().trim());

                        MainService service = new MainService();
                        service.post(context,"/data/login/sendSmsToken", params,myHandler,3);
                    }else{
                        dialog.dismiss();
                        Toast.makeText(context, R.string.activityMainUserTelChangeCheck, Toast.LENGTH_LONG).show();
                    }
                }else {
                    dialog.dismiss();
                    Toast.makeText(context, R.string.appToastFailed, Toast.LENGTH_LONG).show();
                }
            }else if(msg.what==3){
                dialog.dismiss();
                if(json!=null && json.getIntValue("state")==0){
                    Toast.makeText(context, R.string.activityLoginCodeOk, Toast.LENGTH_LONG).show();
                    // Starts the countdown at 60; the button is disabled from the first tick.
                    Message mes = new Message();
                    mes.what = 4;
                    mes.arg1 = 60;
                    myHandler.sendMessage(mes);
                }else{
                    Toast.makeText(context, R.string.activityLoginCodeFailed, Toast.LENGTH_LONG).show();
                }
            }else if(msg.what==4){
                // Traced: ticks show 60, 59 and so on down to 0, one second apart, then a tick
                // carrying -1 re-enables the button and restores its text, so the button stays
                // disabled for about 61 seconds.
                int times = msg.arg1;
                if(times<0){
                    codeText.setClickable(true);
                    codeText.setText(getString(R.string.activityLoginCodeGet));
                }else{
                    codeText.setClickable(false);
                    codeText.setText(getString(R.string.activityLoginCodeAgain,times));
                    Message mes = new Message();
                    mes.what = 4;
                    mes.arg1 = --times;
                    // Each tick schedules the next one instead of looping, so the chain ends only
                    // when arg1 drops below 0 or onDestroy removes it.
                    myHandler.sendMessageDelayed(mes,1000);
                }
            }else if(msg.what==whatSave) {
                dialog.dismiss();
                if(json!=null) {
                    if (json.getIntValue("state") == 0) {
                        // The new number is saved as loginTel before the cached user is replaced,
                        // and it is read again from the field, not from the reply.
                        new MethodUtil().setSharedPreferencesParam(context,"loginTel",editText.getText().toString().trim());

                        Toast.makeText(context, R.string.appSaveOk, Toast.LENGTH_LONG).show();
                        ApplicationAttrs.getInstance().setUserInfo(json.getObject("user", UserInfo.class));
                        finish();
                        return;
                    } else if (json.getIntValue("state") == 3) {
                        dialog.dismiss();
                        Toast.makeText(context, R.string.activityMainUserTelChangeCheck, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(context, R.string.appSaveFailed, Toast.LENGTH_LONG).show();
            }
        }
    }
}
