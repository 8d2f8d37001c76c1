/*
 * Shared constants: the notification channel and id for push messages, the date pattern for stored
 * location times, route names for server requests, result codes, broadcast actions, and the names
 * of the SharedPreferences files that cache pushed messages. The services read them so that the
 * sender and receiver of each value agree on one string.
 */
package com.garrevan.driver.model;

public class Constant {
    /**
     * MyPushIntentService passes this id with PUSH_CHANNEL_ID as the tag to notify, so each new
     * push replaces the notification on screen instead of adding another.
     */
    public final static int PUSH_NOTIFICATION_ID = 1;

    public final static String PUSH_CHANNEL_ID = "PUSH_CHANNEL_ID"; // 8.0推送service 渠道id
    public final static String PUSH_CHANNEL_NAME = "PUSH_CHANNEL_NAME"; // 8.0推送service 渠道名
    /**
     * UserService formats the time saved with each location using this 24-hour pattern, such as
     * year-month-day then hours:minutes:seconds.
     */
    public final static String DEFUALT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    //极验验证
    public static final String GT_GET_CODE = "yunba.common.v1.geetest.register";
    public static final String GT_GET_TWO_CODE = "yunba.common.v1.geetest.validate";


    //共用  请求超时
    public static final int TIME_OUT = 30000;
    /**
     * Result codes are compared as strings with HttpResult.getResult(). LocationService treats "1"
     * as success, and any other value, "2" included, as failure.
     */
    public static final String I_FAULAIE = "2";
    public static final String I_SESSFUL = "1";


    public static final String ACTION_EXIT = "com.wm.driverowner.activity.exit";


    //接口请求路由
        public  static final String AUTOMATIC_USER_LOGIN="yunba.carrier.v1.user.login.auto";
        /**
         * Route names are passed as the method argument to DefaultHttpUtils. LocationService posts
         * CARRIER_LOCATION with each location fix.
         */
        public  static final String UPLOAD_PIC="yunba.common.v1.upload.image.base64";
        public  static final String USER_LOGIN="yunba.carrier.v1.user.login.by.code";
        public  static final String ORDER_LIST="yunba.carrier.tms.orders.list.mine.get";
        public  static final String OLD_ORDER_LIST="yunba.carrier.tms.orders.list.history.get";
        public  static final String ORDER_DETAILS="yunba.carrier.tms.orders.detail.get";
        public  static final String ORDER_RULE="yunba.carrier.tms.order.road.line";
        public  static final String ORDER_REACH="yunba.carrier.tms.orders.receive";
        public  static final String ORDER_START="yunba.carrier.tms.orders.send";
        public  static final String ORDER_UPLOAD="yunba.carrier.tms.order.back.upload";
        public  static final String UPDATE_DEVICETOKEN="yunba.carrier.v1.user.channel.update";
        public  static final String GET_USER_INFO="yunba.carrier.v1.user.get";
        public  static final String CHECK_NEW_VERSION="yunba.carrier.v1.version.CW.get";
        public  static final String CARRIER_LOCATION = "yunba.carrier.v1.user.location.update";




    /**
     * SharedPreferences file names. CACHE_MESSAGE holds the pushed messages as a JSON list under
     * messageInfo. CACHE_MESSAGE_READ holds the isRead flag, which each push sets to N.
     */
    public static final String CACHE_MESSAGE = "com.garrevan.driver.message";
    public static final String CACHE_MESSAGE_READ = "com.garrevan.driver.message.read";

    //消息 刷新个人中心 广播
    public static final String RECEIVER_UPDATE_MY = "com.garrevan.driver.myfragment";

    //运单详情 更新广播
    public static final String FINISH_ORDER_BROAD = "com.garrevan.driver.finishOrderBroad";

    //消息 开启进行中运单列表 广播
    public static final String OPEN_WAYBILL = "com.garrevan.driver.openWaybill";

    //   保存本地的 deviceToken
    public static final String DRIVEROWNER_DEVICETOKEN = "com.garrevan.driver.driverowner.deviceToken";

    //   更新token 广播
    public static final String RECEIVER_UPDATE_TOKEN = "com.garrevan.driver.updateToken";

}
