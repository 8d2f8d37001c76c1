/*
 * Shows the driver's profile tab with avatar, name, app version and an unread-message badge, plus
 * rows for customer service, factory maps, messages and logout. Each time the fragment resumes or
 * is shown again, the cached user from UserService is refreshed from the server. On success the
 * reply is merged into the cached user and saved, and setUser redraws the views from storage. A
 * read flag kept in SharedPreferences controls the badge: a stored "N" shows it, and opening the
 * message list writes "Y". A receiver registered in onCreateView and removed in onDestroy redraws
 * the user when the update broadcast arrives.
 */
package com.garrevan.driver.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrevan.driver.R;
import com.garrevan.driver.activity.FactoryMapsActivity;
import com.garrevan.driver.activity.LoginActivity;
import com.garrevan.driver.activity.MessageListActivity;
import com.garrevan.driver.base.BaseFragment;
import com.garrevan.driver.http.DefaultHttpUtils;
import com.garrevan.driver.model.Constant;
import com.garrevan.driver.model.HttpResult;
import com.garrevan.driver.model.ICallBack;
import com.garrevan.driver.model.UserInfo;
import com.garrevan.driver.myinterface.IDialogListener;
import com.garrevan.driver.service.UserService;
import com.garrevan.driver.utils.ImageUtil;
import com.garrevan.driver.utils.MapUtils;
import com.garrevan.driver.utils.Utils;
import com.garrevan.driver.view.BasePopupView;
import com.garrevan.driver.view.CallPopupView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Map;

/**
 * 我的fragment
 */
public class MyFragment extends BaseFragment implements View.OnClickListener {

    private RelativeLayout customerServiceLayout; //客服中心
    private RelativeLayout rlFactoryMaps; //工厂地图
    private RelativeLayout rlMessageList; //消息列表
    private RelativeLayout settingLayout; //设置
    private CircleImageView userHead; //用户头像
    private TextView userName; //用户昵称
    private TextView verson; //版本
    private TextView tvExit;
    /**
     * Cached user object. getUserInfo writes server fields into it before saving, and setUser
     * replaces it with a fresh read from storage.
     */
    private UserInfo userInfo; //用户信息
    private BroadcastReceiver updateReceiver; //广播
    private BasePopupView authPopView; //弹窗
    private RelativeLayout newsLayout; //消息
    private TextView myMessageNum; //未读消息数量
    /**
     * Opened lazily by the message click and again on every setUser call. It holds the isRead flag
     * that controls the badge.
     */
    private SharedPreferences readMsgPreferences;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my, container, false);
        //获取用户信息
        userInfo = UserService.getUser(getActivity());
        init(view);
        // Registered on the host activity rather than the fragment, so onDestroy must unregister
        // it against that same activity.
        updateReceiver = new UdateReceiver();
        IntentFilter intentFilter = new IntentFilter(Constant.RECEIVER_UPDATE_MY);
        // Network state broadcasts are delivered as well, but onReceive acts only on the update
        // action, so they change nothing.
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        getActivity().registerReceiver(updateReceiver, intentFilter);
        return view;
    }


    /**
     * 初始化相关控件
     */
    private void init(View view) {
        customerServiceLayout = (RelativeLayout) view.findViewById(R.id.customer_service_layout);//客服熱線
        rlFactoryMaps = (RelativeLayout) view.findViewById(R.id.factory_maps_layout);//工厂地图
        rlMessageList = (RelativeLayout) view.findViewById(R.id.news_layout);//消息列表
        settingLayout = (RelativeLayout) view.findViewById(R.id.setting_layout);//设置
        userHead = (CircleImageView) view.findViewById(R.id.user_head);//用户头像
        userName = (TextView) view.findViewById(R.id.user_name);//用户名称
        verson = (TextView) view.findViewById(R.id.current_verson);//版本
        tvExit = (TextView) view.findViewById(R.id.my_tv_exit);
        newsLayout = (RelativeLayout) view.findViewById(R.id.news_layout);
        myMessageNum = (TextView) view.findViewById(R.id.my_message_num);
        // Created once per view and reused each time the logout text is tapped.
        authPopView = new BasePopupView(getActivity());
        String versiontext = "V" + Utils.getVerName(getActivity());//动态显示版本号
        verson.setText(versiontext);
        customerServiceLayout.setOnClickListener(this);//客服熱線
        rlFactoryMaps.setOnClickListener(this);//工厂地图
        rlMessageList.setOnClickListener(this);//消息列表
        settingLayout.setOnClickListener(this);//设置
        newsLayout.setOnClickListener(this);
        tvExit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every clickable row routes here by view id; an id that is not listed falls through to
        // default and does nothing.
        switch (v.getId()) {
            case R.id.customer_service_layout:
                //客服热线
                CallPopupView.callPopup(getActivity(), "4000000000");
                break;
            case R.id.factory_maps_layout:
                //工厂地图
                startActivity(new Intent(getActivity(), FactoryMapsActivity.class));
                break;
            case R.id.news_layout:
                //消息列表
                myMessageNum.setVisibility(View.GONE);
                if (readMsgPreferences == null) {
                    readMsgPreferences = getActivity().getSharedPreferences(Constant.CACHE_MESSAGE_READ, Context.MODE_PRIVATE);
                }
                SharedPreferences.Editor editor = readMsgPreferences.edit();
                editor.putString("isRead", "Y");
                editor.commit();
                Intent intent1 = new Intent(getActivity(), MessageListActivity.class);
                startActivity(intent1);
                break;
            case R.id.my_tv_exit:
                // Only sureListener is implemented here, and it performs the logout.
                authPopView.showPopupWindow("", "", "\u9000\u51fa\u8fd0\u5427\u00b7\u53f8\u673a\u7248", "\u786e\u5b9a", "\u53d6\u6d88", getResources().getDrawable(R.mipmap.window_icon_help), new IDialogListener() {
                    @Override
                    public void sureListener() {
                        // Logging out overwrites the stored user with a new object that carries
                        // only the phone number, dropping every other saved field. It then opens
                        // the login screen and finishes the host activity. The local userInfo
                        // shadows the field of the same name.
                        UserInfo user = UserService.getUser(getActivity());
                        String tel = user.getTel();
                        UserInfo userInfo = new UserInfo();
                        userInfo.setTel(tel);
                        UserService.saveUserInfo(getActivity(), userInfo);
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * @Title: setUser
     * @Description: 設置頭像，昵稱
     */
    private void setUser() {
        // Re-reads the user from storage instead of using the field, so the views show whatever
        // was saved last, including values written before the update broadcast.
        userInfo = UserService.getUser(getActivity());
        String img = userInfo.getImg();
        ImageUtil.showImg(userHead, img, getResources().getDrawable(R.mipmap.icon_avatar));
        userName.setText(userInfo.getUserName());
        readMsgPreferences = getActivity().getSharedPreferences(Constant.CACHE_MESSAGE_READ, Context.MODE_PRIVATE);
        // A missing flag defaults to Y, so the badge stays hidden until something stores N.
        String isRead = readMsgPreferences.getString("isRead", "Y");
        if ("N".equals(isRead)) {
            myMessageNum.setVisibility(View.VISIBLE);
        } else {
            myMessageNum.setVisibility(View.GONE);
        }
    }

    /**
     * @Title: getUserInfo
     * @Description: 获取用户信息
     */
    private void getUserInfo() {

        HashMap<String, String> map = new HashMap<>();
        // The user id comes from storage rather than the field, so a stored user with an id must
        // already exist.
        map.put("user_id", UserService.getUser(getActivity()).getUserId());
        // A null result, or one that arrives after the screen has been left, is ignored without a
        // message. Only result "1" counts as success; any other code toasts the server's info text.
        DefaultHttpUtils.executePostByStream(getActivity(), Constant.GET_USER_INFO, map, new ICallBack() {
            @Override
            public void execute(HttpResult result) {
                if (result != null && getActivity() != null && !getActivity().isFinishing()) {
                    if (Constant.I_SESSFUL.equals(result.getResult())) {
                        // Only these four fields are copied from the reply; the rest of the cached
                        // user, including its id, is kept as is before saving.
                        Map<String, Object> resultmap = (Map<String, Object>) result.getRsObj();
                        userInfo.setImg(MapUtils.getString(resultmap, "carrier_avatar"));
                        userInfo.setUserName(MapUtils.getString(resultmap, "carrier_name"));
                        userInfo.setCarrierStatus(MapUtils.getString(resultmap, "carrier_status"));
                        userInfo.setIsVIP(MapUtils.getString(resultmap, "is_vip"));
                        UserService.saveUserInfo(getActivity(), userInfo);
                        // setUser reads the user back from storage, so the save must happen first
                        // for the new values to appear.
                        setUser();
                    } else {
                        Utils.toast(getActivity(), result.getInfo());
                    }
                }
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hide and show switches between tabs do not trigger onResume, so this sync is what
        // refreshes the tab when it becomes visible again.
        if (!hidden) {
            //同步用户信息
            getUserInfo();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getUserInfo();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Skips unregistering if onCreateView never ran and so never created the receiver.
        if (updateReceiver != null) {
            getActivity().unregisterReceiver(updateReceiver);
        }
    }

    private class UdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This only redraws from storage; it makes no network call.
            if (Constant.RECEIVER_UPDATE_MY.equals(action)) {
                //刷新用户信息
                setUser();
            }
        }
    }
}
