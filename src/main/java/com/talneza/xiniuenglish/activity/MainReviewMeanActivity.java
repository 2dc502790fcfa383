/*
 * A word-meaning review screen: it fetches a level's review words from the server, shows one word
 * at a time with up to four shuffled descriptions, grades the chosen one and, after the last word,
 * posts the right and wrong word ids and shows a summary. onCreate builds the pool of answer
 * descriptions from the intent and calls getData. The whatGet reply fills wordList and calls
 * changePage. Each button tap either grades the current page or raises index and calls changePage,
 * which sends the save once index passes the end. index, wordList, lastItemLayout and the three
 * result lists are shared by the click handlers, changePage and MyHandler.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainReviewMeanActivity extends BaseActivity implements View.OnClickListener{

	private Context context;
	private LoadingDialog dialog;
	private MyHandler myHandler;
	private TextView otherText,wordText,phoneticText,nextText;
	private ImageView playImg;
	private LinearLayout sentenceLayout,answerLayout;
	private TextView sentenceText;
	private RelativeLayout finishLayout,lastItemLayout;
	/**
	 * Plays each word's web audio; rawPlayer plays the short select, right, wrong and finish
	 * sounds, so feedback sounds do not cut off the word audio.
	 */
	private MusicPlayer musicPlayer = new MusicPlayer();
	private MusicPlayer rawPlayer = new MusicPlayer();
	/**
	 * wordList stays null until the first whatGet reply. wordAllList holds only id and description
	 * pairs from the intent and serves as the pool that the other answer options are drawn from.
	 */
	private JSONArray wordList,wordAllList = new JSONArray();
	/**
	 * Position in wordList; once it reaches wordList.size() the round is over and changePage saves
	 * instead of drawing a page.
	 */
	private int index = 0;
	private final int reviewType = 3;

	/**
	 * Request codes passed to MainService.post and read back from Message.what, so MyHandler can
	 * tell which request answered.
	 */
	private final int whatGet = 1;
	private final int whatAgain = 2;
	private final int whatSave = 3;

	/**
	 * Within one round a word id lands in at most one of the id lists, since only its first
	 * grading counts. userWrongReviewWordStrList grows alongside the wrong id list and holds the
	 * word text shown in the summary.
	 */
	private List<String> userWrongReviewWordIDList = new ArrayList<>(),userWrongReviewWordStrList = new ArrayList<>(),userRightReviewWordIDList = new ArrayList<>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_review_mean);
        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this,R.color.mainColor));
		this.context = this;
		this.dialog = new LoadingDialog(context, false, null);
		// Bound to the looper of the thread running onCreate, which is the UI thread, so server
		// replies can touch views directly.
		this.myHandler = new MyHandler(Looper.myLooper());
		// If the extra is absent the pool stays empty, and the whatGet branch then closes the
		// screen with the not-enough toast because the pool has fewer than four entries.
		@SuppressWarnings("unchecked") ArrayList<HashMap<String, String>> gradeBookLevelWordList = (ArrayList<HashMap<String,String>>) this.getIntent().getSerializableExtra("gradeBookLevelWordList");
		if(gradeBookLevelWordList!=null){
			for(int i=0;i<gradeBookLevelWordList.size();i++){
				JSONObject dataObj = new JSONObject();
				dataObj.put("id", gradeBookLevelWordList.get(i).get("id"));
				dataObj.put("description", gradeBookLevelWordList.get(i).get("description"));
				wordAllList.add(dataObj);
			}
		}
		ImageView returnImg = this.findViewById(R.id.returnImg);
		TextView titleText = this.findViewById(R.id.titleText);
		otherText = this.findViewById(R.id.otherText);
		returnImg.setOnClickListener(this);
		titleText.setText(R.string.activityMainReviewTypeMean);
		otherText.setVisibility(View.VISIBLE);
		playImg = this.findViewById(R.id.playImg);
		sentenceLayout = this.findViewById(R.id.sentenceLayout);
		sentenceText = this.findViewById(R.id.sentenceText);
		wordText = this.findViewById(R.id.wordText);
		phoneticText = this.findViewById(R.id.phoneticText);
		answerLayout = this.findViewById(R.id.answerLayout);
		nextText = this.findViewById(R.id.nextText);
		finishLayout = this.findViewById(R.id.finishLayout);
		playImg.setOnClickListener(this);
		nextText.setOnClickListener(this);
		// Returns the play button to its still frame when word audio ends on its own; pausePlay
		// does the same when the page changes.
		musicPlayer.getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				playImg.setImageResource(R.drawable.activity_main_review_listen_play_3);
			}
		});
		getData();
	}
	
	/**
	 * Also reused after a reset (whatAgain) and by the retry button; the reply arrives as a
	 * whatGet message, which dismisses the loading dialog.
	 */
	private void getData(){
		dialog.show();
		Map<String, Object> params = new HashMap<>();
		params.put("levelID",this.getIntent().getStringExtra("levelID"));
		params.put("reviewType",reviewType);
		new MainService().post(context, "/data/review/getUserReviewWordList_new", params, myHandler, whatGet);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnImg:
		case R.id.finishReturnImg:
			finish();
			break;
		// Retry starts a new round: index and the three result lists are cleared, the pool is kept
		// and the words are fetched again.
		case R.id.finishBtnText:
            StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this,R.color.mainColor));
			index = 0;
			userWrongReviewWordIDList = new ArrayList<>();
			userWrongReviewWordStrList = new ArrayList<>();
			userRightReviewWordIDList = new ArrayList<>();
			finishLayout.setVisibility(View.GONE);
			getData();
			break;
		case R.id.playImg:
			playImg.setImageResource(R.drawable.activity_main_review_listen_play);
			((AnimationDrawable) playImg.getDrawable()).start();
			// Past the last word, while its results are saved, the last word still plays.
			musicPlayer.playWebAudio(context,(String)wordList.getJSONObject(Math.min(index,wordList.size()-1)).get("audioPath"));
			break;
		case R.id.nextText:
			// The button's label picks the mode: after grading it reads the next label and
			// advances; otherwise it reads the confirm label and grades the selection.
			if(nextText.getText().toString().equals(getString(R.string.activityMainReviewTypeMeanNext))){
				index++;
				changePage();
			}else{
				// Nothing selected yet on this page, so confirm does nothing.
				if(lastItemLayout==null){
					return;
				}
				// Marks the correct row with a tick and makes every row unclickable, so the choice
				// cannot change after grading.
				for(int i=0;i<answerLayout.getChildCount();i++){
					RelativeLayout itemLayout = (RelativeLayout)answerLayout.getChildAt(i);
					ImageView statusImg = itemLayout.findViewById(R.id.statusImg);
					if(wordList.getJSONObject(index).getString("id").equals(((JSONObject)itemLayout.getTag()).getString("id"))){
						statusImg.setVisibility(View.VISIBLE);
						statusImg.setImageResource(R.drawable.activity_main_review_answer_right);
					}
					itemLayout.setClickable(false);
				}
				ImageView boxImg = lastItemLayout.findViewById(R.id.boxImg);
				ImageView statusImg = lastItemLayout.findViewById(R.id.statusImg);
				statusImg.setVisibility(View.VISIBLE);
				String wordID = wordList.getJSONObject(index).getString("id");
				// Graded by id: a chosen row whose tag id equals the current word's id is right,
				// whatever its description text.
				if(wordID.equals(((JSONObject)lastItemLayout.getTag()).getString("id"))){
					rawPlayer.playRawAudio(context,R.raw.base_right);
					boxImg.setImageResource(R.drawable.activity_main_review_mean_box_right);
					statusImg.setImageResource(R.drawable.activity_main_review_answer_right);
					// A word can appear twice in wordList if the server lists it as both
					// unreviewed and wrong; only the first grading of that id is recorded.
					if(!userRightReviewWordIDList.contains(wordID)&&!userWrongReviewWordIDList.contains(wordID)){
						userRightReviewWordIDList.add(wordID);
					}
				}else{
					rawPlayer.playRawAudio(context,R.raw.base_wrong);
					boxImg.setImageResource(R.drawable.activity_main_review_mean_box_wrong);
					statusImg.setImageResource(R.drawable.activity_main_review_answer_wrong);
					if(!userRightReviewWordIDList.contains(wordID)&&!userWrongReviewWordIDList.contains(wordID)){
						userWrongReviewWordIDList.add(wordID);
						userWrongReviewWordStrList.add(wordList.getJSONObject(index).getString("word"));
					}
				}
				// Switches the button to its next label, so the following tap advances instead of
				// grading again.
				nextText.setText(R.string.activityMainReviewTypeMeanNext);
			}
			break;
		default:
			break;
		}
	}
	
	@SuppressLint("SetTextI18n")
	private void changePage(){
		this.pausePlay();
		// Moving past the last word ends the round and sends both id lists for saving. The loading
		// dialog takes the taps until the save answers.
		if(index>wordList.size()-1){
			dialog.show();
			rawPlayer.playRawAudio(context,R.raw.base_finish);
            StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this,R.color.mainColorFinishBg));
			Map<String, Object> params = new HashMap<>();
			params.put("reviewType",reviewType);
			params.put("userWrongReviewWordIDList", JSON.toJSONString(userWrongReviewWordIDList));
			params.put("userRightReviewWordIDList", JSON.toJSONString(userRightReviewWordIDList));
			new MainService().post(context, "/data/review/saveUserReviewWord", params, myHandler, whatSave);
		}else{
			// Each new page starts in confirm mode with the unselected button background.
			nextText.setText(R.string.activityMainReviewTypeMeanConfirm);
			nextText.setBackgroundResource(R.drawable.activity_main_review_next_bg);
			// For example, index 0 of a ten-word list shows 1/10.
			otherText.setText((index+1)+"/"+wordList.size());
			wordText.setText(wordList.getJSONObject(index).getString("word"));
			String phonetic = wordList.getJSONObject(index).getString("phonetic");
			if(phonetic!=null&&!phonetic.equals("")){
				phoneticText.setVisibility(View.VISIBLE);
				phoneticText.setText("["+phonetic+"]");
			}else{
				phoneticText.setVisibility(View.GONE);
			}
			// The correct answer plus up to three other shuffled descriptions
			JSONArray myAnswerList = new JSONArray();
			myAnswerList.add(wordList.getJSONObject(index).clone());
			// Shuffling the pool in place gives each page a different set of other options.
			Collections.shuffle(wordAllList);
			for(int i=0;i<wordAllList.size();i++){
				// Skips pool entries with the current word's id, so the correct description
				// appears only once.
				if(!wordAllList.getJSONObject(i).getString("id").equals(wordList.getJSONObject(index).getString("id"))){
					myAnswerList.add(wordAllList.getJSONObject(i).clone());
				}
				// For example, with a pool of six that includes the current word, the result is
				// the correct entry plus the first three other pool entries after the shuffle.
				// whatGet has already ensured the pool holds at least four.
				if(myAnswerList.size()>=4){
					break;
				}
			}
			// A second shuffle keeps the correct option from always being the first row.
			Collections.shuffle(myAnswerList);
			// Clears the previous page's selection so that confirm is ignored until a row is
			// tapped.
			lastItemLayout = null;
			answerLayout.removeAllViews();
			for(int i=0;i<myAnswerList.size();i++){
				// The throwaway LinearLayout parent supplies layout params for the row without
				// attaching it; the row is added below.
				final RelativeLayout itemLayout = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.activity_main_review_mean_item,new LinearLayout(context),false);
				final ImageView boxImg = itemLayout.findViewById(R.id.boxImg);
				TextView descriptionText = itemLayout.findViewById(R.id.descriptionText);
				// The row's tag holds its word object; confirm grading reads the id from it.
				itemLayout.setTag(myAnswerList.getJSONObject(i));
				descriptionText.setText(myAnswerList.getJSONObject(i).getString("description"));
				itemLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only one row looks selected at a time: the previous row's box is reset
						// before the new one is marked.
						if(lastItemLayout!=null){
							ImageView thisBoxImg = lastItemLayout.findViewById(R.id.boxImg);
							thisBoxImg.setImageResource(R.drawable.activity_main_review_mean_box);
						}
						lastItemLayout = itemLayout;
						boxImg.setImageResource(R.drawable.activity_main_review_mean_box_right);
						nextText.setBackgroundResource(R.drawable.activity_main_review_next_bg_hit);
						rawPlayer.playRawAudio(context,R.raw.base_select);
					}
				});
				answerLayout.addView(itemLayout);
			}
			
			// Only the first sentence of the word is shown.
			JSONArray sentenceList = wordList.getJSONObject(index).getJSONArray("sentenceList");
			if(sentenceList!=null&&sentenceList.size()>0){
				String sentenceStr = (String)sentenceList.getJSONObject(0).get("sentence");
				if(sentenceStr!=null){
					// Parts between '#' marks are the word itself and are blanked out
					String[] sentenceStrArr = sentenceStr.split("#");
					StringBuilder sentenceSB = new StringBuilder();
					for(int j=0;j<sentenceStrArr.length;j++){
						if(j%2!=0){
							sentenceSB.append("______");
						}else{
							sentenceSB.append(sentenceStrArr[j]);
						}
					}
					sentenceText.setText(sentenceSB);
					sentenceLayout.setVisibility(View.VISIBLE);
				}else{
					sentenceLayout.setVisibility(View.GONE);
				}
			}else{
				sentenceLayout.setVisibility(View.GONE);
			}
			
		}
	}
	
	/**
	 * Stops word audio and resets the play icon; called before every page change so audio does not
	 * carry over to the next word.
	 */
	private void pausePlay(){
		musicPlayer.pausePlay();
		playImg.setImageResource(R.drawable.activity_main_review_listen_play_3);
	}
	
	@Override
	protected void onDestroy() {
		context = null;
		dialog = null;
		// Queued messages are dropped first, and the null check in handleMessage ignores any reply
		// that still arrives after this point.
		myHandler.removeCallbacksAndMessages(null);
		myHandler = null;
		otherText = null;
		playImg = null;
		sentenceLayout = null;
		answerLayout = null;
		sentenceText = null;
		wordText = null;
		phoneticText = null;
		nextText = null;
		finishLayout = null;
		lastItemLayout = null;
		musicPlayer.stopPlay();
		musicPlayer = null;
		rawPlayer.stopPlay();
		rawPlayer = null;
		wordList = null;
		wordAllList = null;
		userWrongReviewWordIDList = null;
		userWrongReviewWordStrList = null;
		userRightReviewWordIDList = null;
		super.onDestroy();
	}
	
	/**
	 * Inner handler that runs every server reply on the UI thread and branches on the request
	 * code; it reads and writes the activity's fields directly.
	 */
	private class MyHandler extends Handler{
		private MyHandler(Looper looper) {
            super(looper);
	    }
		@Override
		public void handleMessage(Message inputMessage) {  
			super.handleMessage(inputMessage);
			if(myHandler==null){
				return;
			}
			JSONObject jsonObject = (JSONObject)inputMessage.obj;
			// A state of 0 is treated as success; any other value, or no object at all, shows the
			// failure toast and closes the screen.
			if(inputMessage.what == whatGet){
				dialog.dismiss();
				if(jsonObject!=null&&jsonObject.getIntValue("state")==0){
					JSONArray userNotReviewWordList = jsonObject.getJSONArray("userNotReviewWordList");
					JSONArray userWrongReviewWordList = jsonObject.getJSONArray("userWrongReviewWordList");
					wordList = new JSONArray();
					// Unreviewed words come first, then the ones answered wrong before.
					wordList.addAll(userNotReviewWordList);
					wordList.addAll(userWrongReviewWordList);
					// Four options per page cannot be built from fewer than four pool entries, so
					// this check comes before the empty-list case.
					if(wordAllList.size()<4){
						Toast.makeText(context,R.string.activityMainReviewTypeMeanNoEnough,Toast.LENGTH_LONG).show();
						finish();
					}else{
						if(wordList.size()>0){
							changePage();
						}else{
							// No words are left to review. The non-cancelable dialog forces a
							// choice: reset the level's review and start again, or leave.
							final AlertDialog alertDialog = new AlertDialog.Builder(context,R.style.alertDialog).create();
							alertDialog.setCancelable(false);
							alertDialog.show();
							Window alertWindow = alertDialog.getWindow();
							if(alertWindow!=null){
								alertWindow.setContentView(R.layout.alert_dialog);
								TextView titleText = alertWindow.findViewById(R.id.titleText);
								TextView cancelText = alertWindow.findViewById(R.id.cancelText);
								TextView confirmText = alertWindow.findViewById(R.id.confirmText);
								titleText.setText(getString(R.string.activityMainReviewNoneTitle));
								cancelText.setText(getString(R.string.activityMainReviewNoneYes));
								confirmText.setText(getString(R.string.activityMainReviewNoneNo));
								cancelText.setTextColor(ContextCompat.getColor(context,R.color.mainColor));
								confirmText.setTextColor(ContextCompat.getColor(context,R.color.c999999));
								// The button that reads yes sends the reset; its reply comes back
								// as whatAgain, which fetches the words again.
								cancelText.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										alertDialog.dismiss();
										dialog.show();
										Map<String, Object> params = new HashMap<>();
										params.put("levelID",getIntent().getStringExtra("levelID"));
										params.put("reviewType",reviewType);
										new MainService().post(context, "/data/review/userReviewWordReset", params, myHandler, whatAgain);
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
					}
				}else{
					Toast.makeText(context,R.string.appToastFailed,Toast.LENGTH_LONG).show();
					finish();
				}
			}else if(inputMessage.what == whatAgain){
				getData();
			}else if(inputMessage.what == whatSave){
				dialog.dismiss();
				if(jsonObject!=null&&jsonObject.getIntValue("state")==0){
					finishLayout.setVisibility(View.VISIBLE);
					RelativeLayout finishTotalLayout = findViewById(R.id.finishTotalLayout);
					ImageView finishReturnImg = findViewById(R.id.finishReturnImg);
					LinearLayout finishContentRightLayout = findViewById(R.id.finishContentRightLayout);
					LinearLayout finishContentWrongLayout = findViewById(R.id.finishContentWrongLayout);
					TextView finishContentListText = findViewById(R.id.finishContentListText);
					ListView finishContentList = findViewById(R.id.finishContentList);
					TextView finishBtnText = findViewById(R.id.finishBtnText);
					finishReturnImg.setOnClickListener(MainReviewMeanActivity.this);
					finishBtnText.setOnClickListener(MainReviewMeanActivity.this);
					// With wrong words, the summary lists them in a list whose height is 45% of
					// the second value from getDisplayWindow, for example 864 for 1920, and the
					// retry button is shown.
					if(userWrongReviewWordStrList.size()>0){
						finishTotalLayout.setPadding(0,new DisplayUtil().dp2px(context,40),0,0);
						finishContentRightLayout.setVisibility(View.GONE);
						finishContentWrongLayout.setVisibility(View.VISIBLE);
						finishBtnText.setVisibility(View.VISIBLE);
						LinearLayout.LayoutParams finishContentListParams = (LinearLayout.LayoutParams)finishContentList.getLayoutParams();
						finishContentListParams.height = (int)(0.45*new DisplayUtil().getDisplayWindow(MainReviewMeanActivity.this)[1]);
						finishContentList.setLayoutParams(finishContentListParams);
						finishContentListText.setText(getString(R.string.activityMainReviewFinishWrongTitle,userWrongReviewWordStrList.size()));
						finishContentList.setAdapter(new MainReviewFinishAdapter(context,userWrongReviewWordStrList));
					}else{
						finishTotalLayout.setPadding(0,0,0,0);
						finishContentRightLayout.setVisibility(View.VISIBLE);
						finishContentWrongLayout.setVisibility(View.GONE);
						finishBtnText.setVisibility(View.GONE);
					}
				}else{
					Toast.makeText(context,R.string.appToastFailed,Toast.LENGTH_LONG).show();
				}
			}
		}
	}

}
