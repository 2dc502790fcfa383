/*
 * Uploads a file plus form fields as a multipart POST to the server named by the appIp string
 * resource, sending the stored session id as a cookie. post runs doPost on a new thread, and when
 * the reply has state 404 it may log in again through MainLoginService, which refreshes the
 * session id in ApplicationAttrs, then repeats the upload once. The parsed JSON reply, or null, is
 * delivered to the caller's Handler as a Message tagged with the given what code.
 */
package com.talneza.xiniuenglish.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talneza.xiniuenglish.R;
import com.talneza.xiniuenglish.util.ApplicationAttrs;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class MainFileService {
    public void post(final Context context, final String url, final String filePath, final Map<String, Object> paramMap, final Handler myHandler, final int what) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = what;
                try {
                    JSONObject object = doPost(context, url, filePath, paramMap);
                    ApplicationAttrs applicationAttrs = ApplicationAttrs.getInstance();
                    // Only a 404 state triggers recovery; any other reply, including other error
                    // states, goes straight to the handler.
                    if (object != null && object.getIntValue("state") == 404) {
                        // sessionId过期，需要重新登陆
                        int loginType = applicationAttrs.getLoginType();
                        if (loginType == -1) {
                            // 如果登录方式不存在，返回登录页面
                            applicationAttrs.restartApp(context);
                            // Throwing skips to the catch below, so the message still goes out but
                            // with obj left null.
                            throw new BaseException();
                        }
                        Map<String, Object> loginParamMap = new HashMap<>();
                        // Only phone-number login is replayed here; for any other login type the
                        // upload is simply retried with whatever session id is stored.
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
                        object = doPost(context, url, filePath, paramMap);
                    }

                    message.obj = object;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // On any failure the handler still receives a message with the what code and a
                // null obj, so receivers must check obj.
                if (myHandler != null) {
                    myHandler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * Returns the parsed JSON body, or null when the session id is missing or any step of
     * connecting, writing, reading or parsing throws.
     */
    public JSONObject doPost(Context context, String url, String filePath, Map<String, Object> paramMap) {
        // The connection is let go whether the upload succeeds or fails.
        HttpURLConnection conn = null;
        try {
            String path = context.getString(R.string.appIp) + url;
            String linebreak = "\r\n";
            // The same boundary string opens every part and, with a trailing "--", closes the
            // body.
            String boundaryString = "******";
            System.out.println("!!!~~1@@@"+path);
            System.out.println("!!!~~1@@@"+filePath);
            conn = (HttpURLConnection) new URL(path).openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundaryString);
            ApplicationAttrs applicationAttrs = ApplicationAttrs.getInstance();
            // This check runs before getOutputStream, so nothing is sent to the server without a
            // session cookie.
            if (applicationAttrs.getSessionId() == null) {
                throw new BaseException();
            }
            conn.setRequestProperty("cookie", applicationAttrs.getSessionId());
            DataOutputStream request = new DataOutputStream(conn.getOutputStream());
            if (paramMap != null) {
                StringBuilder stringBuilder = new StringBuilder();
                // Each field becomes a part made of the boundary line, a name header, a blank line
                // and the value, each ending in CRLF; a field tel=123 yields
                // "--******\r\nContent-Disposition: form-data; name=\"tel\"\r\n\r\n123\r\n".
                for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
                    stringBuilder.append("--");
                    stringBuilder.append(boundaryString);
                    stringBuilder.append(linebreak);
                    stringBuilder.append("Content-Disposition: form-data; name=\"");
                    stringBuilder.append(entry.getKey());
                    stringBuilder.append("\"");
                    stringBuilder.append(linebreak);
                    stringBuilder.append(linebreak);
                    stringBuilder.append(entry.getValue());
                    stringBuilder.append(linebreak);
                }
                request.write(stringBuilder.toString().getBytes("UTF-8"));
                System.out.println("!!!~~2@@@"+JSON.toJSONString(paramMap));
            }
            // A null path or a missing file sends only the fields and the closing boundary,
            // without raising an error.
            if (filePath != null) {
                File file = new File(filePath);
                if (file.exists()) {
                    request.writeBytes("--" + boundaryString + linebreak);
                    // The part is named "file" and its filename is the text after the last slash,
                    // so "/sdcard/rec/a.mp3" is sent as "a.mp3".
                    request.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + filePath.substring(filePath.lastIndexOf("/") + 1) + "\"" + linebreak);
                    request.writeBytes(linebreak);
                    FileInputStream fis = new FileInputStream(filePath);
                    byte[] buffer = new byte[8192]; // 8k
                    int count = 0;
                    // The file is closed even when the write to the connection fails.
                    try {
                        while ((count = fis.read(buffer)) != -1) {
                            request.write(buffer, 0, count);
                        }
                    } finally {
                        fis.close();
                    }
                    // The CRLF after the file bytes separates the content from the closing
                    // boundary.
                    request.writeBytes(linebreak);
                }
            }
            request.writeBytes("--" + boundaryString + "--" + linebreak);
            request.flush();
            request.close();
            StringBuilder inStr = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without their line breaks before being parsed as one JSON
                // object.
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
