/*
 * Fills a list of places from string maps, showing each entry's "name" as the title and "address"
 * as the info line in a maps_item row.
 */
package com.garrevan.driver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrevan.driver.R;
import com.garrevan.driver.utils.MapUtils;

import java.util.List;
import java.util.Map;

/**
 * 地点列表适配器
 */
public class MapsListAdapter extends BaseAdapter {
    private Context mContext = null;
    /**
     * Held by reference, not copied, so changes to the caller's list appear after
     * notifyDataSetChanged.
     */
    private List<Map<String, String>> list;

    public MapsListAdapter(Context ctx, List<Map<String, String>> list) {
        mContext = ctx;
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
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder = null;
        // A row is inflated only when no recycled view is passed in, and its holder is kept as the
        // view's tag.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.maps_item, parent, false);
            holder = new ViewHolder();
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Views are looked up on every call, recycled or not, so the holder saves no lookups.
        holder.ivIcon = (ImageView) view.findViewById(R.id.maps_icon);
        holder.tvTitle = (TextView) view.findViewById(R.id.maps_title);
        holder.tvInfo = (TextView) view.findViewById(R.id.maps_info);


        holder.tvTitle.setText(MapUtils.getString(list.get(position), "name"));
        holder.tvInfo.setText(MapUtils.getString(list.get(position), "address"));
        return view;
    }

    private class ViewHolder {
        ImageView ivIcon;
        TextView tvTitle, tvInfo;
    }

}
