/*
 * Backend stand-in. The app's real backend is a server that can't be had here; this is its small
 * working replacement for running and testing the app. It serves every call the app makes (see
 * shared/SERVER.md) from textbook data in data.json beside it, and keeps users, sessions,
 * SMS codes, progress, review answers and uploaded files in memory: every reply is computed from
 * that state, none is canned.
 * It speaks plain HTTP/1.1 on a ServerSocket, one request per connection: the JDK's HttpServer
 * rewrites header names ("Set-cookie"), and the app looks up "Set-Cookie" case-sensitively.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {
    public static final int PORT = 18765;

    // MainFileService's boundary, with the leading "--" of every delimiter line
    private static final String DELIMITER = "--******";

    private static final String DISCLAIMER = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<title>服务协议与隐私政策</title></head><body><h3>服务协议与隐私政策</h3>"
            + "<p>本应用帮助你按教材和年级记单词，使用即表示你同意本协议。</p>"
            + "<p>我们只保存登录所需的手机号、你填写的昵称、性别、生日、头像和学习进度。</p>"
            + "<p>这些信息只用于为你提供学习服务，不会提供给任何第三方。</p>"
            + "<p>你可以随时在个人资料里修改这些信息。</p></body></html>";

    /** One user: its profile fields and its progress. */
    private static class User {
        // id, name, tel, sex, birthday, nowBookID, password, headPortrait
        final JSONObject info = new JSONObject();
        final Map<String, Integer> practice = new HashMap<>();  // word id -> practiceNum
        final Map<String, Integer> cleared = new HashMap<>();   // level id -> times cleared
        final Map<String, String> nowLevel = new HashMap<>();   // grade id -> current level id
        final Map<String, Boolean> answers = new HashMap<>();   // reviewType + ":" + word id -> right
        int usageSeconds;
    }

    /** One HTTP reply; cookie is a new session id for Set-Cookie. */
    private static class Reply {
        final int code;
        final String type;
        final byte[] body;
        String cookie;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private final ServerSocket socket = new ServerSocket();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();

    // data.json, indexed
    private final JSONArray textBooks;
    private final Map<String, JSONObject> grades = new HashMap<>();
    private final Map<String, String> gradeNames = new HashMap<>();   // grade id -> "textName gradeName"
    private final Map<String, JSONObject> levels = new HashMap<>();
    private final Map<String, String> gradeOfLevel = new HashMap<>();
    private final Set<String> wordIds = new HashSet<>();
    private final Set<String> audioPaths = new HashSet<>();
    private final byte[] silence;

    // in-memory state
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();     // tel -> last code sent
    private final Set<String> verifiedTels = new HashSet<>();         // passed checkSmsToken
    private final Map<String, byte[]> files = new HashMap<>();        // uploaded portraits by path
    private final List<JSONObject> activations = new ArrayList<>();
    private int nextUserId = 1;
    private int nextFileNo = 1;

    private BackendServer(int port) throws IOException {
        textBooks = JSON.parseObject(new String(resource("/backend/data.json"), StandardCharsets.UTF_8), Feature.OrderedField)
                .getJSONArray("textBookList");
        silence = resource("/backend/silence.wav");
        for (int i = 0; i < textBooks.size(); i++) {
            JSONObject book = textBooks.getJSONObject(i);
            JSONArray gradeList = book.getJSONArray("gradeList");
            for (int j = 0; j < gradeList.size(); j++) {
                JSONObject grade = gradeList.getJSONObject(j);
                grades.put(grade.getString("id"), grade);
                gradeNames.put(grade.getString("id"), book.getString("textName") + " " + grade.getString("gradeName"));
                for (JSONObject level : list(grade, "levelList")) {
                    levels.put(level.getString("id"), level);
                    gradeOfLevel.put(level.getString("id"), grade.getString("id"));
                    for (JSONObject word : list(level, "wordList")) {
                        wordIds.add(word.getString("id"));
                        audioPaths.add(word.getString("audioPath"));
                    }
                }
            }
        }
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress("127.0.0.1", port));
    }

    /** Binds 127.0.0.1:port and starts serving. */
    public static BackendServer start(int port) {
        try {
            final BackendServer backend = new BackendServer(port);
            backend.executor.execute(new Runnable() {
                @Override
                public void run() {
                    backend.acceptLoop();
                }
            });
            return backend;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("backend stand-in listening on http://127.0.0.1:" + port);
    }

    // ---- read accessors for tests ----

    /** Drops every session, as a server restart would. */
    public synchronized void forgetSessions() {
        sessions.clear();
    }

    public synchronized int activationCount() {
        return activations.size();
    }

    /** {channelCode, deviceCode} of the last addAppActivation, or null. */
    public synchronized JSONObject lastActivation() {
        return activations.isEmpty() ? null : activations.get(activations.size() - 1).clone();
    }

    public synchronized String lastSmsCode(String tel) {
        return smsCodes.get(tel);
    }

    /** A copy of the user with this tel (with password, nowBookName, userPracticeWordNum), or null. */
    public synchronized JSONObject userByTel(String tel) {
        User u = byTel(tel);
        if (u == null) {
            return null;
        }
        JSONObject copy = userJson(u);
        copy.put("password", u.info.getString("password"));
        return copy;
    }

    public synchronized int totalUsageSeconds(String tel) {
        return userOf(tel).usageSeconds;
    }

    /** Id of the user's current level in its grade (nowBookID), or null without a grade. */
    public synchronized String currentLevelId(String tel) {
        User u = userOf(tel);
        return nowLevel(u, u.info.getString("nowBookID"));
    }

    public synchronized int clearedCount(String tel, String levelId) {
        return get(userOf(tel).cleared, levelId);
    }

    public synchronized int practiceNum(String tel, String wordId) {
        return get(userOf(tel).practice, wordId);
    }

    /** TRUE answered right, FALSE answered wrong, null not answered (reviewType 1 listen, 2 spell, 3 meaning). */
    public synchronized Boolean reviewAnswer(String tel, int reviewType, String wordId) {
        return userOf(tel).answers.get(reviewType + ":" + wordId);
    }

    // ---- HTTP ----

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                });
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /** Reads one request, answers it and closes the connection. */
    private void serve(Socket client) {
        try {
            client.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            String requestLine = line(in);
            if (requestLine == null || requestLine.split(" ").length < 2) {
                return;
            }
            Map<String, String> headers = new HashMap<>();  // names in lower case
            for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) {
                    headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
                }
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            String length = headers.get("content-length");
            byte[] body = new byte[length == null ? 0 : Integer.parseInt(length.trim())];
            for (int n = 0; n < body.length; ) {
                int read = in.read(body, n, body.length - n);
                if (read < 0) {
                    throw new EOFException("request body cut short");
                }
                n += read;
            }
            String target = requestLine.split(" ")[1];
            String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
            Reply reply;
            try {
                reply = handle(path, headers, body);
            } catch (Exception e) {
                e.printStackTrace();
                reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder head = new StringBuilder("HTTP/1.1 " + reply.code + (reply.code == 200 ? " OK" : " Error") + "\r\n");
            head.append("Content-Type: ").append(reply.type).append("\r\n");
            head.append("Content-Length: ").append(reply.body.length).append("\r\n");
            if (reply.cookie != null) {
                head.append("Set-Cookie: SESSION=").append(reply.cookie).append("; Path=/\r\n");
            }
            head.append("Connection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(reply.body);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private Reply handle(String path, Map<String, String> headers, byte[] body) throws UnsupportedEncodingException {
        if (path.equals("/web/disclaimer")) {
            return new Reply(200, "text/html; charset=utf-8", DISCLAIMER.getBytes(StandardCharsets.UTF_8));
        }
        if (path.startsWith("/upload/")) {
            String file = path.substring("/upload".length());
            byte[] bytes = upload(file);
            return bytes == null ? notFound() : new Reply(200, file.endsWith(".wav") ? "audio/wav" : "image/jpeg", bytes);
        }
        String type = headers.get("content-type");
        Map<String, Object> params = type != null && type.startsWith("multipart/form-data")
                ? parseMultipart(body) : parseForm(body);
        String[] newSession = new String[1];
        JSONObject json = call(path, params, sessionOf(headers.get("cookie")), newSession);
        if (json == null) {
            return notFound();
        }
        Reply reply = new Reply(200, "application/json;charset=UTF-8",
                JSON.toJSONString(json, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8));
        reply.cookie = newSession[0];
        return reply;
    }

    private static Reply notFound() {
        return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private synchronized byte[] upload(String file) {
        return audioPaths.contains(file) ? silence : files.get(file);
    }

    /** Computes the reply of one call; null for an unknown path. Sets newSession[0] when a session starts. */
    private synchronized JSONObject call(String path, Map<String, Object> p, String session, String[] newSession) {
        JSONObject r = state(0);
        String tel = str(p, "tel");
        switch (path) {
            case "/data/login/addAppActivation": {
                JSONObject activation = new JSONObject();
                activation.put("channelCode", str(p, "channelCode"));
                activation.put("deviceCode", str(p, "deviceCode"));
                activations.add(activation);
                return r;
            }
            case "/data/login/sendSmsToken": {
                if (tel == null || tel.isEmpty()) {
                    return state(1);
                }
                String code = String.format("%06d", random.nextInt(1000000));
                smsCodes.put(tel, code);
                System.out.println("SMS to " + tel + ": " + code);
                return r;
            }
            case "/data/login/checkSmsToken": {
                String code = smsCodes.get(tel);
                if (code == null || !code.equals(str(p, "smsToken"))) {
                    return state(1);
                }
                verifiedTels.add(tel);
                return r;
            }
            case "/data/login/login": {
                User u = byTel(tel);
                if (u == null && verifiedTels.remove(tel)) {
                    u = new User();
                    for (String key : new String[]{"name", "sex", "birthday", "nowBookID", "password", "headPortrait"}) {
                        u.info.put(key, null);
                    }
                    u.info.put("id", String.valueOf(nextUserId++));
                    u.info.put("tel", tel);
                    users.add(u);
                }
                return u == null ? state(1) : loggedIn(u, newSession);
            }
            case "/data/login/passwordLogin": {
                User u = byTel(tel);
                String password = u == null ? null : u.info.getString("password");
                if (password == null || !password.equals(str(p, "password"))) {
                    return state(1);
                }
                return loggedIn(u, newSession);
            }
            default:
                break;
        }

        User u = session == null ? null : sessions.get(session);
        if (u == null) {
            return path.startsWith("/data/") || path.startsWith("/wx/") ? state(404) : null;
        }
        String gradeId = u.info.getString("nowBookID");
        JSONObject grade = gradeId == null ? null : grades.get(gradeId);
        switch (path) {
            case "/data/user/getUserInfo":
                r.put("user", userJson(u));
                return r;
            case "/wx/getUserInfo":
                r.put("userInfo", userJson(u));
                return r;
            case "/data/user/editUser":
                return editUser(u, p);
            case "/data/user/checkTelRegister":
                r.put("isRegister", byTel(tel) == null ? 0 : 1);
                return r;
            case "/data/user/addAppUserUsageTime":
                u.usageSeconds += Integer.parseInt(str(p, "usageTime").trim());
                return r;
            case "/data/getAppGradeTextBookList": {
                JSONArray list = new JSONArray();
                for (int i = 0; i < textBooks.size(); i++) {
                    JSONObject book = textBooks.getJSONObject(i);
                    JSONArray gradeList = new JSONArray();
                    for (JSONObject g : list(book, "gradeList")) {
                        gradeList.add(obj("id", g.getString("id"), "gradeName", g.getString("gradeName")));
                    }
                    list.add(obj("id", book.getString("id"), "textName", book.getString("textName"),
                            "wordHelperGradeNameList", gradeList));
                }
                r.put("textBookList", list);
                return r;
            }
            case "/data/getAppGradeTextBookLevel": {
                if (grade == null) {
                    return state(1);
                }
                String now = nowLevel(u, gradeId);
                JSONArray list = new JSONArray();
                for (JSONObject level : list(grade, "levelList")) {
                    String id = level.getString("id");
                    list.add(obj("id", id, "level", level.getIntValue("level"), "clearanceNum", get(u.cleared, id),
                            "userNowLevelFlag", id.equals(now) ? 1 : 0));
                }
                r.put("gradeTextBookLevelList", list);
                return r;
            }
            case "/data/user/saveUserTextBookNowLevel": {
                String levelId = str(p, "levelID");
                if (gradeId == null || !gradeId.equals(gradeOfLevel.get(levelId))) {
                    return state(1);
                }
                u.nowLevel.put(gradeId, levelId);
                return r;
            }
            case "/data/user/getUserTextBookNowLevelDetail_new": {
                if (grade == null) {
                    return state(1);
                }
                JSONObject level = levels.get(nowLevel(u, gradeId));
                r.put("gradeBookLevel", obj("id", level.getString("id"), "level", level.getIntValue("level")));
                JSONArray words = new JSONArray();
                for (JSONObject word : list(level, "wordList")) {
                    words.add(wordJson(u, word));
                }
                r.put("gradeBookLevelWordList", words);
                return r;
            }
            case "/data/user/addUserBookLevel": {
                String levelId = str(p, "bookLevelID");
                if (!levels.containsKey(levelId)) {
                    return state(1);
                }
                u.cleared.put(levelId, get(u.cleared, levelId) + 1);
                return r;
            }
            case "/data/user/addUserPracticeBookWord": {
                // a Java List's toString: [1001, 1002]
                String arr = str(p, "wordIDArr");
                if (arr == null) {
                    return state(1);
                }
                for (String id : arr.replace("[", "").replace("]", "").replace("\"", "").split(",")) {
                    if (wordIds.contains(id.trim())) {
                        u.practice.put(id.trim(), get(u.practice, id.trim()) + 1);
                    }
                }
                return r;
            }
            case "/data/review/getReviewIndexData": {
                JSONObject level = levels.get(str(p, "levelID"));
                if (level == null) {
                    return state(1);
                }
                List<JSONObject> practised = practised(u, level);
                JSONObject data = new JSONObject(true);
                data.put("reviewWordTotal", practised.size());
                for (int type = 1; type <= 3; type++) {
                    int right = 0;
                    int wrong = 0;
                    for (JSONObject word : practised) {
                        Boolean answer = u.answers.get(type + ":" + word.getString("id"));
                        if (answer != null) {
                            if (answer) {
                                right++;
                            } else {
                                wrong++;
                            }
                        }
                    }
                    data.put("reviewWordRightSum" + type, right);
                    data.put("reviewWordWrongSum" + type, wrong);
                }
                r.put("reviewIndexData", data);
                return r;
            }
            case "/data/review/getUserReviewWordList_new": {
                JSONObject level = levels.get(str(p, "levelID"));
                Integer type = integer(p, "reviewType");
                if (level == null || type == null) {
                    return state(1);
                }
                JSONArray wrongList = new JSONArray();
                JSONArray notList = new JSONArray();
                for (JSONObject word : practised(u, level)) {
                    Boolean answer = u.answers.get(type + ":" + word.getString("id"));
                    if (answer == null) {
                        notList.add(wordJson(u, word));
                    } else if (!answer) {
                        wrongList.add(wordJson(u, word));
                    }
                }
                r.put("userWrongReviewWordList", wrongList);
                r.put("userNotReviewWordList", notList);
                return r;
            }
            case "/data/review/saveUserReviewWord": {
                // JSON array strings: ["1001","1002"]
                Integer type = integer(p, "reviewType");
                if (type == null) {
                    return state(1);
                }
                for (String id : ids(p, "userWrongReviewWordIDList")) {
                    u.answers.put(type + ":" + id, false);
                }
                for (String id : ids(p, "userRightReviewWordIDList")) {
                    u.answers.put(type + ":" + id, true);
                }
                return r;
            }
            case "/data/review/userReviewWordReset": {
                JSONObject level = levels.get(str(p, "levelID"));
                Integer type = integer(p, "reviewType");
                if (level == null || type == null) {
                    return state(1);
                }
                for (JSONObject word : list(level, "wordList")) {
                    u.answers.remove(type + ":" + word.getString("id"));
                }
                return r;
            }
            default:
                return null;
        }
    }

    /**
     * name, sex, birthday, nowBookID, password, tel, file; nowBookType is not kept. A tel comes
     * with smsToken, the last code sent to it, or nothing is saved (state 1).
     */
    private JSONObject editUser(User u, Map<String, Object> p) {
        String name = str(p, "name");
        String tel = str(p, "tel");
        String gradeId = str(p, "nowBookID");
        for (User other : users) {
            if (other != u && name != null && name.equals(other.info.getString("name"))) {
                return state(2);
            }
            if (other != u && tel != null && tel.equals(other.info.getString("tel"))) {
                return state(3);
            }
        }
        if (tel != null && (smsCodes.get(tel) == null || !smsCodes.get(tel).equals(str(p, "smsToken")))) {
            return state(1);
        }
        if (gradeId != null && !grades.containsKey(gradeId)) {
            return state(1);
        }
        if (name != null) {
            u.info.put("name", name);
        }
        if (p.get("sex") != null) {
            u.info.put("sex", integer(p, "sex"));
        }
        for (String key : new String[]{"birthday", "password", "tel", "nowBookID"}) {
            if (str(p, key) != null) {
                u.info.put(key, str(p, key));
            }
        }
        if (p.get("file") instanceof byte[]) {
            String path = "/portrait/" + u.info.getString("id") + "-" + (nextFileNo++) + ".jpg";
            files.put(path, (byte[]) p.get("file"));
            u.info.put("headPortrait", path);
        }
        JSONObject r = state(0);
        r.put("user", userJson(u));
        return r;
    }

    private JSONObject loggedIn(User u, String[] newSession) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder id = new StringBuilder();
        for (byte b : bytes) {
            id.append(String.format("%02x", b));
        }
        sessions.put(id.toString(), u);
        newSession[0] = id.toString();
        JSONObject r = state(0);
        r.put("user", userJson(u));
        return r;
    }

    /** The user as the app sees it: no password; nowBookName and userPracticeWordNum computed. */
    private JSONObject userJson(User u) {
        JSONObject user = new JSONObject(true);
        for (String key : new String[]{"id", "name", "tel", "sex", "birthday", "nowBookID", "headPortrait"}) {
            user.put(key, u.info.get(key));
        }
        String gradeId = u.info.getString("nowBookID");
        user.put("nowBookName", gradeId == null ? null : gradeNames.get(gradeId));
        int learned = 0;
        for (int num : u.practice.values()) {
            if (num > 0) {
                learned++;
            }
        }
        user.put("userPracticeWordNum", learned);
        return user;
    }

    private JSONObject wordJson(User u, JSONObject word) {
        JSONObject copy = word.clone();
        copy.put("practiceNum", get(u.practice, word.getString("id")));
        return copy;
    }

    /** The level's words that the user has practised. */
    private List<JSONObject> practised(User u, JSONObject level) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject word : list(level, "wordList")) {
            if (get(u.practice, word.getString("id")) > 0) {
                result.add(word);
            }
        }
        return result;
    }

    /** The user's current level in the grade; the grade's first level until one is saved. */
    private String nowLevel(User u, String gradeId) {
        if (gradeId == null || !grades.containsKey(gradeId)) {
            return null;
        }
        String levelId = u.nowLevel.get(gradeId);
        return levelId != null ? levelId : list(grades.get(gradeId), "levelList").get(0).getString("id");
    }

    private User byTel(String tel) {
        for (User u : users) {
            if (tel != null && tel.equals(u.info.getString("tel"))) {
                return u;
            }
        }
        return null;
    }

    private User userOf(String tel) {
        User u = byTel(tel);
        if (u == null) {
            throw new IllegalArgumentException("no user with tel " + tel);
        }
        return u;
    }

    // ---- small helpers ----

    private static JSONObject state(int state) {
        JSONObject r = new JSONObject(true);
        r.put("state", state);
        return r;
    }

    private static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    private static List<JSONObject> list(JSONObject o, String key) {
        return o.getJSONArray(key).toJavaList(JSONObject.class);
    }

    private static int get(Map<String, Integer> map, String key) {
        Integer n = map.get(key);
        return n == null ? 0 : n;
    }

    private static String str(Map<String, Object> p, String key) {
        Object v = p.get(key);
        return v instanceof String ? (String) v : null;
    }

    private static Integer integer(Map<String, Object> p, String key) {
        String v = str(p, key);
        return v == null ? null : Integer.valueOf(v.trim());
    }

    private static List<String> ids(Map<String, Object> p, String key) {
        String v = str(p, key);
        return v == null || v.trim().isEmpty() ? new ArrayList<String>() : JSON.parseArray(v, String.class);
    }

    private static String sessionOf(String cookie) {
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                if (part.trim().startsWith("SESSION=")) {
                    return part.trim().substring("SESSION=".length());
                }
            }
        }
        return null;
    }

    /** k=v&k=v as the app writes it, values URL-encoded in UTF-8: split on '&', then on the first '='. */
    private static Map<String, Object> parseForm(byte[] body) throws UnsupportedEncodingException {
        Map<String, Object> p = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return p;
    }

    /**
     * MainFileService's multipart body: parts delimited by "--******", the last delimiter followed
     * by "--"; anything before the first delimiter is a preamble. Text parts (UTF-8) become
     * Strings, the file part (the one with a filename) its bytes.
     */
    private static Map<String, Object> parseMultipart(byte[] body) {
        Map<String, Object> p = new HashMap<>();
        // ISO-8859-1 maps each byte to one char, so string indexes are byte indexes
        String s = new String(body, StandardCharsets.ISO_8859_1);
        int at = s.indexOf(DELIMITER);
        while (at >= 0 && !s.startsWith("--", at + DELIMITER.length())) {
            int head = at + DELIMITER.length() + 2;
            int data = s.indexOf("\r\n\r\n", head);
            if (data < 0) {
                break;
            }
            String headers = s.substring(head, data);
            data += 4;
            int end = s.indexOf("\r\n" + DELIMITER, data);
            if (end < 0) {
                break;
            }
            String name = attribute(headers, "name");
            if (name != null) {
                byte[] value = Arrays.copyOfRange(body, data, end);
                p.put(name, attribute(headers, "filename") != null ? value : new String(value, StandardCharsets.UTF_8));
            }
            at = end + 2;
        }
        return p;
    }

    private static String attribute(String headers, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static byte[] resource(String name) throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("missing resource " + name);
        }
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** One header line without its CR LF (ISO-8859-1); null at end of stream. */
    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return c == -1 && sb.length() == 0 ? null : sb.toString();
    }
}
