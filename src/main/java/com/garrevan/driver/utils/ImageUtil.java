/*
 * Loads images for display and prepares picked photos for upload. showImg hands a URL to the
 * shared Universal Image Loader, with one placeholder used for loading, for an empty URL and for
 * failure. rarBitmap reads a file path or content URI twice through decode: first for the size
 * only, then with a power-of-two sample size, and it ends with an exact scale. saveFile writes a
 * Bitmap out as JPEG.
 */
package com.garrevan.driver.utils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 图片工具类
 */
public class ImageUtil {

    public static void showImg(ImageView imageView, String url, Drawable placeholder) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(placeholder)
                .showImageForEmptyUri(placeholder)
                .showImageOnFail(placeholder)
                .cacheInMemory(true)
                .build();
        // Needs ImageLoader to be initialised first; AppStartTest checks that app start does this.
        ImageLoader.getInstance().displayImage(url, imageView, options);
    }

    /**
     * 压缩图片: the image at path (or, failing that, at uri) scaled down so that its longer side is
     * at most maxSide; null when it can't be read.
     */
    public static Bitmap rarBitmap(ContentResolver resolver, Uri uri, String path, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        decode(resolver, uri, path, options);
        int longer = Math.max(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample size while halving once more would still leave at least maxSide.
        // Example: longer 3000, maxSide 1000: 3000/2=1500 gives a sample size of 2, then
        // 3000/4=750 stops, so the decode yields about 1500.
        while (longer / (options.inSampleSize * 2) >= maxSide) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = decode(resolver, uri, path, options);
        if (bitmap == null) {
            return null;
        }
        // Finishes the trim exactly. For the 1500 example, scale is 1000/1500≈0.667, giving a
        // longer side of 1000. A scale of 1 or more means the sampled image already fits, and it
        // is returned untouched.
        float scale = (float) maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale >= 1) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
        // createScaledBitmap may return the source itself, and recycling it then would hand back
        // an unusable bitmap.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    private static Bitmap decode(ContentResolver resolver, Uri uri, String path, BitmapFactory.Options options) {
        // A path naming an existing file wins; the URI is opened only when path is null or names
        // no file.
        if (path != null && new File(path).exists()) {
            return BitmapFactory.decodeFile(path, options);
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * 保存图片 as JPEG, making the folder; true when written.
     */
    public static boolean saveFile(String path, Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 90; compress's false result is passed on when encoding fails.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        }
    }
}
