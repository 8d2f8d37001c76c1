/*
 * Shows one trip's details to a driver and lets the driver start or finish the trip. On each
 * resume it posts the trip and company ids to the order-details endpoint. It fills the trip header
 * from tripMsg and inflates one card per entry of ordersMsg into goodsLayout. The header button's
 * action depends on the trip_state stored in type: "0" checks loading rules and then confirms
 * departure, while other states ask to confirm completion; both paths end in waybillHttp, which
 * posts the driver's location, reloads the details and broadcasts FINISH_ORDER_BROAD. Each card's
 * upload label either opens OrderPhotoActivity on existing receipt pictures or offers camera or
 * gallery; orderID remembers the tapped card's order until onActivityResult forwards the pictures.
 */
package com.garrevan.driver.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrevan.driver.R;
import com.garrevan.driver.base.BaseActivity;
import com.garrevan.driver.http.DefaultHttpUtils;
import com.garrevan.driver.model.Constant;
import com.garrevan.driver.model.HttpResult;
import com.garrevan.driver.model.ICallBack;
import com.garrevan.driver.myinterface.IDialogListener;
import com.garrevan.driver.service.UserService;
import com.garrevan.driver.utils.JsonUtil;
import com.garrevan.driver.utils.MapUtils;
import com.garrevan.driver.utils.QRCodeUtil;
import com.garrevan.driver.utils.Utils;
import com.garrevan.driver.view.BasePopupView;
import com.garrevan.driver.view.CallPopupView;
import com.garrevan.driver.view.QRCodePopupView;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

public class WaybillDetailsActivity extends BaseActivity {

    private AVLoadingIndicatorView loadingIndicatorView;
    private TextView waybillStart;
    private TextView waybillDistance;
    private TextView waybillEnd;
    private TextView waybillDetalisButton;
    private ListView waybillList;
    /**
     * Holds trip_state from the latest details response; the button handler and waybillHttp
     * compare it with "0" and "1" to choose the confirmation flow and the endpoint.
     */
    private String type;
    private TextView waybillTripNo;
    private TextView waybillTruckPlate;
    /**
     * Set from the tapped card's tag before any photo flow starts, so onActivityResult can pass
     * the right order id after the camera or gallery returns.
     */
    private String orderID = "";
    private QRCodePopupView qrCodePopupView;
    /**
     * Overwritten for every card built; each card keeps its own reference for the popup, and
     * onDestroy recycles whatever this field holds at the end.
     */
    private Bitmap bitmapQRCode;//二维码图片
    private LinearLayout goodsLayout;
    private ScrollView detailsScroll;
    /**
     * Only the value "Y" matters: it adds an upload prompt after a successful completion.
     */
    private String isB2c;
    private String tripID;
    private String companyID;
    /**
     * The two request codes let onActivityResult tell a camera shot from a gallery selection.
     */
    private static final int TAKE_PHOTO_RESULT = 10001; //拍照返回
    private static final int SELECT_PHOTO_RESULT = 10002;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waybill_details);

        init();
    }

    /**
     * Binds the views, attaches the header button handler, and reads the intent extras that every
     * request sends with.
     */
    private void init() {
        waybillStart = (TextView) findViewById(R.id.waybill_details_start);
        waybillDistance = (TextView) findViewById(R.id.waybill_distance);
        waybillEnd = (TextView) findViewById(R.id.waybill_end);
        waybillTripNo = (TextView) findViewById(R.id.waybill_trip_no);
        waybillTruckPlate = (TextView) findViewById(R.id.waybill_detail_truck_plate);
        waybillDetalisButton = (TextView) findViewById(R.id.waybilll_detalis_button);
        goodsLayout = (LinearLayout) findViewById(R.id.details_goods_layout);
        waybillList = (ListView) findViewById(R.id.waybill_details_list);
        detailsScroll = (ScrollView) findViewById(R.id.details_scroll);
        loadingIndicatorView = (AVLoadingIndicatorView) findViewById(R.id.waybill_details_progress_dialog);
        waybillDetalisButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // State "0" goes through the rule check in getWaybillRule first; any other state
                // shows a plain confirmation whose confirm button calls waybillHttp.
                // getWaybillDetails hides the button for states other than "0" and "1".
                if ("0".equals(type)) {//发车
                    getWaybillRule();
                } else {
                    BasePopupView basePopupView = new BasePopupView(WaybillDetailsActivity.this);
                    basePopupView.showPopupWindow("", "", "是否确认完成?", "确定", "取消", getResources().getDrawable(R.mipmap.window_icon_help), new IDialogListener() {
                        @Override
                        public void sureListener() {
                            waybillHttp();
                        }
                    });
                }
            }
        });

        qrCodePopupView = new QRCodePopupView(this);
        //获取页面传过来的值
        isB2c = getIntent().getStringExtra("isb2c") == null ? "" : getIntent().getStringExtra("isb2c");
        tripID = getIntent().getStringExtra("trip_id") == null ? "" : getIntent().getStringExtra("trip_id");
        companyID = getIntent().getStringExtra("company_id") == null ? "" : getIntent().getStringExtra("company_id");
        tvTitle.setText(getResources().getString(R.string.order_info));
    }

    /**
     * Makes the ListView tall enough to show every row inside the ScrollView by summing measured
     * row heights and the dividers between rows. For example, three rows of 100 px with 2 px
     * dividers give 300 + 2 × 2 = 304 px. Nothing happens when no adapter is set.
     */
    private void setListViewHeight() {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = waybillList.getAdapter();
        if (listAdapter != null) {
            int totalHeight = 0;
            int len = listAdapter.getCount();
            for (int i = 0; i < len; i++) { // listAdapter.getCount()返回数据项的数目

                // A null convertView makes the adapter create a new row view, used here only to
                // measure it.
                View listItem = listAdapter.getView(i, null, waybillList);
                // 计算子项View 的宽高
                listItem.measure(0, 0);
                // 统计所有子项的总高度
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = waybillList.getLayoutParams();
            // There is one divider fewer than rows, hence count minus one.
            params.height = totalHeight + (waybillList.getDividerHeight() * (listAdapter.getCount() - 1));
            waybillList.setLayoutParams(params);
        }
    }

    /**
     * Builds one card per order map, filling text fields, the QR code, call and upload handlers.
     * It clears goodsLayout first, because onResume and each successful action reload the details,
     * and old cards would otherwise pile up.
     */
    private void showOrderCards(List<Map<String, String>> waybillMap) {
        goodsLayout.removeAllViews();
        for (Map<String, String> orderMap : waybillMap) {
            View view = LayoutInflater.from(this).inflate(R.layout.waybill_linear_item, null);
            waybillList.setVisibility(View.VISIBLE);
            TextView tvDepaWeight = (TextView) view.findViewById(R.id.waybill_tv_depa_weight);
            TextView tvDestWeight = (TextView) view.findViewById(R.id.waybill_tv_dest_weight);
            TextView tvUnloadingStrategy = (TextView) view.findViewById(R.id.waybill_tv_unloading_strategy);
            TextView tvUpload = (TextView) view.findViewById(R.id.waybill_tv_upload);
            TextView waybillNo = (TextView) view.findViewById(R.id.waybill_no);
            TextView waybillGoodsInfo = (TextView) view.findViewById(R.id.waybill_goods_info);
            TextView waybillDetailsShipment = (TextView) view.findViewById(R.id.waybill_details_shipment);
            TextView waybillShipmentName = (TextView) view.findViewById(R.id.waybill_shipment_name);
            TextView waybillShipmentTel = (TextView) view.findViewById(R.id.waybill_shipment_tel);
            TextView waybillCreateTime = (TextView) view.findViewById(R.id.waybill_tv_create_time);
            LinearLayout llShipPhone = (LinearLayout) view.findViewById(R.id.waybill_view_shipment_phone);

            TextView waybillDetailsUnload = (TextView) view.findViewById(R.id.waybill_details_unload);
            TextView waybillUnloadName = (TextView) view.findViewById(R.id.waybill_unload_name);
            TextView waybillUnloadTel = (TextView) view.findViewById(R.id.waybill_unload_tel);//收货人电话
            LinearLayout llUnloadPhone = (LinearLayout) view.findViewById(R.id.waybill_view_unload_phone);
            View llView = view.findViewById(R.id.unload_view);
            ImageView shipmentMapImage = (ImageView) view.findViewById(R.id.shipment_map_image);
            ImageView unloadMapImage = (ImageView) view.findViewById(R.id.unload_map_image);
            ImageView ivQRCode = (ImageView) view.findViewById(R.id.waybill_iv_qrcode);

            // The order number is both shown on the card and encoded into its QR code.
            final String orderNo = MapUtils.getString(orderMap, "order_no");
            //获取手机宽度
            WindowManager wm = (WindowManager) this
                    .getSystemService(Context.WINDOW_SERVICE);
            // The QR image is a square two thirds of the display width; for example, a 1080 px
            // wide display gives 720 × 720 px.
            int width = wm.getDefaultDisplay().getWidth() * 2 / 3;
            bitmapQRCode = QRCodeUtil.createQRImage(orderNo, width, width, null, null);
            ivQRCode.setImageBitmap(bitmapQRCode);
            final Bitmap qrCode = bitmapQRCode; // this card's own code for its popup
            ivQRCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    qrCodePopupView.showQRCode(qrCode);
                }
            });

            //订单号
            waybillNo.setText(new StringBuilder().append("运单号：").append(orderNo).toString());
            //货物信息
            waybillGoodsInfo.setText(MapUtils.getString(orderMap, "cargos"));

            //装货重量
            String begin_gross_weight;//毛重
            String begin_tare_weight;//皮重
            String begin_net_weight;//净重
            // Missing loading weights are shown as "0" rather than blank, so the line always reads
            // as three tonnages.
            if (Utils.isNull(MapUtils.getString(orderMap, "begin_gross_weight"))) {
                begin_gross_weight = "0";
            } else {
                begin_gross_weight = MapUtils.getString(orderMap, "begin_gross_weight");
            }
            if (Utils.isNull(MapUtils.getString(orderMap, "begin_tare_weight"))) {
                begin_tare_weight = "0";
            } else {
                begin_tare_weight = MapUtils.getString(orderMap, "begin_tare_weight");
            }
            if (Utils.isNull(MapUtils.getString(orderMap, "begin_net_weight"))) {
                begin_net_weight = "0";
            } else {
                begin_net_weight = MapUtils.getString(orderMap, "begin_net_weight");
            }
            tvDepaWeight.setText(new StringBuilder().append("毛重 ").append(begin_gross_weight).append("吨, ")
                    .append("皮重 ").append(begin_tare_weight).append("吨, ").append("净重 ").append(begin_net_weight).append("吨").toString());

            //卸货重量
            String end_gross_weight;//毛重
            String end_tare_weight;//皮重
            String end_net_weight;//净重
            // Unloading weights use the same "0" default as the loading weights above.
            if (Utils.isNull(MapUtils.getString(orderMap, "end_gross_weight"))) {
                end_gross_weight = "0";
            } else {
                end_gross_weight = MapUtils.getString(orderMap, "end_gross_weight");
            }
            if (Utils.isNull(MapUtils.getString(orderMap, "end_tare_weight"))) {
                end_tare_weight = "0";
            } else {
                end_tare_weight = MapUtils.getString(orderMap, "end_tare_weight");
            }
            if (Utils.isNull(MapUtils.getString(orderMap, "end_net_weight"))) {
                end_net_weight = "0";
            } else {
                end_net_weight = MapUtils.getString(orderMap, "end_net_weight");
            }
            tvDestWeight.setText(new StringBuilder().append("毛重 ").append(end_gross_weight).append("吨, ")
                    .append("皮重 ").append(end_tare_weight).append("吨, ").append("净重 ").append(end_net_weight).append("吨").toString());
            //创建时间
            waybillCreateTime.setText(MapUtils.getString(orderMap, "order_create_time"));
            //收货策略
            tvUnloadingStrategy.setText(MapUtils.getString(orderMap, "order_road_line"));

            //回单上传
            tvUpload.setTag(R.id.order_id, MapUtils.getString(orderMap, "order_id"));
            String pics = MapUtils.getString(orderMap, "op_pics");
            // When receipt pictures exist, the label text switches to view mode. The click handler
            // branches on this exact text, so both strings must stay identical.
            if (!Utils.isNull(pics)) {
                tvUpload.setTag(R.id.op_pic, pics);
                tvUpload.setText("查看回单");
            }

            //发货人
            final String shipmentTel = MapUtils.getString(orderMap, "begin_link_mobile");
            waybillDetailsShipment.setText(MapUtils.getString(orderMap, "begin_addr"));
            waybillShipmentName.setText(MapUtils.getString(orderMap, "begin_link_man"));
            waybillShipmentTel.setText(shipmentTel);//发货人电话
            llShipPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CallPopupView.callPopup(WaybillDetailsActivity.this, shipmentTel);
                }
            });

            //收货人
            final String unloadTel = MapUtils.getString(orderMap, "end_link_mobile");
            waybillDetailsUnload.setText(MapUtils.getString(orderMap, "end_addr"));
            waybillUnloadName.setText(MapUtils.getString(orderMap, "end_link_man"));
            waybillUnloadTel.setText(unloadTel);//收货人电话
            // With is_hide_receiver "Y", the separator and the phone row are hidden; the receiver
            // address and name are still filled in.
            if ("Y".equals(MapUtils.getString(orderMap, "is_hide_receiver"))) {//是否隐藏收货人信息
                llView.setVisibility(View.GONE);
                llUnloadPhone.setVisibility(View.GONE);
            }
            llUnloadPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CallPopupView.callPopup(WaybillDetailsActivity.this, unloadTel);
                }
            });
            shipmentMapImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            unloadMapImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            tvUpload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reassigned on every tap, so a later photo result belongs to the most
                    // recently tapped card.
                    orderID = tvUpload.getTag(R.id.order_id).toString();
                    if ("查看回单".equals(tvUpload.getText().toString())) {
                        // The op_pic tag is set only together with the view-mode label, so it is
                        // present whenever this branch runs.
                        String opPic = tvUpload.getTag(R.id.op_pic).toString();
                        Intent intent = new Intent(WaybillDetailsActivity.this, OrderPhotoActivity.class);
                        intent.putExtra("photoType", "look");
                        intent.putExtra("opPic", opPic);
                        intent.putExtra("orderId", orderID);
                        intent.putExtra("companyID", companyID);
                        startActivity(intent);
                    } else {
                        showPop();
                    }
                }
            });
            goodsLayout.addView(view);
        }
        // Scrolls to the bottom once all cards have been added.
        detailsScroll.fullScroll(android.view.View.FOCUS_DOWN);//移动焦点

    }

    /**
     * Posts user_id, trip_id and company_id to ORDER_DETAILS. On success it updates type, the
     * header button, the route, trip and plate texts, then rebuilds the cards. Any other result
     * code, including "6", just shows the server's info text, and a null result is ignored.
     */
    private void getWaybillDetails() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("user_id", UserService.getUser(WaybillDetailsActivity.this).getUserId());
        map.put("trip_id", tripID);
        map.put("company_id", companyID);
        DefaultHttpUtils.executePostByStream(WaybillDetailsActivity.this, Constant.ORDER_DETAILS, map, new ICallBack() {
            @Override
            public void execute(HttpResult result) {
                if (result != null) {
                    if (Constant.I_SESSFUL.equals(result.getResult())) {
                        Map<String, Object> yunbaOrder = (Map<String, Object>) result.getRsObj();
                        Map<String, Object> tripMap = (Map<String, Object>) yunbaOrder.get("tripMsg");
                        List<Map<String, String>> ordersMap = (List<Map<String, String>>) yunbaOrder.get("ordersMsg");
                        // Refreshed on every load, so after a start or a completion the button
                        // follows the new state from the server.
                        type = MapUtils.getString(tripMap, "trip_state");

                        // "0" shows the start button, "1" shows the completion button, and every
                        // other state hides it.
                        if (type.equals("0")) {
                            waybillDetalisButton.setVisibility(View.VISIBLE);
                            waybillDetalisButton.setText("开始发车");
                        } else if (type.equals("1")) {
                            waybillDetalisButton.setVisibility(View.VISIBLE);
                            waybillDetalisButton.setText("确认完成");
                        } else {
                            waybillDetalisButton.setVisibility(View.GONE);
                        }
                        String distance = MapUtils.getString(tripMap, "trip_length");
                        // A send_area of "全国" is shown as empty instead of as a place name.
                        waybillStart.setText(MapUtils.getString(tripMap, "send_area").equals("全国") ? "" : MapUtils.getString(tripMap, "send_area"));
                        // The unit is appended only to a non-empty distance; for example, "120"
                        // becomes "120公里", and an empty value stays blank.
                        waybillDistance.setText(distance.isEmpty() ? "" : distance + "公里");
                        waybillEnd.setText(MapUtils.getString(tripMap, "arrive_area"));
                        waybillTripNo.setText("车次号：" + MapUtils.getString(tripMap, "trip_no"));
                        String truckPlate = MapUtils.getString(tripMap, "truck_plate");
                        // An empty plate hides the row; the text is still set with the prefix
                        // only.
                        if (Utils.isNull(truckPlate)) {
                            waybillTruckPlate.setVisibility(View.GONE);
                        }
                        waybillTruckPlate.setText("车牌号：" + truckPlate);
                        showOrderCards(ordersMap);

                    } else if ("6".equals(result.getResult())) {
                        Utils.toast(WaybillDetailsActivity.this, result.getInfo());
                    } else {
                        Utils.toast(WaybillDetailsActivity.this, result.getInfo());
                    }
                }
            }
        });
    }

    /**
     * Asks ORDER_RULE for the trip's unloading rules before departure. If at least one entry has a
     * non-empty order_road_line, the rule popup lists the entries; if none does, or the list is
     * empty or null, a plain start prompt appears. Both dialogs call waybillHttp on confirm, and a
     * failure code only shows a toast.
     */
    private void getWaybillRule() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("user_id", UserService.getUser(WaybillDetailsActivity.this).getUserId());
        map.put("trip_id", tripID);
        map.put("company_id", companyID);
        DefaultHttpUtils.executePostByStream(WaybillDetailsActivity.this, Constant.ORDER_RULE, map, new ICallBack() {
            @Override
            public void execute(HttpResult result) {
                if (result != null) {
                    if (Constant.I_SESSFUL.equals(result.getResult())) {
                        List<Map<String, String>> resultList = (List<Map<String, String>>) result.getRsObj();
                        if (resultList != null && !resultList.isEmpty()) {
                            // Becomes true as soon as any entry carries a road-line rule; later
                            // entries cannot reset it.
                            boolean flag = false;
                            for (Map<String, String> map : resultList) {
                                if (!Utils.isNull(MapUtils.getString(map, "order_road_line"))) {
                                    flag = true;
                                }
                            }
                            if (flag) {
                                BasePopupView basePopupView = new BasePopupView(WaybillDetailsActivity.this);
                                basePopupView.showRulePopupWindow(resultList, new IDialogListener() {
                                    @Override
                                    public void sureListener() {
                                        waybillHttp();
                                    }
                                });
                            } else {
                                BasePopupView basePopupView = new BasePopupView(WaybillDetailsActivity.this);
                                basePopupView.showPopupWindow("", "", "是否开始发车?", "确定", "取消", getResources().getDrawable(R.mipmap.window_icon_help), new IDialogListener() {
                                    @Override
                                    public void sureListener() {
                                        waybillHttp();
                                    }
                                });
                            }
                        } else {
                            BasePopupView basePopupView = new BasePopupView(WaybillDetailsActivity.this);
                            basePopupView.showPopupWindow("", "", "是否开始发车?", "确定", "取消", getResources().getDrawable(R.mipmap.window_icon_help), new IDialogListener() {
                                @Override
                                public void sureListener() {
                                    waybillHttp();
                                }
                            });
                        }
                    } else {
                        Utils.toast(WaybillDetailsActivity.this, result.getInfo());
                    }
                }
            }
        });

    }


    /**
     * Sends the start or completion request with the driver's current location. The spinner is
     * shown and the button disabled until the callback, so repeated taps cannot send a second
     * request. Type "0" selects ORDER_START and any other value selects ORDER_REACH.
     */
    private void waybillHttp() {
        loadingIndicatorView.setVisibility(View.VISIBLE);
        waybillDetalisButton.setEnabled(false);
        String url;
        String locationLat = MapUtils.getString(UserService.getLocationInfo(WaybillDetailsActivity.this), "Latitude");
        String locationLng = MapUtils.getString(UserService.getLocationInfo(WaybillDetailsActivity.this), "Longitude");
        String locationAddr = MapUtils.getString(UserService.getLocationInfo(WaybillDetailsActivity.this), "Address");
        // Missing location data only shows a toast; the request is still sent below.
        if (locationLat.isEmpty() || locationLng.isEmpty() || locationAddr.isEmpty()) {
            Toast.makeText(WaybillDetailsActivity.this, "请打开定位权限", Toast.LENGTH_SHORT).show();
        }
        if ("0".equals(type)) {
            url = Constant.ORDER_START;
        } else {
            url = Constant.ORDER_REACH;
        }
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("user_id", UserService.getUser(WaybillDetailsActivity.this).getUserId());
        map.put("trip_id", tripID);
        map.put("company_id", companyID);
        // Empty latitude, longitude or address values are sent as "0" so every parameter is
        // present.
        map.put("loc_lat", locationLat.isEmpty() ? "0" : locationLat);
        map.put("loc_lng", locationLng.isEmpty() ? "0" : locationLng);
        map.put("loc_addr", locationAddr.isEmpty() ? "0" : locationAddr);
        DefaultHttpUtils.executePostByStream(WaybillDetailsActivity.this, url, map, new ICallBack() {
            @Override
            public void execute(HttpResult result) {
                // The spinner and button are restored before the result is checked, so they also
                // recover when the result is null.
                loadingIndicatorView.setVisibility(View.GONE);
                waybillDetalisButton.setEnabled(true);
                if (result != null) {
                    if (Constant.I_SESSFUL.equals(result.getResult())) {
                        // Only a successful completion of a trip whose isb2c extra is "Y" shows
                        // the prompt to upload receipt photos.
                        if ("1".equals(type) && "Y".equals(isB2c)) {
                            Utils.myToast(WaybillDetailsActivity.this, "已确认到车!\n请上传回单照片", getResources().getDrawable(R.mipmap.prompt_icon_success));
                        }
                        // Reloads the details so the button and cards show the new state, then
                        // broadcasts FINISH_ORDER_BROAD for any registered receivers.
                        getWaybillDetails();
                        Intent intent = new Intent(Constant.FINISH_ORDER_BROAD);
                        WaybillDetailsActivity.this.sendBroadcast(intent);
                    } else {
                        Utils.toast(WaybillDetailsActivity.this, result.getInfo());
                    }
                }
            }
        });
    }

    /**
     * The name and directory of the pending camera picture; tackPhoto sets them, and
     * onActivityResult rebuilds the file from them when the camera returns no URI.
     */
    private String mFile;
    private String mFileDir;

    /**
     * 显示popwindow
     */
    private void showPop() {
        // 隐藏键盘
        Utils.hideSoftWindow(this);
        // Inflates a full-screen, focusable popup with take-photo, choose-photo and cancel
        // actions; every action dismisses the popup after it runs.
        View mView = LayoutInflater.from(this).inflate(R.layout.popupwindow_tack_photo, null, true);
        final PopupWindow popupWindow = new PopupWindow(mView, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        TextView tvTackPhoto = (TextView) mView.findViewById(R.id.head_img_tv_take_photo);
        TextView tvSelectPhoto = (TextView) mView.findViewById(R.id.head_img_tv_select_photo);
        TextView tvCancel = (TextView) mView.findViewById(R.id.head_img_tv_cancel);
        if (!popupWindow.isShowing()) {
            popupWindow.setOutsideTouchable(true);
            popupWindow.showAtLocation(mView, Gravity.CENTER, 0, 0);
        }

        tvTackPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tackPhoto();
                popupWindow.dismiss();
            }
        });
        tvSelectPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPhoto();
                popupWindow.dismiss();
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Builds a unique file name from the user id and the current milliseconds; for example, user
     * "42" at 1000 ms gives "421000.jpg". It creates the app's photo directory on external storage
     * if needed and asks the camera through EXTRA_OUTPUT to write the picture there.
     */
    private void tackPhoto() {
        mFile = UserService.getUser(this).getUserId() + System.currentTimeMillis() + ".jpg";
        mFileDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getPackageName()
                + "/files/photo";
        File dirFile = new File(mFileDir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        Intent intentTakePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intentTakePhoto.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        intentTakePhoto.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mFileDir, mFile)));

        startActivityForResult(intentTakePhoto, TAKE_PHOTO_RESULT);
    }

    /**
     * Opens the image picker without a camera tile, in mode 1, with at most five pictures and
     * nothing preselected.
     */
    private void selectPhoto() {
        Intent intent = new Intent(this, MultiImageSelectorActivity.class);
        intent.putExtra("show_camera", false);
        intent.putExtra("max_select_count", 5);
        intent.putExtra("select_count_mode", 1);
        intent.putStringArrayListExtra("default_list", new ArrayList<String>());
        startActivityForResult(intent, SELECT_PHOTO_RESULT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TAKE_PHOTO_RESULT && resultCode == Activity.RESULT_OK) {

            // Some camera apps return the image URI in data; when data or its URI is null the
            // picture was written to the EXTRA_OUTPUT path built in tackPhoto.
            if (data != null && data.getData() != null) {
                Intent intent = new Intent(this, OrderPhotoActivity.class);
                intent.putExtra("photoType", "tack");
                intent.putExtra("picPath", data.getData().toString());
                intent.putExtra("orderId", orderID);
                intent.putExtra("companyID", companyID);
                startActivity(intent);
            } else {
                // Without a pending file name there is no picture to forward, so nothing happens.
                if (Utils.isNull(mFile)) {
                    return;
                }
                if (!Utils.isNull(mFile)) {
                    Uri uri = Uri.fromFile(new File(mFileDir, mFile));
                    if (uri != null) {
                        Intent intent = new Intent(this, OrderPhotoActivity.class);
                        intent.putExtra("photoType", "tack");
                        intent.putExtra("picPath", uri.toString());
                        intent.putExtra("orderId", orderID);
                        intent.putExtra("companyID", companyID);
                        startActivity(intent);
                    }
                }
            }
        } else if (requestCode == SELECT_PHOTO_RESULT && resultCode == Activity.RESULT_OK) {
            // The selected paths are passed on as one JSON string under listPic.
            List<String> listPic = data.getStringArrayListExtra("select_result");
            Intent intent = new Intent(this, OrderPhotoActivity.class);
            intent.putExtra("photoType", "select");
            intent.putExtra("listPic", JsonUtil.beanToJson(listPic));
            intent.putExtra("orderId", orderID);
            intent.putExtra("companyID", companyID);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWaybillDetails();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bitmapQRCode != null) {
            bitmapQRCode.recycle();
            bitmapQRCode = null;
        }
    }

}
