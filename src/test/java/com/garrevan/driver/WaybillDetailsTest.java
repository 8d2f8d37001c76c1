/*
 * Exercises the waybill details screen against a local backend: each test opens the screen for one
 * trip with the trip_id, company_id and isb2c extras and waits for the order cards to render. It
 * then checks the texts, the QR images (decoded back to text with ZXing), the dial intents and the
 * bottom start / complete button. The button tests also read the backend's live trip record to see
 * the state change the app sent. setUp signs in on a fresh backend before every test, and tearDown
 * stops that backend.
 */
package com.garrevan.driver;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.backend.BackendServer;
import com.garrevan.driver.activity.WaybillDetailsActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.garrevan.driver.TestSupport.click;
import static com.garrevan.driver.TestSupport.popup;
import static com.garrevan.driver.TestSupport.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Waybill details: trip, order cards, calls, start / complete button, QR popup. */
@RunWith(RobolectricTestRunner.class)
public class WaybillDetailsTest {
    /**
     * Backend started in setUp and stopped in tearDown; tests read its live trip records to check
     * the state the app moved a trip to.
     */
    private BackendServer server;
    private WaybillDetailsActivity activity;
    /**
     * Layout holding one card per order of the opened trip; open waits until its child count
     * equals the expected order count.
     */
    private ViewGroup cards;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startBackend();
        TestSupport.signIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Must run first in every test, because it assigns activity and cards, which every other
     * helper reads.
     */
    private void open(String tripId, String companyId, String isB2c, int orders) {
        Intent intent = new Intent(TestSupport.app(), WaybillDetailsActivity.class)
                .putExtra("trip_id", tripId).putExtra("company_id", companyId).putExtra("isb2c", isB2c);
        // setup() drives the activity through create, start and resume, so it starts loading the
        // trip with the extras from the intent.
        activity = Robolectric.buildActivity(WaybillDetailsActivity.class, intent).setup().get();
        cards = (ViewGroup) activity.findViewById(R.id.details_goods_layout);
        // The cards arrive after the backend answers, so pump runs until the card count matches; a
        // wrong orders value leaves this condition unmet.
        pump(() -> cards.getChildCount() == orders);
        // Drops any activity started while loading, so a later getNextStartedActivity returns only
        // what the test's own click started.
        shadowOf(activity).clearNextStartedActivities();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private TextView button() {
        return (TextView) activity.findViewById(R.id.waybilll_detalis_button);
    }

    /**
     * Reads the QR image back to its text; the view must hold a BitmapDrawable, or the cast throws
     * ClassCastException.
     */
    private static String decode(ImageView view) throws Exception {
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        // Copies the bitmap row by row into px with a stride equal to the width, the layout
        // RGBLuminanceSource expects.
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(b.getWidth(), b.getHeight(), px);
        // ZXing throws when it finds no QR code, so an empty or broken image fails the test
        // instead of returning a value.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void showsTheTripAndOneCardPerOrder() throws Exception {
        // Trip T003 has three orders, so three cards are expected; its button already reads the
        // complete text rather than the start text.
        open("T003", "C01", "Y", 3);
        View root = activity.getWindow().getDecorView();
        assertEquals("江苏省南京市", text(root, R.id.waybill_details_start));
        assertEquals("172公里", text(root, R.id.waybill_distance));
        assertEquals("安徽省合肥市", text(root, R.id.waybill_end));
        assertEquals("车次号：TN20240303003", text(root, R.id.waybill_trip_no));
        assertEquals("车牌号：苏E11223", text(root, R.id.waybill_detail_truck_plate));
        assertEquals(View.VISIBLE, button().getVisibility());
        assertEquals("确认完成", button().getText().toString());

        View first = cards.getChildAt(0);
        assertEquals("运单号：DD2024030301", text(first, R.id.waybill_no));
        // The QR on each card encodes that order's number, here the first order and below the
        // third card's order.
        assertEquals("DD2024030301", decode((ImageView) first.findViewById(R.id.waybill_iv_qrcode)));
        assertEquals("DD2024030303", decode((ImageView) cards.getChildAt(2).findViewById(R.id.waybill_iv_qrcode)));
        assertEquals("化肥 22吨", text(first, R.id.waybill_goods_info));
        assertEquals("请走G4高速，安徽收费站下，东门进厂卸货", text(first, R.id.waybill_tv_unloading_strategy));
        assertEquals("毛重 37.00吨, 皮重 0吨, 净重 0吨", text(first, R.id.waybill_tv_depa_weight));
        assertEquals("毛重 0吨, 皮重 0吨, 净重 0吨", text(first, R.id.waybill_tv_dest_weight));
        assertEquals("江苏省南京市工业园区12号", text(first, R.id.waybill_details_shipment));
        assertEquals("赵师傅", text(first, R.id.waybill_shipment_name));
        assertEquals("13911110003", text(first, R.id.waybill_shipment_tel));
        assertEquals("安徽省合肥市物流园3号库", text(first, R.id.waybill_details_unload));
        assertEquals("刘先生", text(first, R.id.waybill_unload_name));
        assertEquals(View.VISIBLE, first.findViewById(R.id.unload_view).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.waybill_view_unload_phone).getVisibility());

        // On the second card the unloading contact row and its call button are GONE, while the
        // loading contact's call button stays VISIBLE.
        View hidden = cards.getChildAt(1);
        assertEquals(View.GONE, hidden.findViewById(R.id.unload_view).getVisibility());
        assertEquals(View.GONE, hidden.findViewById(R.id.waybill_view_unload_phone).getVisibility());
        assertEquals(View.VISIBLE, hidden.findViewById(R.id.waybill_view_shipment_phone).getVisibility());
    }

    @Test
    public void callButtonsDialTheContacts() {
        open("T003", "C01", "Y", 3);
        View first = cards.getChildAt(0);
        first.findViewById(R.id.waybill_view_shipment_phone).performClick();
        // getNextStartedActivity takes the intent off the queue, so the next call returns the
        // following started activity.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI uses the loading contact number shown on the card.
        assertEquals("tel:13911110003", dial.getDataString());
        first.findViewById(R.id.waybill_view_unload_phone).performClick();
        assertEquals("tel:13911110005", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void startButtonShowsTheRoadLineRulesThenStartsTheTrip() {
        // Trip T001 has one order with a road line, so starting it shows the rule list popup
        // instead of a plain confirmation.
        open("T001", "C02", "Y", 1);
        assertEquals("开始发车", button().getText().toString());
        button().performClick();
        pump(() -> popup() != null);
        ListView rules = (ListView) popup().getContentView().findViewById(R.id.rule_popupwindow_lv_con);
        assertEquals(1, rules.getAdapter().getCount());
        click(popup(), R.id.rule_popupwindow_tv_sure);
        // Two waits are needed: the backend flips the state from 0 to 1 first, and the button text
        // changes only after the app reloads.
        pump(() -> "1".equals(server.trip("T001").optString("trip_state")));
        pump(() -> "确认完成".equals(button().getText().toString()));
        assertEquals(View.VISIBLE, button().getVisibility());
    }

    @Test
    public void bottomButtonFollowsTheTripStateFromStartToFinish() {
        // T002 has two orders and isb2c "N"; starting it asks through the plain confirmation popup
        // with no rule list.
        open("T002", "C01", "N", 2);
        assertEquals("开始发车", button().getText().toString());
        button().performClick();
        pump(() -> popup() != null);
        assertEquals("是否开始发车?", text(popup().getContentView(), R.id.base_popupwindow_tv_con));
        click(popup(), R.id.base_popupwindow_tv_sure);
        pump(() -> "确认完成".equals(button().getText().toString()));
        // The backend's send call only moves a trip from state 0 to 1, so "1" here proves exactly
        // one start was sent.
        assertEquals("1", server.trip("T002").optString("trip_state"));

        button().performClick();
        pump(() -> popup() != null);
        assertEquals("是否确认完成?", text(popup().getContentView(), R.id.base_popupwindow_tv_con));
        click(popup(), R.id.base_popupwindow_tv_sure);
        // After completion the button is GONE, the trip is in state 2, and the cards are still
        // shown, with the popup dismissed.
        pump(() -> button().getVisibility() == View.GONE);
        assertEquals("2", server.trip("T002").optString("trip_state"));
        assertEquals(2, cards.getChildCount());
        assertNull(popup());
    }

    @Test
    public void tappingAQrCodeShowsThatOrdersCodeInThePopup() throws Exception {
        open("T003", "C01", "Y", 3);
        // Tapping a card's QR code opens a popup whose larger image must encode the same order
        // number as that card.
        cards.getChildAt(0).findViewById(R.id.waybill_iv_qrcode).performClick();
        pump(() -> popup() != null);
        assertEquals("DD2024030301", decode((ImageView) popup().getContentView().findViewById(R.id.popupwindow_iv_qrcode)));
    }
}
