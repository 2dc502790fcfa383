/*
 * Runs a listening spelling review for one level: it fetches the words, plays each word's audio,
 * checks what the user types against the word, and records each word as right or wrong. Requests
 * go through MainService and their replies come back to MyHandler, which branches on whatGet,
 * whatAgain or whatSave. The flow is getData, then the whatGet reply, then changePage for each
 * word; an answer typed into editText sets isSubmit, and only then does nextText advance index.
 * Once index passes the last word, changePage posts the right and wrong id lists, and the whatSave
 * reply shows the finish panel.
 */
package com.talneza.xiniuenglish.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.githang.statusbar.StatusBarCompat;
import com.talneza.xiniuenglish.R;
import com.talneza.xiniuenglish.adapter.MainReviewFinishAdapter;
import com.talneza.xiniuenglish.service.MainService;
import com.talneza.xiniuenglish.util.DisplayUtil;
import com.talneza.xiniuenglish.util.MusicPlayer;
import com.talneza.xiniuenglish.weidget.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainReviewListenActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Sent with every request (fetch, reset and save). The three what codes below are passed with
     * each post so that MyHandler can tell which reply it received.
     */
    private final int reviewType = 1;
    private final int whatGet = 1;
    private final int whatAgain = 2;
    private final int whatSave = 3;
    private Context context;
    private LoadingDialog dialog;
    private MyHandler myHandler;
    private TextView otherText;

    private EditText editText;
    private ImageView statusImg;
    private ImageView playImg;
    private LinearLayout sentenceLayout;
    private LinearLayout answerLayout;
    private TextView sentenceText;
    private TextView wordText;
    private TextView descriptionText;
    private TextView nextText;
    private RelativeLayout finishLayout;

    /**
     * Holds the wrong words first, then the not-yet-reviewed ones. index points into it and can
     * equal its size after the last word.
     */
    private JSONArray wordList;
    /**
     * The wrong id list and the wrong word list grow together in the editor listener, so they keep
     * the same order. The word strings feed the finish screen.
     */
    private List<String> userWrongReviewWordIDList = new ArrayList<>();
    private List<String> userWrongReviewWordStrList = new ArrayList<>();
    /**
     * Because of the contains checks in the editor listener, an id lands in at most one of the
     * right and wrong lists, with its first verdict, even if the word appears twice in wordList.
     */
    private List<String> userRightReviewWordIDList = new ArrayList<>();
    /**
     * True once the current word's answer has been checked. It unlocks nextText and changePage
     * resets it.
     */
    private boolean isSubmit;
    private int index = 0;
    /**
     * musicPlayer plays each word's web audio and drives the play icon. rawPlayer plays the right,
     * wrong and finish sounds.
     */
    private MusicPlayer musicPlayer = new MusicPlayer();
    private MusicPlayer rawPlayer = new MusicPlayer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_review_listen);
        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this, R.color.mainColor));
        context = this;
        dialog = new LoadingDialog(context, false, null);
        // Built on the looper of the thread running onCreate, the main one, so replies and delayed
        // runnables run on the UI thread.
        myHandler = new MyHandler(Looper.myLooper());

        ImageView returnImg = findViewById(R.id.returnImg);
        TextView titleText = findViewById(R.id.titleText);
        otherText = findViewById(R.id.otherText);
        returnImg.setOnClickListener(this);
        titleText.setText(R.string.activityMainReviewTypeListen);
        // Shows the progress as position/total, which changePage fills in.
        otherText.setVisibility(View.VISIBLE);

        editText = findViewById(R.id.editText);
        statusImg = findViewById(R.id.statusImg);
        playImg = findViewById(R.id.playImg);
        sentenceLayout = findViewById(R.id.sentenceLayout);
        sentenceText = findViewById(R.id.sentenceText);
        wordText = findViewById(R.id.wordText);
        descriptionText = findViewById(R.id.descriptionText);
        answerLayout = findViewById(R.id.answerLayout);
        nextText = findViewById(R.id.nextText);
        finishLayout = findViewById(R.id.finishLayout);

        playImg.setOnClickListener(this);
        nextText.setOnClickListener(this);

        editText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions are ignored. Returning false leaves the default handling of
                // the key in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // A blank answer returns here with the editor still enabled and nothing
                    // recorded.
                    String userStr = editText.getText().toString().trim();
                    if (userStr.equals("")) {
                        return false;
                    }

                    // Disabling the editor allows one answer per word. isSubmit lets nextText move
                    // on.
                    isSubmit = true;
                    editText.setEnabled(false);
                    statusImg.setVisibility(View.VISIBLE);
                    nextText.setBackgroundResource(R.drawable.activity_main_review_next_bg_hit);

                    String inputWord = replaceStr(userStr);
                    String wordID = wordList.getJSONObject(index).getString("id");
                    String sysWord = wordList.getJSONObject(index).getString("word");
                    // When the expected word starts lowercase, both first letters are lowercased,
                    // so typing "Apple" for "apple" counts as right. A capitalised word such as
                    // "London" must be matched in case exactly.
                    if (Character.isLowerCase(sysWord.charAt(0))) {
                        // Non-blank input can still normalise to nothing. For example, "." becomes
                        // "", which would make substring(0, 1) throw.
                        if (!inputWord.isEmpty()) {
                            inputWord = inputWord.substring(0, 1).toLowerCase() + inputWord.substring(1);
                        }
                        sysWord = sysWord.substring(0, 1).toLowerCase() + sysWord.substring(1);
                    }
                    sysWord = replaceStr(sysWord);

                    if (inputWord.equals(sysWord)) {
                        rawPlayer.playRawAudio(context, R.raw.base_right);
                        statusImg.setImageResource(R.drawable.activity_main_review_answer_right);
                        // Only the first verdict for an id is kept. A word already marked right or
                        // wrong is not recorded again.
                        if (!userRightReviewWordIDList.contains(wordID) && !userWrongReviewWordIDList.contains(wordID)) {
                            userRightReviewWordIDList.add(wordID);
                        }
                    } else {
                        rawPlayer.playRawAudio(context, R.raw.base_wrong);
                        statusImg.setImageResource(R.drawable.activity_main_review_answer_wrong);
                        // A wrong answer reveals answerLayout, whose word and description
                        // changePage has already filled.
                        answerLayout.setVisibility(View.VISIBLE);
                        if (!userRightReviewWordIDList.contains(wordID) && !userWrongReviewWordIDList.contains(wordID)) {
                            userWrongReviewWordIDList.add(wordID);
                            // Stores the word as given, not normalised, for display in the finish
                            // list.
                            userWrongReviewWordStrList.add(wordList.getJSONObject(index).getString("word"));
                        }
                    }
                }
                // Returns false even after DONE, so the default IME action handling still runs.
                return false;
            }
        });

        // Finishing playback resets the icon to its static frame, as pausePlay does.
        musicPlayer.getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playImg.setImageResource(R.drawable.activity_main_review_listen_play_3);
            }
        });

        // The page stays empty until the whatGet reply arrives and calls changePage.
        getData();
    }

    /**
     * Shows the loading dialog, which the whatGet branch dismisses. This is also called after a
     * reset and when the review restarts from the finish panel.
     */
    private void getData() {
        dialog.show();

        Map<String, Object> map = new HashMap<>();
        map.put("levelID", getIntent().getStringExtra("levelID"));
        map.put("reviewType", reviewType);
        new MainService().post(context, "/data/review/getUserReviewWordList_new", map, myHandler, whatGet);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.returnImg:
            case R.id.finishReturnImg:
                finish();
                break;
            case R.id.nextText:
                // Next taps are ignored until an answer for the current word is checked.
                if (!isSubmit) {
                    return;
                }

                // index can reach wordList.size() here, and changePage then saves instead of
                // showing a page.
                index += 1;
                changePage();
                break;
            case R.id.playImg:
                // Swaps in the animated drawable and starts it. pausePlay and the completion
                // listener swap the static frame back.
                playImg.setImageResource(R.drawable.activity_main_review_listen_play);
                ((AnimationDrawable) playImg.getDrawable()).start();
                // Past the last word, while its results are saved, the last word still plays.
                musicPlayer.playWebAudio(context, (String) wordList.getJSONObject(Math.min(index, wordList.size() - 1)).get("audioPath"));
                break;
            case R.id.finishBtnText:
                // Restores the status bar colour that changePage switched to the finish colour.
                // isSubmit is left as it is, and changePage clears it once the new list arrives.
                StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this, R.color.mainColor));
                index = 0;
                userWrongReviewWordIDList = new ArrayList<>();
                userWrongReviewWordStrList = new ArrayList<>();
                userRightReviewWordIDList = new ArrayList<>();

                finishLayout.setVisibility(View.GONE);
                getData();
                break;
        }
    }
    @SuppressLint("SetTextI18n")
    private void changePage() {
        // Stops the previous word's audio before switching or saving.
        pausePlay();

        // Moving past the last word saves the results instead of showing a page. The loading
        // dialog takes the taps until the save answers. If the save fails, index stays past the
        // end and isSubmit stays true, so pressing next again posts the save again.
        if (index > wordList.size() - 1) {
            dialog.show();
            rawPlayer.playRawAudio(context, R.raw.base_finish);
            StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this, R.color.mainColorFinishBg));

            Map<String, Object> map = new HashMap<>();
            map.put("reviewType", reviewType);
            map.put("userWrongReviewWordIDList", JSON.toJSONString(userWrongReviewWordIDList));
            map.put("userRightReviewWordIDList", JSON.toJSONString(userRightReviewWordIDList));
            new MainService().post(context, "/data/review/saveUserReviewWord", map, myHandler, whatSave);
            return;
        }

        // Plays the new word straight away through the same path as a tap on playImg. index is in
        // range at this point.
        playImg.performClick();
        isSubmit = false;
        editText.setText(null);
        editText.setEnabled(true);
        statusImg.setVisibility(View.GONE);
        answerLayout.setVisibility(View.INVISIBLE);
        nextText.setBackgroundResource(R.drawable.activity_main_review_next_bg);
        // For example, index 0 of 12 words shows "1/12".
        otherText.setText(index + 1 + "/" + wordList.size());
        wordText.setText(wordList.getJSONObject(index).getString("word"));
        descriptionText.setText(wordList.getJSONObject(index).getString("description"));

        // The field is focused and the soft keyboard requested 100 ms later rather than straight
        // away, through myHandler, so that onDestroy drops the request with its messages.
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                editText.requestFocus();
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);

        JSONArray sentenceArray = wordList.getJSONObject(index).getJSONArray("sentenceList");
        if (sentenceArray != null && sentenceArray.size() > 0) {
            String str = (String) sentenceArray.getJSONObject(0).get("sentence");
            if (str != null) {
                // The sentence marks the target word between '#' signs, so the odd-numbered pieces
                // are blanked. "I #like# it" splits into ["I ", "like", " it"] and shows "I ______
                // it".
                String[] strList = str.split("#");
                StringBuilder sentenceBuilder = new StringBuilder();
                for (int i = 0; i < strList.length; i++) {
                    if (i % 2 != 0) {
                        sentenceBuilder.append("______");
                    } else {
                        sentenceBuilder.append(strList[i]);
                    }
                }
                sentenceText.setText(sentenceBuilder);
                sentenceLayout.setVisibility(View.VISIBLE);
                // Returning keeps the sentence visible. A missing or empty sentence list, or a
                // null first sentence, falls through and hides the layout.
                return;
            }
        }

        sentenceLayout.setVisibility(View.GONE);
    }

    private void pausePlay() {
        musicPlayer.pausePlay();
        playImg.setImageResource(R.drawable.activity_main_review_listen_play_3);
    }

    /**
     * Normalises both sides before comparing. An ellipsis becomes a space, other dots are dropped,
     * curly quotes become straight ones, and then runs of spaces collapse to one. For example,
     * "don’t stop." becomes "don't stop", and "wait ... and" becomes "wait and".
     */
    private String replaceStr(String str) {
        // "..." must be replaced before "." or the dots would vanish and join the words:
        // "wait...and" gives "wait and" rather than "waitand".
        str = str
                .replace("...", " ")
                .replace("…", " ")
                .replace(".", "")
                .replace("‘", "'")
                .replace("’", "'")
                .replace("“", "\"")
                .replace("”", "\"");

        // A single pass is not enough: three spaces become two, and only the next pass leaves one.
        while (str.contains("  ")) {
            str = str.replace("  ", " ");
        }
        return str;
    }

    /**
     * Dispatches the fetch, reset and save replies on msg.what. Each reply carries its JSON result
     * in msg.obj.
     */
    private class MyHandler extends Handler {
        private MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // After onDestroy nulls myHandler, any message that still arrives is dropped.
            if (myHandler == null) {
                return;
            }

            // A null obj counts as a failure in the fetch and save branches. The reset branch does
            // not read it.
            JSONObject obj = (JSONObject) msg.obj;
            if (msg.what == whatGet) {
                dialog.dismiss();

                // A failed fetch shows a toast and closes the screen, since there is no list to
                // review.
                if (obj == null || obj.getIntValue("state") != 0) {
                    Toast.makeText(context, R.string.appToastFailed, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }

                JSONArray userWrongReviewWordList = obj.getJSONArray("userWrongReviewWordList");
                JSONArray userNotReviewWordList = obj.getJSONArray("userNotReviewWordList");
                wordList = new JSONArray();
                wordList.addAll(userWrongReviewWordList);
                wordList.addAll(userNotReviewWordList);

                // An empty list means nothing is left to review, so a dialog offers to reset the
                // level's progress.
                if (wordList.size() > 0) {
                    changePage();
                } else {
                    final AlertDialog alertDialog =new AlertDialog.Builder(context, R.style.alertDialog).create();
                    // The dialog cannot be dismissed, so the user must pick one of its two
                    // buttons.
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                    Window window = alertDialog.getWindow();
                    if (window != null) {
                        window.setContentView(R.layout.alert_dialog);
                        TextView titleText = window.findViewById(R.id.titleText);
                        TextView cancelText = window.findViewById(R.id.cancelText);
                        TextView confirmText = window.findViewById(R.id.confirmText);
                        titleText.setText(getString(R.string.activityMainReviewNoneTitle));
                        cancelText.setText(getString(R.string.activityMainReviewNoneYes));
                        confirmText.setText(getString(R.string.activityMainReviewNoneNo));
                        cancelText.setTextColor(ContextCompat.getColor(context, R.color.mainColor));
                        confirmText.setTextColor(ContextCompat.getColor(context, R.color.c999999));
                        // cancelText carries the "yes" label and starts the reset. confirmText
                        // carries the "no" label and closes the screen.
                        cancelText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                                dialog.show();

                                Map<String, Object> map = new HashMap<>();
                                map.put("levelID", getIntent().getStringExtra("levelID"));
                                map.put("reviewType", reviewType);
                                // The reset reply goes to the whatAgain branch, which fetches the
                                // list again.
                                new MainService().post(context, "/data/review/userReviewWordReset", map, myHandler, whatAgain);
                            }
                        });
                        confirmText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                                finish();
                            }
                        });
                    }
                }
            } else if (msg.what == whatAgain) {
                // Refetches whatever the reset returned. getData shows the loading dialog again.
                getData();
            } else if (msg.what == whatSave) {
                dialog.dismiss();

                // On failure the finish panel is not shown, and the screen stays past the last
                // word.
                if (obj == null || obj.getIntValue("state") != 0) {
                    Toast.makeText(context, R.string.appToastFailed, Toast.LENGTH_LONG).show();
                    return;
                }

                finishLayout.setVisibility(View.VISIBLE);
                RelativeLayout finishTotalLayout = findViewById(R.id.finishTotalLayout);
                ImageView returnImg = findViewById(R.id.finishReturnImg);
                LinearLayout rightLayout = findViewById(R.id.finishContentRightLayout);
                LinearLayout wrongLayout = findViewById(R.id.finishContentWrongLayout);
                TextView titleText = findViewById(R.id.finishContentListText);
                ListView contentList = findViewById(R.id.finishContentList);
                TextView finishBtnText = findViewById(R.id.finishBtnText);

                returnImg.setOnClickListener(MainReviewListenActivity.this);
                finishBtnText.setOnClickListener(MainReviewListenActivity.this);

                // With any wrong words, the panel lists them and offers a retry through
                // finishBtnText. With none, it shows the all-right layout without the retry
                // button.
                if (userWrongReviewWordStrList.size() > 0) {
                    finishTotalLayout.setPadding(0, new DisplayUtil().dp2px(context, 40), 0, 0);
                    rightLayout.setVisibility(View.GONE);
                    wrongLayout.setVisibility(View.VISIBLE);
                    finishBtnText.setVisibility(View.VISIBLE);

                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) contentList.getLayoutParams();
                    // The list height is set to 45% of the second value returned by
                    // getDisplayWindow.
                    layoutParams.height = (int) (new DisplayUtil().getDisplayWindow(MainReviewListenActivity.this)[1] * 0.45);
                    contentList.setLayoutParams(layoutParams);

                    // The title is formatted with the number of wrong words.
                    titleText.setText(getString(R.string.activityMainReviewFinishWrongTitle, userWrongReviewWordStrList.size()));
                    contentList.setAdapter(new MainReviewFinishAdapter(context, userWrongReviewWordStrList));
                } else {
                    finishTotalLayout.setPadding(0, 0, 0, 0);
                    rightLayout.setVisibility(View.VISIBLE);
                    wrongLayout.setVisibility(View.GONE);
                    finishBtnText.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        context = null;
        dialog = null;
        // Clearing the handler's messages first drops the pending keyboard runnable and any queued
        // replies before the views and lists they use are nulled below.
        myHandler.removeCallbacksAndMessages(null);
        myHandler = null;
        otherText = null;
        editText = null;
        statusImg = null;
        playImg = null;
        sentenceLayout = null;
        answerLayout = null;
        sentenceText = null;
        wordText = null;
        descriptionText = null;
        nextText = null;
        finishLayout = null;
        // Both players are stopped before being released, so no audio outlives the screen.
        musicPlayer.stopPlay();
        musicPlayer = null;
        rawPlayer.stopPlay();
        rawPlayer = null;
        wordList = null;
        userWrongReviewWordIDList = null;
        userWrongReviewWordStrList = null;
        userRightReviewWordIDList = null;
        super.onDestroy();
    }
}
