/*
 * Exercises the factory map screen under Robolectric, from the list of places through the selected
 * marker's info window to the navigation request it starts. After setup and a short main-looper
 * idle, the test checks that the list and the map each hold 11 entries. It then taps a list row
 * and finds that row's marker by title. The steps must run in this order, because each one reads
 * state the one before it left: first the shown info window and camera, then the popup, then the
 * started activity.
 */
package com.garrevan.driver;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.garrevan.driver.activity.FactoryMapsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The factory map's markers and list, and the info window's navigation. */
@RunWith(RobolectricTestRunner.class)
public class FactoryMapsTest {

    @Test
    public void listTapCentresItsMarkerAndNavigationCarriesItsPoint() {
        FactoryMapsActivity activity = Robolectric.buildActivity(FactoryMapsActivity.class).setup().get();
        // Delayed main-looper work gets 100 ms to run before the list count and the map's markers
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ListView list = (ListView) activity.findViewById(R.id.maps_lv_data);
        assertEquals(11, list.getAdapter().getCount());
        List<Marker> markers = ((MapView) activity.findViewById(R.id.factory_maps)).getMap().getMapScreenMarkers();
        assertEquals(11, markers.size());

        // Clicks position 1 with id 1 and no row view, which the test expects to select the marker
        // titled 北大门; idle() runs the work the click posts.
        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Marker gate = null;
        // When several markers share the title, the last match is kept.
        for (Marker marker : markers) {
            if ("北大门".equals(marker.getTitle())) {
                gate = marker;
            }
        }
        assertTrue(gate.isInfoWindowShown());
        // The camera target is expected 0.006 north of the gate, 29.732219 + 0.006 = 29.738219,
        // within 1e-5.
        assertEquals(29.732219 + 0.006, ((MapView) activity.findViewById(R.id.factory_maps)).getMap().getCameraPosition().target.latitude, 1e-5);

        View window = activity.getInfoWindow(gate);
        assertEquals("北大门", ((TextView) window.findViewById(R.id.maps_item_title)).getText().toString());
        window.findViewById(R.id.maps_item_tv_car).performClick();
        PopupWindow popup = shadowOf(TestSupport.app()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.map_nav_tv_navigate).performClick();
        Intent navigation = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        String uri = navigation.getData().toString();
        // The geo URI carries the marker's own point, 29.732219 and 104.50559, not the shifted
        // camera target; its query must also contain the title.
        assertTrue(uri, uri.startsWith("geo:29.732219,104.50559"));
        assertTrue(uri, navigation.getData().getQuery().contains("北大门"));
    }
}
