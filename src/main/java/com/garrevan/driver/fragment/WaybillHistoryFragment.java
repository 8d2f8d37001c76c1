/*
 * Shows the driver's past waybills as a paged list with pull-to-refresh and load-on-scroll. Rows
 * are fetched ten at a time through DefaultHttpUtils and appended to a list that the adapter reads
 * directly. pageNum tracks which page the next request asks for: refresh, the finish-order
 * broadcast and the first load reset it to 1, and scrolling raises it. The adapter gets the
 * fragment's handler, and message 1 on it sends FINISH_ORDER_BROAD, which this fragment's own
 * receiver catches to reload page 1. The receiver is registered when the view is created and
 * unregistered in onDestroy.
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

public class WaybillHistoryFragment extends BaseFragment {
    private RefreshListView listView;
    private RefreshAnimation mPtrFrame;
    private LinearLayout waybillEmptyLayout;
    private WaybillAdapter waybillAdapter;
    /**
     * Backing rows for waybillAdapter; the adapter is built on this same list object, so it must
     * be changed in place (clear/addAll) and followed by notifyDataSetChanged rather than
     * reassigned.
     */
    private List<Map<String,String>> list = new ArrayList<Map<String,String>>();
    /**
     * Page size sent as page_num, and also the threshold the code uses to decide whether a further
     * page might exist.
     */
    private int pNum=10;
    /**
     * One-based page index sent as page_start; it is raised before a next-page request and lowered
     * again if that request fails.
     */
    private int pageNum=1;
    private ReceiveBroadCast searchReceiver;
    private IntentFilter filter;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_old_waybill, container,false);
        searchReceiver= new ReceiveBroadCast();
        filter = new IntentFilter();
        filter.addAction(Constant.FINISH_ORDER_BROAD);
        // Registered on the host activity, so the matching unregister in onDestroy must run on the
        // same activity or the receiver leaks.
        getActivity().registerReceiver(searchReceiver, filter);
        init(view);
        return  view;

    }
    private void init(View view){
        listView = (RefreshListView) view.findViewById(R.id.order_list);
        mPtrFrame = (RefreshAnimation) view.findViewById(R.id.rotate_header_list_view_frame);

        waybillEmptyLayout = (LinearLayout)view.findViewById(R.id.waybill_empty_layout);

        // The handler is passed in so the adapter can post message 1, which ends up reloading this
        // list through the broadcast below.
        waybillAdapter = new WaybillAdapter(getActivity(),list,"N",handler);
        listView.setAdapter(waybillAdapter);

        //优化显示效果
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        // With pull-to-refresh off, refresh starts when the user releases the pulled header rather
        // than as soon as the pull passes the threshold.
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);
        // The list view itself decides when the frame may start a pull, and it drives the refresh
        // and page listeners set below.
        mPtrFrame.setPtrHandler(listView);

        //点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), WaybillDetailsActivity.class);
                intent.putExtra("trip_id", MapUtils.getString(waybillAdapter.getItem(position), "trip_id"));
                intent.putExtra("company_id",MapUtils.getString(waybillAdapter.getItem(position), "company_id"));
                // The row's is_b2c value is passed under the key isb2c, so the details screen must
                // read that spelling.
                intent.putExtra("isb2c",MapUtils.getString(waybillAdapter.getItem(position), "is_b2c"));
                startActivity(intent);
            }
        });

        listView.setOnRefreshListener(new RefreshListView.OnRefreshListener(){

            @Override
            public void onRefresh() {
                // Restarting at page 1 makes the response handler clear the old rows before adding
                // the new ones.
                pageNum=1;
                getWaybillList();
            }
        });
        listView.setQueryPageListener(new RefreshListView.OnQueryPageListener() {
            @Override
            public void onQueryPage() {
                // list.size() counts every loaded row, not just the last page; with pNum 10, a
                // list of 7 rows goes to the else branch and shows the footer "总共7条数据" (7 rows in
                // total).
                if(list.size()>=pNum){
                    pageNum++;
                    getWaybillList();
                }else{
                    listView.footNum("总共"+list.size()+"条数据");
                    listView.refreshComplete();
                }

            }
        });
        //获取历史运单
        getWaybillList();
    }
    private void getWaybillList(){
        HashMap<String, String> map = new HashMap<String, String>();
        // The user is expected to be logged in here; the user record from UserService is
        // dereferenced directly.
        map.put("user_id", UserService.getUser(getActivity()).getUserId());
        map.put("page_num", String.valueOf(pNum));
        // page_num carries the page size and page_start the page index, so page 2 asks for rows 11
        // to 20 when pNum is 10.
        map.put("page_start", String.valueOf(pageNum));
        DefaultHttpUtils.executePostByStream(getActivity(), Constant.OLD_ORDER_LIST, map, new ICallBack() {
            @Override
            public void execute(HttpResult result) {
                // 离开页面后返回的结果不再显示
                if(getActivity()==null){
                    // Without this guard the calls below would reach a fragment that no longer has
                    // an activity.
                    return;
                }
                listView.refreshComplete();
                // 加载失败的页下次滚动时重新请求
                if(pageNum>1 && (result==null || !Constant.I_SESSFUL.equals(result.getResult()))){
                    // For example, if loading page 3 fails, pageNum drops back to 2, so the next
                    // scroll requests page 3 again.
                    pageNum--;
                }
                if(result !=null){
                    if(Constant.I_SESSFUL.equals(result.getResult())){
                        Map<String,Object> resultmap = (Map<String, Object>) result.getRsObj();
                        if(resultmap !=null){
                            List<Map<String,String>>resultList = (List<Map<String, String>>) resultmap.get("list");
                            if(resultList !=null){
                                // Only a first-page response replaces the rows; later pages are
                                // appended after the existing ones.
                                if(pageNum==1){
                                    list.clear();
                                }
                                if(resultList.size()==0){
                                    listView.footNum("总共"+list.size()+"条数据");
                                }
                                list.addAll(resultList);
                                waybillAdapter.notifyDataSetChanged();
                            }
                            if(list.size()>=pNum && pageNum==1){
                                listView.addFoot();
                            }else if(list.size()<pNum&& list.size()>0){
                                listView.addFoot();
                                listView.footNum("总共"+list.size()+"条数据");
                            }
                            // The empty view is driven by the accumulated list, so an empty later
                            // page still leaves earlier rows visible.
                            if(list.size()==0){
                                waybillEmptyLayout.setVisibility(View.VISIBLE);
                            }else{
                                waybillEmptyLayout.setVisibility(View.GONE);
                            }
                        }else{
                            waybillEmptyLayout.setVisibility(View.VISIBLE);
                        }
                    }else{
                        // On a server-reported failure the footer is removed and the empty view
                        // shown, but rows already in the list are kept and remain under it.
                        listView.removeFoot();
                        waybillEmptyLayout.setVisibility(View.VISIBLE);
                        Utils.toast(getActivity(), result.getInfo());
                    }
                }else {
                    listView.removeFoot();
                    waybillEmptyLayout.setVisibility(View.VISIBLE);
                    Utils.toast(getActivity(), "网络异常");
                }

            }
        });
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The receiver is always created in onCreateView, so this check only matters if the view
        // was never created.
        if (searchReceiver != null) {
            getActivity().unregisterReceiver(searchReceiver);
        }
    }
    /**
     * Created with no Looper argument, so it runs on the thread that builds the fragment; message
     * 1 is the only code it acts on, and any other code is ignored.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // The broadcast goes out to the whole app, and this fragment's own
                    // ReceiveBroadCast is also registered for it.
                    Intent intent = new Intent(Constant.FINISH_ORDER_BROAD);
                    getActivity().sendBroadcast(intent);
                    break;
                default:
                    break;
            }

        }

    };
    /**
     * Reacts to order-finished broadcasts, whether they come from this fragment's handler or from
     * other screens, by reloading the first page.
     */
    private class ReceiveBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Constant.FINISH_ORDER_BROAD)) {//完成订单

                pageNum = 1;
                getWaybillList();
            }
        }
    }
}
