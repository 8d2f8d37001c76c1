/*
 * Hosts the driver's main screen, with three bottom tabs for current waybills, waybill history and
 * the profile. Each tab is a fragment in main_frame, and only one is shown at a time.
 * setChioceItem hides all the fragments, then shows or adds the chosen one, and posts its index so
 * the handler recolours the tab bar. On creation it starts LocationService, registers one receiver
 * for token-update and open-waybill broadcasts, and uploads the stored push device token. The back
 * key calls the inherited exit().
 */
package com.garrevan.driver.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrevan.driver.R;
import com.garrevan.driver.base.BaseActivity;
import com.garrevan.driver.fragment.MyFragment;
import com.garrevan.driver.fragment.WaybillFragment;
import com.garrevan.driver.fragment.WaybillHistoryFragment;
import com.garrevan.driver.http.DefaultHttpUtils;
import com.garrevan.driver.model.Constant;
import com.garrevan.driver.model.HttpResult;
import com.garrevan.driver.model.ICallBack;
import com.garrevan.driver.service.LocationService;
import com.garrevan.driver.service.UserService;
import com.garrevan.driver.utils.Utils;

import java.util.HashMap;

public class MainActivity extends BaseActivity implements View.OnClickListener {
	private LinearLayout tabWaybill;
	private LinearLayout tabGoods;
	private LinearLayout tabMy;
	private ImageView tabWaybillImage;
	private ImageView tabGoodsImage;
	private ImageView tabMyImage;
	private TextView tabWaybillText;
	private TextView tabGoodsText;
	private TextView tabMyText;
	protected FragmentManager fm;
	private WaybillFragment waybillFragment;
	private WaybillHistoryFragment waybillHistoryFragment;
	private MyFragment myFragment;

	/**
	 * 根据选中的标签刷新底部图标和文字颜色
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			tabWaybillImage.setImageDrawable(getResources().getDrawable(R.mipmap.tabbar_icon_waybill_normal));
			tabWaybillText.setTextColor(getResources().getColor(R.color.text_grey));
			tabGoodsImage.setImageDrawable(getResources().getDrawable(R.mipmap.tabbar_icon_goods_normal));
			tabGoodsText.setTextColor(getResources().getColor(R.color.text_grey));
			tabMyImage.setImageDrawable(getResources().getDrawable(R.mipmap.tabbar_icon_me_normal));
			tabMyText.setTextColor(getResources().getColor(R.color.text_grey));
			switch (msg.what) {
				case 0:
					// The inherited right-hand title view is hidden for every tab.
					tvRight.setVisibility(View.GONE);
					tabWaybillImage.setImageDrawable(getResources().getDrawable(R.mipmap.tabbar_icon_waybill_selected));
					tabWaybillText.setTextColor(getResources().getColor(R.color.text_blue));
					break;
				case 1:
					tvRight.setVisibility(View.GONE);
					tabGoodsImage.setImageDrawable(getResources().getDrawable(R.mipmap.tabbar_icon_goods_selected));
					tabGoodsText.setTextColor(getResources().getColor(R.color.text_blue));
					break;
				case 2:
					tvRight.setVisibility(View.GONE);
					tabMyImage.setImageDrawable(getResources().getDrawable(R.mipmap.tabbar_icon_me_selected));
					tabMyText.setTextColor(getResources().getColor(R.color.text_blue));
					break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The main screen has no screen behind it, so the inherited return view is hidden.
		ivReturn.setVisibility(View.GONE);
		// 开启定位的服务
		Intent intent = new Intent(MainActivity.this, LocationService.class);
		startService(intent);
		
		// 注册更新Token广播
		updateTokenReceiver = new UdateTokenReceiver();
		IntentFilter filter = new IntentFilter(Constant.RECEIVER_UPDATE_TOKEN);
		filter.addAction(Constant.OPEN_WAYBILL);
		registerReceiver(updateTokenReceiver, filter);
		
		init();
		// 默认显示订单列表
		setChioceItem(0);
		
		
	}
	
	//初始化视图
	private void init() {
		fm = getSupportFragmentManager();
		// A recreated activity gets back the fragments it had, so they are reused, not added again.
		waybillFragment = (WaybillFragment) fm.findFragmentByTag("waybill");
		waybillHistoryFragment = (WaybillHistoryFragment) fm.findFragmentByTag("history");
		myFragment = (MyFragment) fm.findFragmentByTag("my");
		// The tab bar views are bound after the fragment lookup, and the handler needs them before
		// its first message.
		tabWaybill = (LinearLayout) findViewById(R.id.button_tab_waybill);
		tabGoods = (LinearLayout) findViewById(R.id.button_tab_goods);
		tabMy = (LinearLayout) findViewById(R.id.button_tab_my);
		tabWaybillImage = (ImageView)findViewById(R.id.button_tab_waybill_image);
		tabGoodsImage = (ImageView) findViewById(R.id.button_tab_goods_image);
		tabMyImage = (ImageView) findViewById(R.id.button_tab_my_image);
		
		tabWaybillText = (TextView) findViewById(R.id.button_tab_waybill_text);
		tabGoodsText = (TextView) findViewById(R.id.button_tab_goods_text);
		tabMyText = (TextView) findViewById(R.id.button_tab_my_text);
		tabWaybill.setOnClickListener(this);
		tabGoods.setOnClickListener(this);
		tabMy.setOnClickListener(this);

		// 更新推送设备ID
		judgeToken();
	}

	/**
	 * An empty or missing stored token (default "") skips the upload.
	 */
	private void judgeToken(){
		SharedPreferences sp = getSharedPreferences(
				Constant.DRIVEROWNER_DEVICETOKEN, Context.MODE_PRIVATE);
		String token = sp.getString("deviceToken", "");
		if(!Utils.isNull(token)){
			updateToken(token);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_tab_waybill:
			setChioceItem(0);
			break;
		case R.id.button_tab_goods:
			setChioceItem(1);
			break;
		case R.id.button_tab_my:
			setChioceItem(2);
			break;
		default:
			break;
		}
	}
	

	/**
	 * 根据点击的iconTab的位置期初相应的fragment和设置相应的界面，
	 * 
	 * @param index
	 */
	public void setChioceItem(int index) {
		// Each fragment is added with its tag only the first time its tab is chosen, and later
		// only shown, so its state is kept. For example, the first tap on tab 1 adds "history"; a
		// tap on tab 0 then hides history and shows waybill.
		FragmentTransaction transaction = fm.beginTransaction();
		// 先隐藏所有的fragment
		hideFragments(transaction);
		switch (index) {
		case 0:
			handler.sendEmptyMessage(0);
			tvTitle.setText(getResources().getString(R.string.main_tab_orders));
			if (waybillFragment == null) {
				waybillFragment = new WaybillFragment();
				transaction.add(R.id.main_frame, waybillFragment, "waybill");
			} else {
				transaction.show(waybillFragment);
			}
			break;
		case 1:
			tvTitle.setText(getResources().getString(R.string.main_tab_orders_history));
			handler.sendEmptyMessage(1);
			if (waybillHistoryFragment == null) {
				waybillHistoryFragment = new WaybillHistoryFragment();
				transaction.add(R.id.main_frame, waybillHistoryFragment, "history");
			} else {
				transaction.show(waybillHistoryFragment);
			}
			break;
		case 2:
			tvTitle.setText(getResources().getString(R.string.main_tab_my));
			handler.sendEmptyMessage(2);
			if (myFragment == null) {
				myFragment = new MyFragment();
				transaction.add(R.id.main_frame, myFragment, "my");
			} else {
				transaction.show(myFragment);
			}
			break;
		}
		// Allows the commit after state is saved, for example when the OPEN_WAYBILL broadcast
		// arrives in the background; such a change may be lost if the activity is restored.
		transaction.commitAllowingStateLoss();
	}
	
	
	/**
	 * 隐藏Fragment
	 * 
	 * @param transaction
	 */
	private void hideFragments(FragmentTransaction transaction) {
		// The null checks skip tabs never opened, whose fragments were never created.
		if (waybillFragment != null) {
			transaction.hide(waybillFragment);
		}
		if (waybillHistoryFragment != null) {
			transaction.hide(waybillHistoryFragment);
		}
		if (myFragment != null) {
			transaction.hide(myFragment);
		}
	}
	
	private BroadcastReceiver updateTokenReceiver;
	
	// 更新Token广播
	private class UdateTokenReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			// RECEIVER_UPDATE_TOKEN re-reads and uploads the stored token; OPEN_WAYBILL switches
			// to the waybill tab.
			if(Constant.RECEIVER_UPDATE_TOKEN.equals(action)){
				judgeToken();
			}else if(Constant.OPEN_WAYBILL.equals(action)){
				setChioceItem(0);
			}
		}
	}
	
	/**
	 * 更新设备码
	 * @param token
	 */
	private void updateToken(String token) {
		// The push token is sent as channel_id with the stored user id; a null result and success
		// stay silent, and only a failure shows the server's message.
		HashMap<String,String> map = new HashMap<String, String>();
		map.put("user_id", UserService.getUser(this).getUserId());
		map.put("channel_id", token);
		map.put("device_type", "android");
		DefaultHttpUtils.executePostByStream(this,
				Constant.UPDATE_DEVICETOKEN, map, new ICallBack() {
					@Override
					public void execute(HttpResult result) {
						if(null != result && !Constant.I_SESSFUL.equals(result.getResult())){
							Utils.toast(MainActivity.this, result.getInfo());
						}
					}
				});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 注销Token更新广播
		if(updateTokenReceiver != null){
			this.unregisterReceiver(updateTokenReceiver);
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean back = false;
        // Back calls exit() and returns false; other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
        } else {
            back = super.onKeyDown(keyCode, event);
        }
        return back;
    }
}
