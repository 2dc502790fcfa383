// Stand-in for the analytics SDK's MobclickAgent: does nothing and sends nothing (its servers are not reachable here).
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public enum PageMode {
        AUTO
    }

    public static void setPageCollectionMode(PageMode mode) {
    }

    public static void onKillProcess(Context context) {
    }
}
