/*
 * Robolectric tests of the word-learning screen, using a new user's first level of five words. The
 * first test answers every word. It checks that the arrows refuse with hints on unanswered pages,
 * and that a "no" answer shows the word and its meaning before moving on. It then checks that
 * finishing reports each word and level 101 to the backend and updates home. The second test
 * leaves after one answer and checks that the answer still reaches the backend. It then reopens to
 * find only the four unanswered words, and checks that tapping play stores and plays that word's
 * audio file.
 */
package com.talneza.xiniuenglish;

import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.talneza.xiniuenglish.activity.MainActivity;
import com.talneza.xiniuenglish.activity.MainStartActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.talneza.xiniuenglish.HomeTest.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Learning a level's words (MainStartActivity). */
public class LearnTest extends AppTest {

    /** Clicks a view on the page that shows the word. */
    private static void onPage(MainStartActivity start, String word, int id) {
        // Idles first so the pager has created its pages. Only pages the pager currently holds as
        // children are searched.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = start.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (word.equals(((TextView) page.findViewById(R.id.wordText)).getText().toString())) {
                page.findViewById(id).performClick();
                return;
            }
        }
        fail("no page shows " + word);
    }

    private void refused(MainStartActivity start, int id, int hint) {
        click(start, id);
        assertEquals(app.getString(hint), lastToast());
    }

    @Test
    public void learningEveryWordClearsTheLevelAndHomeCountsThem() {
        String tel = signUp("Learn");
        MainActivity main = home();
        click(main, R.id.startText);
        MainStartActivity start = next(MainStartActivity.class);
        ViewPager pager = start.findViewById(R.id.viewPager);
        assertEquals(5, pager.getAdapter().getCount());
        // On the first, unanswered page both arrows are refused with their hints.
        refused(start, R.id.prevImg, R.string.activityMainStartPrevHint);
        refused(start, R.id.nextImg, R.string.activityMainStartNextHint);
        onPage(start, "apple", R.id.yesText);
        // A "no" answer opens the overlay with the word and its meaning. noNextText then moves on
        // to the third page, index 2.
        onPage(start, "banana", R.id.noText);
        assertEquals(View.VISIBLE, start.findViewById(R.id.noLayout).getVisibility());
        assertEquals("banana", text(start, R.id.noWordText));
        assertEquals("香蕉", text(start, R.id.noDescriptionText));
        click(start, R.id.noNextText);
        assertEquals(2, pager.getCurrentItem());
        // Previous then next returns to the same page.
        click(start, R.id.prevImg);
        click(start, R.id.nextImg);
        assertEquals(2, pager.getCurrentItem());
        onPage(start, "cat", R.id.yesText);
        onPage(start, "dog", R.id.yesText);
        // Next is refused again while the last word is unanswered.
        refused(start, R.id.nextImg, R.string.activityMainStartNextHint);
        onPage(start, "egg", R.id.yesText);
        // Answering the last word shows the finish layout.
        assertEquals(View.VISIBLE, start.findViewById(R.id.finishLayout).getVisibility());

        // Each of the five words must be counted once, and level 101 cleared once, for this user.
        waitFor(() -> backend.clearedCount(tel, "101") == 1 && backend.practiceNum(tel, "1005") == 1);
        for (String id : new String[]{"1001", "1002", "1003", "1004"}) {
            assertEquals(1, backend.practiceNum(tel, id));
        }
        // The home instance underneath picks up the new counts: all 5 learned.
        waitFor(() -> "5".equals(text(main, R.id.numLearnedText)) && "5".equals(text(main, R.id.leftNumText)));
    }

    @Test
    public void leavingEarlySendsTheAnswersAndOnlyNewWordsComeBackWithTheirAudio() {
        String tel = signUp("Early");
        MainActivity main = home();
        click(main, R.id.startText);
        ActivityController<MainStartActivity> start = nextController(MainStartActivity.class);
        onPage(start.get(), "apple", R.id.yesText);
        // Destroying the screen after one answer must still send that answer.
        start.pause().stop().destroy();
        waitFor(() -> backend.practiceNum(tel, "1001") == 1 && "1".equals(text(main, R.id.numLearnedText)));
        // Leaving early must not count the level as cleared.
        assertEquals(0, backend.clearedCount(tel, "101"));

        List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer created from here on. The word's player is expected to be the
        // first one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        click(main, R.id.startText);
        MainStartActivity again = next(MainStartActivity.class);
        // Only the four words not yet answered come back.
        assertEquals(4, ((ViewPager) again.findViewById(R.id.viewPager)).getAdapter().getCount());
        File audio = new File(Environment.getExternalStorageDirectory() + app.getString(R.string.appDirectory) + "/audio/banana.wav");
        // Robolectric's player needs media info registered for a source before it can prepare it:
        // here 1000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        onPage(again, "banana", R.id.playImg);
        waitFor(() -> players.get(0).isPlaying());
        // Once playback starts, the word's file exists under the app's directory on external
        // storage, and the player plays from that path.
        assertTrue(audio.exists());
        assertEquals(DataSource.toDataSource(audio.getPath()), shadowOf(players.get(0)).getDataSource());
    }
}
