/*
 * Wraps the Geetest GT3 captcha SDK and reports its outcome to the caller's Handler. Message what
 * 11 is sent for close, cancel, SDK error or a failed first request, and what 10 is sent with a
 * parameter map after a successful check. showGTCode stores the phone number and voice value, then
 * posts to Constant.GT_GET_CODE; on success the returned resStr and gtServerStatus are fed to the
 * SDK, which opens its dialog. A successful dialog result JSON becomes a map that getTwoGTCode
 * extends with the stored status, type, tel and voice before sending it. The SDK is set up once in
 * the constructor, and gtFinish and gtClose pass finish and close through to it.
 */
package com.garrevan.driver.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.garrevan.driver.http.DefaultHttpUtils;
import com.garrevan.driver.model.Constant;
import com.garrevan.driver.model.HttpResult;
import com.garrevan.driver.model.ICallBack;
import com.garrevan.driver.utils.JsonUtil;
import com.garrevan.driver.utils.MapUtils;
import com.geetest.gt3unbindsdk.Bind.GT3GeetestUtilsBind;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 封装极验
 */
public class GTCodeView {

    private Context context;
    private GT3GeetestUtilsBind gt3GeetestUtils;
    private Handler handler;
    /**
     * Taken from the first request's response and sent on as gt_server_status in the second-step
     * map.
     */
    private String gtServerStatus;
    /**
     * tel and voice are kept from showGTCode until the dialog succeeds and getTwoGTCode reads
     * them.
     */
    private String tel;
    private String voice;

    public GTCodeView(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        init();
    }

    private void init() {
        gt3GeetestUtils = new GT3GeetestUtilsBind(context);
        gt3GeetestUtils.gtDologo("https://api.service.example/v3/driver/android", "https://api.service.example/v3/driver/android", null);
        gt3GeetestUtils.setGtListener(new GT3GeetestUtilsBind.GT3Listener() {
            @Override
            public void gt3CloseDialog() {
                // Close, cancel and error all use what 11, so the handler cannot tell these three
                // cases apart.
                handler.sendEmptyMessage(11);
            }

            @Override
            public void gt3CancelDialog() {
                handler.sendEmptyMessage(11);
            }

            @Override
            public void gt3DialogReady() {
            }

            @Override
            public void gt3FirstGo() {

            }

            @Override
            public void gt3FirstResult(JSONObject jsonObject) {
                Log.i("TTAVBN", "API1请求的值：" + jsonObject);
            }

            @Override
            public Map<String, String> captchaApi1() {
                Map<String, String> map = new HashMap<>();
                // Both the first and the second SDK step are given the same method value,
                // Constant.GT_GET_CODE.
                map.put("method", Constant.GT_GET_CODE);
                return map;
            }

            @Override
            public boolean gtSetIsCustom() {

                return true;
            }

            @Override
            public void gereg_21() {
            }

            @Override
            public void gt3GetDialogResult(String result) {
                Log.i("TAGGGG", result + "gt3GetDialogResult");
            }

            @Override
            public void gt3GetDialogResult(boolean result, String resultJson) {
                // Only a successful dialog result is forwarded; resultJson is parsed into the map
                // for the second step.
                if (result) {
                    Log.i("TAGGGG", resultJson + "11gt3GetDialogResult");
                    Map<String, String> mapTwo = JsonUtil.jsonToMap(resultJson);
                    getTwoGTCode(mapTwo);
                }
            }

            @Override
            public Map<String, String> gt3SecondResult() {
                Map<String, String> gtMap = new HashMap<>();
                gtMap.put("method", Constant.GT_GET_CODE);
                return gtMap;
            }

            @Override
            public void gt3DialogSuccessResult(String result) {
                Log.i("TAGGGG", result + "gt3DialogSuccessResult");
            }

            @Override
            public void gt3AjaxResult(String result) {
            }

            @Override
            public void gt3DialogSuccess() {
            }

            @Override
            public void gt3DialogOnError(String error) {
                // Pending SDK tasks are cancelled before the handler is told the captcha ended
                // without a result.
                gt3GeetestUtils.cancelAllTask();
                handler.sendEmptyMessage(11);
            }
        });
    }

    public void showGTCode(String tel, String voice) {
        this.tel = tel;
        this.voice = voice;
        getGTHttp();
    }

    private void getGTHttp() {
        final Map<String, String> map = new HashMap<>();
        map.put("token", "NO");
        DefaultHttpUtils.executePostByStream(context, Constant.GT_GET_CODE,
                map, new ICallBack() {
                    @Override
                    public void execute(HttpResult result) {
                        // Either a null result or any result code other than Constant.I_SESSFUL
                        // ends the flow with what 11, and no dialog is shown.
                        if (result == null || !result.getResult().equals(Constant.I_SESSFUL)) {
                            handler.sendEmptyMessage(11);
                        } else {
                            // rsObj is expected to be a map holding "resStr" as a nested map,
                            // which is wrapped in a JSONObject, and an integer "gtServerStatus".
                            Map<String, Object> maps = (Map<String, Object>) result.getRsObj();
                            JSONObject jsonObject = new JSONObject((Map<String, Object>) maps.get("resStr"));
                            gtServerStatus = String.valueOf(MapUtils.getInt(maps, "gtServerStatus"));
                            // The first-step JSON must reach the SDK before getGeetest opens the
                            // dialog that uses it.
                            gt3GeetestUtils.gtSetApi1Json(jsonObject);
                            gt3GeetestUtils.getGeetest(context);
                            gt3GeetestUtils.setDialogTouch(true);
                        }
                    }
                });
    }

    private void getTwoGTCode(Map<String, String> map) {
        // Adds to the map built from the dialog result; any key of the same name that came from
        // the SDK is overwritten.
        map.put("gt_server_status", gtServerStatus);
        map.put("type", "driver");
        map.put("tel", tel);
        map.put("voice", voice);
        Message msg = new Message();
        // what 10 tells the handler that msg.obj holds the finished parameter map for the next
        // request.
        msg.what = 10;
        msg.obj = map;
        handler.sendMessage(msg);
    }

    public void gtFinish(){
        // Null-checked so finish and close do nothing harmful if init did not create the SDK
        // helper.
        if(gt3GeetestUtils!=null){
            gt3GeetestUtils.gt3TestFinish();
        }
    }

    public void gtClose(){
        if(gt3GeetestUtils!=null){
            gt3GeetestUtils.gt3TestClose();
        }
    }
}
