/*
 * Sends a form-encoded login POST to the appIp server without a cookie and captures the session id
 * the server sets, storing it in ApplicationAttrs for the cookie headers that MainService and
 * MainFileService attach. post runs doPost on a background thread and sends the JSON reply, or
 * null on failure, to the Handler under the given what code.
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
import java.util.List;
import java.util.Map;

public class MainLoginService {
    public void post(final Context context, final String url, final Map<String, Object> paramMap, final Handler myHandler, final int what) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = what;
                try {
                    message.obj = doPost(context, url, paramMap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The message is sent even when doPost failed, carrying a null obj.
                myHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Returns the parsed JSON body, or null when the server sets an empty Set-Cookie list or any
     * step throws.
     */
    public JSONObject doPost(Context context, String url, Map<String, Object> paramMap) {
        // The connection is let go whether the request succeeds or fails.
        HttpURLConnection conn = null;
        try {
            String path = context.getString(R.string.appIp) + url;
            System.out.println("!!!1###"+path);
            conn = (HttpURLConnection) new URL(path).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            if (paramMap != null) {
                StringBuilder stringBuilder = new StringBuilder();
                for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
                    stringBuilder.append(entry.getKey());
                    stringBuilder.append("=");
                    // Values are URL-encoded as UTF-8 but keys are written as given; a tel value
                    // of "1 2" becomes "tel=1+2&" before the last ampersand is trimmed.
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
                System.out.println("!!!2###"+stringBuilder.toString());
            }

            StringBuilder sessionId = new StringBuilder();
            // Reading the header fields completes the request, so the body must already be written
            // above.
            List<String> cookieList = conn.getHeaderFields().get("Set-Cookie");
            // With no Set-Cookie header at all the stored session id is left as it was and the
            // body is still read.
            if (cookieList != null) {
                if (cookieList.size() == 0) {
                    return null;
                }
                String sessionIdStr = "";
                for (String cookie : cookieList) {
                    // All cookies are concatenated and then cut at the first semicolon, which
                    // keeps just the first cookie's name=value pair; "sid=abc; Path=/" followed by
                    // "k=v" leaves "sid=abc".
                    sessionId.append(cookie);
                    sessionIdStr = sessionId.toString();
                }
                ApplicationAttrs applicationAttrs = ApplicationAttrs.getInstance();
                applicationAttrs.setSessionId(sessionIdStr.substring(0, sessionIdStr.indexOf(";")));
            }
            StringBuilder inStr = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                inStr.append(line);
            }
            System.out.println("!!!3###"+inStr);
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
