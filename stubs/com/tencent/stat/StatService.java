// Stand-in for Tencent MTA's StatService (the analytics service can't be had): no network, nothing
// is counted; the calls only log.
package com.tencent.stat;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public final class StatService {
    private StatService() {
    }

    public static void registerActivityLifecycleCallbacks(Application application) {
        Log.d("MTA", "stand-in: activity lifecycle not tracked");
    }

    public static void startStatService(Context context, String appKey, String sdkVersion) throws MtaSDkException {
        Log.d("MTA", "stand-in: startStatService appKey=" + appKey + " sdk=" + sdkVersion);
    }
}
