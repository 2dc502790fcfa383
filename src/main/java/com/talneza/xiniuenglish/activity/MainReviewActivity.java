/*
 * Shows a review summary for one book level with three review modes (listen, spell, mean). On
 * every resume it fetches each mode's right and wrong counts from the server, and it opens a
 * mode's screen when that mode is tapped. onResume posts the level ID through MainService with the
 * handler and the whatGet request code. MyHandler, bound to the looper that ran onCreate, matches
 * that code and fills the nine text views. onDestroy clears the handler's queue and nulls the
 * field, which the handler checks so it drops a reply that arrives late.
 */
package com.talneza.xiniuenglish.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.githang.statusbar.StatusBarCompat;
import com.talneza.xiniuenglish.R;
import com.talneza.xiniuenglish.service.MainService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("SdCardPath")
public class MainReviewActivity extends BaseActivity implements View.OnClickListener{

	private Context context;

	//获取复习数据
	private final int whatGet=1;

	private TextView listenTotalText;
	private TextView listenRightText;
	private TextView listenWrongText;
	private TextView spellTotalText;
	private TextView spellRightText;
	private TextView spellWrongText;
	private TextView meanTotalText;
	private TextView meanRightText;
	private TextView meanWrongText;

	/**
	 * Set to null in onDestroy; handleMessage reads this field to detect that the activity is gone
	 * and skip touching the released views.
	 */
	private MyHandler myHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_review);
		StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this,R.color.mainColor));

		this.context=this;

		// Uses the looper of the thread running onCreate, so replies are handled on the UI thread,
		// where setting text on the views is allowed.
		this.myHandler=new MyHandler(Looper.myLooper());

		//Init View
		ImageView returnImg=findViewById(R.id.returnImg);
		TextView titleText=findViewById(R.id.titleText);

		returnImg.setOnClickListener(this);

		titleText.setText(R.string.activityMainReviewTitle);

		LinearLayout listenLayout=findViewById(R.id.listenLayout);
		LinearLayout spellLayout=findViewById(R.id.spellLayout);
		LinearLayout meanLayout=findViewById(R.id.meanLayout);

		listenLayout.setOnClickListener(this);
		spellLayout.setOnClickListener(this);
		meanLayout.setOnClickListener(this);

		listenTotalText=findViewById(R.id.listenTotalText);
		listenRightText=findViewById(R.id.listenRightText);
		listenWrongText=findViewById(R.id.listenWrongText);

		spellTotalText=findViewById(R.id.spellTotalText);
		spellRightText=findViewById(R.id.spellRightText);
		spellWrongText=findViewById(R.id.spellWrongText);

		meanTotalText=findViewById(R.id.meanTotalText);
		meanRightText=findViewById(R.id.meanRightText);
		meanWrongText=findViewById(R.id.meanWrongText);
	}

	@Override
	protected void onResume() {
		super.onResume();

		//Get Index Data
		Map<String,Object> formData=new HashMap<>();
		// The launching intent carries the level under "bookLevelID", but the server and the mode
		// screens receive it under "levelID".
		formData.put("levelID",this.getIntent().getStringExtra("bookLevelID"));
		// This runs on every resume rather than once in onCreate, so the counts refresh after the
		// user returns from a mode screen. The reply arrives in MyHandler tagged with whatGet.
		new MainService().post(this.context,"/data/review/getReviewIndexData",formData,this.myHandler,this.whatGet);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()){
			case R.id.returnImg:
				//Finish
				this.finish();
				break;
			case R.id.listenLayout:
				//Go To Listen Activity
				Intent listenIntent=new Intent(this.context,MainReviewListenActivity.class);
				listenIntent.putExtra("levelID",this.getIntent().getStringExtra("bookLevelID"));
				startActivity(listenIntent);
				break;
			case R.id.spellLayout:
				//Go To Spell Activity
				Intent spellIntent=new Intent(this.context,MainReviewSpellActivity.class);
				spellIntent.putExtra("levelID",this.getIntent().getStringExtra("bookLevelID"));
				startActivity(spellIntent);
				break;
			case R.id.meanLayout:
				//Go To Mean Activity
				ArrayList<JSONObject> gradeBookLevelWordList=(ArrayList<JSONObject>)this.getIntent().getSerializableExtra("gradeBookLevelWordList");

				// The mean mode needs at least four words. With three, for example, a toast is
				// shown and this summary screen is closed too, instead of only ignoring the tap.
				if (gradeBookLevelWordList.size()<4){
					//Word Count Not Enough
					Toast.makeText(this.context,R.string.activityMainReviewTypeMeanNoEnough,Toast.LENGTH_LONG).show();

					this.finish();

					return;
				}

				Intent meanIntent=new Intent(this.context,MainReviewMeanActivity.class);
				meanIntent.putExtra("levelID",this.getIntent().getStringExtra("bookLevelID"));
				// The same word list taken from this activity's intent is passed on unchanged to
				// the mean screen.
				meanIntent.putExtra("gradeBookLevelWordList",gradeBookLevelWordList);
				startActivity(meanIntent);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onDestroy() {
		this.context=null;
		// Dropping queued messages before nulling the field means replies already posted are
		// discarded. Anything delivered later still meets the null check in handleMessage.
		this.myHandler.removeCallbacksAndMessages(null);
		this.myHandler=null;

		this.listenTotalText=null;
		this.listenRightText=null;
		this.listenWrongText=null;

		this.spellTotalText=null;
		this.spellRightText=null;
		this.spellWrongText=null;

		this.meanTotalText=null;
		this.meanRightText=null;
		this.meanWrongText=null;

		super.onDestroy();
	}

	private class MyHandler extends Handler{
		private MyHandler(Looper looper){
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// A reply delivered after onDestroy would find the text views set to null, so it is
			// ignored here.
			if (myHandler==null){
				return;
			}

			JSONObject result=(JSONObject)msg.obj;

			if (msg.what==whatGet){
				// A state of 0 is the only success case. A null result or any other state shows a
				// failure toast and closes the screen.
				if (result!=null && result.getIntValue("state")==0){
					//获取复习数据成功 读取并显示数据
					JSONObject reviewIndexData=result.getJSONObject("reviewIndexData");

					//Parse
					int reviewWordTotal=reviewIndexData.getIntValue("reviewWordTotal");

					// Suffix 1 feeds the listen views, 2 the spell views and 3 the mean views, as
					// the update blocks below show. fastjson's getIntValue gives 0 for a missing
					// key.
					int reviewWordRightSumType1=reviewIndexData.getIntValue("reviewWordRightSum1");
					int reviewWordWrongSumType1=reviewIndexData.getIntValue("reviewWordWrongSum1");

					int reviewWordRightSumType2=reviewIndexData.getIntValue("reviewWordRightSum2");
					int reviewWordWrongSumType2=reviewIndexData.getIntValue("reviewWordWrongSum2");

					int reviewWordRightSumType3=reviewIndexData.getIntValue("reviewWordRightSum3");
					int reviewWordWrongSumType3=reviewIndexData.getIntValue("reviewWordWrongSum3");

					//Update Listen
					int listenReviewCountSum=reviewWordRightSumType1+reviewWordWrongSumType1;

					// Attempts are right plus wrong. With 3 right, 2 wrong and a total of 20, the
					// text is formatted with 5 and 20. With zero attempts, the not-started text is
					// shown instead.
					if (listenReviewCountSum==0){
						listenTotalText.setText(getString(R.string.activityMainReviewOkNoStart));
					}else{
						listenTotalText.setText(getString(R.string.activityMainReviewOk,listenReviewCountSum,reviewWordTotal));
					}

					listenRightText.setText(getString(R.string.activityMainReviewRight,reviewWordRightSumType1));
					listenWrongText.setText(getString(R.string.activityMainReviewWrong,reviewWordWrongSumType1));

					//Update Spell
					int spellReviewCountSum=reviewWordRightSumType2+reviewWordWrongSumType2;

					// Same rule as listen: the spell attempts are type 2 right plus wrong,
					// compared against the same level-wide word total.
					if (spellReviewCountSum==0){
						spellTotalText.setText(getString(R.string.activityMainReviewOkNoStart));
					}else{
						spellTotalText.setText(getString(R.string.activityMainReviewOk,spellReviewCountSum,reviewWordTotal));
					}

					spellRightText.setText(getString(R.string.activityMainReviewRight,reviewWordRightSumType2));
					spellWrongText.setText(getString(R.string.activityMainReviewWrong,reviewWordWrongSumType2));

					//Update Mean
					int meanReviewCountSum=reviewWordRightSumType3+reviewWordWrongSumType3;

					// Same rule for mean, using the type 3 sums. The right and wrong lines below
					// are set even when no attempt has been made, so they show 0.
					if (meanReviewCountSum==0){
						meanTotalText.setText(getString(R.string.activityMainReviewOkNoStart));
					}else{
						meanTotalText.setText(getString(R.string.activityMainReviewOk,meanReviewCountSum,reviewWordTotal));
					}

					meanRightText.setText(getString(R.string.activityMainReviewRight,reviewWordRightSumType3));
					meanWrongText.setText(getString(R.string.activityMainReviewWrong,reviewWordWrongSumType3));
				}else{
					// The failure path also closes this activity, so the user returns to the
					// previous screen rather than seeing empty counts.
					Toast.makeText(context,R.string.appToastFailed,Toast.LENGTH_LONG).show();
					finish();
				}
			}
		}
	}

}
