/*
 * Command-line entry that starts the local backend server on its fixed port, runs this class's
 * single Robolectric test through JUnit and prints each failure's trace. It then stops the backend
 * and exits with 1 on any failure, otherwise 0. The test starts the manifest application, grants
 * storage permission and launches the launcher activity. It then follows each activity the app
 * starts in turn, printing every screen reached, until none appears before the deadline.
 */
package com.talneza.xiniuenglish;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: the backend stand-in, then the app as a phone starts it (the
 * manifest's application, then its launcher activity, with the storage permission granted) under
 * Robolectric, printing each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        BackendServer backend = BackendServer.start(BackendServer.PORT);
        int status = 0;
        for (Failure failure : JUnitCore.runClasses(AppStart.class).getFailures()) {
            System.out.println(failure.getTrace());
            status = 1;
        }
        backend.stop();
        System.exit(status);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // One 15 s deadline covers the whole walk, not each screen, so a long chain of screens
        // shares it.
        long end = System.currentTimeMillis() + 15000;
        while (intent != null) {
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildActivity(screen, intent).setup();
            System.out.println("screen reached: " + screen.getSimpleName());
            intent = null;
            while (intent == null && System.currentTimeMillis() < end) {
                // Idling the main looper runs what the app has posted, so it can start the next
                // activity. The 10 ms sleep gives other threads time to post.
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(app).getNextStartedActivity();
                Thread.sleep(10);
            }
        }
    }
}
