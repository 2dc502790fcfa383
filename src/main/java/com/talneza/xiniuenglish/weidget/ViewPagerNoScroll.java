package com.talneza.xiniuenglish.weidget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Despite its name, isScroll set to true disables swiping. It starts true.
 */
public class ViewPagerNoScroll extends ViewPager {
    private boolean isScroll=true;

    public ViewPagerNoScroll(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false from both handlers lets touches pass through, so the pages cannot be
        // swiped.
        if(isScroll){
            return false;
        }else{
            return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if(isScroll){
            return false;
        }else{
            return super.onInterceptTouchEvent(event);
        }
    }

    public boolean isScroll() {
        return isScroll;
    }

    public void setScroll(boolean scroll) {
        isScroll = scroll;
    }
}
