/*
 * Pages through a fixed list of views. Each page object is the View itself, so instantiateItem
 * adds the list's view to the container and destroyItem removes that same instance.
 */
package com.talneza.xiniuenglish.adapter;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 功能：ViewPager适配器
 *
 */

public class ViewPagerAdapter extends PagerAdapter {

    private List<View> viewList;    // 视图列表

    public ViewPagerAdapter(List<View> viewList) {
        this.viewList = viewList;
    }

    @Override
    public int getCount() {
        if (viewList != null) {
            return viewList.size();
        } else {
            return 0;
        }
    }

    // 滑动切换的时候销毁当前的组件
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The view is removed from its parent here; it can be added again when the page returns.
        container.removeView(viewList.get(position));
    }

    // 每次滑动的时候生成的组件
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        container.addView(viewList.get(position));
        return viewList.get(position);
    }

    // 用来判断是否由对象生成界面
    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The page object is the view, so an identity check is enough.
        return view == object;
    }
}
