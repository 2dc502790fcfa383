/*
 * Drives the app from its manifest launcher entry through Robolectric and checks against the
 * backend object supplied by AppTest what a start does. It checks that activation is reported once
 * per install and that a start without a login leads to the login screen. It checks that a saved
 * login without a name leads to the profile screen and a named one to home, and that usage seconds
 * are reported once the last screen stops. The saved-login test separates its launches with
 * freshProcess, so each launch starts from what was saved.
 */
package com.talneza.xiniuenglish;

import android.content.Intent;

import com.talneza.xiniuenglish.activity.IndexActivity;
import com.talneza.xiniuenglish.activity.LoginActivity;
import com.talneza.xiniuenglish.activity.LoginProfileActivity;
import com.talneza.xiniuenglish.activity.MainActivity;
import com.talneza.xiniuenglish.util.ApplicationAttrs;
import com.talneza.xiniuenglish.util.MethodUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** The app start: activation, the saved login, and the usage time sent on going to the background. */
public class StartTest extends AppTest {

    /** Starts the launcher activity of the manifest as a phone does. */
    private ActivityController<IndexActivity> launch() {
        // Resolving the launch intent through the package manager, instead of naming the class,
        // first proves the manifest's launcher really is IndexActivity; setup then drives it
        // through create, start and resume.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(IndexActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(IndexActivity.class, intent).setup();
    }

    @Test
    public void firstStartActivatesOnceAndWithoutLoginOpensLogin() {
        // assertSame on the class objects requires the application to be exactly ApplicationAttrs,
        // not a subclass.
        assertSame(ApplicationAttrs.class, app.getClass());
        // Counting from the value before launch keeps the check valid whatever earlier setup
        // already reported.
        int activations = backend.activationCount();
        launch();
        next(LoginActivity.class);
        assertEquals(activations + 1, backend.activationCount());
        // The report must carry the channel from resources and the same device id that shared
        // preferences hold under deviceID.
        assertEquals(app.getString(R.string.appChannel), backend.lastActivation().getString("channelCode"));
        assertEquals(new MethodUtil().getSharedPreferencesParam(app, "deviceID"), backend.lastActivation().getString("deviceCode"));

        // A second launch must not report again, so the count stays at activations + 1.
        launch();
        next(LoginActivity.class);
        assertEquals(activations + 1, backend.activationCount());
    }

    @Test
    public void startClosedDuringItsWaitOpensNothingAndDoesNotCrash() {
        // The screen is torn down at once, inside the start's delay; waiting 1.5 s outlasts that
        // delay, so a late screen start or a crash would be visible to the checks below.
        launch().pause().stop().destroy();
        // the start waits a second before it opens the login screen
        waitMillis(1500);
        assertEquals(Collections.emptyList(), crashes);
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void savedLoginOpensProfileUntilNamedThenHome() {
        String tel = newTel();
        smsLogin(tel);
        next(LoginProfileActivity.class);
        // A login whose profile has no name yet must lead back to the profile screen on the next
        // start.
        freshProcess();
        launch();
        next(LoginProfileActivity.class);

        freshProcess();
        signUp("Lily");
        freshProcess();
        launch();
        next(MainActivity.class);
        assertEquals("Lily", ApplicationAttrs.getInstance().getUserInfo().getName());
        assertEquals(1, ApplicationAttrs.getInstance().getLoginType());
    }

    @Test
    public void usageTimeReachesBackendWhenLastScreenStops() throws InterruptedException {
        String tel = newTel();
        ActivityController<LoginActivity> login = smsLogin(tel);
        ActivityController<LoginProfileActivity> profile = nextController(LoginProfileActivity.class);
        // Sleeping just over two seconds makes the foreground time at least 2 s; stopping only the
        // first screen must report nothing, because the profile screen is still in the foreground.
        Thread.sleep(2100);
        login.pause().stop();
        assertEquals(0, backend.totalUsageSeconds(tel));
        profile.pause().stop();
        // the seconds in the foreground, from the first screen's start to the last one's stop
        waitFor(() -> backend.totalUsageSeconds(tel) >= 2);
    }
}
