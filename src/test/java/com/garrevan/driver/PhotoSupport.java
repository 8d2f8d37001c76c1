/*
 * Shared helpers for the receipt-photo tests. They write real JPEG files through Bitmap
 * compression, start OrderPhotoActivity, and read the photo grid through its OrderPhotoAdapter as
 * slot maps and freshly drawn cells. MediaStandIn answers the app's media-provider call and
 * records the file path it was given, which the camera tests then fill with a picture.
 * waitUploaded builds on TestSupport.waitFor, so it runs the main looper until uploads finish or
 * ten seconds pass.
 */
package com.garrevan.driver;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;

import com.garrevan.driver.activity.OrderPhotoActivity;
import com.garrevan.driver.adapter.OrderPhotoAdapter;

import org.json.JSONArray;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;

import static com.garrevan.driver.TestSupport.app;
import static com.garrevan.driver.TestSupport.waitFor;

/** What the receipt photo tests share: real JPEG files, the photo grid's slots, the host's media provider. */
final class PhotoSupport {
    private PhotoSupport() {
    }

    /** Android 11+ hands a camera's file:// EXTRA_OUTPUT to the media provider, which answers with its content: Uri. */
    public static class MediaStandIn extends ContentProvider {
        /**
         * Null until the app calls the provider; each call overwrites it with the latest path.
         */
        File scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The method name is ignored; arg is taken as the output file path.
            scanned = new File(arg);
            Bundle out = new Bundle();
            // Every call returns the same content Uri, so a second camera shot in a test gets the
            // same Uri and file.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Queries, inserts, deletes and updates do nothing here; only call and getType answer with
         * a value.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            // Reports a JPEG type for any Uri.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static File jpeg(File file, int width, int height, int color) throws Exception {
        // The parent folder may not exist yet in the test's external storage, so it is created
        // first.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Each picture is one solid colour, so files of the same size still have different bytes
        // when their colours differ.
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** A photo in the phone's gallery folder. */
    static String picture(String name, int width, int height, int color) throws Exception {
        // Pictures go under DCIM in external storage, and the path returned is what the album
        // result and listPic carry.
        return jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/" + name), width, height, color).getPath();
    }

    static OrderPhotoActivity start(Intent intent) {
        return Robolectric.buildActivity(OrderPhotoActivity.class, intent).setup().get();
    }

    /** OrderPhotoActivity as the details screen opens it with album picks. */
    static OrderPhotoActivity select(String... paths) {
        // orderId O001 and companyID C02 match the order used by OrderPhotoTest's waybill; listPic
        // is a JSON array of file paths.
        return start(new Intent(app(), OrderPhotoActivity.class).putExtra("photoType", "select")
                .putExtra("orderId", "O001").putExtra("companyID", "C02")
                .putExtra("listPic", new JSONArray(Arrays.asList(paths)).toString()));
    }

    static GridView grid(Activity activity) {
        return (GridView) activity.findViewById(R.id.order_photo_gv_pic);
    }

    static OrderPhotoAdapter slots(Activity activity) {
        return (OrderPhotoAdapter) grid(activity).getAdapter();
    }

    static Map<String, String> slot(Activity activity, int position) {
        // Photo slots hold keys such as "isUpload", "localFile" and "uploadFile", while the add
        // cell's map is empty.
        return slots(activity).getItem(position);
    }

    /** The grid cell as the adapter draws it now. */
    static View cell(Activity activity, int position) {
        // A null convertView makes the adapter build a new view, so it reflects the slot's current
        // state rather than the view on screen.
        return slots(activity).getView(position, null, grid(activity));
    }

    static void tap(Activity activity, int position) {
        // The position is passed as both position and row id, alongside the freshly drawn cell.
        grid(activity).performItemClick(cell(activity, position), position, position);
    }

    /**
     * Checks only the first `photos` slots; a slot stuck at "N" keeps it waiting until waitFor
     * gives up after ten seconds with an AssertionError.
     */
    static void waitUploaded(Activity activity, int photos) {
        waitFor(() -> {
            for (int i = 0; i < photos; i++) {
                if (!"Y".equals(slot(activity, i).get("isUpload"))) {
                    return false;
                }
            }
            return true;
        });
    }
}
