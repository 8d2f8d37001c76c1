// Stand-in for the Geetest captcha (GT3GeetestUtilsBind; the captcha service can't be had):
// getGeetest() acts as a user who passes the puzzle. The result carries the API 1 challenge,
// validate = lowercase hex MD5 of the challenge, and seccode = validate + "|jordan".
package com.geetest.gt3unbindsdk.Bind;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.Map;

public class GT3GeetestUtilsBind {
    private static final String TAG = "GT3GeetestUtilsBind";

    public interface GT3Listener {
        void gt3CloseDialog();

        void gt3CancelDialog();

        void gt3DialogReady();

        void gt3FirstGo();

        void gt3FirstResult(JSONObject jsonObject);

        Map<String, String> captchaApi1();

        boolean gtSetIsCustom();

        void gereg_21();

        void gt3GetDialogResult(String result);

        void gt3GetDialogResult(boolean result, String result1);

        Map<String, String> gt3SecondResult();

        void gt3DialogSuccessResult(String result);

        void gt3AjaxResult(String result);

        void gt3DialogSuccess();

        void gt3DialogOnError(String error);
    }

    private final Context context;
    private GT3Listener listener;
    private String api1Url;
    private String api2Url;
    private JSONObject api1Json;
    private boolean dialogTouch;

    public GT3GeetestUtilsBind(Context context) {
        this.context = context;
    }

    public void gtDologo(String api1Url, String api2Url, JSONObject config) {
        this.api1Url = api1Url;
        this.api2Url = api2Url;
    }

    public void setGtListener(GT3Listener listener) {
        this.listener = listener;
    }

    public void gtSetApi1Json(JSONObject json) {
        this.api1Json = json;
    }

    public void getGeetest(Context context) {
        final GT3Listener l = listener;
        if (l == null) {
            return;
        }
        final String challenge = api1Json == null ? "" : api1Json.optString("challenge", "");
        if (challenge.length() == 0) {
            l.gt3DialogOnError("no challenge");
            return;
        }
        l.gt3DialogReady();
        final String result;
        try {
            String validate = md5Hex(challenge);
            JSONObject json = new JSONObject();
            json.put("geetest_challenge", challenge);
            json.put("geetest_validate", validate);
            json.put("geetest_seccode", validate + "|jordan");
            result = json.toString();
        } catch (JSONException e) {
            l.gt3DialogOnError(e.toString());
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.gt3GetDialogResult(true, result);
            }
        });
    }

    public void setDialogTouch(boolean touch) {
        dialogTouch = touch;
    }

    public void cancelAllTask() {
        Log.d(TAG, "cancelAllTask");
    }

    public void gt3TestFinish() {
        Log.d(TAG, "gt3TestFinish");
    }

    public void gt3TestClose() {
        Log.d(TAG, "gt3TestClose");
    }

    private static String md5Hex(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
