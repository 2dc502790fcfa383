/*
 * Tests the profile form a new user sees after the first SMS login: each missing field is refused
 * with its own toast, then nickname, birthday, textbook, sex and an album portrait cropped into a
 * file are saved and home opens. The static helpers act as a user would: dragging a wheel, opening
 * the date dialog, answering the crop request with a written PNG, and waiting for the portrait
 * view to change. Order matters in the test: the loading dialog must close before the textbook
 * wheels are used, and the started-activity queue is cleared before saving so only the save's
 * intent is read.
 */
package com.talneza.xiniuenglish;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.talneza.xiniuenglish.activity.LoginProfileActivity;
import com.talneza.xiniuenglish.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first profile after the first login. */
public class ProfileTest extends AppTest {

    /** Drags a wheel up past its end, as a finger does, so it settles on its last item. */
    static void pickLast(Dialog dialog, int wheelId) {
        // Both wheels are touched at the same x, so the gesture is purely vertical.
        View wheel = dialog.findViewById(wheelId);
        assertEquals(View.VISIBLE, wheel.getVisibility());
        long t = SystemClock.uptimeMillis();
        // Down at y 400, a move to y 0 after 500 ms and up after 1000 ms: a 400-pixel upward drag.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 400, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 10, 0, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 10, 0, 0));
    }

    /** The date dialog the screen opened on a click of the given view. */
    static DatePicker datePicker(Activity activity, int id) {
        click(activity, id);
        // The picker is looked up in the latest dialog, so the click must have opened one.
        return ShadowDialog.getLatestDialog().findViewById(R.id.datePicker);
    }

    /** Plays the crop app: writes a square PNG where the crop request says and returns OK. */
    static void playCrop(Activity activity) throws IOException {
        // Consumes the next activity started for result, which must be the crop request.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The output is a file Uri, so its path is written to directly.
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream file = new FileOutputStream(out.getPath())) {
            // A 150 by 150 ARGB bitmap compressed to PNG at quality 100.
            Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        // The result intent is empty; the screen must read the image from the output path it
        // chose.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
    }

    /** Waits for Glide to put a new bitmap into the view. */
    static void waitForNewBitmap(ImageView image, Drawable before) {
        // Comparing with the drawable from before the crop keeps the old portrait from satisfying
        // the wait.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable && image.getDrawable() != before);
    }

    @Test
    public void profileRefusesEachMissingFieldThenSavesAllWithAlbumPortraitAndOpensHome() throws IOException {
        // a textbook list that fails (here: no session yet) is told, not a crash
        Robolectric.buildActivity(LoginProfileActivity.class).setup();
        waitFor(() -> app.getString(R.string.appToastFailed).equals(lastToast()));

        // Now a real login, so the profile screen opened by it has a session.
        String tel = newTel();
        smsLogin(tel);
        LoginProfileActivity profile = next(LoginProfileActivity.class);
        Dialog loading = ShadowDialog.getLatestDialog();
        // The textbook list must be loaded before the selector is opened, so the loading dialog
        // has to close first.
        waitFor(() -> !loading.isShowing());

        // Each save with one more field missing shows that field's toast, in the order nickname,
        // birthday, textbook.
        click(profile, R.id.btnText);
        assertEquals(app.getString(R.string.activityLoginProfileNick), lastToast());
        type(profile, R.id.nickEdit, "Mia");
        click(profile, R.id.btnText);
        assertEquals(app.getString(R.string.activityLoginProfileBirthHint), lastToast());
        // Months are zero-based, so (2012, 4, 6) is saved as "2012-05-06"; setting the date also
        // closes the dialog.
        datePicker(profile, R.id.birthText).updateDate(2012, 4, 6);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        click(profile, R.id.btnText);
        assertEquals(app.getString(R.string.activityLoginProfileTextbookHint), lastToast());

        // the second textbook, then its second grade, on the wheels filled from the stand-in
        click(profile, R.id.textbookText);
        Dialog selector = ShadowDialog.getLatestDialog();
        pickLast(selector, R.id.wheelView1);
        pickLast(selector, R.id.wheelView2);
        selector.findViewById(R.id.confirmText).performClick();
        assertEquals("日常英语 四年级", ((TextView) profile.findViewById(R.id.textbookText)).getText().toString());
        // Choosing female is saved as sex 2.
        click(profile, R.id.femaleText);

        click(profile, R.id.portraitImg);
        ShadowDialog.getLatestDialog().findViewById(R.id.albumText).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        // The album choice asks for an image with ACTION_PICK.
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // A picked image makes the screen start the crop on that same Uri, checked with peek so
        // playCrop can still consume the request.
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, shadowOf(profile).peekNextStartedActivityForResult().intent.getData());
        ImageView portrait = profile.findViewById(R.id.portraitImg);
        Drawable before = portrait.getDrawable();
        playCrop(profile);
        waitForNewBitmap(portrait, before);

        // Empties the queue so nextIntent below returns the intent started by saving.
        shadowOf(app).clearNextStartedActivities();
        click(profile, R.id.btnText);
        assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());
        JSONObject user = backend.userByTel(tel);
        assertEquals("Mia", user.getString("name"));
        assertEquals(2, user.getIntValue("sex"));
        assertEquals("2012-05-06", user.getString("birthday"));
        // The last item on both wheels gives book id "22".
        assertEquals("22", user.getString("nowBookID"));
        // Only presence is checked for the portrait.
        assertNotNull(user.getString("headPortrait"));
        assertTrue(profile.isFinishing());
    }
}
