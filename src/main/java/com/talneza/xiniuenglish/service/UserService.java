/*
 * Fetches the current user's profile from the server and stores it in ApplicationAttrs when the
 * reply state is 0; any other state or a failed request leaves the stored profile unchanged.
 */
package com.talneza.xiniuenglish.service;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.talneza.xiniuenglish.model.UserInfo;
import com.talneza.xiniuenglish.util.ApplicationAttrs;

public class UserService {
    public void getMyself(Context context) {
        try {
            // Calling doPost directly blocks the calling thread for the network request and skips
            // the 404 relogin path.
            JSONObject object = new MainService().doPost(context, "/wx/getUserInfo", null);
            if (object != null && object.getIntValue("state") == 0) {
                ApplicationAttrs applicationAttrs = ApplicationAttrs.getInstance();
                applicationAttrs.setUserInfo(object.getObject("userInfo", UserInfo.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
