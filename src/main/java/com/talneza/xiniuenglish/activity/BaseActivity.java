/*
 * Base activity that registers each instance with the ApplicationAttrs singleton on create and
 * removes it on destroy. It also carries the singleton's session id, user info and login type
 * through the instance-state bundle. onSaveInstanceState writes the three values under fixed keys,
 * with the user turned into JSON by fastjson, and onCreate reads the same keys back whenever a
 * saved bundle is present, so the keys in both methods must stay in step.
 */
package com.talneza.xiniuenglish.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.talneza.xiniuenglish.model.UserInfo;
import com.talneza.xiniuenglish.util.ApplicationAttrs;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {

    //生命周期-创建
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //新增一个活动
        ApplicationAttrs.getInstance().addActivity(this);


        //恢复被回收时保存的信息
        if(null != savedInstanceState)
        {
            //设置各种信息
            ApplicationAttrs.getInstance().setSessionId(savedInstanceState.getString("sessionId"));
            // The JSON string is parsed back into a UserInfo, mirroring the toJSONString call in
            // onSaveInstanceState.
            ApplicationAttrs.getInstance().setUserInfo(JSON.parseObject(savedInstanceState.getString("userInfo"), UserInfo.class));
            ApplicationAttrs.getInstance().setLoginType(savedInstanceState.getInt("loginType"));
        }
    }

    //生命周期-保存
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //保存各种信息
        outState.putString("sessionId",ApplicationAttrs.getInstance().getSessionId());
        outState.putString("userInfo",JSON.toJSONString(ApplicationAttrs.getInstance().getUserInfo()));
        outState.putInt("loginType",ApplicationAttrs.getInstance().getLoginType());
        super.onSaveInstanceState(outState);
    }

    //生命周期-销毁
    @Override
    protected void onDestroy() {
        //注销活动
        ApplicationAttrs.getInstance().removeActivity(this);

        super.onDestroy();
    }

}
