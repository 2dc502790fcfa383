/*
 * A RelativeLayout that inflates activity_main_start_item into itself and attaches it, so each
 * instance is a ready-made page view that holds no state or logic of its own.
 */
package com.talneza.xiniuenglish.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.talneza.xiniuenglish.R;

/**
 * 学单词的一页（ViewPager 的页面，不是 Fragment）。
 * 页面里的 playImg、wordText、phoneticText、sentenceLayout、sentenceText、noText、yesText 由 MainStartActivity 查找并填写。
 */
public class MainStartItemFragment extends RelativeLayout {

    public MainStartItemFragment(Context context) {
        this(context, null);
    }

    public MainStartItemFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.activity_main_start_item, this, true);
    }
}
