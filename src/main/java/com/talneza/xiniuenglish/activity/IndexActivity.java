/*
 * Launch screen that checks the storage permission, reports a one-time app activation in the
 * background, and then decides where to go next. Once permissions are settled, permissionFinish
 * tries an automatic phone login on a worker thread, using the saved loginType and loginTel
 * preferences. On success it stores the user in ApplicationAttrs and opens the profile or main
 * screen; in every other case it opens LoginActivity.
 */
package com.talneza.xiniuenglish.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.talneza.xiniuenglish.R;
import com.talneza.xiniuenglish.model.UserInfo;
import com.talneza.xiniuenglish.service.MainLoginService;
import com.talneza.xiniuenglish.util.ApplicationAttrs;
import com.talneza.xiniuenglish.util.MethodUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IndexActivity extends AppCompatActivity {

    //部分变量
    private Activity context;
    private MethodUtil methodUtil = new MethodUtil();

    //运行时权限
    private final int permissionRequestCode = 1;
    private List<String> permissionList = new ArrayList<>();

    //生命周期-创建
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);

        //上下文
        context = this;

        //检查运行时权限
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // After this call, the size of the list decides below whether a permission request is made
        // or permissionFinish runs straight away.
        methodUtil.checkPermission(context,permissionList);

        //添加激活
        // The thread keeps its own references, since onDestroy clears the fields.
        final Activity context = this.context;
        final MethodUtil methodUtil = this.methodUtil;
        new Thread(new Runnable() {
            @Override
            public void run() {
                //添加激活
                if(methodUtil.getSharedPreferencesParamInt(context,"isAddAppActivation") != 1)
                {
                    Map<String,Object> param = new HashMap<>();
                    methodUtil.addToken(context,param);
                    param.put("channelCode",getString(R.string.appChannel));
                    param.put("deviceCode",methodUtil.getDeviceID(context));

                    JSONObject jsonObject = new MainLoginService().doPost(context,"/data/login/addAppActivation",param);
                    if(null != jsonObject && jsonObject.getIntValue("state") == 0)
                    {
                        methodUtil.setSharedPreferencesParam(context,"isAddAppActivation",1);
                    }
                }
            }
        }).start();

        //运行时权限
        if (permissionList.size()>0) {//请求权限
            // The answer arrives in onRequestPermissionsResult under permissionRequestCode.
            ActivityCompat.requestPermissions(context,permissionList.toArray(new String[0]),permissionRequestCode);
        } else {
            this.permissionFinish();
        }
    }

    //回调-权限
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        //统一检测是否获得授权
        if (!methodUtil.isPermission(context,permissionList,permissions,grantResults,permissionRequestCode)) {
            // When isPermission reports false, the screen stays here and permissionFinish is not
            // called.
            return;
        }

        this.permissionFinish();
    }

    //权限完成
    private void permissionFinish() {
        //读取数据
        // The thread keeps its own references, since onDestroy clears the fields.
        final Activity context = this.context;
        final MethodUtil methodUtil = this.methodUtil;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    String address = null;
                    Map<String,Object> param = new HashMap<>();
                    methodUtil.addToken(context, param);

                    // Only the phone login type leads to an automatic login; for any other stored
                    // value, address stays null and the flow falls through to LoginActivity.
                    int loginType = methodUtil.getSharedPreferencesParamInt(context,"loginType");

                    //手机登录
                    if(loginType == ApplicationAttrs.getInstance().getLoginTel()){
                        address = "/data/login/login";//手机登录
                        param.put("tel",methodUtil.getSharedPreferencesParam(context,"loginTel"));
                    }

                    if(null != address){
                        JSONObject jsonObject = new MainLoginService().doPost(context,address,param);
                        if(null != jsonObject && jsonObject.getIntValue("state") == 0){
                            UserInfo user = jsonObject.getObject("user",UserInfo.class);

                            ApplicationAttrs.getInstance().setLoginType(loginType);
                            ApplicationAttrs.getInstance().setUserInfo(user);

                            // A start closed meanwhile opens nothing.
                            if(isDestroyed()){
                                return;
                            }
                            // A user with no name yet is sent to LoginProfileActivity; otherwise
                            // MainActivity opens.
                            if(user.getName() == null){
                                startActivity(new Intent(context, LoginProfileActivity.class));
                            }else{
                                startActivity(new Intent(context,MainActivity.class));
                            }

                            // finish removes the launch screen, and the return skips the fallback
                            // to LoginActivity below.
                            finish();
                            return;
                        }
                    }

                    // Reached when no phone login is stored, the reply is null or the state is not
                    // 0, and the one-second pause keeps the launch screen up before LoginActivity
                    // opens. An exception skips the pause and goes straight to the fallback.
                    Thread.sleep(1000);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // A start closed meanwhile opens nothing.
                if(isDestroyed()){
                    return;
                }
                // Fallback after a failed or skipped automatic login, or after an exception in the
                // block above.
                startActivity(new Intent(context,LoginActivity.class));
                finish();
            }
        }).start();
    }

    //生命周期-销毁
    @Override
    protected void onDestroy() {
        //全局清空
        context = null;
        methodUtil = null;
        permissionList = null;

        super.onDestroy();
    }
}
