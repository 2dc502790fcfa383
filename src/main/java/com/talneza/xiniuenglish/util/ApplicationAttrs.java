package com.talneza.xiniuenglish.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talneza.xiniuenglish.R;
import com.talneza.xiniuenglish.activity.IndexActivity;
import com.talneza.xiniuenglish.model.UserInfo;
import com.talneza.xiniuenglish.service.MainService;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * @ClassName:    ApplicationAttrs
 * @Description:  设置一些全局变量
 */
public class ApplicationAttrs extends Application{

    /**
     * The object returned by getInstance, created there with new on the first call.
     */
    private static ApplicationAttrs instance = null;
    //当前sessionId
    private String sessionId;
    /**
     * Number of activities started but not yet stopped. 0 means no activity is visible.
     */
    private int activityCount = 0;
    /**
     * Time in ms when activityCount went from 0 to 1. The usage time sent on background is
     * measured from here.
     */
    private long foreTime = 0;

    /**
     * Filled only through addActivity and removeActivity, not by the lifecycle callbacks.
     * closeAllActivity finishes only what is listed here. Copy on write, since restartApp may
     * run on a request's thread while screens come and go.
     */
    private List<Activity> activityList = new CopyOnWriteArrayList<>();

    //用户信息
    private UserInfo userInfo = new UserInfo();

    //登录类型，-1表示还没登录
    private int loginType = -1;

    //单例
    public static synchronized ApplicationAttrs getInstance() {
        if (null == instance) {
            instance = new ApplicationAttrs();
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        UMConfigure.init(getApplicationContext(),getString(R.string.umengAppKey),getString(R.string.appChannel),UMConfigure.DEVICE_TYPE_PHONE,null);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Only the 0 to 1 step counts as entering the foreground. Moving between the app's
                // own activities keeps the count above 0.
                if(activityCount==0){//程序进入前台
                    foreTime=System.currentTimeMillis();
                }
                activityCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @SuppressLint("SdCardPath")
            @Override
            public void onActivityStopped(Activity activity) {
                activityCount--;
                // Only the 1 to 0 step reports usage, so one foreground stretch is sent once.
                if(activityCount==0){//程序进入后台
                    // A started second counts: 2001 ms gives 3 seconds.
                    double usageSecond=(System.currentTimeMillis()-foreTime)/1000.0;
                    Map<String, Object> data=new HashMap<>();
                    data.put("usageTime",(int)Math.ceil(usageSecond));

                    new MainService().post(getApplicationContext(), "/data/user/addAppUserUsageTime", data, null, -1);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });


    }

    /**
     * 关闭所有Activity
     */
    private void closeAllActivity() {
        for (Activity activity : activityList) {
            if (activity != null)
                activity.finish();
        }
    }

    /**
     * 注销登录
     */
    public void resetApp() {
        // After this getUserInfo returns null until setUserInfo is called again.
        sessionId = null;
        userInfo = null;
        loginType = -1;

        closeAllActivity();
    }

    /**
     * 重启应用
     */
    public void restartApp(Context context){
        // IndexActivity is started first. It is not in activityList yet when resetApp finishes the
        // listed activities, so it stays open.
        // A new task, since the context may be the application's, as for the usage time.
        context.startActivity(new Intent(context, IndexActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        ApplicationAttrs.getInstance().resetApp();
    }

    /**
     * 添加到集合
     * @param activity activity
     */
    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    /**
     * 从集合中移除
     * @param activity activity
     */
    public void removeActivity(Activity activity) {
        activityList.remove(activity);
    }

    /**
     * 获取sessionId
     * @return sessionId
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * 设置sessionId
     * @param sessionId sessionId
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * 获取用户信息对象
     * @return 用户信息对象
     */
    public UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * 设置用户信息对象
     * @param userInfo 用户信息对象
     */
    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * 获取登录类型
     * @return 登录类型
     */
    public int getLoginType() {
        return loginType;
    }

    /**
     * 设置登录类型
     * @param loginType 登录类型
     */
    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    /**
     * 获取手机号登录的登录类型
     * @return 固定返回1
     */
    public int getLoginTel() {
        return 1;
    }
}
