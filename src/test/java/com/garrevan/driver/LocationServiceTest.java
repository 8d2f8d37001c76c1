/*
 * Tests LocationService against a local backend. setUp starts the backend, signs in, and creates
 * and starts the service once. Each test then feeds AMapLocation objects straight into the
 * service's mLocationListener. Saved values are read back through UserService, and uploaded values
 * through the backend's driver record for TEL. tearDown stops the backend after every test.
 */
package com.garrevan.driver;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.garrevan.backend.BackendServer;
import com.garrevan.driver.service.LocationService;
import com.garrevan.driver.service.UserService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Map;

import static com.garrevan.driver.TestSupport.TEL;
import static com.garrevan.driver.TestSupport.app;
import static com.garrevan.driver.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

/** Location reporting: each location fix is saved and uploaded; a failed fix is not. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    private BackendServer server;
    private ServiceController<LocationService> controller;
    private LocationService service;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startBackend();
        TestSupport.signIn();
        // Starts with flags 0 and start id 1; anotherStartKeepsTheRunningClient sends a second
        // start with id 2.
        controller = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a fix with fixed coordinates and address, so tests differ only in the error code; 0
     * is the success case in fixIsSavedAndUploaded.
     */
    private AMapLocation fix(int errorCode) {
        AMapLocation location = new AMapLocation("lbs");
        location.setErrorCode(errorCode);
        location.setLatitude(29.72089);
        location.setLongitude(104.508819);
        location.setProvince("示例省");
        location.setCity("示例市");
        location.setDistrict("示例县");
        location.setAddress("示例镇甲路1号");
        return location;
    }

    @Test
    public void fixIsSavedAndUploaded() {
        service.mLocationListener.onLocationChanged(fix(0));
        Map<String, String> saved = UserService.getLocationInfo(app());
        assertEquals("29.72089", saved.get("Latitude"));
        assertEquals("示例镇甲路1号", saved.get("Address"));
        // The saved record has a non-empty time, though fix() sets none.
        assertFalse(saved.get("time").isEmpty());
        // The upload is asynchronous, so the test polls until the backend's driver record gains a
        // location.
        waitFor(() -> server.driver(TEL).has("location"));
        JSONObject uploaded = server.driver(TEL).optJSONObject("location");
        // The uploaded keys differ from the saved ones: lng, county and addr here, against
        // Latitude and Address in the saved map.
        assertEquals("104.508819", uploaded.optString("lng"));
        assertEquals("示例县", uploaded.optString("county"));
        assertEquals("示例镇甲路1号", uploaded.optString("addr"));
    }

    @Test
    public void failedFixIsNeitherSavedNorUploaded() throws Exception {
        // Both a fix with a nonzero error code and a null location go to the listener, and neither
        // may be stored or sent.
        service.mLocationListener.onLocationChanged(fix(12));
        service.mLocationListener.onLocationChanged(null);
        // Sleeping first gives any upload that did start time to reach the backend, so the
        // negative checks below are not made too early.
        Thread.sleep(200);
        waitFor(() -> true);
        // An unset saved Latitude reads back as an empty string, not null.
        assertEquals("", UserService.getLocationInfo(app()).get("Latitude"));
        assertFalse(server.driver(TEL).has("location"));
    }

    @Test
    public void anotherStartKeepsTheRunningClient() {
        AMapLocationClient client = service.mLocationClient;
        controller.startCommand(0, 2);
        // The same client instance must survive the second start command.
        assertSame(client, service.mLocationClient);
    }
}
