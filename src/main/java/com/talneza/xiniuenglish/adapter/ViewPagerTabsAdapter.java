/*
 * Serves a fixed list of prebuilt fragments with matching titles to a ViewPager. The destroyItem
 * override is empty, so pages that scroll away keep their fragments instead of being torn down.
 */
package com.talneza.xiniuenglish.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.List;

/**
 * 功能：ViewPager适配器
 *
 */

public class ViewPagerTabsAdapter extends FragmentPagerAdapter {

    private List<Fragment> viewList; // 标题视图列表
    private String[] titles; // 标题

    public ViewPagerTabsAdapter (FragmentManager fm, List<Fragment> viewList, String[] titles) {
        super(fm);
        this.viewList = viewList;
        this.titles = titles;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // titles must have at least as many entries as viewList, or this index fails for the later
        // pages.
        return titles[position];
    }

    @Override
    public int getCount() {
        return viewList.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the fragment built by the caller instead of creating a new one, so every tab
        // keeps the data it was given.
        return viewList.get(position);
    }

    // 不销毁页面，保留已创建的Fragment
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }
}
