/*
 * Makes a ViewPager whose touch paging can be switched off. While the flag is set, both touch
 * hooks return false, so the pager neither intercepts nor consumes gestures. Page changes made in
 * code are not blocked.
 */
package com.talneza.xiniuenglish.weidget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * noScroll set to true disables swiping. It starts true.
 */
public class ViewPagerNoScroll extends ViewPager {
    private boolean noScroll=true;

    public ViewPagerNoScroll(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(noScroll){
            return false;
        }else{
            return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false here lets child views receive the whole gesture instead of the pager
        // taking it over as a drag.
        if(noScroll){
            return false;
        }else{
            return super.onInterceptTouchEvent(event);
        }
    }

    public boolean isNoScroll() {
        return noScroll;
    }

    public void setNoScroll(boolean noScroll) {
        this.noScroll = noScroll;
    }
}
