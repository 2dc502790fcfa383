/*
 * Tests the review hub of level "101" and its listen, spell and meaning screens against a test
 * backend. The hub is reached from home once words are practised; open stops the hub as the system
 * would, and back restarts it so the rows can show new counts. Answers are typed and submitted
 * with the keyboard's done key, or chosen among four options on the meaning screen; results are
 * read from the finish layout and from the backend's stored answers per user, review type and word
 * id. In the backend calls, type 1 is listen, 2 spell and 3 meaning.
 */
package com.talneza.xiniuenglish;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.talneza.xiniuenglish.activity.MainActivity;
import com.talneza.xiniuenglish.activity.MainReviewActivity;
import com.talneza.xiniuenglish.activity.MainReviewListenActivity;
import com.talneza.xiniuenglish.activity.MainReviewMeanActivity;
import com.talneza.xiniuenglish.activity.MainReviewSpellActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The review jobs of level "101" (apple banana cat dog egg): the hub, listen, spell and meaning. */
public class ReviewTest extends AppTest {
    /**
     * The text expected in a row with no answers yet; before any review all three rows must equal
     * it.
     */
    private static final String NOT_STARTED = "未开始 正确0 错误0";

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** A review row of the hub: done count, right count, wrong count. */
    private static String row(Activity hub, int total, int right, int wrong) {
        // Joins the three counters with single spaces, so a row compares as one string like
        // NOT_STARTED.
        return text(hub, total) + " " + text(hub, right) + " " + text(hub, wrong);
    }

    private static String rows(Activity hub) {
        // Rows are joined with " | " in listen, spell, meaning order; assertRows builds its
        // expected string the same way.
        return row(hub, R.id.listenTotalText, R.id.listenRightText, R.id.listenWrongText) + " | "
                + row(hub, R.id.spellTotalText, R.id.spellRightText, R.id.spellWrongText) + " | "
                + row(hub, R.id.meanTotalText, R.id.meanRightText, R.id.meanWrongText);
    }

    /** Waits until the hub shows these rows (listen | spell | meaning). */
    private static void assertRows(Activity hub, String listen, String spell, String mean) {
        String expected = listen + " | " + spell + " | " + mean;
        // If the wait gives up, assertEquals reports expected and actual rows instead of a bare
        // timeout.
        try {
            waitFor(() -> rows(hub).equals(expected));
        } catch (AssertionError e) {
            assertEquals(expected, rows(hub));
        }
    }

    /** Opens home and, from it, the review hub, which has shown its counts. */
    private ActivityController<MainReviewActivity> hub() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Home has to show its count before reviewText is clicked.
        waitFor(() -> text(home, R.id.numText).length() > 0);
        click(home, R.id.reviewText);
        ActivityController<MainReviewActivity> hub = nextController(MainReviewActivity.class);
        // meanWrongText is the last counter of the hub; once it has text the counts are in.
        waitFor(() -> text(hub.get(), R.id.meanWrongText).length() > 0);
        return hub;
    }

    /** Opens a review screen from the hub, which goes to the background meanwhile. */
    private <T extends Activity> T open(ActivityController<MainReviewActivity> hub, int id, Class<T> type) {
        click(hub.get(), id);
        T screen = next(type);
        // Pausing and stopping the hub puts it in the background, so back can restart and resume
        // it afterwards.
        hub.pause().stop();
        return screen;
    }

    /** Closes a review screen by its return button and brings the hub back. */
    private static void back(Activity screen, int returnId, ActivityController<MainReviewActivity> hub) {
        click(screen, returnId);
        assertTrue(screen.isFinishing());
        hub.restart().resume();
    }

    /** Types an answer and presses the keyboard's done key. */
    private static void answer(Activity screen, String text) {
        type(screen, R.id.editText, text);
        ((EditText) screen.findViewById(R.id.editText)).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static void waitForPage(Activity screen, String page) {
        // A page is ready when otherText shows "n/total" and the answer field is enabled again
        // after the previous answer.
        waitFor(() -> text(screen, R.id.otherText).equals(page) && screen.findViewById(R.id.editText).isEnabled());
    }

    private static List<String> finishWords(Activity screen) {
        ListView list = screen.findViewById(R.id.finishContentList);
        List<String> words = new ArrayList<>();
        // The finish list's words are read from its adapter, whose items are strings.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            words.add((String) list.getAdapter().getItem(i));
        }
        return words;
    }

    @Test
    public void hubOpensFromHomeOnceWordsArePractisedAndShowsEachReviewNotStarted() {
        signUp("Hub");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> text(home, R.id.numText).length() > 0);
        click(home, R.id.reviewText);
        // With nothing practised the review button only toasts and starts no screen.
        assertEquals(app.getString(R.string.activityMainReviewNone), lastToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        practise("1001", "1002");
        assertRows(hub().get(), NOT_STARTED, NOT_STARTED, NOT_STARTED);
    }

    @Test
    public void listenTakesWrongWordsFirstSavesAndRetriesAndHubCountsTheLatestAnswers() {
        String tel = signUp("Listen");
        practise("1002", "1003");
        // each page plays its word's audio, fetched into the app's folder
        String audio = Environment.getExternalStorageDirectory() + app.getString(R.string.appDirectory) + "/audio/";
        for (String word : new String[]{"apple", "banana", "cat"}) {
            // Gives each word's audio a 500 ms duration with no preparation delay, so the shadow
            // media player can play the fetched files.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio + word + ".wav"), new ShadowMediaPlayer.MediaInfo(500, 0));
        }
        ActivityController<MainReviewActivity> hub = hub();
        MainReviewListenActivity listen = open(hub, R.id.listenLayout, MainReviewListenActivity.class);
        // Two practised words give two pages: banana, then cat.
        waitForPage(listen, "1/2");
        assertEquals("banana", text(listen, R.id.wordText));
        // Answering only after the audio file exists keeps the download from racing with the
        // answer.
        waitFor(() -> new File(audio + "banana.wav").exists());
        answer(listen, "banana");
        // A right answer shows the status mark and keeps the answer hidden; the wrong "cap" below
        // reveals it with the word "cat".
        assertEquals(View.VISIBLE, visibility(listen, R.id.statusImg));
        assertEquals(View.INVISIBLE, visibility(listen, R.id.answerLayout));
        click(listen, R.id.nextText);
        waitForPage(listen, "2/2");
        answer(listen, "cap");
        assertEquals(View.VISIBLE, visibility(listen, R.id.answerLayout));
        assertEquals("cat", text(listen, R.id.wordText));
        click(listen, R.id.nextText);
        // while the results are saved, the play button still plays the last word
        click(listen, R.id.playImg);
        waitFor(() -> visibility(listen, R.id.finishLayout) == View.VISIBLE);
        assertEquals(View.VISIBLE, visibility(listen, R.id.finishContentWrongLayout));
        assertEquals("答错1个单词", text(listen, R.id.finishContentListText));
        assertEquals(Arrays.asList("cat"), finishWords(listen));
        // The backend keeps true for a right answer and false for a wrong one.
        assertEquals(Boolean.TRUE, backend.reviewAnswer(tel, 1, "1002"));
        assertEquals(Boolean.FALSE, backend.reviewAnswer(tel, 1, "1003"));

        // the retry fetches again: the wrong word first, then a word practised since
        practise("1001");
        click(listen, R.id.finishBtnText);
        waitForPage(listen, "1/2");
        assertEquals("cat", text(listen, R.id.wordText));
        answer(listen, "cat");
        click(listen, R.id.nextText);
        waitForPage(listen, "2/2");
        assertEquals("apple", text(listen, R.id.wordText));
        answer(listen, "apple");
        click(listen, R.id.nextText);
        waitFor(() -> visibility(listen, R.id.finishLayout) == View.VISIBLE);
        assertEquals(View.VISIBLE, visibility(listen, R.id.finishContentRightLayout));
        // With no wrong words left, the retry button is gone.
        assertEquals(View.GONE, visibility(listen, R.id.finishBtnText));

        back(listen, R.id.finishReturnImg, hub);
        // Counts keep each word's latest answer: cat's earlier wrong answer was replaced, so
        // apple, banana and cat give 3/3 with 3 right.
        assertRows(hub.get(), "已完成3/3 正确3 错误0", NOT_STARTED, NOT_STARTED);
    }

    @Test
    public void spellSavesThenWithNoWordLeftOffersResetAfterWhichTheWordsComeAgain() {
        String tel = signUp("Spell");
        practise("1004");
        ActivityController<MainReviewActivity> hub = hub();
        MainReviewSpellActivity spell = open(hub, R.id.spellLayout, MainReviewSpellActivity.class);
        waitForPage(spell, "1/1");
        answer(spell, "dog");
        click(spell, R.id.nextText);
        waitFor(() -> visibility(spell, R.id.finishLayout) == View.VISIBLE);
        assertEquals(View.VISIBLE, visibility(spell, R.id.finishContentRightLayout));
        // Stored as a right spelling answer for word 1004.
        assertEquals(Boolean.TRUE, backend.reviewAnswer(tel, 2, "1004"));
        back(spell, R.id.finishReturnImg, hub);
        assertRows(hub.get(), NOT_STARTED, "已完成1/1 正确1 错误0", NOT_STARTED);

        // Reopening spell with every word already answered brings up an alert dialog instead of a
        // page.
        MainReviewSpellActivity again = open(hub, R.id.spellLayout, MainReviewSpellActivity.class);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.activityMainReviewNoneTitle), ((TextView) dialog.findViewById(R.id.titleText)).getText().toString());
        // Cancel leads to a reset here: dog comes back as the only page and its stored answer is
        // gone.
        dialog.findViewById(R.id.cancelText).performClick();
        waitForPage(again, "1/1");
        assertEquals("dog", text(again, R.id.wordText));
        assertNull(backend.reviewAnswer(tel, 2, "1004"));
    }

    @Test
    public void meaningOffersFourDescriptionsConfirmsOnlyAChoiceAndSavesTheResults() {
        String tel = signUp("Mean");
        practise("1001", "1002", "1003", "1004");
        // Maps each shown word to its id so options can be matched through their tags.
        Map<String, String> ids = new HashMap<>();
        ids.put("apple", "1001");
        ids.put("banana", "1002");
        ids.put("cat", "1003");
        ids.put("dog", "1004");
        ActivityController<MainReviewActivity> hub = hub();
        MainReviewMeanActivity mean = open(hub, R.id.meanLayout, MainReviewMeanActivity.class);
        String confirm = app.getString(R.string.activityMainReviewTypeMeanConfirm);
        String wrongWord = null;
        // One page per practised word, four in all.
        for (int page = 1; page <= 4; page++) {
            String number = page + "/4";
            // The page is ready when its number shows and the button is back to the confirm label.
            waitFor(() -> text(mean, R.id.otherText).equals(number) && text(mean, R.id.nextText).equals(confirm));
            String id = ids.get(text(mean, R.id.wordText));
            LinearLayout options = mean.findViewById(R.id.answerLayout);
            assertEquals(4, options.getChildCount());
            Set<String> descriptions = new HashSet<>();
            View own = null;
            View other = null;
            for (int i = 0; i < 4; i++) {
                View option = options.getChildAt(i);
                descriptions.add(((TextView) option.findViewById(R.id.descriptionText)).getText().toString());
                // Each option's tag is a JSONObject whose id names the word the description
                // belongs to.
                if (id.equals(((JSONObject) option.getTag()).getString("id"))) {
                    own = option;
                } else {
                    other = option;
                }
            }
            // Blank descriptions are dropped, so they cannot help make up the four distinct ones
            // required.
            descriptions.remove("");
            assertEquals(4, descriptions.size());
            // Confirming before a choice is made does nothing: the label stays and no mark
            // appears.
            click(mean, R.id.nextText);
            assertEquals(confirm, text(mean, R.id.nextText));
            assertEquals(View.GONE, own.findViewById(R.id.statusImg).getVisibility());

            // the second word is answered wrong: both the choice and the right option are marked
            View choice = page == 2 ? other : own;
            choice.performClick();
            click(mean, R.id.nextText);
            assertEquals(app.getString(R.string.activityMainReviewTypeMeanNext), text(mean, R.id.nextText));
            assertEquals(View.VISIBLE, own.findViewById(R.id.statusImg).getVisibility());
            assertEquals(View.VISIBLE, choice.findViewById(R.id.statusImg).getVisibility());
            if (page == 2) {
                wrongWord = text(mean, R.id.wordText);
            }
            // The second click moves on to the next page.
            click(mean, R.id.nextText);
        }
        waitFor(() -> visibility(mean, R.id.finishLayout) == View.VISIBLE);
        // Only the word answered wrong on page 2 is listed, and the retry button is offered.
        assertEquals(Arrays.asList(wrongWord), finishWords(mean));
        assertEquals(View.VISIBLE, visibility(mean, R.id.finishBtnText));
        assertEquals(Boolean.FALSE, backend.reviewAnswer(tel, 3, ids.get(wrongWord)));
        back(mean, R.id.finishReturnImg, hub);
        // Four answers, one wrong: 4/4 with 3 right and 1 wrong.
        assertRows(hub.get(), NOT_STARTED, NOT_STARTED, "已完成4/4 正确3 错误1");
    }

    @Test
    public void typedAnswerIsTakenUnlessBlankAndCheckedAfterNormalising() {
        String tel = signUp("Typed");
        practise("1001", "1002", "1004");
        ActivityController<MainReviewActivity> hub = hub();
        MainReviewSpellActivity spell = open(hub, R.id.spellLayout, MainReviewSpellActivity.class);
        waitForPage(spell, "1/3");
        // A blank answer is not taken: the field stays enabled and next does not leave page 1.
        answer(spell, "   ");
        assertTrue(spell.findViewById(R.id.editText).isEnabled());
        click(spell, R.id.nextText);
        assertEquals("1/3", text(spell, R.id.otherText));

        // the first letter's case does not count for a lower-case word, dots are dropped
        String[] answers = {"Apple", "ban.ana.", "."};
        for (int i = 0; i < answers.length; i++) {
            waitForPage(spell, (i + 1) + "/3");
            // "." for dog is still taken, disabling the field, but it is judged wrong, as the
            // finish list shows.
            answer(spell, answers[i]);
            assertFalse(spell.findViewById(R.id.editText).isEnabled());
            click(spell, R.id.nextText);
        }
        waitFor(() -> visibility(spell, R.id.finishLayout) == View.VISIBLE);
        assertEquals(Arrays.asList("dog"), finishWords(spell));
        // "Apple" and "ban.ana." are stored as right answers after normalising.
        assertEquals(Boolean.TRUE, backend.reviewAnswer(tel, 2, "1001"));
        assertEquals(Boolean.TRUE, backend.reviewAnswer(tel, 2, "1002"));
        assertEquals(Boolean.FALSE, backend.reviewAnswer(tel, 2, "1004"));
    }

    @Test
    public void hubRefusesMeaningUnderFourWordsAndClosesWhenItsCountsFail() {
        signUp("Few");
        practise("1001");
        ArrayList<Map<String, Object>> words = new ArrayList<>();
        for (String id : new String[]{"1001", "1002", "1003"}) {
            Map<String, Object> word = new HashMap<>();
            word.put("id", id);
            words.add(word);
        }
        // Only three word ids reach the hub through the extra, one short of what meaning needs.
        Intent intent = new Intent(app, MainReviewActivity.class).putExtra("bookLevelID", "101")
                .putExtra("gradeBookLevelWordList", words);
        MainReviewActivity hub = Robolectric.buildActivity(MainReviewActivity.class, intent).setup().get();
        waitFor(() -> text(hub, R.id.meanWrongText).length() > 0);
        click(hub, R.id.meanLayout);
        // The hub refuses meaning with a toast and starts nothing.
        assertEquals(app.getString(R.string.activityMainReviewTypeMeanNoEnough), lastToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // putExtra changes the same intent, replacing the level with "999"; the counts request
        // fails, so the hub toasts and finishes.
        MainReviewActivity failed = Robolectric.buildActivity(MainReviewActivity.class, intent.putExtra("bookLevelID", "999")).setup().get();
        waitFor(failed::isFinishing);
        assertEquals(app.getString(R.string.appToastFailed), lastToast());
    }
}
