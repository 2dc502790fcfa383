/*
 * Drives the login flows under Robolectric against a test backend: SMS-code login, password login,
 * the login screen's links, renewal of a session the backend has forgotten, logout, and a screen
 * rebuilt after the process was killed. Each test signs up or logs in, then checks shared
 * preferences, the ApplicationAttrs singleton and the next activity the app starts. Service
 * answers arrive asynchronously, so tests wait on conditions, and the main looper's clock is
 * advanced by hand where the code countdown is checked. The fields prefs and answer are shared by
 * the helpers, and every call to keeper clears answer.
 */
package com.talneza.xiniuenglish;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.talneza.xiniuenglish.activity.IndexActivity;
import com.talneza.xiniuenglish.activity.LoginActivity;
import com.talneza.xiniuenglish.activity.LoginPasswordActivity;
import com.talneza.xiniuenglish.activity.LoginProfileActivity;
import com.talneza.xiniuenglish.activity.MainActivity;
import com.talneza.xiniuenglish.activity.MainUserActivity;
import com.talneza.xiniuenglish.activity.WebViewActivity;
import com.talneza.xiniuenglish.service.MainFileService;
import com.talneza.xiniuenglish.util.ApplicationAttrs;
import com.talneza.xiniuenglish.util.MethodUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SMS and password login, session renewal, logout and a screen recreated after the process was killed. */
public class LoginTest extends AppTest {
    /**
     * Reads back the loginType and loginTel preferences so the tests can see what a login stored
     * or what a logout removed.
     */
    private final MethodUtil prefs = new MethodUtil();
    /**
     * Written by the handler from keeper: null means no answer yet, and "none" means the message
     * carried a null obj.
     */
    private Object answer;

    /** Sets the password as the settings screen posts it. */
    private void setPassword(String password) {
        Map<String, Object> map = new HashMap<>();
        map.put("password", password);
        // doPost is called directly with the app context, and state 0 is required, so a failed
        // edit fails here rather than at the later login.
        assertEquals(0, new MainFileService().doPost(app, "/data/user/editUser", null, map).getIntValue("state"));
    }

    /** A handler on the main looper that keeps the answer of a service call. */
    private Handler keeper() {
        // Cleared before the handler exists so an answer left by an earlier call cannot satisfy
        // the next wait for a non-null answer.
        answer = null;
        return new Handler(Looper.getMainLooper(), msg -> {
            // A null obj becomes "none" because the waiting condition could not tell a null answer
            // from no answer at all.
            answer = msg.obj == null ? "none" : msg.obj;
            return true;
        });
    }

    @Test
    public void smsLoginOpensProfileForNewUserAndHomeForNamedOne() {
        // A number the backend has no user for, so this login creates the user and must lead to
        // the profile screen, not home.
        String tel = newTel();
        smsLogin(tel);
        next(LoginProfileActivity.class);
        // An SMS login stores loginType 1 in the preferences and in ApplicationAttrs alike.
        assertEquals(1, prefs.getSharedPreferencesParamInt(app, "loginType"));
        assertEquals(tel, prefs.getSharedPreferencesParam(app, "loginTel"));
        assertEquals(1, ApplicationAttrs.getInstance().getLoginType());
        assertEquals(tel, backend.userByTel(tel).getString("tel"));

        // a known number: the code typed must be the one sent now
        String named = signUp("Tom");
        // Drops the in-memory login, so the number shown in the login screen below can only come
        // from what was stored.
        freshProcess();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(named, text(login, R.id.telEdit));
        click(login, R.id.codeText);
        // The countdown label at 60 appears only once sending succeeded, so after this wait the
        // backend holds the code read next.
        waitFor(() -> app.getString(R.string.activityLoginCodeAgain, 60).equals(text(login, R.id.codeText)));
        type(login, R.id.codeEdit, backend.lastSmsCode(named));
        click(login, R.id.btnText);
        next(MainActivity.class);
        assertEquals("Tom", ApplicationAttrs.getInstance().getUserInfo().getName());
    }

    @Test
    public void smsLoginRefusesShortNumberWrongCodeAndUntickedProtocolAndCountsDown() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Seven digits are refused before any request is made, which is why the toast is read at
        // once without waiting.
        type(login, R.id.telEdit, "1391234");
        click(login, R.id.codeText);
        assertEquals(app.getString(R.string.activityLoginTelCheck), lastToast());

        String tel = newTel();
        type(login, R.id.telEdit, tel);
        click(login, R.id.codeText);
        waitFor(() -> app.getString(R.string.activityLoginCodeAgain, 60).equals(text(login, R.id.codeText)));
        assertEquals(app.getString(R.string.activityLoginCodeOk), lastToast());
        // The code button stays unclickable for the whole countdown.
        assertFalse(login.findViewById(R.id.codeText).isClickable());
        // Advancing one second per step checks each label from 59 down to 0; the label for 60 was
        // already seen right after sending.
        for (int second = 59; second >= 0; second--) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(app.getString(R.string.activityLoginCodeAgain, second), text(login, R.id.codeText));
        }
        // One more second ends the countdown, bringing back the get-code label and making the
        // button clickable again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.activityLoginCodeGet), text(login, R.id.codeText));
        assertTrue(login.findViewById(R.id.codeText).isClickable());

        String code = backend.lastSmsCode(tel);
        // Picks a code sure to differ from the one sent: "111111" when the sent code is "000000",
        // otherwise "000000".
        type(login, R.id.codeEdit, code.equals("000000") ? "111111" : "000000");
        click(login, R.id.btnText);
        waitFor(() -> app.getString(R.string.activityLoginFailed).equals(lastToast()));
        // A rejected code must not create the user.
        assertNull(backend.userByTel(tel));

        type(login, R.id.codeEdit, code);
        // This click leaves the protocol unticked, so the login is refused locally with a toast
        // and no screen is started.
        click(login, R.id.protocolImg);
        click(login, R.id.btnText);
        assertEquals(app.getString(R.string.activityLoginProtocolCheck), lastToast());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void loginScreenClosedDuringItsRequestDoesNotCrash() {
        String tel = newTel();
        // The login request is still under way when the screen is paused, stopped and destroyed.
        smsLogin(tel).pause().stop().destroy();
        // Stops waiting at whichever comes first: the backend recording the user or a crash being
        // reported.
        waitFor(() -> backend.userByTel(tel) != null || !crashes.isEmpty());
        // The extra 300 ms lets a late callback reach the destroyed screen, so any crash it causes
        // is recorded before the check.
        waitMillis(300);
        assertEquals(Collections.emptyList(), crashes);
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void loginLinksOpenProtocolPageAndPasswordLoginWithNumber() {
        String tel = newTel();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.protocolText);
        Intent web = nextIntent();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The protocol page URL is the appWebsite string with "disclaimer" appended.
        assertEquals(app.getString(R.string.appWebsite) + "disclaimer", web.getStringExtra("url"));
        // Building the web screen from the captured intent checks that it starts with that extra.
        Robolectric.buildActivity(WebViewActivity.class, web).setup();

        type(login, R.id.telEdit, tel);
        click(login, R.id.passwordText);
        // The typed number is carried to the password screen and fills its number field.
        assertEquals(tel, text(next(LoginPasswordActivity.class), R.id.telEdit));
        assertTrue(login.isFinishing());
    }

    @Test
    public void passwordLoginRefusesEmptyAndWrongThenOpensHome() {
        String tel = signUp("Ann");
        setPassword("secret7");
        // Clears the in-memory login so the password login below starts from only the "tel" extra.
        freshProcess();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("tel", tel)).setup().get();
        click(login, R.id.passwordText);
        LoginPasswordActivity password = next(LoginPasswordActivity.class);
        // An empty password is refused locally, so the toast is read without waiting.
        click(password, R.id.btnText);
        assertEquals(app.getString(R.string.activityLoginPasswordHint), lastToast());
        type(password, R.id.passwordEdit, "wrong99");
        click(password, R.id.btnText);
        // A wrong password needs a backend round trip, hence the wait for its toast.
        waitFor(() -> app.getString(R.string.activityLoginPasswordFailed).equals(lastToast()));

        type(password, R.id.passwordEdit, "secret7");
        click(password, R.id.btnText);
        next(MainActivity.class);
        assertEquals(1, prefs.getSharedPreferencesParamInt(app, "loginType"));
        assertEquals(tel, prefs.getSharedPreferencesParam(app, "loginTel"));
        assertEquals("Ann", ApplicationAttrs.getInstance().getUserInfo().getName());
    }

    @Test
    public void forgottenSessionIsRenewedAndTheCallRepeated() {
        String tel = signUp("Ben");
        // Kept so the test can show that a new session replaced it after renewal.
        String session = ApplicationAttrs.getInstance().getSessionId();
        // The usage time that the login screen's stop sends lands first, on the old session.
        waitFor(() -> backend.totalUsageSeconds(tel) > 0);
        // From here the backend rejects the old session id.
        backend.forgetSessions();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Home only shows "5" if its request succeeded, which needs a renewed session and a
        // repeated call.
        waitFor(() -> text(main, R.id.numText).equals("5"));
        assertNotEquals(session, ApplicationAttrs.getInstance().getSessionId());

        // The second expiry is tested through post with a handler: the repeated call's JSON must
        // reach the handler with state 0 and the edit must be stored.
        backend.forgetSessions();
        new MainFileService().post(main, "/data/user/editUser", null, Collections.singletonMap("sex", 2), keeper(), 1);
        waitFor(() -> answer != null);
        assertEquals(0, ((JSONObject) answer).getIntValue("state"));
        assertEquals(2, backend.userByTel(tel).getIntValue("sex"));
    }

    @Test
    public void failedRenewalRestartsAtIndex() {
        String cid = signUp("Cid");
        waitFor(() -> backend.totalUsageSeconds(cid) > 0);
        backend.forgetSessions();
        // The logged-in user now has a number unknown to the backend, so renewing the forgotten
        // session cannot succeed.
        ApplicationAttrs.getInstance().getUserInfo().setTel(newTel());
        MainUserActivity user = Robolectric.buildActivity(MainUserActivity.class).setup().get();
        // A failed renewal starts IndexActivity, toasts, finishes the screen, clears the session
        // and sets the login type to -1.
        assertEquals(IndexActivity.class.getName(), nextIntent().getComponent().getClassName());
        waitFor(() -> app.getString(R.string.appToastFailed).equals(lastToast()));
        assertTrue(user.isFinishing());
        assertNull(ApplicationAttrs.getInstance().getSessionId());
        assertEquals(-1, ApplicationAttrs.getInstance().getLoginType());

        String tel = signUp("Dan");
        MainUserActivity settings = Robolectric.buildActivity(MainUserActivity.class).setup().get();
        Dialog loading = ShadowDialog.getLatestDialog();
        // Waiting for the loading dialog to close keeps the settings screen's own request from
        // racing with the post below.
        waitFor(() -> !loading.isShowing());
        backend.forgetSessions();
        // With login type -1 the expired session is not renewed: the handler gets a null obj, read
        // as "none", and the edit never lands, so sex stays 1.
        ApplicationAttrs.getInstance().setLoginType(-1);
        new MainFileService().post(settings, "/data/user/editUser", null, Collections.singletonMap("sex", 2), keeper(), 1);
        assertEquals(IndexActivity.class.getName(), nextIntent().getComponent().getClassName());
        waitFor(() -> answer != null);
        assertEquals("none", answer);
        assertTrue(settings.isFinishing());
        assertEquals(1, backend.userByTel(tel).getIntValue("sex"));
    }

    @Test
    public void logoutClearsLoginClosesScreensAndNextStartStopsAtLogin() {
        signUp("Eve");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> text(main, R.id.numText).equals("5"));
        MainUserActivity user = Robolectric.buildActivity(MainUserActivity.class).setup().get();
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
        // exitText opens a confirm dialog; only its confirm button logs out.
        click(user, R.id.exitText);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.confirmText).performClick();
        next(LoginActivity.class);
        // Logout stores -1 as loginType and removes loginTel.
        assertEquals(-1, prefs.getSharedPreferencesParamInt(app, "loginType"));
        assertNull(prefs.getSharedPreferencesParam(app, "loginTel"));
        // Both screens opened before logout are closed by it.
        assertTrue(main.isFinishing());
        assertTrue(user.isFinishing());
        assertNull(ApplicationAttrs.getInstance().getSessionId());

        // After a restart with no stored login, the index screen goes straight to login.
        freshProcess();
        Robolectric.buildActivity(IndexActivity.class).setup();
        next(LoginActivity.class);
    }

    @Test
    public void recreatedScreenGetsSessionUserAndLoginTypeBack() {
        signUp("Fay");
        String session = ApplicationAttrs.getInstance().getSessionId();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> text(controller.get(), R.id.numText).equals("5"));
        Bundle saved = new Bundle();
        // Saves the state as the system does before killing the process.
        controller.saveInstanceState(saved);
        freshProcess();

        // setup(saved) hands the bundle to the new screen, which must bring back user, login type
        // and session without logging in again.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        assertEquals("Fay", ApplicationAttrs.getInstance().getUserInfo().getName());
        assertEquals(1, ApplicationAttrs.getInstance().getLoginType());
        assertEquals("Fay", text(main, R.id.nickText));
        // answered with the saved session, not a new login
        waitFor(() -> text(main, R.id.numText).equals("5"));
        assertEquals(session, ApplicationAttrs.getInstance().getSessionId());
    }
}
