/*
 * Checks that the user settings screens show the signed-up user and write each change back to the
 * backend object from AppTest. The changes covered are the portrait through camera and crop, the
 * sex, birthday and textbook pickers, the nickname, phone-code verification, the password and the
 * tel. Most tests sign up with a fresh tel, build the screen directly with Robolectric and act
 * through the click and type helpers. They then poll with waitFor until the backend record or a
 * toast shows the outcome, since those results do not appear synchronously. The last tests check
 * that getMyself reloads the cached user, that pickers open at the saved values, and that an edit
 * still lands after all sessions are dropped.
 */
package com.talneza.xiniuenglish;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.DatePicker;
import android.widget.ImageView;

import com.talneza.xiniuenglish.activity.LoginPasswordActivity;
import com.talneza.xiniuenglish.activity.MainAboutActivity;
import com.talneza.xiniuenglish.activity.MainActivity;
import com.talneza.xiniuenglish.activity.MainUserActivity;
import com.talneza.xiniuenglish.activity.MainUserNickActivity;
import com.talneza.xiniuenglish.activity.MainUserPasswordActivity;
import com.talneza.xiniuenglish.activity.MainUserTelActivity;
import com.talneza.xiniuenglish.activity.MainUserVerifyActivity;
import com.talneza.xiniuenglish.service.MainFileService;
import com.talneza.xiniuenglish.model.UserInfo;
import com.talneza.xiniuenglish.service.UserService;
import com.talneza.xiniuenglish.util.ApplicationAttrs;
import com.talneza.xiniuenglish.util.MethodUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user screen and the screens it opens: nickname, phone check, password, tel; about. */
public class UserSettingsTest extends AppTest {

    /** A new SMS code for the tel, once the screen has asked for it. */
    private static String newCode(String tel, String before) {
        // Polls until the backend holds a code for the tel that differs from before, so a code
        // sent earlier is not taken for the new one; before is null for a tel that was never sent
        // a code.
        waitFor(() -> backend.lastSmsCode(tel) != null && !backend.lastSmsCode(tel).equals(before));
        return backend.lastSmsCode(tel);
    }

    @Test
    public void userScreenShowsUserAndSavesPortraitSexBirthdayTextbook() throws IOException {
        String tel = signUp("Ned");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.leftUserLayout);
        MainUserActivity user = next(MainUserActivity.class);
        // The latest dialog here is the loading one; waiting for it to close makes the field
        // checks read the fetched user, not the empty layout.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
        assertEquals("Ned", text(user, R.id.nickText));
        // The expected sex, birthday and textbook are the values signUp leaves on the account.
        assertEquals(app.getString(R.string.appMale), text(user, R.id.sexText));
        assertEquals("2012-05-06", text(user, R.id.birthText));
        assertEquals("基础英语 一年级", text(user, R.id.textbookText));
        assertEquals(tel, text(user, R.id.telText));

        // Choosing the photo option must start an image capture for a result; feeding RESULT_OK
        // back with no data moves the screen on to cropping.
        click(user, R.id.portraitLayout);
        ShadowDialog.getLatestDialog().findViewById(R.id.photoText).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(user).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        shadowOf(user).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // the crop app reads the file the camera wrote
        Uri shot = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop request must point at the very Uri the camera was given as EXTRA_OUTPUT.
        assertEquals(shot, shadowOf(user).peekNextStartedActivityForResult().intent.getData());
        ImageView portrait = user.findViewById(R.id.portraitImg);
        // The old drawable is kept so the wait below can tell the portrait image was replaced
        // after the upload reached the backend.
        Drawable before = portrait.getDrawable();
        ProfileTest.playCrop(user);
        waitFor(() -> backend.userByTel(tel).getString("headPortrait") != null);
        ProfileTest.waitForNewBitmap(portrait, before);

        click(user, R.id.sexLayout);
        Dialog sex = ShadowDialog.getLatestDialog();
        // The last sex entry is the one the backend stores as 2, and the screen later shows it as
        // the female text.
        ProfileTest.pickLast(sex, R.id.wheelView1);
        sex.findViewById(R.id.confirmText).performClick();
        waitFor(() -> backend.userByTel(tel).getIntValue("sex") == 2);

        // DatePicker months count from 0, so updateDate(2011, 2, 4) means 4 March 2011, saved as
        // 2011-03-04.
        ProfileTest.datePicker(user, R.id.birthLayout).updateDate(2011, 2, 4);
        waitFor(() -> "2011-03-04".equals(backend.userByTel(tel).getString("birthday")));

        click(user, R.id.textbookLayout);
        Dialog textbook = ShadowDialog.getLatestDialog();
        ProfileTest.pickLast(textbook, R.id.wheelView1);
        textbook.findViewById(R.id.confirmText).performClick();
        // MainActivity, told to refresh, shows the new textbook too
        waitFor(() -> "日常英语 三年级".equals(text(main, R.id.textbookText)));
        // The last textbook entry is grade id 21 on the backend.
        assertEquals("21", backend.userByTel(tel).getString("nowBookID"));
        assertEquals(app.getString(R.string.appFemale), text(user, R.id.sexText));
        assertEquals("2011-03-04", text(user, R.id.birthText));
        assertEquals("日常英语 三年级", text(user, R.id.textbookText));
    }

    @Test
    public void birthdayDialogKeepsAYearChangeAloneOpenAndSavesAMonthChange() {
        String tel = signUp("Xia");
        MainUserActivity user = Robolectric.buildActivity(MainUserActivity.class).setup().get();
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
        // This broadcast count is the baseline for showing that changing only the year saves
        // nothing.
        int saves = shadowOf(app).getBroadcastIntents().size();
        DatePicker picker = ProfileTest.datePicker(user, R.id.birthLayout);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Month index 4 is May, so only the year differs from 2012-05-06: the field shows
        // 2011-05-06 at once, the dialog stays open, and the backend keeps the old date.
        picker.updateDate(2011, 4, 6);
        // a save would reach the stand-in and come back as a broadcast well within half a second
        waitMillis(500);
        assertTrue(dialog.isShowing());
        assertEquals("2011-05-06", text(user, R.id.birthText));
        assertEquals(saves, shadowOf(app).getBroadcastIntents().size());
        assertEquals("2012-05-06", backend.userByTel(tel).getString("birthday"));
        // Month index 6 is July; a month change closes the dialog straight away and saves
        // 2011-07-06.
        picker.updateDate(2011, 6, 6);
        assertFalse(dialog.isShowing());
        waitFor(() -> "2011-07-06".equals(backend.userByTel(tel).getString("birthday")));
    }

    @Test
    public void nicknameRefusesEmptyAndTakenAndSavesFreeOne() {
        // Ola is registered first on another account so that the name is already taken when Pia
        // tries it.
        signUp("Ola");
        freshProcess();
        String tel = signUp("Pia");
        MainUserNickActivity nick = Robolectric.buildActivity(MainUserNickActivity.class).setup().get();
        // A lone space counts as empty, and the hint toast is there without waiting.
        type(nick, R.id.editText, " ");
        click(nick, R.id.otherText);
        assertEquals(app.getString(R.string.activityMainUserNickChangeHint), lastToast());
        type(nick, R.id.editText, "Ola");
        click(nick, R.id.otherText);
        // A taken name is refused only once the server has answered, so the check toast is polled
        // for.
        waitFor(() -> app.getString(R.string.activityMainUserNickChangeCheck).equals(lastToast()));
        // CJK characters and an emoji check that non-ASCII text survives the trip to the backend
        // and into ApplicationAttrs.
        type(nick, R.id.editText, "小明😀");
        click(nick, R.id.otherText);
        waitFor(nick::isFinishing);
        assertEquals("小明😀", backend.userByTel(tel).getString("name"));
        assertEquals("小明😀", ApplicationAttrs.getInstance().getUserInfo().getName());
    }

    @Test
    public void verifyPhoneOpensPasswordOrTelScreenOnlyWithTheRightCode() {
        String tel = signUp("Quin");
        MainUserActivity user = Robolectric.buildActivity(MainUserActivity.class).setup().get();
        // The same flow runs from both entries of the user screen. The password entry must lead to
        // MainUserPasswordActivity and the tel entry to MainUserTelActivity.
        for (String type : new String[]{"password", "tel"}) {
            click(user, type.equals("password") ? R.id.passwordLayout : R.id.telLayout);
            MainUserVerifyActivity verify = next(MainUserVerifyActivity.class);
            assertEquals(tel, text(verify, R.id.telEdit));
            // The previous code is remembered so that newCode waits for the one this click
            // requests.
            String before = backend.lastSmsCode(tel);
            click(verify, R.id.codeText);
            String code = newCode(tel, before);
            // Clearing earlier toasts leaves only the wrong-code failure able to satisfy the wait.
            ShadowToast.reset();
            // The wrong code is 000000, or 111111 when the real code happens to be 000000, so it
            // can never match.
            type(verify, R.id.codeEdit, code.equals("000000") ? "111111" : "000000");
            click(verify, R.id.btnText);
            waitFor(() -> app.getString(R.string.activityMainUserVerifyFailed).equals(lastToast()));
            type(verify, R.id.codeEdit, code);
            click(verify, R.id.btnText);
            Class<?> expected = type.equals("password") ? MainUserPasswordActivity.class : MainUserTelActivity.class;
            // With the right code the verify screen starts its target and finishes itself.
            assertEquals(expected.getName(), nextIntent().getComponent().getClassName());
            assertTrue(verify.isFinishing());
        }
    }

    @Test
    public void passwordRefusesShortOneAndSavedOneLogsIn() {
        String tel = signUp("Ray");
        MainUserPasswordActivity password = Robolectric.buildActivity(MainUserPasswordActivity.class).setup().get();
        // 12345 is refused at once with the length hint; secret7 is accepted and stored as typed.
        type(password, R.id.editText, "12345");
        click(password, R.id.otherText);
        assertEquals(app.getString(R.string.activityMainUserPasswordChangeHint), lastToast());
        type(password, R.id.editText, "secret7");
        click(password, R.id.otherText);
        waitFor(password::isFinishing);
        assertEquals("secret7", backend.userByTel(tel).getString("password"));

        // A fresh process then logs in with the tel and the new password, and must reach home as
        // the same user.
        freshProcess();
        LoginPasswordActivity login = Robolectric.buildActivity(LoginPasswordActivity.class).setup().get();
        type(login, R.id.telEdit, tel);
        type(login, R.id.passwordEdit, "secret7");
        click(login, R.id.btnText);
        next(MainActivity.class);
        assertEquals("Ray", ApplicationAttrs.getInstance().getUserInfo().getName());
    }

    @Test
    public void telRefusesRegisteredOneAndSavesFreeOneWithItsCode() {
        // The first account's tel is kept as the taken number, and Tim is the logged-in user whose
        // tel gets changed.
        String taken = signUp("Sia");
        freshProcess();
        signUp("Tim");
        MainUserTelActivity telScreen = Robolectric.buildActivity(MainUserTelActivity.class).setup().get();
        // Asking for a code to a registered tel is refused with the check toast.
        type(telScreen, R.id.editText, taken);
        click(telScreen, R.id.codeText);
        waitFor(() -> app.getString(R.string.activityMainUserTelChangeCheck).equals(lastToast()));

        String free = newTel();
        type(telScreen, R.id.editText, free);
        click(telScreen, R.id.codeText);
        String code = newCode(free, null);
        type(telScreen, R.id.codeEdit, code.equals("000000") ? "111111" : "000000");
        click(telScreen, R.id.otherText);
        waitFor(() -> app.getString(R.string.appSaveFailed).equals(lastToast()));
        // After the failed save, no user holds the free tel yet.
        assertNull(backend.userByTel(free));
        type(telScreen, R.id.codeEdit, code);
        click(telScreen, R.id.otherText);
        waitFor(telScreen::isFinishing);
        assertEquals("Tim", backend.userByTel(free).getString("name"));
        // On success the backend user keeps the name Tim under the new tel, and the app stores
        // that tel in shared preferences under loginTel.
        assertEquals(free, new MethodUtil().getSharedPreferencesParam(app, "loginTel"));
    }

    @Test
    public void aboutShowsVersionNameAndGetMyselfTakesTheStandInsUser() {
        MainAboutActivity about = Robolectric.buildActivity(MainAboutActivity.class).setup().get();
        // The about text is the string resource filled with the version name 1.0.
        assertEquals(app.getString(R.string.activityMainAboutName, "1.0"), text(about, R.id.nameText));

        signUp("Uma");
        // Editing through MainFileService changes the backend but not the cached user, which stays
        // Uma until getMyself reloads it.
        new MainFileService().doPost(app, "/data/user/editUser", null, Collections.<String, Object>singletonMap("name", "Uma2"));
        assertEquals("Uma", ApplicationAttrs.getInstance().getUserInfo().getName());
        new UserService().getMyself(app);
        assertEquals("Uma2", ApplicationAttrs.getInstance().getUserInfo().getName());
    }

    @Test
    public void userScreenDialogsOpenAtTheUsersSexAndGrade() {
        String tel = signUp("Vic");
        Map<String, Object> map = new HashMap<>();
        map.put("sex", 2);
        map.put("nowBookID", "22");
        // Sex 2 and grade 22 are set on the server, and the returned user is cached before the
        // screen opens, so the pickers start from those values.
        ApplicationAttrs.getInstance().setUserInfo(new MainFileService().doPost(app, "/data/user/editUser", null, map).getObject("user", UserInfo.class));
        MainUserActivity user = Robolectric.buildActivity(MainUserActivity.class).setup().get();
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
        // Each dialog is confirmed without moving its wheel. One more broadcast marks each save as
        // done, and the final backend values prove the wheels opened at 2 and 22.
        for (int id : new int[]{R.id.sexLayout, R.id.textbookLayout}) {
            int saves = shadowOf(app).getBroadcastIntents().size();
            click(user, id);
            ShadowDialog.getLatestDialog().findViewById(R.id.confirmText).performClick();
            waitFor(() -> shadowOf(app).getBroadcastIntents().size() > saves);
        }
        assertEquals(2, backend.userByTel(tel).getIntValue("sex"));
        assertEquals("22", backend.userByTel(tel).getString("nowBookID"));
    }

    @Test
    public void editUserLogsInAgainWhenTheSessionIsGone() {
        String tel = signUp("Wes");
        // Waits until a usage report has reached the backend before every session is forgotten.
        waitFor(() -> backend.totalUsageSeconds(tel) > 0);
        backend.forgetSessions();
        MainUserNickActivity nick = Robolectric.buildActivity(MainUserNickActivity.class).setup().get();
        type(nick, R.id.editText, "Wes2");
        // With no session left, the nickname save must still reach the backend.
        click(nick, R.id.otherText);
        waitFor(nick::isFinishing);
        assertEquals("Wes2", backend.userByTel(tel).getString("name"));
    }
}
