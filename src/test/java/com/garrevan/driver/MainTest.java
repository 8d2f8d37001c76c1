/*
 * Tests MainActivity after a sign-in against a local backend: tab switching, push-token upload,
 * the my page, logout, and how replies are handled once the session or screen is gone. Each test
 * controls the push token by writing or clearing the shared preferences file named by TOKEN_PREFS
 * before building the activity. Most actions are followed by a waitFor call with an always-true
 * condition before their effects are checked. The backend serialises calls on its own monitor, so
 * the tests can hold requests by synchronising on it.
 */
package com.garrevan.driver;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garrevan.backend.BackendServer;
import com.garrevan.driver.activity.FactoryMapsActivity;
import com.garrevan.driver.activity.LoginActivity;
import com.garrevan.driver.activity.MainActivity;
import com.garrevan.driver.activity.MessageListActivity;
import com.garrevan.driver.fragment.MyFragment;
import com.garrevan.driver.fragment.WaybillFragment;
import com.garrevan.driver.fragment.WaybillHistoryFragment;
import com.garrevan.driver.model.UserInfo;
import com.garrevan.driver.service.LocationService;
import com.garrevan.driver.service.UserService;
import com.garrevan.driver.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.garrevan.driver.TestSupport.TEL;
import static com.garrevan.driver.TestSupport.app;
import static com.garrevan.driver.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main screen and tabs, my page, and a session taken over. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * The preferences file holding the push token under the key deviceToken; what is stored here
     * decides what MainActivity uploads as channel_id.
     */
    private static final String TOKEN_PREFS = "com.garrevan.driver.driverowner.deviceToken";
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startBackend();
        TestSupport.signIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void deviceToken(String token) {
        // commit() writes synchronously, so the token is in place before the activity that reads
        // it is built.
        app().getSharedPreferences(TOKEN_PREFS, 0).edit().putString("deviceToken", token).commit();
    }

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Clicks a tab, then checks four things: only the selected tab's label is blue and the others
     * are grey, the title matches, and each fragment in the manager is visible exactly when its
     * class is shown. Hidden fragments must stay in the manager, not be removed.
     */
    private static void tab(MainActivity main, int id, int selected, int title, Class<? extends Fragment> shown) {
        main.findViewById(id).performClick();
        waitFor(() -> true);
        int[] texts = {R.id.button_tab_waybill_text, R.id.button_tab_goods_text, R.id.button_tab_my_text};
        for (int text : texts) {
            int colour = app().getResources().getColor(text == selected ? R.color.text_blue : R.color.text_grey);
            assertEquals(colour, ((TextView) main.findViewById(text)).getCurrentTextColor());
        }
        assertEquals(app().getString(title), ((TextView) main.findViewById(R.id.title_tv_title)).getText().toString());
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            assertEquals(f.getClass() == shown, f.isVisible());
        }
    }

    private static void assertBlank(String... values) {
        for (String v : values) {
            // Utils.isNull decides what counts as blank; the value itself is the failure message.
            assertTrue(v, Utils.isNull(v));
        }
    }

    private static String nextStarted(MainActivity main) {
        // Takes the next started intent, so each call sees a different start.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void mainUploadsThePushTokenStartsLocationAndSwitchesTabs() {
        deviceToken("device-token-1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The stored token is uploaded as channel_id, with device_type android.
        waitFor(() -> "device-token-1".equals(server.driver(TEL).optString("channel_id")));
        assertEquals("android", server.driver(TEL).optString("device_type"));
        // MainActivity also starts LocationService.
        assertEquals(LocationService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        tab(main, R.id.button_tab_waybill, R.id.button_tab_waybill_text, R.string.main_tab_orders, WaybillFragment.class);
        tab(main, R.id.button_tab_goods, R.id.button_tab_goods_text, R.string.main_tab_orders_history, WaybillHistoryFragment.class);
        tab(main, R.id.button_tab_my, R.id.button_tab_my_text, R.string.main_tab_my, MyFragment.class);
        tab(main, R.id.button_tab_waybill, R.id.button_tab_waybill_text, R.string.main_tab_orders, WaybillFragment.class);
        // Four clicks, one of them returning to a tab already shown, still leave exactly three
        // fragments.
        assertEquals(3, main.getSupportFragmentManager().getFragments().size());

        // Recreating must restore the three fragments without adding new copies.
        main = controller.recreate().get(); // e.g. a rotation: the three fragments come back
        waitFor(() -> true);
        tab(main, R.id.button_tab_goods, R.id.button_tab_goods_text, R.string.main_tab_orders_history, WaybillHistoryFragment.class);
        assertEquals(3, main.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void tokenIsUploadedOnlyOnceStoredAndAgainOnTheUpdateBroadcast() {
        // Clears the token so there is nothing to upload at start.
        app().getSharedPreferences(TOKEN_PREFS, 0).edit().clear().commit();
        MainActivity main = main();
        // Waits until orders have loaded, so the missing channel_id below is checked after the
        // screen's first requests rather than before they could run.
        waitFor(() -> main.findViewById(R.id.order_list) != null
                && ((ListView) main.findViewById(R.id.order_list)).getCount() > 0);
        assertFalse(server.driver(TEL).has("channel_id"));
        deviceToken("device-token-2");
        // The updateToken broadcast makes the activity upload the token stored just before it.
        app().sendBroadcast(new Intent("com.garrevan.driver.updateToken"));
        waitFor(() -> "device-token-2".equals(server.driver(TEL).optString("channel_id")));
    }

    @Test
    public void backKeyExitsTheApp() {
        MainActivity main = main();
        // onKeyDown returns false for back, after which the activity finishes and the exit action
        // is broadcast.
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        waitFor(main::isFinishing);
        assertTrue(shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.wm.driverowner.activity.exit".equals(i.getAction())));
    }

    @Test
    public void myPageShowsTheDriverAndOpensItsEntries() throws Exception {
        // The backend's name now differs from the signed-in one, so the name shown can only come
        // from a fresh fetch; the fetched name must also be saved.
        server.driver(TEL).put("carrier_name", "李师傅");
        // isRead N makes the message badge visible; opening the message list must store Y and hide
        // the badge.
        app().getSharedPreferences("com.garrevan.driver.message.read", 0).edit().putString("isRead", "N").commit();
        MainActivity main = main();
        main.findViewById(R.id.button_tab_my).performClick();
        waitFor(() -> true);
        TextView name = (TextView) main.findViewById(R.id.user_name);
        waitFor(() -> "李师傅".equals(name.getText().toString()));
        assertEquals("李师傅", UserService.getUser(app()).getUserName());
        assertEquals("V1.0", ((TextView) main.findViewById(R.id.current_verson)).getText().toString());
        View badge = main.findViewById(R.id.my_message_num);
        assertEquals(View.VISIBLE, badge.getVisibility());

        main.findViewById(R.id.customer_service_layout).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The customer service entry opens the dialler with this tel URI.
        assertEquals(Uri.parse("tel:4000000000"), dial.getData());
        main.findViewById(R.id.factory_maps_layout).performClick();
        assertEquals(FactoryMapsActivity.class.getName(), nextStarted(main));
        main.findViewById(R.id.news_layout).performClick();
        assertEquals(MessageListActivity.class.getName(), nextStarted(main));
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals("Y", app().getSharedPreferences("com.garrevan.driver.message.read", 0).getString("isRead", ""));
    }

    @Test
    public void logoutKeepsOnlyThePhoneAndOpensLogin() {
        MainActivity main = main();
        main.findViewById(R.id.button_tab_my).performClick();
        waitFor(() -> true);
        TextView name = (TextView) main.findViewById(R.id.user_name);
        // Waits for the profile reply before logging out.
        waitFor(() -> "张师傅".equals(name.getText().toString()));
        main.findViewById(R.id.my_tv_exit).performClick();
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Confirming in the popup closes it, opens login and finishes main.
        popup.getContentView().findViewById(R.id.base_popupwindow_tv_sure).performClick();
        assertFalse(popup.isShowing());
        assertEquals(LoginActivity.class.getName(), nextStarted(main));
        assertTrue(main.isFinishing());
        UserInfo user = UserService.getUser(app());
        assertEquals(TEL, user.getTel());
        // Only the phone survives logout; id, token, validate key and name are cleared.
        assertBlank(user.getUserId(), user.getToken(), user.getValidateKey(), user.getUserName());
    }

    /** Leaving the screen while requests run: logging out, then the screen destroyed. */
    @Test
    public void repliesAfterLeavingTheMainScreenChangeNothing() throws Exception {
        // Holds the backend's lock while leaving the screen, so requests made meanwhile are
        // answered only afterwards. A reply arriving after logout or after destroy must change
        // nothing.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        waitFor(() -> ((ListView) main.findViewById(R.id.order_list)).getCount() > 0);
        // Logs out while the profile request this tab click makes is held.
        synchronized (server) { // the backend answers no call while its lock is held
            main.findViewById(R.id.button_tab_my).performClick();
            waitFor(() -> true);
            main.findViewById(R.id.my_tv_exit).performClick();
            shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.base_popupwindow_tv_sure).performClick();
        }
        // After the lock is released, the held requests complete; their replies must not bring
        // back the cleared user fields.
        Thread.sleep(300);
        waitFor(() -> true);
        UserInfo user = UserService.getUser(app());
        assertBlank(user.getUserId(), user.getToken(), user.getUserName());

        synchronized (server) {
            for (int tab : new int[]{R.id.button_tab_waybill, R.id.button_tab_goods, R.id.button_tab_my}) {
                main.findViewById(tab).performClick();
                waitFor(() -> true);
            }
            // Each tab is clicked again before the screen is destroyed, with the lock still held.
            controller.pause().stop().destroy();
        }
        Thread.sleep(300);
        waitFor(() -> true);
        // No late reply may show a toast on the destroyed screen.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void requestWithATakenOverSessionAsksToLogInAgain() {
        // Signs in again so the backend issues a new token, then waits until the saved token
        // changes, which makes the old one stale.
        String stale = UserService.getUser(app()).getToken();
        TestSupport.signIn();
        waitFor(() -> !stale.equals(UserService.getUser(app()).getToken()));
        assertEquals(server.driver(TEL).optString("token"), UserService.getUser(app()).getToken());
        UserInfo user = UserService.getUser(app());
        // Puts the stale token back into the saved user, as another device taking over the session
        // would leave it.
        user.setToken(stale);
        UserService.saveUserInfo(app(), user);
        // Clearing the push token means no token upload is made at start.
        app().getSharedPreferences(TOKEN_PREFS, 0).edit().clear().commit();
        MainActivity main = main();
        waitFor(() -> shadowOf(app()).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        View content = popup.getContentView();
        // The stale token gets a single-button dialog: this text, a sure button reading 重新登录, the
        // cancel button hidden, and no toast.
        assertEquals("您的账号在其他设备登录！请重新登录",
                ((TextView) content.findViewById(R.id.base_popupwindow_tv_con)).getText().toString());
        TextView sure = (TextView) content.findViewById(R.id.base_popupwindow_tv_sure);
        assertEquals("重新登录", sure.getText().toString());
        assertEquals(View.GONE, content.findViewById(R.id.base_popupwindow_tv_cancle).getVisibility());
        assertEquals(0, ShadowToast.shownToastCount());

        sure.performClick();
        assertFalse(popup.isShowing());
        // Confirming closes the dialog, opens login, and clears every field of the saved user
        // except the phone.
        assertEquals(LoginActivity.class.getName(), nextStarted(main));
        UserInfo after = UserService.getUser(app());
        assertEquals(TEL, after.getTel());
        assertBlank(after.getToken(), after.getValidateKey(), after.getUserId());
    }
}
