/*
 * Feeds push intents straight into MyPushIntentService and checks what the service leaves behind:
 * the message text cached in the CACHE_MESSAGE preferences, the read flag in CACHE_MESSAGE_READ, a
 * posted notification and an update broadcast. It then opens MessageListActivity and
 * MessageListDetailActivity on the cached messages. The cache persists across pushes within one
 * test, so two pushes give the list two entries. waitFor keeps running the main looper until the
 * service's work becomes visible.
 */
package com.garrevan.driver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.driver.activity.MessageListActivity;
import com.garrevan.driver.activity.MessageListDetailActivity;
import com.garrevan.driver.model.Constant;
import com.garrevan.driver.service.MyPushIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.garrevan.driver.TestSupport.app;
import static com.garrevan.driver.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Receiving a push, and the message centre. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    private SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private void push(String body) {
        Intent intent = new Intent(app(), MyPushIntentService.class);
        // A null body leaves out the "body" extra entirely, so the service gets an intent with no
        // extra rather than an empty string.
        if (body != null) {
            intent.putExtra("body", body);
        }
        // Calling create and then startCommand runs the service the way the system would, with
        // start id 1.
        Robolectric.buildService(MyPushIntentService.class, intent).create().startCommand(0, 1);
    }

    private List<Notification> notifications() {
        // Lists every notification posted through the shadow NotificationManager, so its size
        // shows whether the service notified at all.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void pushIsCachedFlaggedNotifiedAndRefreshesMyPage() {
        push("{\"title\":\"装货通知\",\"text\":\"请到南大门装货\"}");
        // The notification may be posted after startCommand returns, so the test waits for it
        // instead of asserting at once.
        waitFor(() -> notifications().size() == 1);
        String cached = prefs(Constant.CACHE_MESSAGE).getString("messageInfo", "");
        assertTrue(cached, cached.contains("装货通知") && cached.contains("请到南大门装货"));
        // "N" marks the new message as unread; the list test below shows that opening the message
        // centre turns it into "Y".
        assertEquals("N", prefs(Constant.CACHE_MESSAGE_READ).getString("isRead", ""));
        Notification notification = notifications().get(0);
        assertEquals("装货通知", shadowOf(notification).getContentTitle().toString());
        assertEquals(MessageListActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        boolean refreshed = false;
        // Other broadcasts may also have been sent, so the test scans all of them and passes if
        // any one has the RECEIVER_UPDATE_MY action.
        for (Intent broadcast : shadowOf(app()).getBroadcastIntents()) {
            refreshed |= Constant.RECEIVER_UPDATE_MY.equals(broadcast.getAction());
        }
        assertTrue(refreshed);
    }

    @Test
    public void pushWithoutBodyIsDropped() throws Exception {
        push(null);
        // When nothing should happen there is no condition to wait on, so the test sleeps and then
        // idles the looper once to let any late work surface before the asserts.
        Thread.sleep(300);
        waitFor(() -> true);
        assertEquals("", prefs(Constant.CACHE_MESSAGE).getString("messageInfo", ""));
        assertEquals(0, notifications().size());
    }

    @Test
    public void messageCentreListsNewestFirstMarksReadAndShowsDetail() {
        push("{\"title\":\"first\",\"text\":\"one\"}");
        // Each push waits for its own title to reach the cache before the next one is sent, which
        // fixes "second" as the newer message.
        waitFor(() -> prefs(Constant.CACHE_MESSAGE).getString("messageInfo", "").contains("first"));
        push("{\"title\":\"second\",\"text\":\"two\"}");
        waitFor(() -> prefs(Constant.CACHE_MESSAGE).getString("messageInfo", "").contains("second"));

        MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        // Building the list through setup alone flips the flag to read.
        assertEquals("Y", prefs(Constant.CACHE_MESSAGE_READ).getString("isRead", ""));
        ListView listView = (ListView) list.findViewById(R.id.message_listview);
        assertEquals(2, listView.getAdapter().getCount());
        // Position 0 is the newest message, so the detail screen must show "second" and "two".
        listView.performItemClick(null, 0, 0);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(MessageListDetailActivity.class.getName(), open.getComponent().getClassName());

        MessageListDetailActivity detail = Robolectric.buildActivity(MessageListDetailActivity.class, open).setup().get();
        assertEquals("second", ((TextView) detail.findViewById(R.id.message_title)).getText().toString());
        assertEquals("two", ((TextView) detail.findViewById(R.id.message_info)).getText().toString());
        // The time must start with four year digits, then two month digits and two day digits,
        // each followed by its marker character, then a space.
        assertTrue(((TextView) detail.findViewById(R.id.message_time)).getText().toString().matches("\\d{4}年\\d{2}月\\d{2}日 .*"));
    }
}
