// Stand-in for Umeng push's UTrack (the push service can't be had): message tracking only logs.
package com.umeng.message;

import android.content.Context;
import android.util.Log;

import com.umeng.message.entity.UMessage;

public class UTrack {
    private static final UTrack INSTANCE = new UTrack();

    private UTrack() {
    }

    public static UTrack getInstance(Context context) {
        return INSTANCE;
    }

    public void trackMsgClick(UMessage msg) {
        Log.d("UTrack", "click: " + (msg == null ? null : msg.title));
    }

    public void trackMsgDismissed(UMessage msg) {
        Log.d("UTrack", "dismissed: " + (msg == null ? null : msg.title));
    }
}
