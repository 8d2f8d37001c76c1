/*
 * Shows one row per waybill map and gives each row a status button that starts a confirm-then-post
 * flow. For state "0", getWaybillRule first posts to the rule endpoint and picks one of three
 * popups based on the returned rules. Any other state goes straight to a completion popup.
 * Confirming calls orderHttp, which posts a start or arrival request with the stored location and
 * hides the popup when the reply comes back. On success it sends message 1 to the caller's
 * handler, and a B2C completion also opens the details screen. The list is shared by reference, so
 * clear and remove change the caller's own list.
 */
package com.garrevan.driver.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrevan.driver.R;
import com.garrevan.driver.activity.WaybillDetailsActivity;
import com.garrevan.driver.http.DefaultHttpUtils;
import com.garrevan.driver.model.Constant;
import com.garrevan.driver.model.HttpResult;
import com.garrevan.driver.model.ICallBack;
import com.garrevan.driver.myinterface.IDialogListener;
import com.garrevan.driver.service.UserService;
import com.garrevan.driver.utils.MapUtils;
import com.garrevan.driver.utils.Utils;
import com.garrevan.driver.view.BasePopupView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 运单列表适配器
 */
public class WaybillAdapter extends BaseAdapter {

    private Context context = null;
    /**
     * Held by reference rather than copied, so getCount always reflects the caller's list as it is
     * now, and clear/remove mutate it directly.
     */
    private List<Map<String, String>> list;//页面listview数据
    /**
     * Reassigned to the current row's data at the start of every getView call, so it only
     * describes the row most recently bound.
     */
    private Map<String, String> map;
    private String type;
    /**
     * Owner-supplied handler that receives an empty message with what == 1 after each successful
     * start or completion request.
     */
    private Handler handler;

    public WaybillAdapter(Context ctx, List<Map<String, String>> list, String type, Handler handler) {
        context = ctx;
        this.list = list;
        this.type = type;
        this.handler = handler;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Map<String, String> getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so after remove the ids of all later rows shift down by
        // one.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Final locals copy this row's values so the click listener created below keeps them,
        // instead of reading the shared map field later when it already holds another row.
        final String orderType;
        final String tripId;
        final String companyId;//运单商家ID
        final String isB2C;//是否是通用型运单
        ViewHolder holder;
        map = getItem(position);
        // ListView hands back recycled rows; views are looked up only when a row is first inflated
        // and are reused afterwards through the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.waybill_item, parent, false);

            holder.waybillTimeLayout = (LinearLayout) convertView.findViewById(R.id.waybill_time_layout);
            holder.waybillCreateTime = (TextView) convertView.findViewById(R.id.waybill_trip_create_time);
            holder.waybillEndTime = (TextView) convertView.findViewById(R.id.waybill_end_time);

            holder.waybillStart = (TextView) convertView.findViewById(R.id.waybill_start);
            holder.waybillDistance = (TextView) convertView.findViewById(R.id.waybill_distance);
            holder.waybillEnd = (TextView) convertView.findViewById(R.id.waybill_end);

            holder.waybillTripNo = (TextView) convertView.findViewById(R.id.waybill_trip_no);
            holder.waybillType = (TextView) convertView.findViewById(R.id.waybill_type);
            holder.waybillTruckPlate = (TextView) convertView.findViewById(R.id.waybill_trip_truck_plate);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String distance = MapUtils.getString(map, "trip_length");
        // A send_area of "全国" (nationwide) is shown as an empty start field; any other value is
        // shown as is.
        holder.waybillStart.setText(MapUtils.getString(map, "send_area").equals("全国") ? "" : MapUtils.getString(map, "send_area"));
        // For example, trip_length "120" shows as "120公里", while an empty value leaves the field
        // blank with no unit.
        holder.waybillDistance.setText(distance.isEmpty() ? "" : distance + "公里");
        holder.waybillEnd.setText(MapUtils.getString(map, "arrive_area"));
        holder.waybillTripNo.setText("运单号：" + MapUtils.getString(map, "order_no"));

        String truckPlate=MapUtils.getString(map, "truck_plate");
        // The plate label is hidden when Utils.isNull reports the plate as missing, but its text
        // is still set, so a reused row never keeps an old plate.
        if(Utils.isNull(truckPlate)){
            holder.waybillTruckPlate.setVisibility(View.GONE);
        }else holder.waybillTruckPlate.setVisibility(View.VISIBLE);
        holder.waybillTruckPlate.setText("车牌号：" + truckPlate);

        orderType = MapUtils.getString(map, "trip_state");//选择0:开始,取货  1:确认收货，结束运输
        // Every branch sets visibility explicitly, because a recycled row may still show the
        // button state of a different waybill.
        if ("0".equals(orderType)) {
            holder.waybillType.setVisibility(View.VISIBLE);
            holder.waybillType.setText("开始发车");
            holder.waybillType.setTextColor(context.getResources().getColor(R.color.login_blue));
            holder.waybillType.setBackgroundResource(R.drawable.text_background);
        } else if ("1".equals(orderType)) {
            holder.waybillType.setVisibility(View.VISIBLE);
            holder.waybillType.setText("确认完成");
            holder.waybillType.setTextColor(context.getResources().getColor(R.color.waybill_text_orange));
            holder.waybillType.setBackgroundResource(R.drawable.orange_text_background);
        }
        else if ("2".equals(orderType)) {
            holder.waybillType.setVisibility(View.GONE);
        } else {
            holder.waybillType.setVisibility(View.GONE);
        }
        // The finish time is visible only for state "2"; every other state hides it.
        if ("2".equals(orderType)) {
            holder.waybillEndTime.setVisibility(View.VISIBLE);
        } else {
            holder.waybillEndTime.setVisibility(View.GONE);
        }

        tripId = MapUtils.getString(map, "trip_id");
        companyId = MapUtils.getString(map, "company_id");
        isB2C = MapUtils.getString(map, "is_b2c");
        // A new listener is set on each bind, replacing the one from the row's previous position.
        holder.waybillType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getWaybillRule(orderType, tripId, companyId, isB2C);
            }
        });
        holder.waybillCreateTime.setText("创建时间：" + MapUtils.getString(map, "order_create_time"));
        holder.waybillEndTime.setText("完成时间：" + MapUtils.getString(map, "finish_time"));
        return convertView;
    }

    private class ViewHolder {
        LinearLayout waybillTimeLayout;
        TextView waybillCreateTime;
        TextView waybillEndTime;
        TextView waybillStart;
        TextView waybillDistance;
        TextView waybillEnd;
        TextView waybillTripNo;
        TextView waybillType;
        TextView waybillTruckPlate;
    }

    public void clear() {
        //清除当前操作list所有信息
        list.clear();
        //刷新adapter
        notifyDataSetChanged();
    }

    /**
     * Throws IndexOutOfBoundsException from List.remove when position is outside the list;
     * otherwise the view is refreshed.
     */
    public void remove(int position) {
        //移除当前操作的数据
        list.remove(position);
        //刷新adapter
        notifyDataSetChanged();
    }

    /**
     * Chooses the confirmation popup for the tapped button; every confirm path ends in orderHttp
     * with the same four values plus the popup to close.
     */
    private void getWaybillRule(final String orderType, final String tripID, final String companyID, final String isb2c) {
        //是否有运输规则,请求接口先获取运单规则，根据规则适配提示窗口
        if ("0".equals(orderType)) {

            // This local map shadows the row field; it holds only the request parameters.
            HashMap<String, String> map = new HashMap<>();
            map.put("user_id", UserService.getUser(context).getUserId());//登录人员ID
            map.put("trip_id", tripID);
            map.put("company_id", companyID);//运单商家ID
            DefaultHttpUtils.executePostByStream(context, Constant.ORDER_RULE, map,
                    new ICallBack() {
                        @Override
                        public void execute(HttpResult result) {
                            if (result != null) {
                                if (Constant.I_SESSFUL.equals(result.getResult())) {
                                    //返回表单数据，判断是否存在运输线路
                                    List<Map<String, String>> resultList;
                                    // Treats rsObj as a list of string maps holding the waybill's
                                    // rules.
                                    resultList = ( List<Map<String, String>>) result.getRsObj();
                                    if (resultList != null && !resultList.isEmpty()) {
                                        boolean hasRoadLine = false;
                                        // The loop does not stop at the first match, but the
                                        // result is the same: hasRoadLine is true if any rule has
                                        // a non-empty order_road_line. For example, with three
                                        // rules where only the second has one, the rule popup
                                        // shows all three.
                                        for (Map<String, String> lineMap : resultList) {
                                            if (!Utils.isNull(MapUtils.getString(lineMap, "order_road_line"))) {
                                                hasRoadLine = true;
                                            }
                                        }
                                        // With a road line, the full rule list is shown and
                                        // confirming accepts it; otherwise a plain start prompt is
                                        // used.
                                        if (hasRoadLine) {
                                            final BasePopupView basePopupView = new BasePopupView(context);
                                            basePopupView.showRulePopupWindow(resultList, new IDialogListener() {
                                                @Override
                                                public void sureListener() {
                                                    orderHttp(orderType, tripID, companyID, isb2c, basePopupView);
                                                }
                                            });
                                        } else {
                                            final BasePopupView basePopupView = new BasePopupView(context);
                                            basePopupView.orderPopupWindow("是否开始发车?", "确定", "取消", new IDialogListener() {
                                                @Override
                                                public void sureListener() {
                                                    orderHttp(orderType, tripID, companyID, isb2c, basePopupView);
                                                }
                                            });
                                        }
                                    } else {
                                        // An empty or null rule list falls back to the generic
                                        // start prompt with the help icon.
                                        final BasePopupView basePopupView = new BasePopupView(context);
                                        basePopupView.showPopupWindow("", "", "是否开始发车?", "确定", "取消", context.getResources().getDrawable(R.mipmap.window_icon_help), new IDialogListener() {
                                            @Override
                                            public void sureListener() {
                                                orderHttp(orderType, tripID, companyID, isb2c, basePopupView);
                                            }
                                        });

                                    }
                                } else {
                                    // A non-success reply shows the server's message; a null
                                    // result shows nothing and opens no popup.
                                    Utils.toast(context, result.getInfo());
                                }
                            }
                        }
                    });
        } else {
            // Reached for every state other than "0"; since the button is visible only for "0" and
            // "1", in practice this is the completion prompt.
            final BasePopupView basePopupView = new BasePopupView(context);
            basePopupView.showPopupWindow("", "", "是否确认完成?", "确定", "取消", context.getResources().getDrawable(R.mipmap.window_icon_help), new IDialogListener() {
                @Override
                public void sureListener() {
                    orderHttp(orderType, tripID, companyID, isb2c, basePopupView);
                }
            });
        }
    }


    //开始提车和确认完成请求后台API
    private void orderHttp(final String orderType, final String tripID, final String companyID, final String isb2c, final BasePopupView basePopupView) {
        // Location comes from values stored by UserService; the keys are read case-sensitively as
        // "Latitude", "Longitude" and "Address".
        String latitude = MapUtils.getString(UserService.getLocationInfo(context), "Latitude");
        String longitude = MapUtils.getString(UserService.getLocationInfo(context), "Longitude");
        String address = MapUtils.getString(UserService.getLocationInfo(context), "Address");
        // The toast only warns: the request is still sent, with the fallback values below.
        if (latitude.isEmpty() || longitude.isEmpty() || address.isEmpty()) {
            Toast.makeText(context, "请打开定位权限", Toast.LENGTH_SHORT).show();
        }
        String urlName = "";
        // State "0" posts to the start endpoint; anything else posts to the arrival endpoint.
        if ("0".equals(orderType)) {
            urlName = Constant.ORDER_START;
        } else {
            urlName = Constant.ORDER_REACH;
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("user_id", UserService.getUser(context).getUserId());
        map.put("trip_id", tripID);
        map.put("company_id", companyID);
        String lat = "";
        String lng = "";
        // Missing coordinates are sent as "0", so an empty latitude and longitude become loc_lat
        // "0" and loc_lng "0".
        if (latitude.isEmpty()) {
            lat = "0";
        } else {
            lat = latitude;
        }
        if (longitude.isEmpty()) {
            lng = "0";
        } else {
            lng = longitude;
        }
        if (address.isEmpty()) {
            address = "";
        }
        map.put("loc_lat", lat);
        map.put("loc_lng", lng);
        map.put("loc_addr", address);

        DefaultHttpUtils.executePostByStream(context, urlName, map,
                new ICallBack() {
                    @Override
                    public void execute(HttpResult result) {
                        // The popup is hidden as soon as any callback arrives, before the result
                        // is checked, so it also closes on failure or a null result.
                        basePopupView.hidePopupWindow();
                        if (result != null) {
                            if (Constant.I_SESSFUL.equals(result.getResult())) {
                                // Tells the owning screen that a waybill changed state; the
                                // adapter itself does not update the row.
                                handler.sendEmptyMessage(1);
                                // Only a completion ("1") of a waybill with is_b2c "Y" goes on to
                                // the details screen, passing trip_id, company_id and isb2c as
                                // extras.
                                if ("1".equals(orderType) && "Y".equals(isb2c)) {
                                    Utils.myToast(context, "已确认到车!\n请上传回单照片", context.getResources().getDrawable(R.mipmap.prompt_icon_success));
                                    Intent intent = new Intent();
                                    intent.setClass(context, WaybillDetailsActivity.class);
                                    intent.putExtra("trip_id",tripID);
                                    intent.putExtra("company_id",companyID);
                                    intent.putExtra("isb2c", isb2c);
                                    context.startActivity(intent);
                                }
                            } else if ("6".equals(result.getResult())) {
                                Utils.toast(context, result.getInfo());
                            } else {
                                Utils.toast(context, result.getInfo());
                            }
                        }
                    }

                });
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Every row can be selected; the list has no separators or disabled rows.
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }
}
