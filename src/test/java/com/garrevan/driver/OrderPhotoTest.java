/*
 * Tests the receipt-photo path from WaybillDetailsActivity into OrderPhotoActivity, against a
 * BackendServer started for each test and a MediaStandIn provider registered under
 * MediaStore.AUTHORITY. A typical test opens the waybill, clicks the upload button, picks camera
 * or album in the popup through choose, hands the result back with receiveResult, then builds
 * OrderPhotoActivity from the intent the details screen started. Each grid slot is an adapter map
 * whose "isUpload" goes from "D" while uploading to "Y" or "N". assertUploaded checks an upload by
 * comparing the local file's bytes with what the server serves at its URL. Two tests hold the
 * server's monitor to catch a slot while its upload is still running.
 */
package com.garrevan.driver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garrevan.backend.BackendServer;
import com.garrevan.driver.activity.OrderPhotoActivity;
import com.garrevan.driver.activity.WaybillDetailsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import static com.garrevan.driver.PhotoSupport.*;
import static com.garrevan.driver.TestSupport.app;
import static com.garrevan.driver.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Receipt photos: camera and album to OrderPhotoActivity, upload, retry, delete, confirm, stored receipts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderPhotoTest {
    /**
     * Reassigned when a test restarts the backend, so tearDown always stops the newest server.
     */
    private BackendServer server;
    private MediaStandIn media;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startBackend();
        // The camera flow asks the media provider for a content Uri, and the registered
        // MediaStandIn answers; its scanned file is where the tests write the picture the camera
        // would have taken.
        media = Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
        TestSupport.signIn();
        // Signing in builds LoginActivity, which may start activities; clearing them means later
        // getNextStartedActivity calls see only what the test triggers.
        shadowOf(app()).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private WaybillDetailsActivity details() {
        Intent intent = new Intent(app(), WaybillDetailsActivity.class)
                .putExtra("trip_id", "T001").putExtra("company_id", "C02").putExtra("isb2c", "Y");
        WaybillDetailsActivity details = Robolectric.buildActivity(WaybillDetailsActivity.class, intent).setup().get();
        ViewGroup cards = (ViewGroup) details.findViewById(R.id.details_goods_layout);
        // The goods card appears only after the backend's answer has been rendered, so this waits
        // for one child before the upload button is used.
        waitFor(() -> cards.getChildCount() == 1);
        return details;
    }

    private static Intent choose(Activity screen, int popupItem) {
        // Works for any screen because popups are tracked application-wide; the asserts show that
        // clicking an item also dismisses the popup.
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(popupItem).performClick();
        assertFalse(popup.isShowing());
        return shadowOf(screen).getNextStartedActivity();
    }

    private static byte[] fetch(String url) throws Exception {
        File copy = File.createTempFile("fetched", ".jpg");
        // The temp file is deleted because Files.copy without REPLACE_EXISTING fails when the
        // target already exists.
        copy.delete();
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, copy.toPath());
        }
        return Files.readAllBytes(copy.toPath());
    }

    private static void assertUploaded(Map<String, String> slot) throws Exception {
        assertEquals("Y", slot.get("isUpload"));
        // Equal bytes mean the server stored exactly the local file the app made from the source,
        // not the source picture itself.
        assertArrayEquals(Files.readAllBytes(new File(slot.get("localFile")).toPath()), fetch(slot.get("uploadFile")));
    }

    private static TextView sure(Activity activity) {
        return (TextView) activity.findViewById(R.id.order_photo_btn_sure);
    }

    @Test
    public void cameraPhotoIsCompressedUploadedAndSentWithTheOrder() throws Exception {
        WaybillDetailsActivity details = details();
        details.findViewById(R.id.waybill_tv_upload).performClick();
        Intent camera = choose(details, R.id.head_img_tv_take_photo);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // EXTRA_OUTPUT is the content Uri that MediaStandIn.call returns, which shows the app
        // asked the media provider for its output location.
        assertEquals(Uri.parse("content://media/external/images/media/1"), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The picture is written to the path the app gave the provider before the result comes
        // back, just as a real camera fills the output file first.
        jpeg(media.scanned, 3000, 2000, Color.BLUE);
        // A null result intent means the app has to find the photo from its own request.
        shadowOf(details).receiveResult(camera, Activity.RESULT_OK, null);
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals("tack", next.getStringExtra("photoType"));
        // picPath is the file Uri of the scanned file, not the content Uri the camera was given.
        assertEquals(Uri.fromFile(media.scanned).toString(), next.getStringExtra("picPath"));
        assertEquals("O001", next.getStringExtra("orderId"));

        OrderPhotoActivity photos;
        // While the monitor is held the upload stays pending, so the slot shows "D" with its
        // loading view and the confirm button stays disabled.
        synchronized (server) { // the backend answers no call while its lock is held
            photos = start(next);
            // Two cells: the one photo and the add cell after it.
            waitFor(() -> grid(photos).getCount() == 2);
            assertEquals("D", slot(photos, 0).get("isUpload"));
            assertEquals(View.VISIBLE, cell(photos, 0).findViewById(R.id.order_photo_item_loading).getVisibility());
            assertFalse(sure(photos).isEnabled());
        }
        waitUploaded(photos, 1);
        assertUploaded(slot(photos, 0));
        String url = slot(photos, 0).get("uploadFile");
        // Uploaded pictures are served under the server's /pic/ path, which is derived from picUri
        // by swapping the upload path.
        assertTrue(url.startsWith(server.picUri().replace("/image/upload/base64", "/pic/")));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(slot(photos, 0).get("localFile"), bounds);
        // The 3000x2000 source must come out at most 1280 wide and keep exactly 3:2, so width*2
        // equals height*3; 960x640 would pass, while a height rounded off the ratio would not.
        assertTrue(bounds.outWidth > 0 && bounds.outWidth <= 1280);
        assertEquals(bounds.outWidth * 2, bounds.outHeight * 3);
        assertTrue(sure(photos).isEnabled());

        sure(photos).performClick();
        // Confirming sends the order and finishes the screen; with a single photo, op_pics holds
        // just that one URL with no separator.
        waitFor(photos::isFinishing);
        assertEquals(url, server.order("O001").optString("op_pics"));
    }

    @Test
    public void cameraResultWithoutAUriReadsTheRequestedFile() throws Exception {
        WaybillDetailsActivity details = details();
        details.findViewById(R.id.waybill_tv_upload).performClick();
        Intent camera = choose(details, R.id.head_img_tv_take_photo);
        jpeg(media.scanned, 800, 600, Color.BLUE);
        // An empty result intent carries no data Uri, so again the app must read the file it asked
        // the camera to write.
        shadowOf(details).receiveResult(camera, Activity.RESULT_OK, new Intent());
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(Uri.fromFile(media.scanned).toString(), next.getStringExtra("picPath"));

        OrderPhotoActivity photos = start(next);
        waitUploaded(photos, 1);
        // With one photo in the grid, slot 1 is the add cell, which opens the camera/album popup.
        tap(photos, 1);
        Intent again = choose(photos, R.id.head_img_tv_take_photo);
        // The provider returns the same scanned path each time, so repainting it red makes the
        // second upload's bytes differ from the first.
        jpeg(media.scanned, 800, 600, Color.RED);
        shadowOf(photos).receiveResult(again, Activity.RESULT_OK, new Intent());
        waitUploaded(photos, 2);
        assertUploaded(slot(photos, 1));
    }

    @Test
    public void albumPhotosUploadOneAfterAnotherIntoTheirSlots() throws Exception {
        WaybillDetailsActivity details = details();
        details.findViewById(R.id.waybill_tv_upload).performClick();
        Intent album = choose(details, R.id.head_img_tv_select_photo);
        // An empty grid allows five picks.
        assertEquals(5, album.getIntExtra("max_select_count", 0));
        ArrayList<String> picked = new ArrayList<>();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            // Widths of 1600, 1700 and 1800 all have to come out 960 wide below, so the output
            // width does not follow the source width.
            picked.add(picture("album" + i + ".jpg", 1600 + 100 * i, 1200, colors[i]));
        }
        shadowOf(details).receiveResult(album, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", picked));
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals("select", next.getStringExtra("photoType"));

        OrderPhotoActivity photos = start(next);
        waitUploaded(photos, 3);
        // Four cells: three photos and the add cell, whose slot map is empty.
        assertEquals(4, slots(photos).getCount());
        for (int i = 0; i < 3; i++) {
            assertUploaded(slot(photos, i));
            assertEquals(960, BitmapFactory.decodeFile(slot(photos, i).get("localFile")).getWidth());
        }
        assertTrue(slot(photos, 3).isEmpty());
        assertTrue(sure(photos).isEnabled());
    }

    @Test
    public void failedUploadMarksTheSlotAndATapRetriesIt() throws Exception {
        String picked = picture("retry.jpg", 800, 600, Color.YELLOW);
        // Stopping the server before the activity starts makes the first upload fail.
        server.stop();
        OrderPhotoActivity photos = select(picked);
        waitFor(() -> "N".equals(slot(photos, 0).get("isUpload")));
        assertEquals(View.VISIBLE, cell(photos, 0).findViewById(R.id.order_photo_item_iv_fail).getVisibility());
        // The failure toast must show the app's network-error text.
        assertEquals("网络连接失败,请检查你的网络。", ShadowToast.getTextOfLatestToast());

        // startBackend reuses the port stored in driver.test.port, the address the app already
        // holds; signing in again and clearing started activities makes the later null check see
        // only what the tap starts.
        server = TestSupport.startBackend();
        TestSupport.signIn();
        shadowOf(app()).clearNextStartedActivities();
        // Tapping a failed slot retries its upload instead of opening the viewer, as the null
        // started activity below confirms.
        tap(photos, 0);
        waitUploaded(photos, 1);
        assertUploaded(slot(photos, 0));
        assertEquals(View.GONE, cell(photos, 0).findViewById(R.id.order_photo_item_iv_fail).getVisibility());
        assertEquals(2, slots(photos).getCount());
        assertNull(shadowOf(photos).getNextStartedActivity());
    }

    @Test
    public void deletingAPhotoWhileItUploadsKeepsTheOthersInTheirSlots() throws Exception {
        String first = picture("gone.jpg", 800, 600, Color.RED);
        String second = picture("kept.jpg", 800, 600, Color.GREEN);
        OrderPhotoActivity photos;
        synchronized (server) { // the first upload waits for the backend's lock
            photos = select(first, second);
            // Slot 0 is deleted while its upload is still held up, so the kept picture moves to
            // slot 0 and the delete must not leave a stale result in another slot.
            cell(photos, 0).findViewById(R.id.order_photo_item_iv_delete).performClick();
        }
        waitUploaded(photos, 1);
        assertUploaded(slot(photos, 0));
        // Two cells remain: the kept photo and the add cell.
        assertEquals(2, slots(photos).getCount());
        assertTrue(slot(photos, 1).isEmpty());
    }

    @Test
    public void fullGridOfFiveHasNoAddCellAndDeletingBringsItBack() throws Exception {
        String[] picked = new String[5];
        for (int i = 0; i < 5; i++) {
            picked[i] = picture("five" + i + ".jpg", 1000, 800, Color.rgb(50 * i, 0, 0));
        }
        OrderPhotoActivity photos = select(picked);
        waitUploaded(photos, 5);
        // With five photos there is no add cell, so the count equals the photo count.
        assertEquals(5, slots(photos).getCount());
        String third = slot(photos, 2).get("localFile");
        assertEquals(View.VISIBLE, cell(photos, 4).findViewById(R.id.order_photo_item_iv_delete).getVisibility());

        cell(photos, 1).findViewById(R.id.order_photo_item_iv_delete).performClick();
        // Deleting one of five moves the later photos up and brings back the add cell at position
        // 4, so the count stays 5.
        assertEquals(5, slots(photos).getCount());
        assertEquals(third, slot(photos, 1).get("localFile"));
        assertTrue(slot(photos, 4).isEmpty());
        assertEquals(View.GONE, cell(photos, 4).findViewById(R.id.order_photo_item_iv_delete).getVisibility());
        assertTrue(sure(photos).isEnabled());
        tap(photos, 4);
        // Four photos remain, so the album may add just one more.
        assertEquals(1, choose(photos, R.id.head_img_tv_select_photo).getIntExtra("max_select_count", 0));

        OrderPhotoActivity stored = start(new Intent(app(), OrderPhotoActivity.class).putExtra("photoType", "look")
                .putExtra("opPic", "http://h/1.jpg,http://h/2.jpg,http://h/3.jpg,http://h/4.jpg,http://h/5.jpg"));
        assertEquals(5, slots(stored).getCount());
        assertEquals("http://h/5.jpg", slot(stored, 4).get("uploadFile"));
        assertEquals(View.GONE, sure(stored).getVisibility());
    }

    @Test
    public void storedReceiptsAreShownWithConfirmDisabled() throws Exception {
        String stored = server.picUri().replace("/image/upload/base64", "/pic/");
        // Giving the order stored pictures before the details screen loads changes the upload
        // button's label and action.
        server.order("O001").put("op_pics", stored + "a.jpg," + stored + "b.jpg");
        WaybillDetailsActivity details = details();
        TextView upload = (TextView) details.findViewById(R.id.waybill_tv_upload);
        assertEquals("查看回单", upload.getText().toString());
        upload.performClick();
        // With stored pictures the button opens OrderPhotoActivity in "look" mode directly, with
        // no popup.
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(OrderPhotoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("look", next.getStringExtra("photoType"));

        OrderPhotoActivity photos = start(next);
        // Two stored pictures plus the add cell.
        assertEquals(3, slots(photos).getCount());
        assertEquals(stored + "a.jpg", slot(photos, 0).get("uploadFile"));
        assertEquals(stored + "b.jpg", slot(photos, 1).get("uploadFile"));
        assertEquals("Y", slot(photos, 1).get("isNetWorkPic"));
        assertEquals(View.GONE, cell(photos, 0).findViewById(R.id.order_photo_item_iv_delete).getVisibility());
        // Opened from the details screen, confirm is shown but disabled, since nothing new has
        // been added yet.
        assertFalse(sure(photos).isEnabled());
        assertEquals(View.VISIBLE, sure(photos).getVisibility());
    }
}
