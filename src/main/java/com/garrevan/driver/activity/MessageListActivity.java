/*
 * Shows a pull-to-refresh list of messages cached as a JSON string in SharedPreferences, and opens
 * a detail screen for a tapped message. init finds the views, binds the adapter to listMap,
 * configures the refresh header and loads once. Each later pull repeats refreshMessageList, which
 * clears listMap, refills it from the cache, notifies the adapter and shows or hides the empty
 * view. Opening the screen also stores "isRead" = "Y" in a separate preferences file.
 */
package com.garrevan.driver.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.garrevan.driver.R;
import com.garrevan.driver.adapter.MessageListAdapter;
import com.garrevan.driver.base.BaseActivity;
import com.garrevan.driver.model.Constant;
import com.garrevan.driver.utils.JsonUtil;
import com.garrevan.driver.utils.MapUtils;
import com.garrevan.driver.utils.Utils;
import com.garrevan.driver.view.RefreshAnimation;
import com.garrevan.driver.view.RefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MessageListActivity extends BaseActivity {
    private RefreshAnimation mPtrFrame;
    private RefreshListView listView;
    /**
     * Backing list for the adapter; it is cleared and refilled in place and never reassigned after
     * init.
     */
    private List<Map<String, String>> listMap;
    private MessageListAdapter adapter;
    private LinearLayout ll_empty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);
        init();
    }

    private void init() {
        tvTitle.setText("消息中心");
        ivReturn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ll_empty = (LinearLayout) findViewById(R.id.ll_empty);
        listView = (RefreshListView) findViewById(R.id.message_listview);
        mPtrFrame = (RefreshAnimation) findViewById(R.id.rotate_header_list_view_frame);
        listMap = new ArrayList<Map<String, String>>();
        // The adapter gets this same listMap instance, so refreshMessageList must call
        // notifyDataSetChanged after changing it.
        adapter = new MessageListAdapter(MessageListActivity.this, listMap);
        listView.setAdapter(adapter);

        mPtrFrame.setResistance(1.7f);
        // 触发刷新的限制
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        // 回弹动画时长
        mPtrFrame.setDurationToClose(200);
        // 刷新完成之后，停留在顶链的时长
        mPtrFrame.setDurationToCloseHeader(1000);
        // 松手后才刷新
        mPtrFrame.setPullToRefresh(false);
        // 刷新之后保持刷新的头部
        mPtrFrame.setKeepHeaderWhenRefresh(true);

        // The list view itself is registered as the frame's pull handler.
        mPtrFrame.setPtrHandler(listView);
        // The first load runs here, before the click and refresh listeners are set; it reads only
        // local preferences, so it finishes synchronously.
        refreshMessageList();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                messageInfo(adapter.getItem(position));
            }
        });

        listView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refreshMessageList();

            }
        });
        // Written on every opening of this screen, whether or not any message exists; commit
        // writes synchronously.
        SharedPreferences readMsg = getSharedPreferences(Constant.CACHE_MESSAGE_READ, Context.MODE_PRIVATE);
        SharedPreferences.Editor tEditor = readMsg.edit();
        tEditor.putString("isRead", "Y");
        tEditor.commit();
    }

    /**
     * Passes only title, con and date, under the same keys that MessageListDetailActivity reads.
     */
    private void messageInfo(Map<String, String> map) {
        Intent intent = new Intent(MessageListActivity.this, MessageListDetailActivity.class);
        intent.putExtra("title", MapUtils.getString(map, "title"));
        intent.putExtra("con", MapUtils.getString(map, "con"));
        intent.putExtra("date", MapUtils.getString(map, "date"));
        startActivity(intent);
    }

    private void refreshMessageList() {
        // The refresh is marked complete up front because the reload below is synchronous and has
        // nothing to wait for.
        listView.refreshComplete();
        listMap.clear();
        SharedPreferences pref = getSharedPreferences(Constant.CACHE_MESSAGE, Context.MODE_PRIVATE);
        String messageInfo = pref.getString("messageInfo", "");
        // When the cached string is absent (default "") or Utils.isNull reports it empty, parsing
        // is skipped and the list stays empty.
        if (!Utils.isNull(messageInfo)) {
            listMap.addAll(JsonUtil.jsonToList(messageInfo));
        }
        adapter.notifyDataSetChanged();
        // For example, 0 entries makes ll_empty VISIBLE and 3 entries make it GONE.
        ll_empty.setVisibility(listMap.size() == 0 ? View.VISIBLE : View.GONE);
    }
}
