/*
 * Feeds a ListView from a list of string maps that the caller owns, one row per map, showing the
 * "title", "date" and "con" values. getView inflates message_list_item only when the ListView
 * hands in no recycled row. It stores the row's three TextViews in a ViewHolder kept in the row's
 * tag, and on reuse it only rebinds their text from the map that getItem returns for the position.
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
 * 消息列表适配器
 */
public class MessageListAdapter extends BaseAdapter {
    private Context context;
    private List<Map<String, String>> list;

    public MessageListAdapter(Context context, List<Map<String, String>> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // The caller's list is read on every call, so rows the caller adds or removes appear once
        // notifyDataSetChanged is called.
        return list.size();
    }

    @Override
    public Map<String, String> getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            // attachToRoot is false because the ListView adds the row itself; parent is passed
            // only so the layout's params resolve against it.
            view = LayoutInflater.from(context).inflate(R.layout.message_list_item, parent, false);
            holder = new ViewHolder();
            holder.tvTitle = (TextView) view.findViewById(R.id.message_item_title);
            holder.tvDate = (TextView) view.findViewById(R.id.message_item_date);
            holder.tvCon = (TextView) view.findViewById(R.id.message_item_con);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // A missing key comes back from MapUtils.getString as "", so a row never shows "null".
        Map<String, String> map = getItem(position);
        holder.tvTitle.setText(MapUtils.getString(map, "title"));
        holder.tvDate.setText(MapUtils.getString(map, "date"));
        holder.tvCon.setText(MapUtils.getString(map, "con"));
        return view;
    }

    private class ViewHolder {
        TextView tvTitle, tvDate, tvCon;
    }
}
