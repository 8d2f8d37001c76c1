/*
 * Builds one full-screen, focusable PopupWindow and reuses it for three kinds of dialog: a message
 * dialog, an order dialog that shows a loading indicator after confirming, and a rule-list dialog.
 * The inflated view, widget references and window are created lazily on the first show call and
 * kept in fields, so later calls only refresh texts and show again. Click listeners are bound only
 * when the window is first built, so they keep the IDialogListener from that first call. The first
 * show method used on an instance also fixes which layout is inflated. hidePopupWindow dismisses
 * the window and undoes the loading state that orderPopupWindow sets.
 */
package com.garrevan.driver.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garrevan.driver.R;
import com.garrevan.driver.adapter.WaybillRuleAdapter;
import com.garrevan.driver.myinterface.IDialogListener;
import com.garrevan.driver.utils.Utils;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.List;
import java.util.Map;

public class BasePopupView {
    private Context context;
    private View mView;
    private PopupWindow popupWindow;
    private TextView tvTitle;
    private TextView tvCon;
    private TextView tvSure;
    private TextView tvCancel;
    private ImageView ivIcon;
    private ListView lvRule;
    private AVLoadingIndicatorView loadingIndicatorView;

    public BasePopupView(Context context) {
        this.context = context;
    }

    /**
     * type "single" hides the cancel button, and a title that Utils.isNull rejects hides the title
     * row. A null iconDrawable keeps whatever icon the view already shows.
     */
    public void showPopupWindow(final String type,String title, String con, String sureName, String cancelName, Drawable iconDrawable, final IDialogListener iListener) {
        // Inflation and view lookups happen only once per instance; later calls reuse the cached
        // widgets.
        if (mView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            mView = inflater.inflate(R.layout.popupwindow_base, null, true);
            ivIcon = (ImageView) mView.findViewById(R.id.base_popupwindow_iv_icon);
            tvTitle = (TextView) mView.findViewById(R.id.base_title);
            tvCon = (TextView) mView.findViewById(R.id.base_popupwindow_tv_con);
            tvSure = (TextView) mView.findViewById(R.id.base_popupwindow_tv_sure);
            tvCancel = (TextView) mView.findViewById(R.id.base_popupwindow_tv_cancle);
        }
        if (popupWindow == null) {
            // MATCH_PARENT in both directions with focusable true covers the screen. The
            // background drawable set next is what lets a PopupWindow react to outside touches and
            // the back key on older Android versions.
            popupWindow = new PopupWindow(mView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setOutsideTouchable(true);
            // Runs only while the window is being created, so this listener calls the iListener
            // given on that first call.
            tvSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    iListener.sureListener();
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
        if (iconDrawable != null) {
            ivIcon.setImageDrawable(iconDrawable);
        }
        // GONE set here stays on the cached views for later calls, because no branch in this
        // method makes the title or the cancel button visible again.
        if (Utils.isNull(title)) {
            tvTitle.setVisibility(View.GONE);
        }
        if ("single".equals(type)) {
            tvCancel.setVisibility(View.GONE);
        }
        tvTitle.setText(title);
        tvCon.setText(con);
        tvSure.setText(sureName);
        tvCancel.setText(cancelName);
        // The isShowing check keeps a second call from showing the window again while it is
        // already on screen.
        if (!popupWindow.isShowing()) {
            popupWindow.showAtLocation(mView, Gravity.CENTER, 0, 0);
        }
    }

    public void orderPopupWindow(String con, String sureName, String cancelName, final IDialogListener iListener) {
        if (mView == null) {

            LayoutInflater inflater = LayoutInflater.from(context);
            mView = inflater.inflate(R.layout.popupwindow_base, null, true);
            ivIcon = (ImageView) mView.findViewById(R.id.base_popupwindow_iv_icon);
            tvTitle = (TextView) mView.findViewById(R.id.base_title);
            tvCon = (TextView) mView.findViewById(R.id.base_popupwindow_tv_con);
            tvSure = (TextView) mView.findViewById(R.id.base_popupwindow_tv_sure);
            tvCancel = (TextView) mView.findViewById(R.id.base_popupwindow_tv_cancle);
            // Only this method looks up the loading indicator; hidePopupWindow checks it for null
            // before using it.
            loadingIndicatorView = (AVLoadingIndicatorView) mView.findViewById(R.id.base_popupwindow_progress_dialog);
        }
        if (popupWindow == null) {
            popupWindow = new PopupWindow(mView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setOutsideTouchable(true);
            tvSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirm disables the button and shows the indicator but leaves the window
                    // open, which stops repeated sureListener calls while the work runs.
                    // hidePopupWindow is what later dismisses the window, re-enables tvSure and
                    // hides the indicator.
                    tvSure.setEnabled(false);
                    iListener.sureListener();
                    loadingIndicatorView.setVisibility(View.VISIBLE);
                }
            });
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                }
            });
        }
        // The help icon and the hidden title are set on every call, overriding whatever an earlier
        // call left on the shared views.
        ivIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.window_icon_help));
        tvTitle.setVisibility(View.GONE);
        tvCon.setText(con);
        tvSure.setText(sureName);
        tvCancel.setText(cancelName);
        if (!popupWindow.isShowing()) {
            popupWindow.showAtLocation(mView, Gravity.CENTER, 0, 0);
        }
    }

    public void showRulePopupWindow(List<Map<String, String>> list, final IDialogListener iListener) {
        if (mView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflates popupwindow_rule, which has its own list, confirm and cancel ids, instead
            // of the base layout.
            mView = inflater.inflate(R.layout.popupwindow_rule, null, true);
            lvRule = (ListView) mView.findViewById(R.id.rule_popupwindow_lv_con);
            tvSure = (TextView) mView.findViewById(R.id.rule_popupwindow_tv_sure);
            tvCancel = (TextView) mView.findViewById(R.id.rule_popupwindow_tv_cancel);
        }
        if (popupWindow == null) {
            popupWindow = new PopupWindow(mView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setOutsideTouchable(true);
            tvSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    iListener.sureListener();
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
        // Each call builds a new adapter over the given list, so the rows always match the latest
        // data.
        WaybillRuleAdapter ruleAdapter = new WaybillRuleAdapter(context, list);
        lvRule.setAdapter(ruleAdapter);
        if (!popupWindow.isShowing()) {
            popupWindow.showAtLocation(mView, Gravity.CENTER, 0, 0);
        }
    }

    public void hidePopupWindow() {
        // Every step is null-checked, so this can be called before any show method has built the
        // window.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (loadingIndicatorView != null && loadingIndicatorView.getVisibility() == View.VISIBLE) {
            loadingIndicatorView.setVisibility(View.GONE);
        }
        if (tvSure != null) {
            tvSure.setEnabled(true);
        }
    }
}
