/*
 * Lets the user set a new password and send it to the server, reusing the same edit layout as the
 * nickname screen. onCreate leaves the field empty and caps typing at 20 characters. Save checks
 * that the trimmed text is at least 6 characters long, then posts it to /data/user/editUser with
 * myHandler and whatSave. MyHandler handles the JSON reply on the creating thread's looper,
 * replacing the cached UserInfo and closing the screen on success; onDestroy clears the handler so
 * that late replies are dropped.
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
import android.text.InputFilter;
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
import com.talneza.xiniuenglish.util.ApplicationAttrs;
import com.talneza.xiniuenglish.weidget.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

public class MainUserPasswordActivity  extends BaseActivity implements View.OnClickListener {

    private Context context;

    private LoadingDialog dialog;

    private MyHandler myHandler;
    private final int whatSave = 1;

    private EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_user_edit);
        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this,R.color.mainColor));

        context = this;
        dialog = new LoadingDialog(context,false,null);
        // Using the current looper means handleMessage runs on the thread that ran onCreate, so it
        // can dismiss the dialog and show toasts directly.
        myHandler = new MyHandler(Looper.myLooper());

        final ImageView returnImg = findViewById(R.id.returnImg);
        TextView titleText = findViewById(R.id.titleText);
        TextView otherText = findViewById(R.id.otherText);

        returnImg.setOnClickListener(this);
        otherText.setOnClickListener(this);

        titleText.setText(R.string.activityMainUserPasswordChange);
        otherText.setText(R.string.appSave);
        otherText.setVisibility(View.VISIBLE);

        editText = findViewById(R.id.editText);
        final ImageView clearImg = findViewById(R.id.clearImg);

        clearImg.setOnClickListener(this);

        // Typing is limited to 20 characters; unlike the nickname screen, nothing is prefilled, so
        // the field starts empty.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(20);
        editText.setFilters(filterArray);
        editText.setHint(R.string.activityMainUserPasswordChangeHint);

        // The clear icon appears once any character is present and hides again when the field is
        // emptied, including through the clear button's setText(null).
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

    @SuppressLint("SdCardPath")
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.returnImg:
                this.finish();
                break;
            case R.id.otherText:
                // The minimum counts the trimmed text, so for example "  abc12  " trims to 5
                // characters and is refused, while "abc123" (6) is sent; the hint string is reused
                // as the error toast.
                if(editText.getText().toString().trim().length()<6) {
                    Toast.makeText(context, R.string.activityMainUserPasswordChangeHint, Toast.LENGTH_LONG).show();
                }else{
                    dialog.show();

                    Map<String, Object> paramWraper = new HashMap<String, Object>();
                    // Only the trimmed password is sent, under the key password, so leading and
                    // trailing spaces the user typed are dropped.
                    paramWraper.put("password", editText.getText().toString().trim());

                    MainFileService service = new MainFileService();
                    service.post(context,"/data/user/editUser", null,paramWraper, myHandler, whatSave);
                }
                break;
            case R.id.clearImg:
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
        // Pending messages are removed first; a reply delivered after this finds myHandler null
        // and returns before touching the released fields.
        myHandler.removeCallbacksAndMessages(null);
        myHandler = null;
        editText = null;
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
            if(msg.what==whatSave) {
                dialog.dismiss();
                if(json!=null) {
                    // Only state 0 counts as success: the returned user replaces the cached
                    // UserInfo and the screen closes. A null reply or any other state, including
                    // 2, ends at the save-failed toast below.
                    if (json.getIntValue("state") == 0) {
                        Toast.makeText(context, R.string.appSaveOk, Toast.LENGTH_LONG).show();
                        ApplicationAttrs.getInstance().setUserInfo(json.getObject("user", UserInfo.class));
                        finish();
                        return;
                    }
                }
                Toast.makeText(context, R.string.appSaveFailed, Toast.LENGTH_LONG).show();
            }
        }
    }
}
