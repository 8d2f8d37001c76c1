/*
 * Tests PhotoActivity as opened by tapping a filled slot in OrderPhotoActivity. viewerFor taps the
 * slot and captures the started intent, open builds the viewer from it, and the viewer's result
 * intent is handed back to OrderPhotoActivity through receiveResult. The title shows the current
 * page as position over count, and the delete button returns RESULT_OK with the current page's
 * "index", which the grid removes. Stored network pictures get no delete button, while pictures
 * added in the session do.
 */
package com.garrevan.driver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garrevan.backend.BackendServer;
import com.garrevan.driver.activity.OrderPhotoActivity;
import com.garrevan.driver.activity.PhotoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static com.garrevan.driver.PhotoSupport.*;
import static com.garrevan.driver.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Photo viewer: one page per photo, position title, delete returns the index and removes the slot. */
@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {
    /**
     * Started fresh for each test; the stored-pictures test builds its URL from this server's
     * picUri.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startBackend();
        TestSupport.signIn();
        shadowOf(app()).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Intent viewerFor(OrderPhotoActivity photos, int position) {
        // Tapping a filled slot starts the viewer rather than showing the popup, which the
        // component check enforces.
        tap(photos, position);
        Intent viewer = shadowOf(photos).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), viewer.getComponent().getClassName());
        return viewer;
    }

    private static PhotoActivity open(Intent viewer) {
        return Robolectric.buildActivity(PhotoActivity.class, viewer).setup().get();
    }

    private static ViewPager pager(Activity viewer) {
        // The pager holds one page per photo; its current item drives the title and the delete
        // button.
        return (ViewPager) viewer.findViewById(R.id.photo_viewpager);
    }

    private static String title(Activity viewer) {
        return ((TextView) viewer.findViewById(R.id.title_tv_title)).getText().toString();
    }

    private static TextView delete(Activity viewer) {
        // The title bar's right-hand text view acts as the delete button.
        return (TextView) viewer.findViewById(R.id.title_tv_right);
    }

    @Test
    public void viewerPagesThroughThePhotosAndDeleteRemovesTheSlot() throws Exception {
        String[] picked = new String[3];
        for (int i = 0; i < 3; i++) {
            picked[i] = picture("view" + i + ".jpg", 900, 600, Color.rgb(0, 80 * i, 0));
        }
        OrderPhotoActivity photos = select(picked);
        waitUploaded(photos, 3);
        String first = slot(photos, 0).get("localFile");
        String second = slot(photos, 1).get("localFile");

        // Tapping slot 1 opens the viewer on page 1, which the title shows as "2/3" because it
        // counts from 1.
        Intent viewerIntent = viewerFor(photos, 1);
        PhotoActivity viewer = open(viewerIntent);
        assertEquals(3, pager(viewer).getAdapter().getCount());
        assertEquals(1, pager(viewer).getCurrentItem());
        assertEquals("2/3", title(viewer));
        assertEquals("删除", delete(viewer).getText().toString());
        assertEquals(View.VISIBLE, delete(viewer).getVisibility());
        // Turning the page updates the title, so the returned index must follow the page shown,
        // not the slot that was tapped.
        pager(viewer).setCurrentItem(2);
        assertEquals("3/3", title(viewer));

        delete(viewer).performClick();
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        Intent result = shadowOf(viewer).getResultIntent();
        // Index 2 is the page being viewed at the time of the delete.
        assertEquals(2, result.getIntExtra("index", -1));

        shadowOf(photos).receiveResult(viewerIntent, Activity.RESULT_OK, result);
        // Deleting the last of three photos leaves two photos and the add cell, with the earlier
        // photos unchanged.
        assertEquals(3, slots(photos).getCount());
        assertEquals(first, slot(photos, 0).get("localFile"));
        assertEquals(second, slot(photos, 1).get("localFile"));
        assertTrue(slot(photos, 2).isEmpty());
    }

    @Test
    public void storedPicturesHaveNoDeleteButAddedOnesDo() throws Exception {
        String stored = server.picUri().replace("/image/upload/base64", "/pic/") + "a.jpg";
        OrderPhotoActivity photos = start(new Intent(app(), OrderPhotoActivity.class).putExtra("photoType", "look")
                .putExtra("opPic", stored).putExtra("orderId", "O001").putExtra("companyID", "C02"));
        // With one stored picture, slot 1 is the add cell.
        tap(photos, 1);
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.head_img_tv_select_photo).performClick();
        Intent album = shadowOf(photos).getNextStartedActivity();
        // Four, because the stored picture takes one of the five places.
        assertEquals(4, album.getIntExtra("max_select_count", 0));
        ArrayList<String> picked = new ArrayList<>(Arrays.asList(picture("added.jpg", 900, 600, Color.CYAN)));
        shadowOf(photos).receiveResult(album, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", picked));
        // Slot 0 is a stored picture, so waiting for two uploaded slots only works because stored
        // slots already report "Y".
        waitUploaded(photos, 2);

        PhotoActivity viewer = open(viewerFor(photos, 0));
        assertEquals(2, pager(viewer).getAdapter().getCount());
        assertEquals("1/2", title(viewer));
        // The delete button is hidden on the stored picture's page and shown on the added one,
        // changing each time the page changes.
        assertEquals(View.GONE, delete(viewer).getVisibility());
        pager(viewer).setCurrentItem(1);
        assertEquals("2/2", title(viewer));
        assertEquals(View.VISIBLE, delete(viewer).getVisibility());
        pager(viewer).setCurrentItem(0);
        assertEquals(View.GONE, delete(viewer).getVisibility());
    }
}
