/*
 * Two view helpers. clearEdittext keeps a clear icon in step with an EditText through a
 * TextWatcher and a click listener. showMapPopupWindow shows a full-screen navigation popup: its
 * confirm button sends a geo: URI to an installed map app, and its cancel button only dismisses
 * it.
 */
package com.garrevan.driver.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.garrevan.driver.R;

/**
 * 视图工具类
 */
public class ViewUtils {

    /**
     * The clear icon shows while the field holds text, and empties it on a tap.
     */
    public static void clearEdittext(final EditText editText, final ImageView ivClear) {
        // Sets the starting state, since the watcher reacts only to later edits.
        ivClear.setVisibility(editText.length() > 0 ? View.VISIBLE : View.GONE);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                ivClear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });
        ivClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting "" fires afterTextChanged, which then hides the icon.
                editText.setText("");
            }
        });
    }

    /**
     * 导航弹窗: offers navigation to the point and hands it to a map app.
     */
    public static void showMapPopupWindow(final Activity activity, final double lat, final double lng, final String title) {
        View mView = LayoutInflater.from(activity).inflate(R.layout.popupwindow_map_navigation, null, true);
        // Focusable is true, so the popup receives the back key.
        final PopupWindow popupWindow = new PopupWindow(mView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        // A background drawable is set so that an outside touch or the back key can dismiss the
        // popup on older platform versions.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        mView.findViewById(R.id.map_nav_tv_navigate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first, so the popup is gone whether the map app opens or none is
                // found.
                popupWindow.dismiss();
                // The point is given both as the geo target and as the query, with the
                // percent-encoded title in parentheses as its label. Example: lat 30.5 and lng
                // 114.3 give "geo:30.5,114.3?q=30.5,114.3(" followed by the encoded title and ")".
                Uri uri = Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng + "(" + Uri.encode(title) + ")");
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    // With no app handling geo: URIs, the user gets a toast instead of an uncaught
                    // exception.
                    Utils.toast(activity, "未找到地图应用");
                }
            }
        });
        mView.findViewById(R.id.map_nav_tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        // Shown centred over the decor view, covering the whole window.
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
}
