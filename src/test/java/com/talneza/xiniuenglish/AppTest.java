package com.talneza.xiniuenglish;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.talneza.xiniuenglish.activity.LoginActivity;
import com.talneza.xiniuenglish.model.UserInfo;
import com.talneza.xiniuenglish.service.MainFileService;
import com.talneza.xiniuenglish.service.MainService;
import com.talneza.xiniuenglish.util.ApplicationAttrs;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's own screens under Robolectric against the backend stand-in, which is started
 * once for all tests. Each test starts with no session, as after a fresh start of the process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static BackendServer backend;
    private static final Random random = new Random();
    protected Application app;
    /** What the app's threads threw and nothing caught: on a phone, each would end the process. */
    protected final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    public interface Condition {
        boolean holds();
    }

    @Before
    public void freshProcess() {
        app = RuntimeEnvironment.getApplication();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        if (backend == null) {
            backend = BackendServer.start(Uri.parse(app.getString(R.string.appIp)).getPort());
        }
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ApplicationAttrs attrs = ApplicationAttrs.getInstance();
        attrs.resetApp();
        attrs.setUserInfo(new UserInfo());
        shadowOf(app).clearNextStartedActivities();
    }

    /** Runs the main looper until the condition holds, as the app's threads answer; 15 s at most. */
    protected static void waitFor(Condition condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper for this many ms of real time, as the app's threads go on. */
    protected static void waitMillis(long ms) {
        long end = System.currentTimeMillis() + ms;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Waits for the next activity the app starts and returns its intent, handed on through a Parcel as the system does. */
    protected Intent nextIntent() {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** Opens the next activity the app starts, which must be of the given type. */
    protected <T extends Activity> ActivityController<T> nextController(Class<T> type) {
        Intent intent = nextIntent();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    protected <T extends Activity> T next(Class<T> type) {
        return nextController(type).get();
    }

    protected static String newTel() {
        return "139" + (10000000 + random.nextInt(90000000));
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Has the stand-in count the words as practised, as the learning screen posts them. */
    protected static void practise(String... wordIds) {
        assertEquals(0, new MainService().doPost(RuntimeEnvironment.getApplication(), "/data/user/addUserPracticeBookWord",
                Collections.singletonMap("wordIDArr", Arrays.asList(wordIds))).getIntValue("state"));
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Logs in with an SMS code through the login screen and returns the screen. */
    protected ActivityController<LoginActivity> smsLogin(String tel) {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        type(login, R.id.telEdit, tel);
        click(login, R.id.codeText);
        waitFor(() -> backend.lastSmsCode(tel) != null);
        type(login, R.id.codeEdit, backend.lastSmsCode(tel));
        click(login, R.id.btnText);
        return controller;
    }

    /**
     * A new user who has logged in by SMS and saved a profile with the first textbook's first
     * grade (as the profile screen posts it): the session and user are the app's, as after login.
     */
    protected String signUp(String name) {
        String tel = newTel();
        ActivityController<LoginActivity> login = smsLogin(tel);
        nextIntent();
        login.pause().stop().destroy();
        Map<String, Object> map = new HashMap<>();
        map.put("name", name);
        map.put("sex", 1);
        map.put("birthday", "2012-05-06");
        map.put("nowBookID", "11");
        map.put("nowBookType", 1);
        JSONObject reply = new MainFileService().doPost(app, "/data/user/editUser", null, map);
        assertEquals(0, reply.getIntValue("state"));
        ApplicationAttrs.getInstance().setUserInfo(reply.getObject("user", UserInfo.class));
        return tel;
    }
}
