/*
 * Runs a spelling review of one level's words. The words come from the server, and the result of
 * each answer is saved back at the end of the round. getData requests the list, and MyHandler
 * turns the reply into wordList with previously wrong words first. changePage then shows one word
 * at a time. Pressing the keyboard's Done action grades the typed text against the stored word and
 * records the result. The next button only advances after an answer. Passing the last word posts
 * the right and wrong ID lists, and a successful save shows a summary that can start a new round.
 */
package com.talneza.xiniuenglish.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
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

/**
 * The activity is its own click listener, for the header, the next button and the summary buttons
 * that are wired when the summary first appears.
 */
public class MainReviewSpellActivity extends BaseActivity implements View.OnClickListener{
    private Context context;
    private MyHandler myHandler;
    private LoadingDialog dialog;
    private TextView otherText;
    private EditText editText;
    private ImageView statusImg;
    private LinearLayout sentenceLayout;
    private LinearLayout answerLayout;
    private TextView sentenceText;
    private TextView wordText;
    private TextView descriptionText;
    private TextView nextText;
    private RelativeLayout finishLayout;
    /**
     * Plays the short right, wrong and finish sounds from raw resources. onDestroy stops it.
     */
    private MusicPlayer rawPlayer = new MusicPlayer();
    /**
     * Previously wrong words followed by unreviewed words, rebuilt on every whatGet reply. Each
     * element is read for "id", "word", "description" and "sentenceList".
     */
    private JSONArray wordList;
    /**
     * Zero-based position in wordList. It goes one past the last element when the round ends.
     */
    private int index = 0;

    /**
     * Sent as "reviewType" with every request this screen makes.
     */
    private final int reviewType = 2;
    /**
     * These three values are the Message.what codes that MyHandler uses to tell the get, reset and
     * save replies apart.
     */
    private final int whatGet = 1;
    private final int whatAgain = 2;
    private final int whatSave = 3;
    /**
     * This list and the word-string list are added to together, so they stay parallel. Together
     * with the right list, each word ID lands in at most one of the two.
     */
    private List<String> userWrongReviewWordIDList = new ArrayList<>();
    private List<String> userWrongReviewWordStrList = new ArrayList<>();
    private List<String> userRightReviewWordIDList = new ArrayList<>();
    /**
     * True once the current word has been graded. It gates the next button and is cleared by
     * changePage.
     */
    private boolean isSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_review_spell);
        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this, R.color.mainColor));

        context = this;
        dialog = new LoadingDialog(context, false, null);
        // Requests are posted through MainService with this handler and a what code, so replies
        // are handled on the looper that runs onCreate.
        myHandler = new MyHandler(Looper.myLooper());

        ImageView returnImg = findViewById(R.id.returnImg);
        TextView titleText = findViewById(R.id.titleText);
        otherText = findViewById(R.id.otherText);
        editText = findViewById(R.id.editText);
        statusImg = findViewById(R.id.statusImg);
        sentenceLayout = findViewById(R.id.sentenceLayout);
        answerLayout = findViewById(R.id.answerLayout);
        sentenceText = findViewById(R.id.sentenceText);
        wordText = findViewById(R.id.wordText);
        descriptionText = findViewById(R.id.descriptionText);
        nextText = findViewById(R.id.nextText);
        finishLayout = findViewById(R.id.finishLayout);
        returnImg.setOnClickListener(this);
        nextText.setOnClickListener(this);
        titleText.setText(R.string.activityMainReviewTypeSpell);
        otherText.setVisibility(View.VISIBLE);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action grades. The listener returns false in every case.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String inputWord = editText.getText().toString().trim();
                    // Blank or whitespace-only input is ignored, and the word stays open for
                    // another try.
                    if (inputWord.equals("")){
                        return false;
                    }
                    isSubmit = true;
                    // Locks the answer so the word is graded once. The 35 dp left padding is
                    // applied while statusImg is shown, and changePage resets it to 0.
                    editText.setEnabled(false);
                    editText.setPadding(new DisplayUtil().dp2px(context, 35), 0, 0, 0);
                    statusImg.setVisibility(View.VISIBLE);
                    nextText.setBackgroundResource(R.drawable.activity_main_review_next_bg_hit);

                    // The same normalisation is applied to the stored word in the comparison
                    // below, so punctuation and quote style never decide the result.
                    inputWord = replaceStr(inputWord);

                    String wordID = wordList.getJSONObject(index).getString("id") ;
                    String sysWord = wordList.getJSONObject(index).getString("word");
                    // When the stored word starts in lower case, the first letter of both sides is
                    // lowered, so "Apple" is accepted for "apple". When it starts with a capital,
                    // the typed capital must match.
                    if (Character.isLowerCase(sysWord.charAt(0))){
                        if (inputWord.length() > 0) {
                            inputWord = inputWord.substring(0, 1).toLowerCase() + inputWord.substring(1);
                        }
                        sysWord = sysWord.substring(0, 1).toLowerCase() + sysWord.substring(1);
                    }

                    if (inputWord.equals(replaceStr(sysWord))){
                        rawPlayer.playRawAudio(context, R.raw.base_right);
                        statusImg.setImageResource(R.drawable.activity_main_review_answer_right);
                        // The first result for an ID in a round stands. If the same ID comes up
                        // again, it is neither moved nor added twice.
                        if (!userRightReviewWordIDList.contains(wordID) && !userWrongReviewWordIDList.contains(wordID)){
                            userRightReviewWordIDList.add(wordID);
                        }
                    }else {
                        rawPlayer.playRawAudio(context, R.raw.base_wrong);
                        statusImg.setImageResource(R.drawable.activity_main_review_answer_wrong);
                        // Only a wrong answer reveals answerLayout. changePage hides it again with
                        // INVISIBLE.
                        answerLayout.setVisibility(View.VISIBLE);

                        if (!userRightReviewWordIDList.contains(wordID) && !userWrongReviewWordIDList.contains(wordID)){
                            userWrongReviewWordIDList.add(wordID);
                            userWrongReviewWordStrList.add(wordList.getJSONObject(index).getString("word"));
                        }
                    }
                }
                return false;
            }
        });

        getData();
    }

    /**
     * Sends the level ID from the launching intent. The loading dialog stays up until MyHandler
     * gets the whatGet reply.
     */
    private void getData(){
        dialog.show();
        Map<String, Object> map = new HashMap<>();
        map.put("levelID", getIntent().getStringExtra("levelID"));
        map.put("reviewType", reviewType);
        new MainService().post(context, "/data/review/getUserReviewWordList_new", map, myHandler, whatGet);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.returnImg:
                finish();
                break;

            case R.id.nextText:
                // Taps before an answer has been graded are ignored.
                if (!isSubmit) return;
                index++;
                changePage();
                break;

            case R.id.finishReturnImg:
                finish();
                break;

            // Starts another round. It restores the normal status bar colour that the end of the
            // round replaced, clears index and the result lists, and hides the summary before
            // fetching again.
            case R.id.finishBtnText:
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
    private void changePage(){
        // Moving past the last word ends the round and saves the results. The summary appears only
        // after the save succeeds; until the save answers, the loading dialog takes the taps.
        if (index > wordList.size() - 1){
            // Once index has passed the end, each further next tap lands here again, because
            // isSubmit stays true.
            dialog.show();
            rawPlayer.playRawAudio(context, R.raw.base_finish);
            StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this, R.color.mainColorFinishBg));
            Map<String, Object> map = new HashMap<>();
            map.put("reviewType", reviewType);
            // The ID lists travel as JSON array strings, for example ["12","15"], not as nested
            // objects.
            map.put("userWrongReviewWordIDList", JSON.toJSONString(userWrongReviewWordIDList));
            map.put("userRightReviewWordIDList", JSON.toJSONString(userRightReviewWordIDList));
            new MainService().post(context, "/data/review/saveUserReviewWord", map, myHandler, whatSave);

        }else {
            // Resets the screen for the new word. isSubmit goes back to false so next is blocked
            // until Done is pressed.
            isSubmit = false;
            editText.setText(null);
            editText.setEnabled(true);
            editText.setPadding(0, 0, 0, 0);
            statusImg.setVisibility(View.GONE);
            answerLayout.setVisibility(View.INVISIBLE);
            nextText.setBackgroundResource(R.drawable.activity_main_review_next_bg);
            // The counter is one-based: index 0 of 10 words shows "1/10".
            otherText.setText(index+1+"/"+wordList.size());
            // The word and its description are filled in before any answer is given.
            wordText.setText(wordList.getJSONObject(index).getString("word"));
            descriptionText.setText(wordList.getJSONObject(index).getString("description"));
            // The keyboard is requested 100 ms later, after the edit text has been re-enabled and
            // cleared. It is posted on myHandler, so that onDestroy drops it with its messages.
            myHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //显示软件盘
                    editText.requestFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 100);

            //处理例句
            JSONArray sentenceJson = wordList.getJSONObject(index).getJSONArray("sentenceList");
            if (sentenceJson != null && sentenceJson.size() > 0){
                String sentence = (String) sentenceJson.getJSONObject(0).get("sentence");
                if (sentence != null){
                    // Every odd-numbered segment between '#' marks is blanked. "I #like# tea" splits
                    // into "I ", "like", " tea" and shows "I ______ tea".
                    String[] sentenceArr = sentence.split("#");
                    StringBuilder sentenceStr = new StringBuilder();
                    for (int i=0;i<sentenceArr.length;i++){
                        if (i % 2 != 0){
                            sentenceStr.append("______");
                        }else {
                            sentenceStr.append(sentenceArr[i]);
                        }
                    }
                    sentenceText.setText(sentenceStr);
                    sentenceLayout.setVisibility(View.VISIBLE);
                    // Returning here skips the hiding of the sentence block below.
                    return;
                }
            }
            sentenceLayout.setVisibility(View.GONE);

        }
    }

    /**
     * Normalises typed and stored words the same way before they are compared. The replacements
     * must run in this order. Three dots are turned into a space before single dots are dropped,
     * so "a...b" gives "a b" rather than "ab". Remaining periods vanish ("Mr. Smith" becomes "Mr
     * Smith"), and curly quotes become straight ones ("don’t" becomes "don't").
     */
    private String replaceStr(String inputWord){
        inputWord = inputWord.replace("...", " ")
                .replace("…", " ")
                .replace(".", "")
                .replace("‘", "'")
                .replace("’", "'")
                .replace("“", "\"")
                .replace("”", "\"");

        // Runs of spaces, typed or left by the replacements, are collapsed last. "a ... b"
        // becomes "a b".
        while (inputWord.contains("  ")){
            inputWord = inputWord.replace("  ", " ");
        }

        return inputWord;
    }

    /**
     * Handles the three server replies on the looper it was created with, choosing the branch by
     * msg.what.
     */
    private class MyHandler extends Handler {
        private MyHandler(Looper looper){
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // onDestroy sets myHandler to null, so any message still delivered afterwards does
            // nothing.
            if (myHandler == null) return;
            // A missing reply object is treated the same as a failed state in the get and save
            // branches.
            JSONObject returnJson = (JSONObject)msg.obj;

            if (msg.what == whatGet){
                dialog.dismiss();

                // A state of 0 means success. Any other state, or no reply at all, shows a toast
                // and closes the screen.
                if (returnJson == null || returnJson.getIntValue("state") != 0){
                    Toast.makeText(context, R.string.appToastFailed, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                JSONArray userWrongReviewWordList = returnJson.getJSONArray("userWrongReviewWordList");
                JSONArray userNotReviewWordList = returnJson.getJSONArray("userNotReviewWordList");
                wordList = new JSONArray();
                // Previously wrong words are queued before words never reviewed, so they are asked
                // first.
                wordList.addAll(userWrongReviewWordList);
                wordList.addAll(userNotReviewWordList);

                if (wordList.size() > 0){
                    changePage();
                }else {
                    // With nothing to review, the user must choose, because the dialog cannot be
                    // cancelled. The option labelled with the "None Yes" string resets the level's
                    // review. The other option closes the screen.
                    final AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.alertDialog).create();
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                    Window window = alertDialog.getWindow();
                    if (window != null){
                        window.setContentView(R.layout.alert_dialog);
                        TextView titleText = window.findViewById(R.id.titleText);
                        TextView cancelText = window.findViewById(R.id.cancelText);
                        TextView confirmText = window.findViewById(R.id.confirmText);
                        titleText.setText(getString(R.string.activityMainReviewNoneTitle));
                        cancelText.setText(getString(R.string.activityMainReviewNoneYes));
                        confirmText.setText(getString(R.string.activityMainReviewNoneNo));
                        cancelText.setTextColor(ContextCompat.getColor(context, R.color.mainColor));
                        confirmText.setTextColor(ContextCompat.getColor(context, R.color.c999999));
                        cancelText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                                dialog.show();
                                Map<String, Object> map = new HashMap<>();
                                map.put("levelID", getIntent().getStringExtra("levelID"));
                                map.put("reviewType", reviewType);
                                // The whatAgain reply triggers a fresh getData. The loading dialog
                                // shown here stays up through that second request.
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

            }else if (msg.what == whatAgain){
                // The reset reply's body is not read. The list is simply fetched again.
                getData();
            }else if (msg.what == whatSave){
                dialog.dismiss();

                // When the save fails, the summary is not shown. Tapping next again sends the same
                // lists once more.
                if (returnJson == null || returnJson.getIntValue("state") != 0){
                    Toast.makeText(context, R.string.appToastFailed, Toast.LENGTH_LONG).show();
                    return;
                }

                finishLayout.setVisibility(View.VISIBLE);
                // The summary views are looked up on each successful save. Their click handling
                // goes through the activity's onClick.
                RelativeLayout finishTotalLayout = findViewById(R.id.finishTotalLayout);
                ImageView finishReturnImg = findViewById(R.id.finishReturnImg);
                LinearLayout finishContentRightLayout = findViewById(R.id.finishContentRightLayout);
                LinearLayout finishContentWrongLayout = findViewById(R.id.finishContentWrongLayout);
                TextView finishContentListText = findViewById(R.id.finishContentListText);
                ListView finishContentList = findViewById(R.id.finishContentList);
                TextView finishBtnText = findViewById(R.id.finishBtnText);

                finishReturnImg.setOnClickListener(MainReviewSpellActivity.this);
                finishBtnText.setOnClickListener(MainReviewSpellActivity.this);

                // If any word was wrong, the summary shows the wrong-word list and the retry
                // button. Otherwise it shows the all-right layout with no retry.
                if (userWrongReviewWordStrList.size() > 0){
                    finishTotalLayout.setPadding(0, new DisplayUtil().dp2px(context, 40), 0, 0);
                    finishContentRightLayout.setVisibility(View.GONE);
                    finishContentWrongLayout.setVisibility(View.VISIBLE);
                    finishBtnText.setVisibility(View.VISIBLE);

                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) finishContentList.getLayoutParams();
                    // The list is sized to 45% of the second value returned by getDisplayWindow.
                    // For example, 1920 gives a height of 864.
                    params.height = (int)(((new DisplayUtil().getDisplayWindow(MainReviewSpellActivity.this))[1])*0.45);
                    finishContentList.setLayoutParams(params);

                    // The title is filled with the wrong-word count, and the adapter shows the
                    // word strings collected while grading.
                    finishContentListText.setText(getString(R.string.activityMainReviewFinishWrongTitle, userWrongReviewWordStrList.size()));
                    finishContentList.setAdapter(new MainReviewFinishAdapter(context, userWrongReviewWordStrList));
                }else {
                    finishTotalLayout.setPadding(0, 0, 0, 0);
                    finishContentRightLayout.setVisibility(View.VISIBLE);
                    finishContentWrongLayout.setVisibility(View.GONE);
                    finishBtnText.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        context = null;
        dialog = null;
        // This must run before the handler is cleared. It drops pending server replies and the
        // delayed keyboard runnable, so neither touches the views that are nulled below.
        myHandler.removeCallbacksAndMessages(null);
        myHandler = null;
        otherText = null;
        editText = null;
        statusImg = null;
        sentenceLayout = null;
        answerLayout = null;
        sentenceText = null;
        wordText = null;
        descriptionText = null;
        nextText = null;
        finishLayout = null;
        // Stops any sound still playing before the player reference is released.
        rawPlayer.stopPlay();
        rawPlayer = null;
        wordList = null;
        userWrongReviewWordIDList = null;
        userWrongReviewWordStrList = null;
        userRightReviewWordIDList = null;
        super.onDestroy();
    }
}
