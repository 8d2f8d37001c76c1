/*
 * Runs once per process start and sets up app-wide services in a fixed order. On Android N and
 * later it first installs a fresh VM policy, then initializes xUtils, Tencent MTA analytics, Umeng
 * push and Universal Image Loader. Push registration finishes asynchronously. On success the
 * device token is stored in private shared preferences under "deviceToken", and
 * RECEIVER_UPDATE_TOKEN is broadcast so listeners can read it.
 */
package com.garrevan.driver.base;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.garrevan.driver.model.Constant;
import com.garrevan.driver.service.MyPushIntentService;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.tencent.stat.MtaSDkException;
import com.tencent.stat.StatService;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

import org.xutils.BuildConfig;
import org.xutils.x;

/**
 * 项目基础Application.
 *
 */
public class BaseApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // A builder with no detections replaces any VM policy in place, so VM-level checks such as
        // file URI exposure are not applied from here on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }
        initXutils();
        initTencentMTA();
        initPush();
        initImageLoader();
    }

    /**
     * 初始化xutils.
     */
    private void initXutils() {
        // Passes the Application so xUtils holds a context that lives as long as the process.
        x.Ext.init(this);
        // should be set to false in production environment
        x.Ext.setDebug(BuildConfig.DEBUG);
    }

    /**
     * 初始化腾讯云分析.
     */
    private void initTencentMTA() {
        // Lifecycle callbacks are registered before the service starts, so activity events from
        // app launch onward are reported.
        StatService.registerActivityLifecycleCallbacks(this);
        // A failed start is only logged; the app keeps running without analytics.
        try {
            StatService.startStatService(this, "YOUR_MTA_APP_KEY", "3.4.2");
            Log.d("MTA", "MTA初始化成功");
        } catch (MtaSDkException e) {
            Log.d("MTA", "MTA初始化失败" + e);
        }
    }
    /**
     * 初始化友盟推送.
     */
    private void initPush(){
        PushAgent mPushAgent = PushAgent.getInstance(this);
        // Push messages are delivered to MyPushIntentService rather than handled here.
        mPushAgent.setPushIntentServiceClass(MyPushIntentService.class);
        mPushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                Log.d("info","*********友盟推送注册成功*********" + deviceToken);
                // commit() writes synchronously, so the token is stored before the broadcast tells
                // listeners to read it.
                SharedPreferences sharedPreferences=getSharedPreferences(Constant.DRIVEROWNER_DEVICETOKEN,MODE_PRIVATE);
                SharedPreferences.Editor editor=sharedPreferences.edit();
                editor.putString("deviceToken",deviceToken);
                editor.commit();//提交修改
                Intent intent = new Intent(Constant.RECEIVER_UPDATE_TOKEN);
                getApplicationContext().sendBroadcast(intent);
            }

            @Override
            public void onFailure(String s, String s1) {
                Log.d("info","*********友盟推送注册失败*********" + s + "=======" + s1);
            }
        });
    }
    /**
     * 初始化异步加载图片.
     */
    private void initImageLoader() {
        // Loads with three threads at priority NORM_PRIORITY - 2 (3), 2 MB frequency-limited
        // memory cache, one cached size per image, 30 s connect and read timeouts. LIFO runs the
        // newest requests first, so images scrolled into view load before ones already off screen.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext()).memoryCacheExtraOptions(480, 800) // max
                // width,
                // max
                // height，即保存的每个缓存文件的最大长宽
                .threadPoolSize(3)
                        // 线程池内加载的数量
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(
                        new UsingFreqLimitedMemoryCache(2 * 1024 * 1024)) // You
                        // can
                        // pass
                        // your
                        // own
                        // memory
                        // cache
                        // implementation/你可以通过自己的内存缓存实现
                .memoryCacheSize(2 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .imageDownloader(
                        new BaseImageDownloader(getApplicationContext(), 30 * 1000, 30 * 1000)) // connectTimeout
                // (30 s),
                // readTimeout
                // (30 s)超时时间
                .build();
        // Must run before any other code displays an image through the ImageLoader singleton,
        // because it fails if used before init.
        ImageLoader.getInstance().init(config);
    }
}
