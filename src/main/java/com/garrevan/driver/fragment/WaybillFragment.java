/*
 * Lists the driver's waybills in a pull-to-refresh list that loads pages of pNum rows from the
 * order-list endpoint. pageNum tracks the current page, starting at 1. A pull refresh, showing the
 * fragment again, and the finish broadcast all reset it to 1 and reload, while scrolling to the
 * end asks for the next page. Each reply either replaces the list (page 1) or appends to it, then
 * sets the footer and the empty layout. The adapter can post to the handler, which sends the
 * finish broadcast that this fragment's own receiver turns into a reload.
 */
package com.garrevan.driver.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.garrevan.driver.R;
import com.garrevan.driver.activity.WaybillDetailsActivity;
import com.garrevan.driver.adapter.WaybillAdapter;
import com.garrevan.driver.base.BaseFragment;
import com.garrevan.driver.http.DefaultHttpUtils;
import com.garrevan.driver.model.Constant;
import com.garrevan.driver.model.HttpResult;
import com.garrevan.driver.model.ICallBack;
import com.garrevan.driver.service.UserService;
import com.garrevan.driver.utils.MapUtils;
import com.garrevan.driver.utils.Utils;
import com.garrevan.driver.view.RefreshAnimation;
import com.garrevan.driver.view.RefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 运单fragment
 */
public class WaybillFragment extends BaseFragment {
    private RefreshListView listView; //下拉控件
    private RefreshAnimation mPtrFrame; //上拉刷新
    private WaybillAdapter waybillAdapter; //adapter
    /**
     * Shared with the adapter by reference and changed in place before notifyDataSetChanged, so
     * assigning a new list would leave the adapter showing the old one.
     */
    private List<Map<String, String>> list = new ArrayList<>(); //数据源
    /**
     * Sent as page_num, and also the threshold that decides whether another page is requested.
     */
    private int pNum = 10;//每页数据
    /**
     * Page index sent as page_start. It is incremented before a next-page request and decremented
     * if that request fails.
     */
    private int pageNum = 1;
    private IntentFilter filter;
    private ReceiveBroadCast searchReceiver;

    private LinearLayout waybillEmptyLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_waybill, container, false);
        searchReceiver = new ReceiveBroadCast();
        filter = new IntentFilter();
        filter.addAction(Constant.FINISH_ORDER_BROAD);
        // Registered on the host activity and unregistered against it in onDestroy.
        getActivity().registerReceiver(searchReceiver, filter);
        init(view);
        return view;
    }

    /**
     * 初始化相关数据
     */
    private void init(View view) {
        listView = (RefreshListView) view.findViewById(R.id.order_list);
        mPtrFrame = (RefreshAnimation) view.findViewById(R.id.rotate_header_list_view_frame);
        waybillEmptyLayout = (LinearLayout) view.findViewById(R.id.waybill_empty_layout);
        // The adapter receives this same list instance and the handler defined below.
        waybillAdapter = new WaybillAdapter(getActivity(), list, "Y", handler);
        listView.setAdapter(waybillAdapter);

        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);

        mPtrFrame.setPtrHandler(listView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //点击跳转运单详情
                Intent intent = new Intent();
                intent.setClass(getActivity(), WaybillDetailsActivity.class);
                // The three extras are read from the tapped row's map by key. The details screen
                // gets them as trip_id, company_id and isb2c, the last being read from the row key
                // is_b2c.
                intent.putExtra("trip_id", MapUtils.getString(waybillAdapter.getItem(position), "trip_id"));
                intent.putExtra("company_id", MapUtils.getString(waybillAdapter.getItem(position), "company_id"));
                intent.putExtra("isb2c", MapUtils.getString(waybillAdapter.getItem(position), "is_b2c"));
                startActivity(intent);
            }
        });

        listView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting to 1 makes the reply clear and replace the list instead of appending
                // to it.
                pageNum = 1;
                getWaybillList();
            }
        });
        listView.setQueryPageListener(new RefreshListView.OnQueryPageListener() {
            @Override
            public void onQueryPage() {
                // With fewer than pNum rows loaded there is nothing further to request, so the
                // footer shows the total and loading stops.
                if (list.size() >= pNum) {
                    // Example: with 10 rows loaded and pNum 10, page 2 is requested. Because the
                    // check uses the running total, 20 or 30 rows also pass, and an empty page
                    // then ends loading by showing the total in the footer.
                    pageNum++;
                    getWaybillList();
                } else {
                    listView.footNum("\u603b\u5171" + list.size() + "\u6761\u6570\u636e");
                    listView.refreshComplete();
                }

            }
        });
        //获取运单列表
        getWaybillList();
    }

    /**
     * The adapter is given this handler when it is constructed. A message with what 1 sends the
     * finish broadcast, which this fragment's receiver turns into a page 1 reload; other codes are
     * ignored.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    Intent intent = new Intent(Constant.FINISH_ORDER_BROAD);
                    getActivity().sendBroadcast(intent);
                    break;

                default:
                    break;
            }

        }

    };
    /**
     * @Title: getWaybillList
     * @Description: 获取运单列表
     */
    private void getWaybillList() {

        HashMap<String, String> map = new HashMap<>();
        // page_num carries the page size and page_start carries the page index.
        map.put("user_id", UserService.getUser(getActivity()).getUserId());
        map.put("page_num", String.valueOf(pNum));
        map.put("page_start", String.valueOf(pageNum));
        DefaultHttpUtils.executePostByStream(getActivity(), Constant.ORDER_LIST, map, new ICallBack() {
            @Override
            public void execute(HttpResult result) {
                // A reply that arrives after the screen has been left has nothing to show.
                if (getActivity() == null) {
                    return;
                }
                // Stops the refresh or load-more indicator before any branch runs, whatever the
                // outcome.
                listView.refreshComplete();
                // A later page that fails is asked for again on the next scroll.
                if (pageNum > 1 && (result == null || !Constant.I_SESSFUL.equals(result.getResult()))) {
                    pageNum--;
                }
                if (result != null) {
                    if (Constant.I_SESSFUL.equals(result.getResult())) {
                        Map<String, Object> resultmap = (Map<String, Object>) result.getRsObj();
                        if (resultmap != null) {
                            List<Map<String, String>> resultList = (List<Map<String, String>>) resultmap.get("list");
                            if (resultList != null) {
                                // Page 1 replaces the list; later pages are appended to it.
                                if (pageNum == 1) {
                                    list.clear();
                                }
                                // An empty page means there are no more rows, so the footer shows
                                // the total loaded so far.
                                if (resultList.size() == 0) {
                                    listView.footNum("\u603b\u5171" + list.size() + "\u6761\u6570\u636e");
                                }
                                list.addAll(resultList);
                                waybillAdapter.notifyDataSetChanged();
                            }

                            // A full first page adds the footer. A list of 1 to pNum-1 rows adds
                            // it together with the total. Later pages that leave pNum or more rows
                            // keep the footer as it is. Example: a first page of 4 rows shows a
                            // footer with a total of 4.
                            if (list.size() >= pNum && pageNum == 1) {
                                listView.addFoot();
                            } else if (list.size() < pNum && list.size() > 0) {
                                listView.addFoot();
                                listView.footNum("\u603b\u5171" + list.size() + "\u6761\u6570\u636e");
                            }
                            // With no rows at all, the footer is removed and the empty layout is
                            // shown.
                            if (list.size() == 0) {
                                listView.removeFoot();
                                waybillEmptyLayout.setVisibility(View.VISIBLE);
                            } else {
                                waybillEmptyLayout.setVisibility(View.GONE);
                            }

                        } else {
                            // A success reply without a result map shows the empty layout and
                            // leaves the list and footer as they were.
                            waybillEmptyLayout.setVisibility(View.VISIBLE);
                        }

                    } else {
                        // A server error removes the footer, shows the empty layout and toasts the
                        // server's info text, whether or not rows are already listed.
                        listView.removeFoot();
                        waybillEmptyLayout.setVisibility(View.VISIBLE);
                        Utils.toast(getActivity(), result.getInfo());
                    }
                } else {
                    // A missing reply is handled the same way, but with a fixed toast message.
                    listView.removeFoot();
                    waybillEmptyLayout.setVisibility(View.VISIBLE);
                    Utils.toast(getActivity(), "\u7f51\u7edc\u5f02\u5e38");
                }

            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            //同步订单
            pageNum = 1;
            // Showing the tab again reloads from page 1, which replaces the list.
            getWaybillList();

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Skips unregistering if onCreateView never ran and so never created the receiver.
        if (searchReceiver != null) {
            getActivity().unregisterReceiver(searchReceiver);
        }
    }

    private class ReceiveBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads from page 1 whenever the finish broadcast arrives, including the one this
            // fragment's own handler sends.
            if (intent.getAction().equals(Constant.FINISH_ORDER_BROAD)) {
                pageNum = 1;
                getWaybillList();
            }

        }
    }
}
