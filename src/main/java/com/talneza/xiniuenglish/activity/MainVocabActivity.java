/*
 * Shows a book's word list in three swipeable tabs: all words, words not yet practised, and words
 * practised at least once. The list arrives as a serialized intent extra and is split once in
 * onCreate by each entry's "practiceNum". Each sublist goes to its own MainVocabFragment, and the
 * tab strip takes its titles from the adapter.
 */
package com.talneza.xiniuenglish.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.githang.statusbar.StatusBarCompat;
import com.talneza.xiniuenglish.R;
import com.talneza.xiniuenglish.adapter.ViewPagerTabsAdapter;
import com.talneza.xiniuenglish.fragment.MainVocabFragment;
import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 功能：单词速记页面（书本上单词汇总）
 *
 */

public class MainVocabActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_vocab);
        // 设置状态栏颜色
        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this, R.color.mainColor));
        // 列表数据
        @SuppressWarnings("unchecked") ArrayList<HashMap<String, Object>> gradeBookLevelWordList = (ArrayList<HashMap<String, Object>>) getIntent().getSerializableExtra("gradeBookLevelWordList");
        // An entry goes to dataListNo when "practiceNum" is missing or 0, and to dataListFinish
        // otherwise. For example, practiceNum 3 goes to dataListFinish. A value that is not an
        // Integer makes the cast throw.
        ArrayList<HashMap<String, Object>> dataListNo = new ArrayList<>();
        ArrayList<HashMap<String, Object>> dataListFinish = new ArrayList<>();
        // If the extra is missing, both sublists stay empty.
        if (gradeBookLevelWordList != null) {
            for (int i = 0; i < gradeBookLevelWordList.size(); i++) {
                Integer practiceNum = (Integer) gradeBookLevelWordList.get(i).get("practiceNum");
                if (practiceNum == null || practiceNum == 0) {
                    dataListNo.add(gradeBookLevelWordList.get(i));
                } else {
                    dataListFinish.add(gradeBookLevelWordList.get(i));
                }
            }
        }
        // 页面元素
        ImageView returnImg = findViewById(R.id.returnImg);
        TextView titleText = findViewById(R.id.titleText);
        TextView otherText = findViewById(R.id.otherText);
        returnImg.setOnClickListener(this);
        otherText.setOnClickListener(this);
        // 设置页面元素
        titleText.setText(R.string.activityMainVocab);
        PagerSlidingTabStrip tabs = findViewById(R.id.tabs);
        ViewPager viewPager = findViewById(R.id.viewPager);
        List<Fragment> viewListTab = new ArrayList<>(); // tab的视图列表
        // The first tab receives the extra as it came, which is null when the extra is missing.
        // The order of viewListTab must match the order of tabsItem, because the adapter pairs
        // them by index.
        viewListTab.add(MainVocabFragment.newInstance(gradeBookLevelWordList));
        viewListTab.add(MainVocabFragment.newInstance(dataListNo));
        viewListTab.add(MainVocabFragment.newInstance(dataListFinish));
        String[] tabsItem = new String[]{getString(R.string.activityMainVocabAll), getString(R.string.activityMainVocabNo), getString(R.string.activityMainVocabFinish)};
        FragmentManager fragmentManager = getSupportFragmentManager();
        ViewPagerTabsAdapter viewPagerAdapter = new ViewPagerTabsAdapter(fragmentManager, viewListTab, tabsItem);
        viewPager.setAdapter(viewPagerAdapter);
        tabs.setTextSize(16);
        tabs.setTextColorResource(R.color.mainColor);
        tabs.setViewPager(viewPager);
    }

    @Override
    public void onClick(View view) {
        // Only returnImg has an action; any other view id reaches default and is ignored.
        switch (view.getId()) {
            case R.id.returnImg:
                finish();
                break;
            default:
                break;
        }
    }

}
