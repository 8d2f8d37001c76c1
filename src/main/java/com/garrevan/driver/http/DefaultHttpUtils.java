/*
 * Sends the app's signed form-encoded POST requests and delivers the parsed HttpResult to an
 * ICallBack. Each call adds token, method, time, appkey and a sign computed over the other fields
 * to the caller's map, then posts every entry as a body parameter. All API calls go to BASE_URI
 * and are told apart by the method parameter; image uploads go to BASE_PIC_URI. A response whose
 * result code is "6" does not reach the callback and instead opens a re-login popup, except on the
 * automatic-login call. Network and other errors become an I_FAULAIE result with a fixed message.
 */
package com.garrevan.driver.http;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garrevan.driver.R;
import com.garrevan.driver.activity.LoginActivity;
import com.garrevan.driver.model.Constant;
import com.garrevan.driver.model.HttpResult;
import com.garrevan.driver.model.ICallBack;
import com.garrevan.driver.model.UserInfo;
import com.garrevan.driver.myinterface.IDialogListener;
import com.garrevan.driver.service.UserService;
import com.garrevan.driver.utils.DateUtil;
import com.garrevan.driver.utils.JsonUtil;
import com.garrevan.driver.utils.MapUtils;
import com.garrevan.driver.utils.Utils;
import com.garrevan.driver.view.BasePopupView;

import java.util.Map;

import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 网络请求类
 */
public class DefaultHttpUtils {
    /**
     * One static result slot shared by every request on both methods; each response or error
     * overwrites it before the callback is called.
     */
    private static HttpResult hResult = null;
    // -Ddriver.base.uri / -Ddriver.pic.uri point the app at another backend (the replacement in stubs/)
    public final static String BASE_URI = System.getProperty("driver.base.uri", "https://api.driver-service.example/v3/driver/android");
    public final static String BASE_PIC_URI = System.getProperty("driver.pic.uri", "http://api.image-service.example/image/upload/base64");
    public final static String PIC_URI = "http://apitest.image-service.example:20082/service-api/pic/";
    /**
     * 请求公共方法
     */
    public static String executePostByStream(final Context context,final String path, Map<String, String> maps,final ICallBack callBack) {

        // The URL is the same for every API call; the endpoint is chosen by the method body
        // parameter added below.
        RequestParams params = new RequestParams(BASE_URI);
        //初始化token
        String token = "";

        //判断token的来源
        if(UserService.getUser(context)!=null&&!Utils.isNull(UserService.getUser(context).getToken())
                &&!path.equals(Constant.USER_LOGIN)//登录信息不需要验证token
                &&!path.equals(Constant.CHECK_NEW_VERSION)) {//获取更新信息不需要验证token
            token = UserService.getUser(context).getToken();
        }
        // Callers can put "token" = "NO" in their map to send an empty token even when a user
        // token is stored.
        if(MapUtils.getString(maps,"token").equals("NO")){
            token = "";
        }
        //封装公共参数

        maps.put("token", token);
        // The caller's map is changed in place, so reusing a map for a second request sends the
        // earlier token, time and sign along with it.
        maps.put("method", path);
        maps.put("time", DateUtil.getCurrDateStr());
        maps.put("appkey", "APP_KEY_PLACEHOLDER");
        // Sign is computed last so that it covers token, method, time and appkey as well as the
        // caller's fields; it is not part of its own input.
        maps.put("sign", Utils.getSignValue(maps));

        // Each map entry becomes one form body field, including sign.
        for (Map.Entry<String, String> entry:maps.entrySet())
        {
            params.addBodyParameter(entry.getKey(),entry.getValue());
        }
        params.setConnectTimeout(Constant.TIME_OUT); // 设置连接超时时间为30秒

        Log.d("info","请求参数："+path);

        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                hResult = JsonUtil.jsonToHttpResult(result);
                // Result code "6" means the session is invalid; the callback is skipped and the
                // caller never receives a result for this request.
                if(hResult.getResult().equals("6")&&!path.equals(Constant.AUTOMATIC_USER_LOGIN))
                {

                    BasePopupView popupView = new BasePopupView(context);
                    popupView.showPopupWindow("single", "", "您的账号在其他设备登录！请重新登录", "重新登录", "",
                            context.getResources().getDrawable(R.mipmap.window_icon_information), new IDialogListener() {
                                @Override
                                public void sureListener() {
                                    // Confirming clears token, validate key and user id in the
                                    // stored user and opens LoginActivity, so later requests go
                                    // out with an empty token.
                                    UserInfo userInfo = UserService.getUser(context);
                                    userInfo.setToken("");
                                    userInfo.setValidateKey("");
                                    userInfo.setUserId("");
                                    UserService.saveUserInfo(context,userInfo);

                                    Intent intent=new Intent(context, LoginActivity.class);
                                    context.startActivity(intent);
                                }
                            });

                }
                else
                {
                    // The callback gets the shared hResult object, which a later response
                    // replaces, so callers should read it within execute.
                    callBack.execute(hResult);
                }

                Log.d("info", "请求返回，返回结果："+path+ result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Both branches build the same failure result, so callers cannot tell an HTTP
                // error from a timeout or other exception.
                if (ex instanceof HttpException) { // 网络错误
                    hResult = new HttpResult();
                    hResult.setInfo("网络连接失败,请检查你的网络。");
                    hResult.setResult(Constant.I_FAULAIE);
                    callBack.execute(hResult);
                } else { // 其他错误
                    hResult = new HttpResult();
                    hResult.setInfo("网络连接失败,请检查你的网络。");
                    hResult.setResult(Constant.I_FAULAIE);
                    callBack.execute(hResult);
                }
                ex.printStackTrace();
                Log.d("info", "***********连接超时或网络异常"+path+ex);
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });

        // Always returns null; the response is only delivered through callBack.
        return null;
    }

    /**
     * Same signing, session-expired handling and error mapping as executePostByStream, but posts
     * to BASE_PIC_URI and ignores the "NO" token opt-out.
     */
    public static String upPicPostByStream(final Context context,final String path, Map<String, String> maps,final ICallBack callBack) {

        RequestParams params = new RequestParams(BASE_PIC_URI);

        String token = "";

        if(UserService.getUser(context)!=null&&!Utils.isNull(UserService.getUser(context).getToken())
                &&!path.equals(Constant.USER_LOGIN)//登录信息不需要验证token
                &&!path.equals(Constant.CHECK_NEW_VERSION)) {//获取更新信息不需要验证token
            token = UserService.getUser(context).getToken();
        }

        //封装公共参数
        maps.put("token", token);
        maps.put("method", path);
        maps.put("time", DateUtil.getCurrDateStr());
        maps.put("appkey", "APP_KEY_PLACEHOLDER");
        // As above, sign must be added after the other shared fields so that it covers them.
        maps.put("sign", Utils.getSignValue(maps));

        for (Map.Entry<String, String> entry:maps.entrySet())
        {
            params.addBodyParameter(entry.getKey(),entry.getValue());
        }
        params.setConnectTimeout(Constant.TIME_OUT); // 设置连接超时时间为30秒

        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                hResult = JsonUtil.jsonToHttpResult(result);
                if(hResult.getResult().equals("6")&&!path.equals(Constant.AUTOMATIC_USER_LOGIN))
                {

                    BasePopupView popupView = new BasePopupView(context);
                    popupView.showPopupWindow("single", "", "您的账号在其他设备登录！请重新登录", "重新登录", "",
                            context.getResources().getDrawable(R.mipmap.window_icon_information), new IDialogListener() {
                                @Override
                                public void sureListener() {

                                    UserInfo userInfo = UserService.getUser(context);
                                    userInfo.setToken("");
                                    userInfo.setValidateKey("");
                                    userInfo.setUserId("");
                                    UserService.saveUserInfo(context,userInfo);

                                    Intent intent=new Intent(context, LoginActivity.class);
                                    context.startActivity(intent);
                                }
                            });


                }
                else
                {
                    callBack.execute(hResult);
                }

                Log.d("info", "请求返回，返回结果："+path+ result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (ex instanceof HttpException) { // 网络错误
                    hResult = new HttpResult();
                    hResult.setInfo("网络连接失败,请检查你的网络。");
                    hResult.setResult(Constant.I_FAULAIE);
                    callBack.execute(hResult);
                } else { // 其他错误
                    hResult = new HttpResult();
                    hResult.setInfo("网络连接失败,请检查你的网络。");
                    hResult.setResult(Constant.I_FAULAIE);
                    callBack.execute(hResult);
                }
                ex.printStackTrace();
                Log.d("info", "***********连接超时或网络异常"+path+ex);
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });

        return null;
    }
}
