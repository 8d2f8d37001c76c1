/*
 * Runs as a started, unbound service that drives the AMap location client. The first start request
 * builds the client and starts it, and it then reports a fix to mLocationListener about every 30
 * seconds. Each successful fix goes into a string map, which is first saved to SharedPreferences
 * through UserService and then posted to the server under CARRIER_LOCATION. mLocationClient and
 * mLocationOption are kept between calls so that onDestroy can stop and release the same client.
 */
package com.garrevan.driver.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.garrevan.driver.http.DefaultHttpUtils;
import com.garrevan.driver.model.Constant;
import com.garrevan.driver.model.HttpResult;
import com.garrevan.driver.model.ICallBack;

import java.util.HashMap;

/**
 * Service 用来定位
 */
public class LocationService extends Service {

    // 声明AMapLocationClient类对象
    public AMapLocationClient mLocationClient = null;

    /**
     * saveLocationInfo is an instance method, so the service keeps one UserService. saveLocation
     * creates a new one if this field is null.
     */
    private UserService userService = new UserService();

    // 声明定位回调监听器
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            // A null callback is dropped without logging.
            if (amapLocation != null) {
                // LOCATION_SUCCESS means a valid fix. Any other code is only logged, and nothing
                // is saved or uploaded.
                if (amapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                    //定位成功回调信息，设置相关消息
                    amapLocation.getLatitude();//获取纬度
                    amapLocation.getLongitude();//获取经度
                    Log.d("info", "lat--" + amapLocation.getLatitude() + "===long----" + amapLocation.getLongitude());
                    //保存位置信息
                    saveLocation(amapLocation);
                } else {
                    //显示错误信息ErrCode是错误码，errInfo是错误信息
                    Log.e("AmapError", "location Error, ErrCode:"
                            + amapLocation.getErrorCode() + ", errInfo:"
                            + amapLocation.getErrorInfo());

                }
            }
        }
    };

    //声明AMapLocationClientOption对象
    public AMapLocationClientOption mLocationOption = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and is used only through start requests.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start request. The client is built and started by the first one only; later
        // requests find it running, and onDestroy stops it.
        if (mLocationClient == null) {
            initGaoDeLocation();
        }
        // The default return from Service asks the system to restart the service if it is killed.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 初始化高德定位
     */
    private void initGaoDeLocation() {
        mLocationClient = new AMapLocationClient(getApplicationContext());
        //设置定位回调监听
        mLocationClient.setLocationListener(mLocationListener);

        mLocationOption = new AMapLocationClientOption();
        /**
         * 设置定位模式为低功耗模式
         */
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        //设置定位间隔,单位毫秒
        mLocationOption.setInterval(30000);
        //设置是否返回地址信息
        mLocationOption.setNeedAddress(true);

        /**
         * 设置是否允许模拟位置，不允许模拟位置
         */
        mLocationOption.setMockEnable(false);

        /**
         *
         * setLocationCacheEnable()
         * 设置是否开启定位缓存机制
         * true=>开启;
         * false=>不开启
         */
        mLocationOption.setLocationCacheEnable(false);
        /**
         * 设置httpclient连接超时时间，单位为毫秒
         */
        mLocationOption.setHttpTimeOut(20000);

        //给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mLocationOption);

        // 启动定位
        mLocationClient.startLocation();
    }

    /**
     * 上传位置信息
     */
    private void uploadLocationInfo(final HashMap<String, String> map) {
        try {
            Log.d("info", "***********lon=" + map.get("Longitude") + "lat=" + map.get("Latitude"));

            // Maps saveLocation's keys to the server's parameter names: Latitude becomes lat,
            // Longitude becomes lng, and District becomes county. Country, CityCode and AdCode are
            // saved locally but are not sent.
            HashMap<String, String> parameter = new HashMap<>();
            parameter.put("lat", map.get("Latitude"));
            parameter.put("lng", map.get("Longitude"));
            parameter.put("province", map.get("Province"));
            parameter.put("city", map.get("City"));
            parameter.put("county", map.get("District"));
            parameter.put("addr", map.get("Address"));

            // The callback only logs. A result of "1" means the server stored the point, any other
            // code logs its info text, and null logs a connection failure. Nothing is retried, so
            // a lost point is simply skipped until the next fix.
            DefaultHttpUtils.executePostByStream(this, Constant.CARRIER_LOCATION, parameter, new ICallBack() {
                @Override
                public void execute(HttpResult result) {
                    if (result != null) {
                        if (Constant.I_SESSFUL.equals(result.getResult())) {
                            Log.d("info", "保存定位信息成功******" + map.get("Address"));
                        } else {
                            Log.d("info", "保存定位信息失败======" + result.getInfo());
                        }
                    } else {
                        Log.d("info", "连接服务器异常");
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions raised while the request is built or sent are printed and swallowed, so
            // one bad fix does not stop the later ones.
            e.printStackTrace();
        }
    }

    /**
     * 保存定位信息
     *
     * @param amapLocation
     */
    private void saveLocation(AMapLocation amapLocation) {
        if (userService == null) {
            userService = new UserService();
        }
        // These key names are shared with getLocationInfo and uploadLocationInfo, and renaming one
        // breaks either reading the saved fix or the upload parameters. Coordinates become
        // strings; for example, a latitude of 31.23 is stored as "31.23".
        HashMap<String, String> map = new HashMap<>();
        map.put("Latitude", String.valueOf(amapLocation.getLatitude()));
        map.put("Longitude", String.valueOf(amapLocation.getLongitude()));
        map.put("Country", amapLocation.getCountry());
        map.put("Province", amapLocation.getProvince());
        map.put("City", amapLocation.getCity());
        map.put("District", amapLocation.getDistrict());
        map.put("CityCode", amapLocation.getCityCode());
        map.put("AdCode", amapLocation.getAdCode());
        map.put("Address", amapLocation.getAddress());

        //保存定位信息
        userService.saveLocationInfo(getBaseContext(), map);
        //上传定位信息
        uploadLocationInfo(map);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //结束之后需要将AMapLocationClient的实例销毁
        mLocationClient.stopLocation();
        mLocationClient.onDestroy();
    }
}
