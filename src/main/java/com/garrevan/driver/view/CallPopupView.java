/*
 * Opens the phone dialer with a number made only of digits, and otherwise shows a short error
 * toast.
 */
package com.garrevan.driver.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class CallPopupView {

    public static void callPopup(Context context, String tel) {
        if (isNumeric(tel)) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "电话号码错误", Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isNumeric(String str) {
        // Scans from the last character to the first and returns false at the first non-digit. An
        // empty string returns true, and Character.isDigit also accepts non-ASCII digits.
        int i = str.length();
        do {
            if (--i >= 0) {
                if (!Character.isDigit(str.charAt(i))) {
                    return false;
                }
            } else {
                return true;
            }
        } while (true);
    }
}
