/*
 * Exercises the driver's waybill list on the main screen against a local backend that pages the
 * trips, with a pull-to-refresh, a history tab and per-row start / complete buttons. Each test
 * opens MainActivity, waits for a given row count, then scrolls, drags or clicks rows. Results are
 * checked in the list items, the footer text, the popups, the intents started for
 * WaybillDetailsActivity and the backend's live trip states. Helpers that touch row views scroll
 * first, because a ListView only keeps views for visible rows. finishTrips edits backend state
 * directly, to set up lists the app then reloads.
 */
package com.garrevan.driver;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.backend.BackendServer;
import com.garrevan.driver.activity.MainActivity;
import com.garrevan.driver.activity.WaybillDetailsActivity;
import com.garrevan.driver.adapter.WaybillAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.garrevan.driver.TestSupport.click;
import static com.garrevan.driver.TestSupport.popup;
import static com.garrevan.driver.TestSupport.pump;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Current waybills, start / complete from a row, and history. */
@RunWith(RobolectricTestRunner.class)
public class WaybillTest {
    private BackendServer server;
    /**
     * Assigned by open; every helper that reads the started intents goes through it.
     */
    private MainActivity main;
    /**
     * The list the helpers read; the history test points it at the history fragment's list, so the
     * same helpers work there.
     */
    private ListView list;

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
     * Puts the trips straight into the finished state 2 on the live backend record, which drops
     * them from the current list (states 0 and 1) and adds them to history. The change shows only
     * after the app reloads.
     */
    private void finishTrips(String... tripIds) throws Exception {
        for (String id : tripIds) {
            server.trip(id).put("trip_state", "2");
        }
    }

    private void open(int rows) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = (ListView) main.findViewById(R.id.order_list);
        // With rows 0 the count is also 0 before anything loads, so the empty layout must be
        // visible too before open returns.
        pump(() -> trips().size() == rows && (rows > 0 || emptyShown()));
        // Clears activities started during startup, so assertOpened and the null checks see only
        // intents the test caused.
        shadowOf(main).clearNextStartedActivities();
    }

    private List<String> trips() {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Positions whose item is not a Map, such as the footer row, are skipped, so the
            // result holds only trip ids in list order.
            if (item instanceof Map) {
                ids.add((String) ((Map<?, ?>) item).get("trip_id"));
            }
        }
        return ids;
    }

    private boolean emptyShown() {
        // The empty layout is a sibling of the list inside the list's parent, not a child of the
        // list.
        return ((View) list.getParent()).findViewById(R.id.waybill_empty_layout).getVisibility() == View.VISIBLE;
    }

    /**
     * Returns the view for an adapter position: it scrolls there and waits until the position lies
     * between the first and last visible ones.
     */
    private View child(int position) {
        list.setSelection(position);
        pump(() -> list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition());
        // Child indexes count from the first visible row; for example, position 9 with first
        // visible position 5 gives getChildAt(4).
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private TextView action(int position) {
        return (TextView) child(position).findViewById(R.id.waybill_type);
    }

    /**
     * Scrolls so the footer, at the last adapter position, is laid out, and returns its text view;
     * reaching the bottom can itself make the list ask for the next page.
     */
    private TextView footText() {
        list.setSelection(list.getCount() - 2);
        pump(() -> list.getLastVisiblePosition() >= list.getCount() - 2);
        // A scroll of 10000 px overshoots whatever space is left, so the list ends at its last
        // position, and the footer is then the last child.
        list.scrollListBy(10000);
        pump(() -> list.getLastVisiblePosition() == list.getCount() - 1);
        return (TextView) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.foot_text_all);
    }

    /**
     * Simulates the pull gesture, then waits until the list holds the given row count and the
     * list's parent is back at top 0.
     */
    private void pullToRefresh(int rows) {
        list.setSelection(0);
        pump(() -> list.getFirstVisiblePosition() == 0);
        // The touches go to the list's grandparent, the frame holding the list, rather than to the
        // list itself.
        View frame = (View) list.getParent().getParent();
        long t = SystemClock.uptimeMillis();
        // Sends 31 events from y 40 to 640 in 20 px steps: DOWN at 40, 29 MOVEs, then UP at 640,
        // all with the same timestamps.
        for (int y = 40; y <= 640; y += 20) {
            int action = y == 40 ? MotionEvent.ACTION_DOWN : y == 640 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            frame.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100, y, 0));
        }
        pump(() -> trips().size() == rows && ((View) list.getParent()).getTop() == 0);
    }

    /** Lets flings end and answers arrive. */
    private static void settle() {
        // Waits 300 ms of wall-clock time, because flings and backend answers run on their own
        // clocks rather than on a condition the test can name.
        long end = System.currentTimeMillis() + 300;
        pump(() -> System.currentTimeMillis() > end);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void assertOpened(String tripId, String companyId, String isB2c) {
        // Consumes the next started intent; it is null if nothing was started, which then fails
        // with a NullPointerException.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WaybillDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(tripId, next.getStringExtra("trip_id"));
        assertEquals(companyId, next.getStringExtra("company_id"));
        assertEquals(isB2c, next.getStringExtra("isb2c"));
    }

    @Test
    public void firstPageListsTenCurrentTripsWithTheLoadingFooter() {
        // The first page holds ten current trips, T001 to T010; the footer is present, but its
        // total text stays GONE while more pages may follow.
        open(10);
        assertEquals(asList("T001", "T002", "T003", "T004", "T005", "T006", "T007", "T008", "T009", "T010"), trips());
        assertFalse(emptyShown());
        assertEquals(1, list.getFooterViewsCount());
        assertEquals(View.GONE, footText().getVisibility());
        assertEquals("运单号：DD2024030101", text(child(0), R.id.waybill_trip_no));
        // Row 0 offers the start action and row 2 the complete action, so their trips are in state
        // 0 and state 1 respectively.
        assertEquals("开始发车", action(0).getText().toString());
        assertEquals(View.VISIBLE, action(0).getVisibility());
        assertEquals("确认完成", action(2).getText().toString());
        assertEquals(View.VISIBLE, action(2).getVisibility());
    }

    @Test
    public void scrollingToTheBottomAppendsTheNextPageThenShowsTheTotal() {
        open(10);
        // A fling of 20000 reaches the bottom, which loads page 2 with T011 and T012; the second
        // fling gets no more rows, so the footer shows the total of 12.
        list.fling(20000);
        pump(() -> trips().size() == 12);
        assertEquals(asList("T011", "T012"), trips().subList(10, 12));
        list.fling(20000);
        pump(() -> footText().getVisibility() == View.VISIBLE);
        assertTrue(footText().getText().toString().contains("12"));
        assertEquals(12, trips().size());
    }

    @Test
    public void scrollingAgainWhileAPageLoadsAsksForItOnce() {
        open(10);
        synchronized (server) { // the backend answers no call while its lock is held
            // Both flings reach the bottom while the first page-2 request is still blocked, so the
            // second scroll happens while that page is loading.
            list.fling(20000);
            settle();
            list.fling(20000);
            settle();
        }
        pump(() -> trips().size() == 12);
        settle();
        // A third request would come back empty and make the footer show the total, as in the
        // previous test, so a GONE footer shows it was never sent.
        assertEquals(View.GONE, footText().getVisibility()); // no third page was asked for
    }

    @Test
    public void backOnTheTabAfterASecondPageListsTheFirstPageOnce() {
        open(10);
        list.fling(20000);
        pump(() -> trips().size() == 12);
        // Switching to the history tab adds a second fragment; coming back reloads the current
        // list, which must then hold page one without duplicated rows.
        main.findViewById(R.id.button_tab_goods).performClick();
        pump(() -> main.getSupportFragmentManager().getFragments().size() == 2);
        main.findViewById(R.id.button_tab_waybill).performClick();
        pump(() -> trips().size() != 12);
        assertEquals(asList("T001", "T002", "T003", "T004", "T005", "T006", "T007", "T008", "T009", "T010"), trips());
    }

    @Test
    public void pullToRefreshReplacesTheListWithTheFirstPage() throws Exception {
        open(10);
        list.fling(20000);
        pump(() -> trips().size() == 12);
        // T001 is finished on the backend only, so the refreshed first page starts at T002 and
        // ends at T011.
        finishTrips("T001");
        pullToRefresh(10);
        assertEquals("T002", trips().get(0));
        assertEquals("T011", trips().get(9));
    }

    @Test
    public void shortListShowsItsTotalAndNoTripsShowTheEmptyState() throws Exception {
        // Leaves T001 to T003 as the only current trips; three rows fit in one page, so the footer
        // shows the total at once.
        finishTrips("T004", "T005", "T006", "T007", "T008", "T009", "T010", "T011", "T012");
        open(3);
        assertFalse(emptyShown());
        assertEquals(View.VISIBLE, footText().getVisibility());
        assertTrue(footText().getText().toString().contains("3"));
        finishTrips("T001", "T002", "T003");
        pullToRefresh(0);
        pump(this::emptyShown);
        // Once no trips are left, the empty state shows and the footer is removed from the list.
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void startButtonShowsOnARowDrawnOverAFinishedTrip() {
        List<Map<String, String>> rows = new ArrayList<>();
        for (String state : new String[]{"2", "0"}) {
            Map<String, String> row = new HashMap<>();
            row.put("trip_state", state);
            rows.add(row);
        }
        // Builds the adapter directly on two rows, a finished trip then a new one, to check how it
        // redraws a reused row view.
        WaybillAdapter adapter = new WaybillAdapter(TestSupport.app(), rows, "Y", null);
        View recycled = adapter.getView(0, null, new ListView(TestSupport.app()));
        assertEquals(View.GONE, recycled.findViewById(R.id.waybill_type).getVisibility());
        // Passing the finished row's view back as convertView checks that the adapter makes the
        // action VISIBLE again rather than keeping GONE.
        TextView start = (TextView) adapter.getView(1, recycled, null).findViewById(R.id.waybill_type);
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals("开始发车", start.getText().toString());
    }

    @Test
    public void rowClickOpensTheTripsDetails() {
        open(10);
        // Row position and id 2 is T003, which opens the details with its company id C01 and isb2c
        // "Y".
        list.performItemClick(child(2), 2, 2);
        assertOpened("T003", "C01", "Y");
    }

    @Test
    public void startingATripWithARoadLineShowsTheRulesThenSendsItAndReloads() {
        open(10);
        action(0).performClick();
        pump(() -> popup() != null);
        // T001 has one order, so the rule list has one entry, the road line the backend returns
        // for that order.
        ListView rules = (ListView) popup().getContentView().findViewById(R.id.rule_popupwindow_lv_con);
        assertEquals(1, rules.getAdapter().getCount());
        assertEquals("请走G2高速，江苏收费站下，东门进厂卸货",
                ((Map<?, ?>) rules.getAdapter().getItem(0)).get("order_road_line"));
        click(popup(), R.id.rule_popupwindow_tv_sure);
        // The backend moves the trip to state 1, then the reloaded row shows the complete action
        // and the popup is gone.
        pump(() -> "1".equals(server.trip("T001").optString("trip_state")));
        pump(() -> "确认完成".equals(action(0).getText().toString()));
        assertNull(popup());
    }

    @Test
    public void startingATripWithoutRoadLinesAsksAPlainConfirmation() {
        open(10);
        action(1).performClick();
        pump(() -> popup() != null);
        assertEquals("是否开始发车?", text(popup().getContentView(), R.id.base_popupwindow_tv_con));
        // Cancel must dismiss the popup without sending anything; the second attempt confirms and
        // T002 reaches state 1.
        click(popup(), R.id.base_popupwindow_tv_cancle);
        assertNull(popup());
        action(1).performClick();
        pump(() -> popup() != null);
        click(popup(), R.id.base_popupwindow_tv_sure);
        pump(() -> "1".equals(server.trip("T002").optString("trip_state")) && popup() == null);
    }

    @Test
    public void completingARowOpensDetailsOnlyForB2cTrips() {
        open(10);
        // Row 5 is T006; once completed it leaves the current list, and no details screen opens
        // for it.
        action(5).performClick();
        pump(() -> popup() != null);
        assertEquals("是否确认完成?", text(popup().getContentView(), R.id.base_popupwindow_tv_con));
        click(popup(), R.id.base_popupwindow_tv_sure);
        pump(() -> "2".equals(server.trip("T006").optString("trip_state")) && !trips().contains("T006"));
        assertNull(shadowOf(main).getNextStartedActivity());

        action(2).performClick();
        pump(() -> popup() != null);
        click(popup(), R.id.base_popupwindow_tv_sure);
        // peekNextStartedActivity waits without consuming the intent, so assertOpened can still
        // read it.
        pump(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("2", server.trip("T003").optString("trip_state"));
        assertOpened("T003", "C01", "Y");
    }

    @Test
    public void historyTabListsFinishedTripsAndOpensTheirDetails() {
        open(10);
        // The goods tab adds the history fragment as the second fragment, and list is rebound to
        // its list so that every helper reads the history rows.
        main.findViewById(R.id.button_tab_goods).performClick();
        pump(() -> main.getSupportFragmentManager().getFragments().size() == 2);
        list = (ListView) main.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.order_list);
        pump(() -> trips().size() == 3);
        assertEquals(asList("T013", "T014", "T015"), trips());
        // History rows, T013 to T015, hide the action button and show the finish time, and the
        // footer shows their total of 3.
        assertEquals(View.GONE, action(0).getVisibility());
        assertEquals(View.VISIBLE, child(0).findViewById(R.id.waybill_end_time).getVisibility());
        assertEquals("完成时间：2024-03-14 17:30:00", text(child(0), R.id.waybill_end_time));
        assertTrue(footText().getText().toString().contains("3"));
        list.performItemClick(child(1), 1, 1);
        assertOpened("T014", "C01", "N");
    }
}
