/*
 * Splash screen that, each time it resumes, asks for camera, location and storage permissions on
 * Android 6.0 and later, then checks for a newer app version before moving on to LoginActivity.
 * The chain runs getPermission, then isNetworkAvailable, then findNewVersion; with no network, a
 * failed request or no newer version it goes straight to login. A newer version shows a
 * full-screen popup whose buttons either start DownApkUtil or skip to login, and isMandatory hides
 * the skip button. isAPP and popupWindow carry state between these steps and onResume, so the
 * check is not repeated while the popup is up or after a download result of 1.
 */
package com.garrevan.driver.activity;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garrevan.driver.R;
import com.garrevan.driver.http.DefaultHttpUtils;
import com.garrevan.driver.http.DownApkUtil;
import com.garrevan.driver.model.Constant;
import com.garrevan.driver.model.HttpResult;
import com.garrevan.driver.model.ICallBack;
import com.garrevan.driver.utils.MapUtils;
import com.garrevan.driver.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description: 闪屏页面
 */
public class SpalishActivity extends Activity {
    private PopupWindow popupWindow;
    /**
     * Set when DownApkUtil reports result 1; the next onResume then goes to login instead of
     * checking again.
     */
    private Boolean isAPP = false;
    /**
     * Also read by onKeyDown: back on a mandatory popup finishes this screen instead of logging
     * in.
     */
    private boolean isMandatory = false;//强制更新

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spalish);
    }

    /**
     * @Description: 跳转到LoginActivity
     */
    private void login() {
        Intent intent = new Intent(SpalishActivity.this, LoginActivity.class);
        startActivity(intent);
        // finish removes the splash from the back stack, so pressing back from login does not
        // return here.
        finish();
    }

    /**
     * @Description: 6.0以上获得权限
     */
    private void getPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] strPermissions = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // When lacksPermissions returns false, the permissions are requested and the chain
            // stops here; otherwise it continues to the network check. onResume runs this again on
            // each later resume while no popup shows.
            if (!Utils.lacksPermissions(this, strPermissions)) {//判断权限
                ActivityCompat.requestPermissions(this, strPermissions, 0);
            } else {
                isNetworkAvailable();
            }
        } else {
            isNetworkAvailable();
        }
    }

    /**
     * @Description: 判断网络是否可行
     */
    private void isNetworkAvailable() {
        boolean flag = Utils.isNetworkAvailable(SpalishActivity.this);
        if (!flag) {
            login();
        } else {
            //查询最新版本
            findNewVersion();
        }
    }

    /**
     * @Description:查询最新版本
     */
    private void findNewVersion() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> map = new HashMap<>();
                DefaultHttpUtils.executePostByStream(SpalishActivity.this, Constant.CHECK_NEW_VERSION, map, new ICallBack() {
                    @Override
                    public void execute(HttpResult result) {
                        if (Constant.I_SESSFUL.equals(result.getResult())) {
                            // The response object is cast to a string map; a null or empty map
                            // counts as no update.
                            Map<String, String> mapRsObj = (Map<String, String>) result.getRsObj();
                            if (mapRsObj != null && !mapRsObj.isEmpty()) {
                                //获得当前版本号
                                int currVerCode = Utils.getVerCode(getApplication());
                                //最新版本号
                                int verCode = MapUtils.getInt(mapRsObj, "ver_code");
                                // Only a strictly higher server code prompts. Server 12 against
                                // installed 11 shows the popup; 11 against 11 logs in.
                                if (verCode > currVerCode) {
                                    //提示有新版本信息
                                    showPopupWindow(mapRsObj);
                                } else {
                                    login();//无新版本直接登陆
                                }
                            } else {
                                login();
                            }
                        } else {
                            login();
                        }
                    }
                });
            }
        });

    }

    /**
     * @Description:有新版本信息
     */
    private void showPopupWindow(Map<String, String> mapRsObj) {
        final String newVerName = MapUtils.getString(mapRsObj, "vername");
        String newVerInfo = MapUtils.getString(mapRsObj, "verdesc");
        final String downSrc = MapUtils.getString(mapRsObj, "downSrc");
        String isandatory = MapUtils.getString(mapRsObj, "ismandatory");
        final StringBuilder msg = new StringBuilder();
        msg.append("当前版本: ").append(Utils.getVerName(this)).append("\n").append("最新版本: ")
                .append(newVerName).append("\n").append("更新信息:\n").append(" ").append(newVerInfo);

        View mView = LayoutInflater.from(this).inflate(R.layout.popupwindow_base, null, true);
        TextView tvCon = (TextView) mView.findViewById(R.id.base_popupwindow_tv_con);
        TextView tvSure = (TextView) mView.findViewById(R.id.base_popupwindow_tv_sure);
        TextView tvCancle = (TextView) mView.findViewById(R.id.base_popupwindow_tv_cancle);
        TextView title = (TextView) mView.findViewById(R.id.base_title);

        tvCon.setText(msg.toString());
        tvSure.setText("立即更新");
        tvCancle.setText("下次再说");
        title.setText("是否立即升级？");
        tvCon.setGravity(Gravity.LEFT);
        // A value of "Y" makes the update mandatory, which hides the cancel button and changes
        // what back does.
        isMandatory = isandatory.equals("Y");
        if (isMandatory) {
            tvCancle.setVisibility(View.GONE);
        } else {
            tvCancle.setVisibility(View.VISIBLE);
        }
        // The popup is created non-focusable, so key events still reach this activity's onKeyDown.
        popupWindow = new PopupWindow(mView, ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, false);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        if (!popupWindow.isShowing()) {
            popupWindow.setOutsideTouchable(true);
            popupWindow.showAtLocation(mView, Gravity.CENTER, 0, 0);
        }
        tvSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownApkUtil downApkUtil = new DownApkUtil(SpalishActivity.this, downSrc, new DownApkUtil.IResult() {
                    @Override
                    public void iResultLisener(int result) {
                        // Result 0 logs in at once. Result 1 only sets isAPP, so login waits for
                        // the next onResume. Other values do nothing.
                        switch (result) {
                            case 0:
                                login();
                                break;
                            case 1:
                                isAPP = true;
                                break;
                            default:
                                break;
                        }
                    }
                });
                downApkUtil.downApk();
                popupWindow.dismiss();
            }
        });
        tvCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
                popupWindow.dismiss();//取消升级
            }
        });

    }


    @Override
    protected void onResume() {
        // 更新弹窗显示中或安装返回后不再重新查询版本
        if (!isAPP && (null == popupWindow || !popupWindow.isShowing())) {
            getPermission();
        }
        // For download result 1, login happens here rather than in the download callback.
        if (isAPP) {
            login();
        }
        super.onResume();
    }

    /**
     * @Description: 返回
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here only while the popup shows; otherwise the default behaviour
        // applies.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && null != popupWindow && popupWindow.isShowing()) {
            popupWindow.dismiss();
            // 强制更新时返回键退出，不进入登录
            if (isMandatory) {
                finish();
            } else {
                login();
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
