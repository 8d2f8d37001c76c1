/*
 * Gives subclassed screens two shared behaviours. A receiver registered in onCreate and
 * unregistered in onDestroy finishes the activity when any screen calls exit() to broadcast
 * Constant.ACTION_EXIT. setContentView(int) looks up the title bar views and makes the return icon
 * finish the screen.
 */
package com.garrevan.driver.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrevan.driver.R;
import com.garrevan.driver.model.Constant;

/**
 * 项目基础Activity: binds the title bar of the content view and finishes on Constant.ACTION_EXIT.
 */
public class BaseActivity extends FragmentActivity {
    protected TextView tvTitle;
    protected TextView tvRight;
    protected ImageView ivReturn;

    /**
     * Created once per activity as a field, so the same instance is registered in onCreate and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays registered while the activity is in the background, so an exit() broadcast also
        // closes screens further down the stack.
        registerReceiver(exitReceiver, new IntentFilter(Constant.ACTION_EXIT));
    }

    @Override
    public void setContentView(int layoutResID) {
        // The title views exist only after the layout is set. Only this int overload binds them,
        // so setContentView(View) leaves tvTitle, tvRight and ivReturn null.
        super.setContentView(layoutResID);
        tvTitle = (TextView) findViewById(R.id.title_tv_title);
        tvRight = (TextView) findViewById(R.id.title_tv_right);
        // Every layout passed here needs a view with id title_iv_return, or the setOnClickListener
        // call below throws a NullPointerException.
        ivReturn = (ImageView) findViewById(R.id.title_iv_return);
        // 返回; a subclass may set its own listener
        ivReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 退出应用: every open screen finishes on this broadcast.
     */
    protected void exit() {
        sendBroadcast(new Intent(Constant.ACTION_EXIT));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register in onCreate, so the receiver does not stay registered after the
        // activity is gone.
        unregisterReceiver(exitReceiver);
    }
}
