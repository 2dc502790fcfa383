/*
 * Shows the learner's home screen: a drawer with profile data and links, and a summary of the
 * current textbook level with word counts and a progress bar. onCreate binds the views and calls
 * refresh, which posts two requests whose replies reach MyHandler; one fills the level summary and
 * wires the vocab, start and review buttons, the other stores the returned user and redraws the
 * drawer. onResume redraws the drawer from the shared user record in ApplicationAttrs. A broadcast
 * with action "MainActivity" whose "msg" extra has type "refresh" reruns both requests, and
 * onDestroy unregisters it and clears the handler so late replies are dropped.
 */
package com.talneza.xiniuenglish.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.githang.statusbar.StatusBarCompat;
import com.talneza.xiniuenglish.R;
import com.talneza.xiniuenglish.model.UserInfo;
import com.talneza.xiniuenglish.service.MainService;
import com.talneza.xiniuenglish.util.ApplicationAttrs;
import com.talneza.xiniuenglish.util.GlideApp;
import com.umeng.analytics.MobclickAgent;

@SuppressLint("SdCardPath")
public class MainActivity extends BaseActivity implements View.OnClickListener {

    private Context context;
    private MyHandler myHandler;
    /**
     * Message codes that tell the two replies apart in MyHandler: level detail and user info.
     */
    private final int whatGet = 1, whatUser = 2;
    /**
     * Time of the last back press that showed the exit toast; it starts at 0, so the first press
     * always counts as more than 2 seconds later.
     */
    private long exitTime;

    private DrawerLayout drawerLayout;
    private LinearLayout leftLayout;
    private ImageView portraitImg;
    private TextView nickText, textbookText, leftNumText;

    private TextView levelText, numText, numLearnedText, numLearnedTotalText;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this, R.color.mainColor));

        context = this;
        // Bound to the looper of the thread running onCreate, the main thread, so replies are
        // handled where views may be changed.
        myHandler = new MyHandler(Looper.myLooper());

        drawerLayout = findViewById(R.id.drawerLayout);
        leftLayout = findViewById(R.id.leftLayout);
        portraitImg = findViewById(R.id.portraitImg);
        nickText = findViewById(R.id.nickText);
        textbookText = findViewById(R.id.textbookText);
        leftNumText = findViewById(R.id.leftNumText);
        ImageView toggleImg = findViewById(R.id.toggleImg);
        RelativeLayout leftUserLayout = findViewById(R.id.leftUserLayout), rateLayout = findViewById(R.id.rateLayout), aboutLayout = findViewById(R.id.aboutLayout), privacyLayout = findViewById(R.id.privacyLayout);

        levelText = findViewById(R.id.levelText);
        numText = findViewById(R.id.numText);
        numLearnedText = findViewById(R.id.numLearnedText);
        numLearnedTotalText = findViewById(R.id.numLearnedTotalText);
        progressBar = findViewById(R.id.progressBar);

        toggleImg.setOnClickListener(this);
        leftUserLayout.setOnClickListener(this);
        rateLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        privacyLayout.setOnClickListener(this);
        levelText.setOnClickListener(this);

        refresh();
        // MainLevelActivity sends this action after saving a new current level; the receiver is
        // unregistered in onDestroy.
        registerReceiver(receiver, new IntentFilter("MainActivity"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so changes made to the shared user record elsewhere
        // show up without a new request.
        updateUserInfo();
    }

    @SuppressLint("SetTextI18n")
    private void updateUserInfo() {
        // Assumes the shared user record was set before this screen opens; a null record would
        // throw on the next line.
        UserInfo userInfo = ApplicationAttrs.getInstance().getUserInfo();
        nickText.setText(userInfo.getName());
        textbookText.setText(userInfo.getNowBookName());
        // Appending "" turns the int into text; passing the int itself to setText would be read as
        // a string resource id.
        leftNumText.setText(userInfo.getUserPracticeWordNum() + "");
        if (userInfo.getHeadPortrait() != null) {
            // The portrait path is relative to the upload host string, and the session id goes in
            // the Cookie header so the image request carries the login session.
            String url = getString(R.string.appIpUpload) + userInfo.getHeadPortrait();
            GlideUrl glideUrl = new GlideUrl(url, new LazyHeaders.Builder().addHeader("Cookie", ApplicationAttrs.getInstance().getSessionId()).build());
            GlideApp.with(context).load(glideUrl).circleCrop().into(portraitImg);
        } else {
            // With no portrait, sex 1 picks the male placeholder and every other value the female
            // one.
            if (userInfo.getSex() == 1) {
                portraitImg.setImageResource(R.drawable.activity_login_profile_male);
            } else {
                portraitImg.setImageResource(R.drawable.activity_login_profile_female);
            }
        }
    }

    /**
     * Both requests carry no parameters and run independently; replies can arrive in either order,
     * and each one updates only its own part of the screen.
     */
    private void refresh() {
        new MainService().post(context, "/data/user/getUserTextBookNowLevelDetail_new", null, myHandler, whatGet);
        new MainService().post(context, "/data/user/getUserInfo", null, myHandler, whatUser);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toggleImg:
                if (drawerLayout.isDrawerOpen(leftLayout)) {
                    drawerLayout.closeDrawer(leftLayout);
                } else {
                    drawerLayout.openDrawer(leftLayout);
                }
                break;
            case R.id.leftUserLayout:
                startActivity(new Intent(context, MainUserActivity.class));
                break;
            case R.id.rateLayout:
                try {
                    // The market: link opens the store page for this app's own package; if no app
                    // can handle it, startActivity throws and the toast is shown instead.
                    Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.activityMainLeftRateNone, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.aboutLayout:
                startActivity(new Intent(context, MainAboutActivity.class));
                break;
            case R.id.privacyLayout:
                Intent toWebView = new Intent(context, WebViewActivity.class);
                toWebView.putExtra("title", getString(R.string.activityMainLeftPrivacy));
                // The privacy page URL is the site base string with "disclaimer" appended.
                toWebView.putExtra("url", getString(R.string.appWebsite) + "disclaimer");
                startActivity(toWebView);
                break;
            case R.id.levelText:
                startActivity(new Intent(context, MainLevelActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        DrawerLayout drawer = findViewById(R.id.drawerLayout);
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Back closes the drawer first; otherwise two presses within 2 seconds exit the app
            if (drawer.isDrawerOpen(Gravity.START)) {
                drawer.closeDrawer(Gravity.START);
            } else if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(this, R.string.activityMainExit, Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                onStop();
                ApplicationAttrs.getInstance().resetApp();
                // The analytics agent is told the process is ending before System.exit stops it,
                // after resetApp has been called on the shared state.
                MobclickAgent.onKillProcess(this);
                System.exit(0);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (drawer.isDrawerOpen(leftLayout)) {
                drawer.closeDrawer(leftLayout);
            } else {
                drawer.openDrawer(leftLayout);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class MyHandler extends Handler {
        private MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // onDestroy sets myHandler to null, so a reply that arrives after the screen is gone
            // is ignored instead of touching released views.
            if (myHandler == null) {
                return;
            }
            // A null obj or any state other than 0 leaves that part of the screen unchanged.
            final JSONObject object = (JSONObject) msg.obj;
            if (msg.what == whatGet) {
                if (object != null && object.getIntValue("state") == 0) {
                    final JSONObject gradeBookLevel = object.getJSONObject("gradeBookLevel");
                    final JSONArray gradeBookLevelWordList = object.getJSONArray("gradeBookLevelWordList");
                    // num counts the words whose practiceNum is above 0; for example, 20 words
                    // with 5 practised show 5 and "/20", with the progress bar at 5 out of 20.
                    int num = 0;
                    for (int i = 0; i < gradeBookLevelWordList.size(); i++) {
                        if (gradeBookLevelWordList.getJSONObject(i).getIntValue("practiceNum") > 0) {
                            num++;
                        }
                    }
                    levelText.setText(getString(R.string.activityMainLevel, gradeBookLevel.getInteger("level")));
                    numText.setText(gradeBookLevelWordList.size() + "");
                    numLearnedText.setText(num + "");
                    numLearnedTotalText.setText("/" + gradeBookLevelWordList.size());
                    progressBar.setMax(gradeBookLevelWordList.size());
                    progressBar.setProgress(num);

                    // The listeners are set here rather than in onCreate because they need this
                    // reply's data; each new reply replaces them, so they always pass the latest
                    // list and level id.
                    findViewById(R.id.vocabLayout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent toVocab = new Intent(context, MainVocabActivity.class);
                            toVocab.putExtra("gradeBookLevelWordList", gradeBookLevelWordList);
                            startActivity(toVocab);
                        }
                    });
                    findViewById(R.id.startText).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent toStart = new Intent(context, MainStartActivity.class);
                            toStart.putExtra("bookLevelID", gradeBookLevel.getString("id"));
                            toStart.putExtra("gradeBookLevelWordList", gradeBookLevelWordList);
                            startActivity(toStart);
                        }
                    });
                    findViewById(R.id.reviewText).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Review is refused while progress is 0, that is, while no word in the
                            // level has a practiceNum above 0.
                            if (progressBar.getProgress() == 0) {
                                Toast.makeText(context, R.string.activityMainReviewNone, Toast.LENGTH_LONG).show();
                            } else {
                                Intent toReview = new Intent(context, MainReviewActivity.class);
                                toReview.putExtra("bookLevelID", gradeBookLevel.getString("id"));
                                toReview.putExtra("gradeBookLevelWordList", gradeBookLevelWordList);
                                startActivity(toReview);
                            }
                        }
                    });
                }
            } else if (msg.what == whatUser) {
                if (object != null && object.getIntValue("state") == 0) {
                    // The returned user is stored in the shared record before redrawing, so
                    // onResume and other screens read the same data.
                    ApplicationAttrs.getInstance().setUserInfo(object.getObject("user", UserInfo.class));
                    updateUserInfo();
                }
            }
        }
    }

    /**
     * Receives the refresh request from other screens while this activity is alive.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // A broadcast without extras is ignored; otherwise "msg" is read as JSON, and only
            // type "refresh" triggers a reload.
            if (bundle == null) {
                return;
            }
            JSONObject object = JSONObject.parseObject(intent.getExtras().getString("msg"));
            String type = object.getString("type");
            if (type.equals("refresh")) {
                refresh();
            }
        }
    };

    @Override
    protected void onDestroy() {
        context = null;
        // Queued messages are removed and the handler nulled before the views are cleared, so no
        // pending reply runs against the released fields.
        myHandler.removeCallbacksAndMessages(null);
        myHandler = null;
        drawerLayout = null;
        leftLayout = null;
        portraitImg = null;
        nickText = null;
        textbookText = null;
        leftNumText = null;
        levelText = null;
        numText = null;
        numLearnedText = null;
        numLearnedTotalText = null;
        progressBar = null;
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(receiver);
        receiver = null;
        super.onDestroy();
    }
}
