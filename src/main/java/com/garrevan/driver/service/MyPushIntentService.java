/*
 * Handles Umeng push messages. It parses the JSON body into a UMessage and reports it to UTrack,
 * then marks messages as unread. It then adds the message to the front of the cached list in
 * SharedPreferences, shows a notification that opens MessageListActivity, and broadcasts
 * RECEIVER_UPDATE_MY so the personal center refreshes. All steps run in one try block: the first
 * exception skips the rest and is only logged.
 */
package com.garrevan.driver.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.garrevan.driver.R;
import com.garrevan.driver.activity.MessageListActivity;
import com.garrevan.driver.model.Constant;
import com.garrevan.driver.utils.JsonUtil;
import com.garrevan.driver.utils.Utils;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageService;
import com.umeng.message.entity.UMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Receives umeng push messages, caches them locally and shows a notification.
 */

public class MyPushIntentService extends UmengMessageService {
    @Override
    public void onMessage(Context context, Intent intent) {
        try{
            // The payload arrives as a JSON string in the body extra. If it is missing or
            // malformed, an exception is thrown and caught below, and nothing is stored or shown.
            String message = intent.getStringExtra("body");
            UMessage msg = new UMessage(new JSONObject(message));

            Log.d("info","*****MyPushMessageReceiver推送*****收到的消息："+message);

            boolean isClickOrDismissed = true;
            if(isClickOrDismissed) {
                UTrack.getInstance(getApplicationContext())
                        .trackMsgClick(msg);
            }else{
                UTrack.getInstance(getApplicationContext())
                        .trackMsgDismissed(msg);
            }

            //标记未读消息
            SharedPreferences read = getSharedPreferences(Constant.CACHE_MESSAGE_READ, MODE_PRIVATE);
            SharedPreferences.Editor editorread = read.edit();
            // The unread flag is committed before the list is updated, so it stays N even if a
            // later step fails.
            editorread.putString("isRead","N");
            editorread.commit();


            SharedPreferences sp = getSharedPreferences(Constant.CACHE_MESSAGE, MODE_PRIVATE);
            SharedPreferences.Editor editor= sp.edit();
            // messageInfo holds the whole list as one JSON array string. An empty string means
            // nothing has been cached yet, and the parse is then skipped.
            String messageInfo = sp.getString("messageInfo", "");
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
            Date curDate = new Date(System.currentTimeMillis());
            List<Map<String,String>> listMap=new ArrayList<>();
            Map<String,String> map=new HashMap<>();
            map.put("date",formatter.format(curDate));
            map.put("title",msg.title);
            map.put("con",msg.text);
            // The new entry goes in first and the older ones are appended after it, so the list
            // runs newest first. For example, a stored [B, A] plus a new C gives [C, B, A].
            listMap.add(map);
            if(!Utils.isNull(messageInfo)){
                listMap.addAll(JsonUtil.jsonToList(messageInfo));
            }
            // Each push re-serializes and rewrites the whole list.
            editor.putString("messageInfo",JsonUtil.beanToJson(listMap));

            editor.commit();

            // The notification and the refresh broadcast come only after the cache has been
            // committed.
            showMsg(msg.title,msg.text);
            //刷新 个人中心未读消息
            Intent intentMsg = new Intent(Constant.RECEIVER_UPDATE_MY);
            sendBroadcast(intentMsg);
        }catch (Exception e){
            Log.d("info","*****MyPushMessageReceiver推送失败*****"+e.getMessage());
        }
    }

    //点击通知进入消息列表
    private void showMsg(String title,String con){
        // Request code 100 with FLAG_CANCEL_CURRENT: each push cancels the previous PendingIntent
        // and makes a new one that opens MessageListActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                getApplicationContext(),
                100,
                new Intent(getApplicationContext(),MessageListActivity.class),
                PendingIntent.FLAG_CANCEL_CURRENT
        );
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;//新建builder
        Notification notification;// 通知
        // From Android O on, a notification needs a channel. Creating the same channel id on every
        // push keeps a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(Constant.PUSH_CHANNEL_ID, Constant.PUSH_CHANNEL_NAME, importance);
            notificationManager.createNotificationChannel(notificationChannel);

            Notification.Builder bBuilder = new Notification.Builder(getApplicationContext());
            notification = bBuilder.setChannelId(Constant.PUSH_CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(con)
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .setOngoing(false)
                    .setSmallIcon(R.mipmap.ic_logo)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setPriority(Notification.PRIORITY_MAX)
                    .build();

        } else {
            builder = new NotificationCompat.Builder(getApplicationContext());
            builder.setContentTitle(title)
                    .setContentText(con)
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setOngoing(false)
                    .setSmallIcon(R.mipmap.ic_logo)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setChannelId(Constant.PUSH_CHANNEL_ID);
            notification = builder.build();
        }
        // Assigning replaces any flags the builder set and leaves only auto-cancel, so tapping the
        // notification dismisses it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // The tag and id are fixed, so each push replaces the notification on screen and only the
        // latest message is visible.
        notificationManager.notify(Constant.PUSH_CHANNEL_ID, Constant.PUSH_NOTIFICATION_ID, notification);
    }
}
