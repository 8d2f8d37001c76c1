/*
 * Shows a list of string maps owned by the caller as rows of waybill_rule_item, each with its
 * "order_no" value after a fixed "运单号：" label and its "order_road_line" value below it. A row that
 * the ListView hands back is reused through the ViewHolder stored in its tag, so findViewById runs
 * only when a row is first inflated.
 */
package com.garrevan.driver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrevan.driver.R;
import com.garrevan.driver.utils.MapUtils;

import java.util.List;
import java.util.Map;

/**
 * 运输规则适配器: each order's number and its road line.
 */
public class WaybillRuleAdapter extends BaseAdapter {
    private Context context;
    private List<Map<String, String>> list;

    public WaybillRuleAdapter(Context context, List<Map<String, String>> list) {
        this.context = context;
        this.list = list;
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
        // The position doubles as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            // attachToRoot is false because the ListView attaches the row; parent only supplies
            // the layout params.
            view = LayoutInflater.from(context).inflate(R.layout.waybill_rule_item, parent, false);
            holder = new ViewHolder();
            holder.tvOrderNo = (TextView) view.findViewById(R.id.rule_item_order_no);
            holder.tvRoadLine = (TextView) view.findViewById(R.id.rule_item_road_line);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        Map<String, String> map = getItem(position);
        // The label is added even when the key is missing, so such a row reads just "运单号：" because
        // MapUtils.getString gives "".
        holder.tvOrderNo.setText("运单号：" + MapUtils.getString(map, "order_no"));
        holder.tvRoadLine.setText(MapUtils.getString(map, "order_road_line"));
        return view;
    }

    private class ViewHolder {
        TextView tvOrderNo, tvRoadLine;
    }
}
