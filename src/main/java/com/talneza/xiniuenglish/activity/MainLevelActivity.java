/*
 * Lists the textbook levels and lets the user set the current one. onCreate shows a loading dialog
 * and requests the level list; MyHandler fills MainLevelAdapter, marks the furthest cleared level
 * and scrolls to the current level, or shows a failure toast and closes. setNowLevel is public so
 * it can be called from outside this class, and it saves a chosen level. On success it broadcasts
 * a "refresh" message to MainActivity's receiver and finishes, so the home screen reloads its
 * level detail and user info.
 */
package com.talneza.xiniuenglish.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.githang.statusbar.StatusBarCompat;
import com.talneza.xiniuenglish.R;
import com.talneza.xiniuenglish.adapter.MainLevelAdapter;
import com.talneza.xiniuenglish.service.MainService;
import com.talneza.xiniuenglish.weidget.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("SdCardPath")
public class MainLevelActivity extends BaseActivity implements View.OnClickListener {

    private Context context;
    private LoadingDialog dialog;
    private MyHandler myHandler;
    /**
     * Message codes for the level list reply and the save reply.
     */
    private final int whatGet = 1, whatSave = 2;

    private ListView levelList;
    private MainLevelAdapter adapter;

    /**
     * Index of the level flagged as the user's current one; read later by the delayed scroll.
     */
    private int nowLevelPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_level);
        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this, R.color.mainLevelContentBg));

        context = this;
        dialog = new LoadingDialog(context, false, null);
        myHandler = new MyHandler(Looper.myLooper());

        ImageView returnImg = findViewById(R.id.returnImg);
        levelList = findViewById(R.id.levelList);

        // Starts with an empty array so the list already has an adapter before the reply arrives.
        adapter = new MainLevelAdapter(context, new JSONArray());
        levelList.setAdapter(adapter);

        returnImg.setOnClickListener(this);

        dialog.show();
        new MainService().post(context, "/data/getAppGradeTextBookLevel", null, myHandler, whatGet);
    }

    public void setNowLevel(String levelID) {
        // The dialog is dismissed in MyHandler when the whatSave reply arrives, whether it
        // succeeded or not.
        dialog.show();
        Map<String, Object> params = new HashMap<>();
        params.put("levelID", levelID);
        new MainService().post(context, "/data/user/saveUserTextBookNowLevel", params, myHandler, whatSave);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.returnImg:
                finish();
                break;
            default:
                break;
        }
    }

    private class MyHandler extends Handler {
        private MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (myHandler == null) {
                return;
            }
            JSONObject object = (JSONObject) msg.obj;
            if (msg.what == whatGet) {
                // Dismissed before the result is checked, so a failed reply does not leave the
                // dialog on screen.
                dialog.dismiss();
                if (object != null && object.getIntValue("state") == 0) {
                    JSONArray gradeTextBookLevelList = object.getJSONArray("gradeTextBookLevelList");
                    adapter.setDataList(gradeTextBookLevelList);

                    // maxFinish ends at the last index whose clearanceNum is above 0, or -1 if
                    // there is none; nowLevelPosition ends at the last index whose
                    // userNowLevelFlag is above 0, or 0 if there is none. For example, clearance
                    // counts 3,1,0,0 with the flag on index 2 give maxFinish 1 and
                    // nowLevelPosition 2.
                    int maxFinish = -1;
                    nowLevelPosition = 0;
                    for (int i = 0; i < gradeTextBookLevelList.size(); i++) {
                        if (gradeTextBookLevelList.getJSONObject(i).getIntValue("clearanceNum") > 0) {
                            maxFinish = i;
                        }
                        if (gradeTextBookLevelList.getJSONObject(i).getIntValue("userNowLevelFlag") > 0) {
                            nowLevelPosition = i;
                        }
                    }
                    adapter.setMaxFinish(maxFinish);
                    adapter.notifyDataSetChanged();

                    // The scroll is posted with a short delay so it runs after the list has taken
                    // the new data; aiming two rows past the current level brings that level and
                    // the two rows after it into view.
                    levelList.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            levelList.smoothScrollToPosition(nowLevelPosition + 2);
                        }
                    }, 10);
                } else {
                    Toast.makeText(context, R.string.appToastFailed, Toast.LENGTH_LONG).show();
                    // A list that cannot load leaves nothing to choose from, so the screen closes.
                    finish();
                }
            } else if (msg.what == whatSave) {
                dialog.dismiss();
                if (object != null && object.getIntValue("state") == 0) {
                    // This format matches MainActivity's receiver: action "MainActivity" with a
                    // "msg" extra holding JSON whose type is "refresh".
                    JSONObject sendObj = new JSONObject();
                    sendObj.put("type", "refresh");
                    Intent intent = new Intent("MainActivity");
                    intent.putExtra("msg", JSON.toJSONString(sendObj));
                    sendBroadcast(intent);
                    finish();
                } else {
                    // On failure the screen stays open so the user can try again.
                    Toast.makeText(context, R.string.appToastFailed, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Because myHandler is nulled here, a late reply returns early in handleMessage before it
        // can reach the nulled dialog or list.
        context = null;
        dialog = null;
        myHandler.removeCallbacksAndMessages(null);
        myHandler = null;
        levelList = null;
        adapter = null;
        super.onDestroy();
    }
}
