/*
 * Sends form-encoded POST requests to the appIp server with the stored session id as a cookie and
 * parses the reply as JSON. post runs doPost on a new thread and treats a reply whose state is 404
 * as an expired session: it logs in again through MainLoginService when the login type is phone
 * number, restarts the app when no login type is stored or that login fails, and otherwise repeats
 * the request once. The result reaches the caller's Handler as a Message carrying the what code.
 */
package com.talneza.xiniuenglish.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.talneza.xiniuenglish.R;
import com.talneza.xiniuenglish.util.ApplicationAttrs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class MainService {
    public void post(final Context context, final String url, final Map<String, Object> paramMap, final Handler myHandler, final int what) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = what;
                try {
                    JSONObject object = doPost(context, url, paramMap);
                    ApplicationAttrs applicationAttrs = ApplicationAttrs.getInstance();
                    // Any reply other than state 404 is passed through untouched, so callers see
                    // server error states in obj themselves.
                    if (object != null && object.getIntValue("state") == 404) {
                        // sessionId过期，需要重新登陆
                        int loginType = applicationAttrs.getLoginType();
                        if (loginType == -1) {
                            // 如果登录方式不存在，返回登录页面
                            applicationAttrs.restartApp(context);
                            // The throw ends the attempt in the catch below, leaving obj null in
                            // the message that is still sent.
                            throw new BaseException();
                        }
                        Map<String, Object> loginParamMap = new HashMap<>();
                        // For a login type other than phone number no new login is made, and the
                        // retry reuses the stored session id.
                        if (loginType == applicationAttrs.getLoginTel()) {
                            MainLoginService mainLoginService = new MainLoginService();
                            loginParamMap.put("tel", applicationAttrs.getUserInfo().getTel());
                            JSONObject loginObj = mainLoginService.doPost(context, "/data/login/login", loginParamMap);
                            if (loginObj == null || loginObj.getIntValue("state") != 0) {
                                // 登陆未成功，返回登陆界面
                                applicationAttrs.restartApp(context);
                                throw new BaseException();
                            }
                        }
                        // sessionId要不为空
                        object = doPost(context, url, paramMap);
                    }

                    message.obj = object;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (myHandler != null) {
                    myHandler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * Returns the parsed reply, or null if no session id is stored or any step of the request
     * throws; UserService calls it directly, so its calls get none of the relogin handling in
     * post.
     */
    public JSONObject doPost(Context context, String url, Map<String, Object> paramMap) {
        // The connection is let go whether the request succeeds or fails.
        HttpURLConnection conn = null;
        try {
            String path = context.getString(R.string.appIp) + url;
            System.out.println("!!!~~1@@@"+path);
            conn = (HttpURLConnection) new URL(path).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setDoInput(true);

            ApplicationAttrs applicationAttrs = ApplicationAttrs.getInstance();
            // Failing before the body is written means no request without a cookie reaches the
            // server.
            if (applicationAttrs.getSessionId() == null) {
                throw new BaseException();
            }
            conn.setRequestProperty("cookie", applicationAttrs.getSessionId());

            // A null paramMap sends no body at all; otherwise each value is URL-encoded as UTF-8
            // and the trailing ampersand trimmed, so entries id=7 and q="a b" give "id=7&q=a+b" in
            // the map's iteration order.
            if (paramMap != null) {
                StringBuilder stringBuilder = new StringBuilder();
                for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
                    stringBuilder.append(entry.getKey());
                    stringBuilder.append("=");
                    stringBuilder.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                    stringBuilder.append("&");
                }
                if (stringBuilder.length() > 0) {
                    stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                }
                PrintWriter printWriter = new PrintWriter(conn.getOutputStream());
                printWriter.write(stringBuilder.toString());
                printWriter.flush();
                printWriter.close();
                System.out.println("!!!~~2@@@"+stringBuilder.toString());
            }

            StringBuilder inStr = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                // Line breaks are dropped as lines are joined, before the whole text is parsed as
                // one JSON object.
                inStr.append(line);
            }
            System.out.println("!!!~~3@@@"+inStr);
            reader.close();
            return JSONObject.parseObject(inStr.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }
}
