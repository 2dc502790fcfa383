/*
 * Robolectric tests of the home screen and the level list, each starting from a freshly signed-up
 * user whose profile picks the first textbook's first grade. The first test checks what home shows
 * for a new user and which screen or toast each control leads to. It also checks that back only
 * shows a hint, and that a refresh broadcast reloads the learned counts after two words are
 * practised. The second test checks that only the first level row is clickable until level 101 is
 * posted. Picking the second row then closes the list and home shows level 2.
 */
package com.talneza.xiniuenglish;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.talneza.xiniuenglish.activity.MainAboutActivity;
import com.talneza.xiniuenglish.activity.MainActivity;
import com.talneza.xiniuenglish.activity.MainLevelActivity;
import com.talneza.xiniuenglish.activity.MainReviewActivity;
import com.talneza.xiniuenglish.activity.MainUserActivity;
import com.talneza.xiniuenglish.activity.WebViewActivity;
import com.talneza.xiniuenglish.service.MainService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen and the level choice. */
public class HomeTest extends AppTest {

    /** Home of the user logged in, once its level has loaded. */
    static MainActivity home() {
        // numText stays empty until the level data arrives, so waiting on it means the screen has
        // loaded.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> text(main, R.id.numText).length() > 0);
        return main;
    }

    @Test
    public void homeShowsLevelAndUserOpensItsScreensAndReloadsOnRefresh() {
        signUp("Home");
        MainActivity main = home();
        // Expected values for a user who has practised nothing: level 1 with 5 words, none
        // learned.
        assertEquals(app.getString(R.string.activityMainLevel, 1), text(main, R.id.levelText));
        assertEquals("5", text(main, R.id.numText));
        assertEquals("0", text(main, R.id.numLearnedText));
        assertEquals("/5", text(main, R.id.numLearnedTotalText));
        // The nickname gets its own wait, since the counts having loaded does not show it is
        // already set.
        waitFor(() -> "Home".equals(text(main, R.id.nickText)));
        assertEquals("基础英语 一年级", text(main, R.id.textbookText));
        assertEquals("0", text(main, R.id.leftNumText));

        click(main, R.id.reviewText);
        // With nothing practised, review is refused with a toast instead of opening a screen.
        assertEquals(app.getString(R.string.activityMainReviewNone), lastToast());
        shadowOf(app).checkActivities(true);   // as on a phone with no store app: market: resolves to nothing and throws
        click(main, R.id.rateLayout);
        assertEquals(app.getString(R.string.activityMainLeftRateNone), lastToast());
        click(main, R.id.aboutLayout);
        // next fails unless the activity started is exactly the given type.
        next(MainAboutActivity.class);
        click(main, R.id.privacyLayout);
        WebViewActivity web = next(WebViewActivity.class);
        assertEquals(app.getString(R.string.activityMainLeftPrivacy), text(web, R.id.titleText));
        // The privacy page is "disclaimer" appended to appWebsite, loaded in WebViewActivity's own
        // WebView.
        assertEquals(app.getString(R.string.appWebsite) + "disclaimer", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        click(main, R.id.leftUserLayout);
        // Only the started intent is checked for these two; their screens are not built.
        assertEquals(MainUserActivity.class.getName(), nextIntent().getComponent().getClassName());
        click(main, R.id.levelText);
        assertEquals(MainLevelActivity.class.getName(), nextIntent().getComponent().getClassName());
        // Back on home is consumed, returning true, and shows the exit hint.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(app.getString(R.string.activityMainExit), lastToast());

        practise("1001", "1002");
        // The home screen's receiver is reached by the action "MainActivity" with a JSON "msg" of
        // type refresh.
        app.sendBroadcast(new Intent("MainActivity").putExtra("msg", "{\"type\":\"refresh\"}"));
        // Two practised words must show as 2 learned, 2 in leftNumText and progress 2.
        waitFor(() -> "2".equals(text(main, R.id.numLearnedText)) && "2".equals(text(main, R.id.leftNumText)));
        assertEquals(2, ((ProgressBar) main.findViewById(R.id.progressBar)).getProgress());
        click(main, R.id.reviewText);
        // Once words are practised, review opens its screen instead of the toast.
        assertEquals(MainReviewActivity.class.getName(), nextIntent().getComponent().getClassName());
    }

    @Test
    public void levelChoiceUnlocksTheNextLevelAndHomeShowsThePickedOne() {
        String tel = signUp("Level");
        MainActivity main = home();
        click(main, R.id.levelText);
        ActivityController<MainLevelActivity> level = nextController(MainLevelActivity.class);
        ListView list = level.get().findViewById(R.id.levelList);
        // Two rows are listed: the first is open, and the second has no click listener on its
        // contentLayout.
        waitFor(() -> list.getChildCount() == 2);
        assertTrue(row(list, 0).hasOnClickListeners());
        assertFalse(row(list, 1).hasOnClickListeners());
        click(level.get(), R.id.returnImg);
        // The return arrow just finishes the level list.
        assertTrue(level.get().isFinishing());

        // Posts level 101 straight to the backend under the session the app holds, then reopens
        // the list.
        assertEquals(0, new MainService().doPost(app, "/data/user/addUserBookLevel", Collections.singletonMap("bookLevelID", "101")).getIntValue("state"));
        click(main, R.id.levelText);
        MainLevelActivity again = next(MainLevelActivity.class);
        ListView list2 = again.findViewById(R.id.levelList);
        waitFor(() -> list2.getChildCount() == 2);
        assertEquals(View.VISIBLE, list2.getChildAt(0).findViewById(R.id.statusImg).getVisibility());
        assertEquals(View.INVISIBLE, list2.getChildAt(1).findViewById(R.id.statusImg).getVisibility());
        row(list2, 1).performClick();
        waitFor(again::isFinishing);
        // Picking row 2 records 102 as the current level and closes the list. The home instance
        // already open then updates to level 2 without being rebuilt.
        assertEquals("102", backend.currentLevelId(tel));
        waitFor(() -> app.getString(R.string.activityMainLevel, 2).equals(text(main, R.id.levelText)));
    }

    private static View row(ListView list, int position) {
        // The click listener sits on contentLayout, not on the row's root view.
        return list.getChildAt(position).findViewById(R.id.contentLayout);
    }
}
