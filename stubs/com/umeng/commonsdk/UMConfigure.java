// Stand-in for the analytics SDK's UMConfigure: init does nothing and sends nothing (its servers are not reachable here).
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
    }
}
