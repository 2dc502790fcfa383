/*
 * Checks the vocabulary screen opened from home. Its all, not-practised and practised tabs must
 * list the right words, an empty tab must show its placeholder, and a row's play button must start
 * and then stop that word's audio. The tab helper switches pages through the tab strip and checks
 * the placeholder rule on every call. The tests compare the word lists against words practised
 * through the practise helper.
 */
package com.talneza.xiniuenglish;

import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talneza.xiniuenglish.activity.MainActivity;
import com.talneza.xiniuenglish.activity.MainVocabActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.talneza.xiniuenglish.HomeTest.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The vocabulary of the current level (MainVocabActivity). */
public class VocabTest extends AppTest {

    private MainVocabActivity openVocab() {
        MainActivity main = home();
        click(main, R.id.vocabLayout);
        return next(MainVocabActivity.class);
    }

    /** Clicks the tab with the title and returns its list, whose none layout shows only when it is empty. */
    private ListView tab(MainVocabActivity vocab, int position, int title) {
        // The tab views are the children of the tabs container's first child, so position counts
        // tabs in display order; the title check catches a different order.
        TextView tabView = (TextView) ((ViewGroup) ((ViewGroup) vocab.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(position);
        assertEquals(app.getString(title), tabView.getText().toString());
        tabView.performClick();
        // Running the main looper lets the page change and the fragment views settle before the
        // pager is read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = vocab.findViewById(R.id.viewPager);
        assertEquals(position, pager.getCurrentItem());
        View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView();
        ListView list = page.findViewById(R.id.listView);
        // The placeholder must be visible exactly when the list is empty, and gone otherwise.
        assertEquals(list.getCount() == 0 ? View.VISIBLE : View.GONE, page.findViewById(R.id.noneLayout).getVisibility());
        return list;
    }

    /** The words of the list's rows, as its adapter draws them (the screen shows only a few). */
    private List<String> words(ListView list) {
        List<String> words = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            words.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.wordText)).getText().toString());
        }
        return words;
    }

    @Test
    public void tabsListAllNewAndPractisedWordsAndARowPlaysItsAudio() {
        signUp("Vocab");
        // Practising two of the five words splits the level: the practised tab holds apple and
        // dog, and the not-practised tab holds the other three.
        practise("1001", "1004");
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created from here on is collected, as the screen's player is not
        // reachable any other way.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MainVocabActivity vocab = openVocab();
        assertEquals(Arrays.asList("banana", "cat", "egg"), words(tab(vocab, 1, R.string.activityMainVocabNo)));
        assertEquals(Arrays.asList("apple", "dog"), words(tab(vocab, 2, R.string.activityMainVocabFinish)));
        ListView all = tab(vocab, 0, R.string.activityMainVocabAll);
        assertEquals(Arrays.asList("apple", "banana", "cat", "dog", "egg"), words(all));

        String audio = Environment.getExternalStorageDirectory() + app.getString(R.string.appDirectory) + "/audio/cat.wav";
        // A one-second duration registered for cat's audio lets the shadow player prepare and play
        // it; the path must equal the one the screen plays, as checked below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Row 2 of the all tab is cat. The first click starts its audio, and a second click after
        // the looper idles must stop it.
        all.getChildAt(2).findViewById(R.id.playImg).performClick();
        waitFor(() -> players.stream().anyMatch(MediaPlayer::isPlaying));
        MediaPlayer playing = players.stream().filter(MediaPlayer::isPlaying).findFirst().get();
        assertEquals(DataSource.toDataSource(audio), shadowOf(playing).getDataSource());
        shadowOf(Looper.getMainLooper()).idle();
        all.getChildAt(2).findViewById(R.id.playImg).performClick();
        assertFalse(playing.isPlaying());
    }

    @Test
    public void anEmptyTabShowsItsNoneLayout() {
        signUp("Empty");
        MainVocabActivity vocab = openVocab();
        assertEquals(0, tab(vocab, 2, R.string.activityMainVocabFinish).getCount());
        // A new user has practised nothing, so the practised tab is empty and shows its
        // placeholder while the other tab holds all five words.
        assertEquals(5, tab(vocab, 1, R.string.activityMainVocabNo).getCount());
    }
}
