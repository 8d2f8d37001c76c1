/*
 * Drives the phone-number login screen. It requests a text or voice verification code behind a
 * GTCodeView check, then logs in with phone and code, or logs in automatically with a stored
 * validate key. A code tap goes through getCode to GTCodeView, which gets this activity's handler;
 * message 10 sends the returned map on to codeHttp. A successful code request starts a two-minute
 * countdown that blocks repeat requests through codeNum. The first window focus, before any popup
 * exists, asks the handler to try automatic login. Both login paths show a full-screen popup, save
 * the returned UserInfo, open MainActivity and finish.
 */
package com.garrevan.driver.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.garrevan.driver.R;
import com.garrevan.driver.http.DefaultHttpUtils;
import com.garrevan.driver.model.Constant;
import com.garrevan.driver.model.HttpResult;
import com.garrevan.driver.model.ICallBack;
import com.garrevan.driver.model.UserInfo;
import com.garrevan.driver.service.UserService;
import com.garrevan.driver.utils.MapUtils;
import com.garrevan.driver.utils.Utils;
import com.garrevan.driver.utils.Verfy;
import com.garrevan.driver.utils.ViewUtils;
import com.garrevan.driver.view.GTCodeView;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends Activity implements View.OnClickListener{
	private EditText userTel;
	private EditText userCode;
	private Button loginCode;
	private Button loginSige;
	private TextView loginError;
	private ImageView ivClose;
	private PopupWindow popupWindow;
	private GTCodeView gtCodeView;
	/**
	 * Seconds left in the code countdown, written on each tick of mCountDownTimer and reset to 0
	 * on finish; getCode refuses a new request while it is above 0 (for example 95 after 25
	 * seconds).
	 */
	private int codeNum = 0;
	private TextView loginVoiceBTN ;
	private LinearLayout loginVoiceLayout;
	/**
	 * The "voice" value of the last successful code request; "0" marks a voice request, and the
	 * countdown only relabels loginCode when it is not "0".
	 */
	private String vCode;
	/**
	 * Message 0 tries automatic login from the stored user; 10 re-enables both code buttons and
	 * passes the Map in obj to codeHttp; 11 only re-enables the buttons. The handler is handed to
	 * GTCodeView in getCode.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					UserInfo userInfo = UserService.getUser(LoginActivity.this);
					// Automatic login needs both a user id and a validate key; the phone is filled
					// in first so it shows while the request runs.
					if(null != userInfo && !Utils.isNull(userInfo.getUserId()) && !Utils.isNull(userInfo.getValidateKey())){
						userTel.setText(userInfo.getTel());
						automaticLoginHttp(userInfo.getValidateKey());
					}
					break;
				case 10:
					loginVoiceBTN.setClickable(true);
					loginCode.setClickable(true);
					@SuppressWarnings("unchecked")
					Map<String,String> gtMap =(Map<String,String>)(msg.obj);
					codeHttp(gtMap);
					break;
				case 11:
					loginVoiceBTN.setClickable(true);
					loginCode.setClickable(true);
					break;
			}
		}
	};
			
			@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		init();
		// 发送一个广播，退出界面
		Intent exitIntent = new Intent(Constant.ACTION_EXIT);
		sendBroadcast(exitIntent);
	}
	
	// 绑定初始化控件
	private void init(){
		userTel = (EditText) findViewById(R.id.login_user_tel);
		userCode = (EditText) findViewById(R.id.login_user_code);
		ivClose  = (ImageView) findViewById(R.id.login_iv_close);
		loginCode = (Button) findViewById(R.id.login_code_button);
		loginSige = (Button) findViewById(R.id.login_sign_button);
		loginError = (TextView) findViewById(R.id.login_error);
		loginVoiceBTN = (TextView)findViewById(R.id.login_voice_btn);
		loginVoiceLayout = (LinearLayout)findViewById(R.id.login_voice_layout);
		loginCode.setOnClickListener(this);
		loginSige.setOnClickListener(this);
		loginVoiceBTN.setOnClickListener(this);
		UserInfo userInfo = UserService.getUser(this);
		// Prefills the last saved phone and puts the cursor after its last digit.
		if(null != userInfo && !Utils.isNull(userInfo.getTel())){
			userTel.setText(userInfo.getTel());
			userTel.setSelection(userInfo.getTel().length());
		}
		
		ViewUtils.clearEdittext(userTel, ivClose);
	}

	@Override
	public void onClick(View v) {
		// Each code tap disables its own button first, so a double tap cannot start two requests;
		// getCode re-enables them on error.
		switch (v.getId()) {
			case R.id.login_code_button:
				loginCode.setClickable(false);
				getCode("");
				break;
			case R.id.login_sign_button:
				login();
				break;
			case R.id.login_voice_btn:
				loginVoiceBTN.setClickable(false);
				getCode("0");
				break;
		}
	}
	// 登陆成功后跳转到主菜单
	private void gotoMain(){
		Intent intent = new Intent(this,MainActivity.class);
		startActivity(intent);
		finish();
	}
	// 获取验证码&语音
	private void getCode(final String voice){
		String tel = userTel.getText().toString();
		loginError.setVisibility(View.GONE);
		if(tel.isEmpty()){
			loginError.setText("请输入手机号");
			loginError.setVisibility(View.VISIBLE);
		}else if(Verfy.checkPhone(tel)){
			// The return skips the re-enable at the end, so the buttons stay disabled until the
			// handler gets message 10 or 11.
			if(codeNum <= 0){
				gtCodeView = new GTCodeView(this,handler);
				gtCodeView.showGTCode(tel,voice);
				return;
			}else{
				loginError.setText("两分钟之内不能重复获取验证码");
				loginError.setVisibility(View.VISIBLE);
			}
		}else{
			loginError.setText("输入的手机号码无效，请重新输入");
			loginError.setVisibility(View.VISIBLE);
		}
		// Reached on every error branch, so the user can tap again after correcting the number.
		loginVoiceBTN.setClickable(true);
		loginCode.setClickable(true);
	}
	
	// 登陆
	private void login(){
		String tel = userTel.getText().toString();
		String code = userCode.getText().toString();
		loginError.setVisibility(View.GONE);
		if(tel.isEmpty()){
			loginError.setText("请输入手机号");
			loginError.setVisibility(View.VISIBLE);
		}else if(!Verfy.checkPhone(tel)){
			loginError.setText("输入的手机号码无效，请重新输入");
			loginError.setVisibility(View.VISIBLE);
		}else if(code.isEmpty()){
			loginError.setText("请输入验证码");
			loginError.setVisibility(View.VISIBLE);
		}else{
			loginHttp(tel,code);
		}
	}
	
	//网络请求 获取验证信息
	private void codeHttp(final Map<String,String> map){
		// Adds a token of "NO" to the map from the handler before posting it.
		map.put("token", "NO");
		DefaultHttpUtils.executePostByStream(this, Constant.GT_GET_TWO_CODE, map, new ICallBack() {
			@Override
			public void execute(HttpResult result) {
				if(result.getResult().equals(Constant.I_SESSFUL)){
					gtCodeView.gtFinish();
					// vCode is read from the same map so the countdown knows whether this was a
					// voice request; only a voice request gets the toast.
					vCode = MapUtils.getString(map, "voice");
					if(vCode.equals("0")){
						Toast.makeText(LoginActivity.this, " 发送成功，请稍后！", Toast.LENGTH_LONG).show();
					}
					mCountDownTimer.start();
				}else{
					// On failure the check view is closed and the server's message is shown, with
					// no countdown started.
					gtCodeView.gtClose();
					loginError.setText(result.getInfo());
					loginError.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	//网络请求 用户登录
	private void loginHttp(String tel,String code){
		// The popup is shown before the request and dismissed first thing in the callback,
		// whatever the result.
		showPopup();
		String deviceMark = Utils.getUUID(this);
		Map<String,String> map = new HashMap<String, String>();
		map.put("tel", tel);
		map.put("code", code);
		map.put("device_mark", deviceMark);
		DefaultHttpUtils.executePostByStream(this, Constant.USER_LOGIN,map, new ICallBack() {
			@SuppressWarnings("unchecked")
			@Override
			public void execute(HttpResult result) {
				if(popupWindow.isShowing()){
					popupWindow.dismiss();
				}
				// The response fields are saved before gotoMain, so MainActivity can read the user
				// through UserService.getUser.
				if(result.getResult().equals(Constant.I_SESSFUL)){
					Map<String, String> resultMap = (Map<String, String>) result.getRsObj();
					// 登陆成功将个人信息保存
					UserInfo userInfo = new UserInfo();
					userInfo.setToken(MapUtils.getString(resultMap, "token"));
					userInfo.setCode(MapUtils.getString(resultMap, "user_code"));
					userInfo.setUserId(MapUtils.getString(resultMap, "user_id"));
					userInfo.setUserName(MapUtils.getString(resultMap, "carrier_name"));
					userInfo.setTel(MapUtils.getString(resultMap, "carrier_phone"));
					userInfo.setCarrierStatus(MapUtils.getString(resultMap, "carrier_status"));
					userInfo.setIsPrivate(MapUtils.getString(resultMap, "is_private"));
					userInfo.setValidateKey(MapUtils.getString(resultMap, "validate_key"));
					userInfo.setImg(MapUtils.getString(resultMap, "carrier_avatar"));
					userInfo.setIsVIP(MapUtils.getString(resultMap, "is_vip"));
					UserService.saveUserInfo(LoginActivity.this,userInfo);
					// 跳转到主页面
					gotoMain();
				}else{
					loginError.setText(result.getInfo());
					loginError.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	//网络请求 自动登录
	private void automaticLoginHttp(final String validateKey){
		showPopup();
		String deviceMark = Utils.getUUID(this);
		Map<String,String> map = new HashMap<String, String>();
		// Reads the stored user again; handler case 0 has already checked that it has a user id.
		map.put("user_id", UserService.getUser(this).getUserId());
		map.put("validate_key", validateKey);
		map.put("device_mark", deviceMark);
		DefaultHttpUtils.executePostByStream(this, Constant.AUTOMATIC_USER_LOGIN,map, new ICallBack() {
			@SuppressWarnings("unchecked")
			@Override
			public void execute(HttpResult result) {
				if(popupWindow.isShowing()){
					popupWindow.dismiss();
				}
				if(result.getResult().equals(Constant.I_SESSFUL)){
					Map<String, String> resultMap = (Map<String, String>) result.getRsObj();
					// 登陆成功将个人信息保存
					UserInfo userInfo = new UserInfo();
					userInfo.setToken(MapUtils.getString(resultMap, "token"));
					userInfo.setCode(MapUtils.getString(resultMap, "user_code"));
					userInfo.setUserId(MapUtils.getString(resultMap, "user_id"));
					userInfo.setUserName(MapUtils.getString(resultMap, "carrier_name"));
					userInfo.setTel(MapUtils.getString(resultMap, "carrier_phone"));
					userInfo.setCarrierStatus(MapUtils.getString(resultMap, "carrier_status"));
					userInfo.setIsPrivate(MapUtils.getString(resultMap, "is_private"));
					// Keeps the validate key that was sent instead of reading one from the
					// response.
					userInfo.setValidateKey(validateKey);
					userInfo.setImg(MapUtils.getString(resultMap, "carrier_avatar"));
					userInfo.setIsVIP(MapUtils.getString(resultMap, "is_vip"));
					UserService.saveUserInfo(LoginActivity.this,userInfo);
					// 跳转到主页面
					gotoMain();
				}else{
					loginError.setText(result.getInfo());
					loginError.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	//弹出窗口
	private void showPopup(){
		// A new full-screen, focusable popup is built on each call and replaces the field, so it
		// takes the input while a request runs.
		final View mView = LayoutInflater.from(LoginActivity.this).inflate(R.layout.automatic_login_view, null,true);
		popupWindow = new PopupWindow(mView, ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT, true);
		
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// A fresh popup is never showing yet, so this branch always runs.
		if (!popupWindow.isShowing()) {
			popupWindow.setOutsideTouchable(true);
			popupWindow.showAtLocation(mView, Gravity.CENTER, 0, 0);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// popupWindow stays null until the first showPopup, so automatic login is tried only on
		// focus gains before any login request; after a failed attempt the popup exists and it is
		// not retried.
		if(hasFocus){
			if(null == popupWindow){
				handler.sendEmptyMessage(0);
			}
		}
	}
	
	// 获取验证码倒计时时间
	private CountDownTimer mCountDownTimer = new CountDownTimer(1000*60*2, 1000) {
		public void onTick(long millisUntilFinished) {
			codeNum = (int)(millisUntilFinished / 1000L);
			// For a voice request the code button keeps its text and stays enabled.
			if(!vCode.equals("0")){
				loginCode.setText(millisUntilFinished / 1000L+"秒后重新发送");
				loginCode.setEnabled(false);
			}
		}

		public void onFinish() {
			codeNum = 0;
			if(!vCode.equals("0")){
				// The voice option appears only after a text-code countdown has ended.
				loginVoiceLayout.setVisibility(View.VISIBLE);
				loginCode.setText("重新获取验证码");
				loginCode.setEnabled(true);
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops later ticks from touching the views of a destroyed activity.
		if(mCountDownTimer != null){
			mCountDownTimer.cancel();
		}
	}

}
