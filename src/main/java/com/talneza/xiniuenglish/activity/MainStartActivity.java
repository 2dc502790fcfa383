/*
 * Runs a word-practice session. It takes the word list passed in the intent, keeps only words with
 * no practice count, and shows one pager page per word, which the learner answers with yes or no.
 * A "no" slides in an overlay with the word's description, phonetic, sentence and translation. The
 * shared index selects the current word for both page and overlay, and changePage redraws both
 * from it. wordIDArr collects answered IDs and drives the progress display and the next arrow.
 * Past the last word the finish screen appears and answered IDs are posted, with replies turned
 * into a refresh broadcast.
 */
package com.talneza.xiniuenglish.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.githang.statusbar.StatusBarCompat;
import com.talneza.xiniuenglish.R;
import com.talneza.xiniuenglish.adapter.ViewPagerAdapter;
import com.talneza.xiniuenglish.fragment.MainStartItemFragment;
import com.talneza.xiniuenglish.service.MainService;
import com.talneza.xiniuenglish.util.MusicPlayer;
import com.talneza.xiniuenglish.weidget.RoundProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("SdCardPath")
public class MainStartActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set to this activity in onCreate and used for views, toasts, audio and service calls; nulled
     * in onDestroy.
     */
    private Context context;

    private ViewPager viewPager;
    /**
     * Pages in the same order as wordNoList, so position i of one always matches entry i of the
     * other.
     */
    private List<View> viewList = new ArrayList<>();

    private ImageView prevImg;
    private ImageView nextImg;

    private TextView progressText;
    private RoundProgressBar progressBar;

    /**
     * Overlay shown after a "no" answer; its no* children mirror the current word and are filled
     * by changePage alongside the page.
     */
    private RelativeLayout noLayout;
    private TextView noWordText;
    private TextView noPhoneticText;
    private TextView noDescriptionText;
    private LinearLayout noSentenceLayout;
    private TextView noSentenceText;
    private TextView noTranslateText;
    private ImageView noPlayImg;

    /**
     * Made visible once index passes the last word; nothing here hides it again.
     */
    private RelativeLayout finishLayout;

    /**
     * One player serves both word audio and the finish sound; its completion listener resets the
     * play icons.
     */
    private MusicPlayer musicPlayer = new MusicPlayer();

    /**
     * Bound to the looper given in onCreate. On a message tagged whatRefresh it broadcasts an
     * intent with action "MainActivity" whose "msg" extra is the JSON text {"type":"refresh"};
     * other codes are ignored.
     */
    private class MyHandler extends Handler {
        private MyHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == whatRefresh) {
                final JSONObject resData = new JSONObject();
                resData.put("type", "refresh");

                Intent resIntent = new Intent("MainActivity");
                resIntent.putExtra("msg", JSON.toJSONString(resData));
                sendBroadcast(resIntent);
            }
        }
    }

    /**
     * Passed with myHandler to each MainService.post call and matched in handleMessage.
     */
    private final int whatRefresh = 1;
    private MyHandler myHandler;

    /**
     * Position of the current word in wordNoList and viewList; starts at 0 and equals
     * wordNoList.size() once the session is finished, which is why lookups by index are
     * bounds-checked.
     */
    private int index;

    /**
     * Unpractised words picked in onCreate; each map is read for keys such as id, word, phonetic,
     * description, sentenceList and audioPath.
     */
    private ArrayList<HashMap<String, Object>> wordNoList = new ArrayList<>();
    /**
     * IDs of words answered in this session, kept without duplicates, so its size is the count
     * done. Replaced after posting at the finish screen and posted in onDestroy if not empty.
     */
    private List<String> wordIDArr = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_start);

        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this, R.color.mainColorBg));

        context = this;
        // Looper.myLooper() here is the UI thread's looper, so handleMessage runs on that thread.
        myHandler = new MyHandler(Looper.myLooper());

        // Only words that have not been practised yet get a page
        @SuppressWarnings("unchecked")
        ArrayList<HashMap<String, Object>> gradeBookLevelWordList = (ArrayList<HashMap<String, Object>>) getIntent().getSerializableExtra("gradeBookLevelWordList");
        // A missing extra leaves both lists empty, and changePage then shows the finish screen
        // straight away.
        if (gradeBookLevelWordList != null) {
            for(int i = 0; i < gradeBookLevelWordList.size(); i += 1) {
                Integer practiceNum = (Integer) gradeBookLevelWordList.get(i).get("practiceNum");

                // A missing or zero practiceNum both count as unpractised; the null test must come
                // first to avoid unboxing null. Example: counts null, 0 and 3 give two pages.
                if (practiceNum == null || practiceNum == 0) {
                    wordNoList.add(gradeBookLevelWordList.get(i));

                    View view = new MainStartItemFragment(context);
                    viewList.add(view);
                }
            }
        }

        viewPager = findViewById(R.id.viewPager);
        PagerAdapter pagerAdapter = new ViewPagerAdapter(viewList);
        viewPager.setAdapter(pagerAdapter);

        ImageView returnImg = findViewById(R.id.returnImg);
        prevImg = findViewById(R.id.prevImg);
        nextImg = findViewById(R.id.nextImg);
        progressBar = findViewById(R.id.progressBar);
        progressText = findViewById(R.id.progressText);

        returnImg.setOnClickListener(this);
        prevImg.setOnClickListener(this);
        nextImg.setOnClickListener(this);

        ImageView noReturnImg = findViewById(R.id.noReturnImg);
        TextView noNextText = findViewById(R.id.noNextText);
        noLayout = findViewById(R.id.noLayout);
        noWordText = findViewById(R.id.noWordText);
        noPhoneticText = findViewById(R.id.noPhoneticText);
        noPlayImg = findViewById(R.id.noPlayImg);
        noDescriptionText = findViewById(R.id.noDescriptionText);
        noSentenceLayout = findViewById(R.id.noSentenceLayout);
        noSentenceText = findViewById(R.id.noSentenceText);
        noTranslateText = findViewById(R.id.noTranslateText);

        noReturnImg.setOnClickListener(this);
        noPlayImg.setOnClickListener(this);
        noNextText.setOnClickListener(this);

        finishLayout = findViewById(R.id.finishLayout);
        ImageView finishReturnImg = findViewById(R.id.finishReturnImg);
        View finishReviewView = findViewById(R.id.finishReviewView);

        finishReturnImg.setOnClickListener(this);
        finishReviewView.setOnClickListener(this);

        // Resets the current page's icon and the overlay's icon to the still image when audio
        // ends; the bounds check covers index equal to the list size after the last word.
        musicPlayer.getMediaPlayer().setOnCompletionListener(
                new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        if (index > -1 && index < viewList.size()) {
                            View view = viewList.get(index);
                            ImageView playImg = view.findViewById(R.id.playImg);
                            playImg.setImageResource(R.drawable.activity_main_start_play_0);
                        }

                        noPlayImg.setImageResource(R.drawable.activity_main_start_play_0);
                    }
                }
        );

        // First render uses isUpdate false, so opening the screen never posts progress or plays
        // the finish sound.
        changePage(false);
    }

    @SuppressLint("SetTextI18n")
    private void changePage(boolean isUpdate) {
        pausePlay();

        // With 5 words, index 5 lands here; an empty list lands here with index 0.
        if (index > wordNoList.size() - 1) {
            StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this, R.color.mainColorFinishBg));

            finishLayout.setVisibility(View.VISIBLE);

            if (isUpdate) {
                // newBookLevel
                String bookLevelID = getIntent().getStringExtra("bookLevelID");
                if (bookLevelID != null) {
                    Map<String, Object> paramsData = new HashMap<>();
                    paramsData.put("bookLevelID", bookLevelID);

                    MainService mainService = new MainService();
                    mainService.post(context, "/data/user/addUserBookLevel", paramsData, myHandler, whatRefresh);
                }

                // wordNo
                if (wordIDArr.size() > 0) {
                    Map<String, Object> paramsData = new HashMap<>();
                    paramsData.put("wordIDArr", wordIDArr);

                    MainService mainService = new MainService();
                    mainService.post(context, "/data/user/addUserPracticeBookWord", paramsData, myHandler, whatRefresh);

                    // Replacing the list after posting keeps onDestroy, which posts any non-empty
                    // wordIDArr, from sending these IDs a second time.
                    wordIDArr = new ArrayList<>();
                }

                // playFinish
                musicPlayer.playRawAudio(context, R.raw.base_finish);
            }

            return;
        }

        // Moving on from a "no" answer slides the overlay away before the next word is drawn.
        if (noLayout.isShown()) {
            hideNoLayout();
        }

        viewPager.setCurrentItem(index);

        if (index == 0) {
            prevImg.setImageResource(R.drawable.activity_main_start_prev);
        } else {
            prevImg.setImageResource(R.drawable.activity_main_start_prev_hit);
        }

        String thisID = (String) wordNoList.get(index).get("id");
        // The next arrow looks active only when a later word exists and the current one is already
        // answered, the same test onClick applies before allowing next.
        if (index < wordNoList.size() - 1 && wordIDArr.contains(thisID)) {
            nextImg.setImageResource(R.drawable.activity_main_start_next_hit);
        } else {
            nextImg.setImageResource(R.drawable.activity_main_start_next);
        }

        View view = viewList.get(index);
        LinearLayout sentenceLayout = view.findViewById(R.id.sentenceLayout);
        TextView sentenceText = view.findViewById(R.id.sentenceText);
        TextView wordText = view.findViewById(R.id.wordText);
        TextView phoneticText = view.findViewById(R.id.phoneticText);

        wordText.setText((String) wordNoList.get(index).get("word"));
        noWordText.setText((String) wordNoList.get(index).get("word"));
        noDescriptionText.setText((String) wordNoList.get(index).get("description"));

        String phonetic = (String) wordNoList.get(index).get("phonetic");
        // A missing or empty phonetic hides both phonetic views; otherwise both show it in
        // brackets.
        if (phonetic != null && !phonetic.equals("")) {
            phoneticText.setVisibility(View.VISIBLE);
            noPhoneticText.setVisibility(View.VISIBLE);

            phoneticText.setText("[" + phonetic + "]");
            noPhoneticText.setText("[" + phonetic + "]");
        } else {
            phoneticText.setVisibility(View.GONE);
            noPhoneticText.setVisibility(View.GONE);
        }

        // Only the first sentence entry is used; its translate value is set even when its sentence
        // is null.
        ArrayList sentenceList = (ArrayList) wordNoList.get(index).get("sentenceList");
        if (sentenceList != null && sentenceList.size() > 0) {
            String sentence = (String) ((HashMap) sentenceList.get(0)).get("sentence");

            if (sentence != null) {
                sentenceLayout.setVisibility(View.VISIBLE);
                noSentenceLayout.setVisibility(View.VISIBLE);

                // Parts between '#' marks are highlighted
                SpannableString ss = new SpannableString(sentence.replace("#", ""));
                String[] arr = sentence.split("#");
                int start = 0;
                int end = 0;
                for (int i = 0; i < arr.length; i += 1) {
                    end += arr[i].length();

                    if (i % 2 != 0) {
                        ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.mainColor)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    start = end;
                }

                sentenceText.setText(ss);
                noSentenceText.setText(ss);
            } else {
                sentenceLayout.setVisibility(View.GONE);
                noSentenceLayout.setVisibility(View.GONE);

                sentenceText.setText(null);
                noSentenceText.setText(null);
            }

            noTranslateText.setText((String) ((HashMap) sentenceList.get(0)).get("translate"));
        } else {
            sentenceLayout.setVisibility(View.GONE);
            noSentenceLayout.setVisibility(View.GONE);

            sentenceText.setText(null);
            noSentenceText.setText(null);
            noTranslateText.setText(null);
        }

        // Shows the number of the word on screen as answered plus one: with 2 of 5 answered it
        // reads 3/5 while the bar sits at 2 of 5.
        progressText.setText((wordIDArr.size() + 1) + "/" + wordNoList.size());
        progressBar.setMax(wordNoList.size());
        progressBar.setProgress(wordIDArr.size());

        ImageView playImg = view.findViewById(R.id.playImg);
        TextView noText = view.findViewById(R.id.noText);
        TextView yesText = view.findViewById(R.id.yesText);

        // Listeners on the page's own buttons are attached each time it is shown; onClick tells
        // them apart by ID, so this one listener serves every page.
        playImg.setOnClickListener(this);
        noText.setOnClickListener(this);
        yesText.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.returnImg:
            case R.id.finishReturnImg:
                finish();
                break;
            case R.id.finishReviewView:
                Intent intent = new Intent(context, MainReviewActivity.class);

                intent.putExtra("bookLevelID", getIntent().getStringExtra("bookLevelID"));
                intent.putExtra("gradeBookLevelWordList", getIntent().getSerializableExtra("gradeBookLevelWordList"));

                startActivity(intent);

                finish();
                break;
            case R.id.playImg:
            case R.id.noPlayImg:
                ImageView playImg = (ImageView) view;
                playImg.setImageResource(R.drawable.activity_main_start_play);

                // The cast relies on activity_main_start_play being an animation drawable.
                AnimationDrawable animationDrawable = (AnimationDrawable) playImg.getDrawable();
                animationDrawable.start();

                // Plays the current word's audioPath whether pressed on the page or the overlay;
                // the icon returns to still on completion or in pausePlay.
                musicPlayer.playWebAudio(context, (String) wordNoList.get(index).get("audioPath"));
                break;
            case R.id.prevImg:
                // On the first word only a hint toast is shown.
                if (index == 0) {
                    Toast toast = Toast.makeText(context, R.string.activityMainStartPrevHint, Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    index -= 1;
                    changePage(false);
                }
                break;
            case R.id.nextImg:
                // Next is refused with a hint on the last word or while the current word is
                // unanswered. Otherwise there is no break, so control falls into the yesText case,
                // which adds nothing since the ID is already present and advances.
                String thisID = (String) wordNoList.get(index).get("id");

                if (index >= wordNoList.size() - 1 || !wordIDArr.contains(thisID)) {
                    Toast toast = Toast.makeText(context, R.string.activityMainStartNextHint, Toast.LENGTH_LONG);
                    toast.show();

                    return;
                }
            case R.id.yesText:
                thisID = (String) wordNoList.get(index).get("id");

                // The contains check keeps wordIDArr free of duplicates, so going back and
                // answering again does not inflate progress.
                if (!wordIDArr.contains(thisID)) {
                    wordIDArr.add(thisID);
                }

                // Advancing past the last word makes changePage show the finish screen and post
                // progress.
                index += 1;
                changePage(true);
                break;
            case R.id.noText:
                // Audio is paused before the overlay covers the page.
                pausePlay();

                showNoLayout();
                break;
            case R.id.noReturnImg:
                pausePlay();

                hideNoLayout();
                break;
            case R.id.noNextText:
                // Continuing from the overlay counts the word as answered exactly as yes does.
                thisID = (String) wordNoList.get(index).get("id");

                if (!wordIDArr.contains(thisID)) {
                    wordIDArr.add(thisID);
                }

                index += 1;
                changePage(true);
                break;
        }
    }

    /**
     * Slides the overlay from one own height above down into place over 300 ms at constant speed,
     * and makes it visible at once so the slide is seen; clearAnimation stops any slide still
     * running.
     */
    private void showNoLayout() {
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        translateAnimation.setDuration(300);
        translateAnimation.setInterpolator(new LinearInterpolator());

        noLayout.clearAnimation();
        noLayout.startAnimation(translateAnimation);
        noLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Slides the overlay up by its own height over 300 ms and sets it GONE only in onAnimationEnd,
     * so it stays on screen while moving.
     */
    private void hideNoLayout() {
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
        translateAnimation.setDuration(300);
        translateAnimation.setInterpolator(new LinearInterpolator());
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}

            public void onAnimationRepeat(Animation animation) {}

            public void onAnimationEnd(Animation animation) {
                noLayout.setVisibility(View.GONE);
            }
        });

        noLayout.clearAnimation();
        noLayout.startAnimation(translateAnimation);
    }

    /**
     * Pauses the player and resets the play icons of the current page and the overlay to the still
     * image; index may equal the list size after the last word, hence the bounds check.
     */
    private void pausePlay() {
        musicPlayer.pausePlay();

        if (index > -1 && index < viewList.size()) {
            View view = viewList.get(index);
            ImageView playImg = view.findViewById(R.id.playImg);
            playImg.setImageResource(R.drawable.activity_main_start_play_0);
        }

        noPlayImg.setImageResource(R.drawable.activity_main_start_play_0);
    }

    /**
     * Posts any answered IDs not already sent at the finish screen, for example when leaving
     * midway, then drops references to views, lists and the handler and stops the player.
     */
    @Override
    protected void onDestroy() {
        if (wordIDArr.size() > 0) {
            Map<String, Object> paramsData = new HashMap<>();
            paramsData.put("wordIDArr", wordIDArr);

            MainService mainService = new MainService();
            mainService.post(context, "/data/user/addUserPracticeBookWord", paramsData, myHandler, whatRefresh);
        }

        context = null;

        viewPager = null;

        progressText = null;

        noWordText = null;
        noPhoneticText = null;
        noDescriptionText = null;
        noSentenceLayout = null;
        noSentenceText = null;
        noTranslateText = null;
        noPlayImg = null;

        progressBar = null;

        noLayout = null;

        finishLayout = null;

        viewList = null;

        wordNoList = null;
        wordIDArr = null;

        myHandler = null;

        musicPlayer.stopPlay();
        musicPlayer = null;

        super.onDestroy();
    }
}
