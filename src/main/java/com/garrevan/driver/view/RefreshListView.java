/*
 * A ListView that serves as the content check for a pull-to-refresh frame and adds load-more
 * paging through a footer. A scroll listener notices when the last row is fully in view and
 * scrolling has stopped, shows the footer's loading state and calls OnQueryPageListener, with
 * isLoadData keeping one page load at a time. refreshComplete clears that flag and tells the
 * PtrFrameLayout two levels up to finish. Footer changes go through a Handler as message codes 0
 * to 3. The isRefreshable flag, set while the list is at its top with a refresh listener or during
 * a refresh, turns off the paging check.
 */
package com.garrevan.driver.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.driver.R;
import com.wang.avi.AVLoadingIndicatorView;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

public class RefreshListView extends ListView implements PtrHandler {

    private LinearLayout footerView;
    /**
     * Set to false in init and then kept up to date by onScroll, onRefreshBegin and
     * refreshComplete. While it is true the bottom-of-list paging check is skipped.
     */
    private boolean isRefreshable = true;
    private boolean isPagedable = true;
    /**
     * Set when a page query starts and cleared only in refreshComplete. While set, no further page
     * query fires and checkCanDoRefresh refuses a pull-down.
     */
    private boolean isLoadData = false;
    private int state;
    private TextView footText;
    private AVLoadingIndicatorView footAvi;
    private LinearLayout footLayout;
    private OnRefreshListener refreshListener;

    private LayoutInflater inflater;

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:// 正在加载
                    footLayout.setVisibility(View.VISIBLE);
                    footText.setVisibility(View.GONE);
                    // Scrolling to the last position brings the newly visible loading footer into
                    // view.
                    setSelection(getCount() - 1);
                    break;
                case 1:// 移除Foot
                    removeFooterView(footerView);
                    break;
                case 2:// 显示底部文字
                    footLayout.setVisibility(View.GONE);
                    footText.setVisibility(View.VISIBLE);
                    break;
                case 3:// 显示Foot
                    // The footer is removed before being re-added so it never appears twice. The
                    // false argument makes it not selectable.
                    if (getFooterViewsCount() > 0) {
                        removeFooterView(footerView);
                    }
                    footLayout.setVisibility(View.VISIBLE);
                    footText.setVisibility(View.GONE);
                    addFooterView(footerView, null, false);
                    break;
                default:
                    break;
            }
        }
    };

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RefreshListView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        inflater = LayoutInflater.from(context);
        footerView = (LinearLayout) inflater.inflate(R.layout.foot_ultra_refresh_listview, null);
        footText = (TextView) footerView.findViewById(R.id.foot_text_all);
        footAvi = (AVLoadingIndicatorView) footerView.findViewById(R.id.foot_avi);
        footLayout = (LinearLayout) footerView.findViewById(R.id.foot_layout);
        isRefreshable = false;
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The index is relative to the first visible row, which gives the last child
                // currently laid out on screen.
                final View bottomChildView = RefreshListView.this.getChildAt(RefreshListView.this.getLastVisiblePosition() - RefreshListView.this.getFirstVisiblePosition());
                if (!isRefreshable)
                    if (isPagedable) {
                        // 判断滚动滚动到底部
                        if (view.getLastVisiblePosition() == view.getCount() - 1
                                && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                            // The bottom counts as reached when the list height is at least the
                            // last child's bottom minus the footer height. For example, height
                            // 1000, bottom 1080 and footer 100 give 1000 >= 980, so loading
                            // starts.
                            if (getHeight() >= bottomChildView.getBottom() - footerView.getHeight()) {
                                handler.sendEmptyMessage(0);
                                // 判断是否有实现查询接口，上一页仍在加载时不再查询
                                if (queryPageListener != null && !isLoadData) {
                                    isLoadData = true;
                                    queryPageListener.onQueryPage();
                                }
                            }
                        }
                    }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only when the first row is at the top and a refresh listener is set does the
                // list count as refreshable; any other scroll position clears the flag.
                if (firstVisibleItem == 0)
                    if (refreshListener != null) {
                        isRefreshable = true;
                    } else {
                        isRefreshable = false;
                    }
                else
                    isRefreshable = false;
            }
        });
    }

    private OnQueryPageListener queryPageListener;

    public interface OnQueryPageListener {
        void onQueryPage();
    }

    public void setOnRefreshListener(OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void setQueryPageListener(OnQueryPageListener queryPageListener) {
        this.queryPageListener = queryPageListener;
    }

    public void enablePaged() {
        isPagedable = true;
    }

    public void disablePaged() {
        isPagedable = false;
    }


    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        // Refusing a pull-down during a page load keeps a refresh and a page query from running at
        // the same time.
        if (isLoadData) {
            return false;
        }
        // The library helper decides from this list's scroll position whether the content is at
        // its top and can be pulled down.
        return PtrDefaultHandler.checkContentCanBePulledDown(frame, this, header);
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        if (refreshListener != null) {
            isRefreshable = true;
            refreshListener.onRefresh();
        }
    }

    public void removeFoot() {
        handler.sendEmptyMessage(1);
    }

    public void addFoot() {
        handler.sendEmptyMessage(3);
    }

    public void footNum(String result) {
        footText.setText(result);
        handler.sendEmptyMessage(2);
    }

    public void refreshComplete() {
        isRefreshable = false;
        // The list is expected to sit inside one intermediate layout within the PtrFrameLayout; if
        // the grandparent is something else, no frame is told to finish.
        ViewParent viewParent = getParent().getParent();
        if (viewParent instanceof PtrFrameLayout) {
            ((PtrFrameLayout) viewParent).refreshComplete();
        }
        if (footerView != null) {
            // Clearing the flag here lets the next scroll to the bottom query again, so this must
            // be called after each page load as well as after a refresh.
            if (isLoadData)
                isLoadData = false;
        }
    }

    public interface OnRefreshListener {
        void onRefresh();
    }

}
