/*
 * Displays one message's title, content and date, taken from the "title", "con" and "date" intent
 * extras that MessageListActivity sets.
 */
package com.garrevan.driver.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.garrevan.driver.R;
import com.garrevan.driver.base.BaseActivity;

public class MessageListDetailActivity extends BaseActivity {
    private TextView message_title, message_info, message_time;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail_list);
        init();
    }

    private void init() {
        tvTitle.setText("消息详情");
        message_title = (TextView) findViewById(R.id.message_title);
        message_info = (TextView) findViewById(R.id.message_info);
        message_time = (TextView) findViewById(R.id.message_time);

        // getStringExtra returns null for an absent key, and TextView shows that as empty text.
        message_title.setText(getIntent().getStringExtra("title"));
        message_info.setText(getIntent().getStringExtra("con"));
        message_time.setText(getIntent().getStringExtra("date"));
    }
}
