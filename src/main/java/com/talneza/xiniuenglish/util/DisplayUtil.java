/*
 * Two instance helpers for screen sizes: the pixel width and height of an activity's display, and
 * a dp-to-pixel conversion.
 */
package com.talneza.xiniuenglish.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸与单位换算
 */
public class DisplayUtil {

    /**
     * 窗口所在屏幕的宽高
     * @return {宽 px, 高 px}
     */
    public int[] getDisplayWindow(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    /**
     * dp 转 px
     */
    public int dp2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds positive values to the nearest pixel. For example, 5
        // dp at density 1.5 gives 7.5 + 0.5 = 8.0, which becomes 8.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
