/*
 * Shows a bitmap, such as a QR code, centred in a full-screen popup that closes on any touch of
 * its content view. The view and PopupWindow are built on the first call and reused, so later
 * calls only swap the image and show the window again if it is hidden.
 */
package com.garrevan.driver.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.garrevan.driver.R;

public class QRCodePopupView {
    private Context context;
    private PopupWindow popupWindow;
    private View mView;
    private ImageView ivIcon;

    public QRCodePopupView(Context context) {
        this.context = context;
    }

    public void showQRCode(Bitmap bitmap) {
        if (mView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            mView = inflater.inflate(R.layout.popupwindow_qr_code, null, true);
            ivIcon = (ImageView) mView.findViewById(R.id.popupwindow_iv_qrcode);
        }
        if (popupWindow == null) {
            popupWindow = new PopupWindow(mView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setOutsideTouchable(true);
            // The first touch event on the whole content view, the image included, dismisses the
            // popup. Returning false leaves the event unconsumed.
            mView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    popupWindow.dismiss();
                    return false;
                }
            });
        }
        // Runs on every call, so the window shows the latest bitmap even when it is already
        // visible.
        ivIcon.setImageBitmap(bitmap);
        if (!popupWindow.isShowing()) {
            popupWindow.showAtLocation(mView, Gravity.CENTER, 0, 0);
        }
    }
}
