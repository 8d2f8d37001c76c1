/*
 * Reads and writes user and location data as strings in two SharedPreferences files, named by
 * USER_TAG and LOCATION_TAG, and each write ends with a synchronous commit. saveUserInfo and
 * updateUserPwd write the user file, and getUser reads it back whole. saveLocationInfo writes each
 * fix that LocationService sends, and getLocationInfo returns fixed keys that default to empty
 * strings.
 */
package com.garrevan.driver.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrevan.driver.model.Constant;
import com.garrevan.driver.model.UserInfo;
import com.garrevan.driver.utils.DateUtil;
import com.garrevan.driver.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 保存用户、定位信息 相关 Service
 */
public class UserService {

    private final static String USER_TAG = "user_info"; // 用户信息 保存的 SharedPreferences 标识
    private final static String LOCATION_TAG = "location_info"; // 位置信息 保存的 SharedPreferences 标识
    private final static String MOHE_TAG = "mohe_info"; // 魔盒信息 保存的 SharedPreferences 标识

    /**
     * 保存用户信息
     *
     * @param context 当前上下文
     * @param user    登录用户实体类
     */
    public static void saveUserInfo(Context context, UserInfo user) {
        // Every field is rewritten. A null value from a getter removes its key, because putString
        // with null acts like remove.
        SharedPreferences sp = context.getSharedPreferences(USER_TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString("userid", user.getUserId());
        editor.putString("userName", user.getUserName());
        editor.putString("code", user.getCode());
        editor.putString("pwd", user.getPwd()); // the salted hash that setPwd keeps, never the password
        editor.putString("tel", user.getTel());
        editor.putString("img", user.getImg());
        editor.putString("carrierStatus", user.getCarrierStatus());
        editor.putString("isPrivate", user.getIsPrivate());
        editor.putString("validateKey", user.getValidateKey());
        editor.putString("token", user.getToken());
        editor.putString("isVIP", user.getIsVIP());
        editor.putString("isSetPayPassword", user.getIsSetPayPassword());

        // commit writes synchronously and blocks the calling thread until the file is written.
        editor.commit();
    }

    /**
     * 更新登录用户密码
     *
     * @param context 当前上下文
     * @param newPwd  新密码
     */
    public static void updateUserPwd(Context context, String newPwd) {
        SharedPreferences sp = context.getSharedPreferences(USER_TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Only pwd changes, and it is stored as Utils.hashPwd of the new value. All other user
        // keys stay as they were.
        editor.putString("pwd", Utils.hashPwd(newPwd));
        editor.commit();
    }

    /**
     * 获取已登录用户信息
     * @param context 当前上下文
     * @return
     */
    public static UserInfo getUser(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(USER_TAG, Context.MODE_PRIVATE);
        // A user counts as present when either userid or tel is non-empty by Utils.isNull. If both
        // are empty the result is null, so callers must check for it.
        String userid = sharedPreferences.getString("userid", "");
        String tel = sharedPreferences.getString("tel", "");
        UserInfo user = null;
        if (!Utils.isNull(userid) || !Utils.isNull(tel))
        {
            // getAll passes every key in the file to UserInfo, including any that saveUserInfo did
            // not write.
            Map<String, ?> map = sharedPreferences.getAll();
            user = new UserInfo(map);
        }

        return user;
    }

    /**
     * 保存定位信息
     *
     * @param context 当前上下文
     * @param map     位置信息详情
     */
    public void saveLocationInfo(Context context, Map<String, String> map) {
        SharedPreferences sp = context.getSharedPreferences(LOCATION_TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // Each entry is copied under its own name, so Country, CityCode and AdCode are kept even
        // though the upload does not send them. A null value removes its key.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        // time is put after the loop, so it replaces any time key in the map. It is formatted with
        // DEFUALT_DATE_FORMAT.
        editor.putString("time", DateUtil.getCurrDateStr(Constant.DEFUALT_DATE_FORMAT));

        editor.commit();
    }

    /**
     * 获取位置信息
     *
     * @param context 当前上下文
     * @return
     */
    public static Map<String, String> getLocationInfo(Context context) {
        // Exactly ten keys are returned, each defaulting to "". Before the first fix every value
        // is empty, never null.
        SharedPreferences sp = context.getSharedPreferences(LOCATION_TAG, Context.MODE_PRIVATE);
        HashMap<String, String> locationMap = new HashMap<>();
        locationMap.put("Latitude", sp.getString("Latitude", "")); // 纬度
        locationMap.put("Longitude", sp.getString("Longitude", "")); // 经度
        locationMap.put("Country", sp.getString("Country", "")); // 国家
        locationMap.put("Province", sp.getString("Province", "")); // 省份
        locationMap.put("City", sp.getString("City", "")); // 城市
        locationMap.put("District", sp.getString("District", "")); // 城区
        locationMap.put("CityCode", sp.getString("CityCode", "")); // 城市编码
        locationMap.put("AdCode", sp.getString("AdCode", "")); // 区域编码
        locationMap.put("time", sp.getString("time", "")); // 上次定位时间
        locationMap.put("Address", sp.getString("Address", ""));

        return locationMap;
    }
}
