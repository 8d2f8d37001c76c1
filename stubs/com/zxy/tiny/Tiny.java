// Replacement for Tiny's image compressor: only the members the app calls. Decodes the image at a
// Uri with BitmapFactory, scales it so its longer side is at most 1280 px and writes a JPEG
// (quality 75) on a background thread; the callback comes on the main thread.
package com.zxy.tiny;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zxy.tiny.callback.FileCallback;
import com.zxy.tiny.core.FileKit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public final class Tiny {
    private static final int MAX_SIDE = 1280;
    private static final int QUALITY = 75;
    private static final Tiny INSTANCE = new Tiny();

    private Tiny() {
    }

    public static Tiny getInstance() {
        return INSTANCE;
    }

    public Source source(Uri uri) {
        return new Source(uri);
    }

    public static class FileCompressOptions {
        /** true: shrink by power-of-two sampling only; false: sample, then scale exactly to the size limit. */
        public boolean isKeepSampling;
        /** The output file's path, or null for a new file in the default folder. */
        public String outfile;
    }

    public static final class Source {
        private final Uri uri;

        Source(Uri uri) {
            this.uri = uri;
        }

        public FileRequest asFile() {
            return new FileRequest(uri);
        }
    }

    public static final class FileRequest {
        private final Uri uri;
        private FileCompressOptions options = new FileCompressOptions();

        FileRequest(Uri uri) {
            this.uri = uri;
        }

        public FileRequest withOptions(FileCompressOptions options) {
            if (options != null) {
                this.options = options;
            }
            return this;
        }

        public void compress(final FileCallback callback) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    String out = null;
                    try {
                        out = Tiny.compress(uri, options);
                    } catch (Throwable e) {
                        out = null;
                    }
                    final String result = out;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.callback(result != null, result);
                            }
                        }
                    });
                }
            }, "tiny-compress");
            t.setDaemon(true);
            t.start();
        }
    }

    private static String compress(Uri uri, FileCompressOptions options) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(uri, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        int side = Math.max(bounds.outWidth, bounds.outHeight);
        // Keep-sampling samples until the limit is met; otherwise sample to just above it and scale.
        while (options.isKeepSampling ? side / decode.inSampleSize > MAX_SIDE
                : side / (decode.inSampleSize * 2) >= MAX_SIDE) {
            decode.inSampleSize *= 2;
        }
        Bitmap bitmap = decode(uri, decode);
        if (bitmap == null) {
            return null;
        }
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer > MAX_SIDE) {
            float scale = (float) MAX_SIDE / longer;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }
        File target = outputFile(options.outfile);
        OutputStream out = new FileOutputStream(target);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)) {
                return null;
            }
        } finally {
            out.close();
            bitmap.recycle();
        }
        return target.getAbsolutePath();
    }

    private static Bitmap decode(Uri uri, BitmapFactory.Options opts) throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            String path = scheme == null ? uri.toString() : uri.getPath();
            return path != null && new File(path).isFile() ? BitmapFactory.decodeFile(path, opts) : null;
        }
        InputStream in = "content".equals(scheme) || "android.resource".equals(scheme)
                ? appContext().getContentResolver().openInputStream(uri)
                : new URL(uri.toString()).openStream();
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in, null, opts);
        } finally {
            in.close();
        }
    }

    /** The running Application, for content: Uris (Tiny has no init call in this app). */
    private static Context appContext() throws IOException {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app != null) {
                return (Application) app;
            }
        } catch (Exception ignored) {
            // fall through
        }
        throw new IOException("no application context for content uri");
    }

    private static File outputFile(String outfile) {
        if (outfile != null) {
            File f = new File(outfile);
            File parent = f.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            return f;
        }
        File dir = FileKit.getDefaultFileCompressDirectory();
        dir.mkdirs();
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, System.currentTimeMillis() + "_" + i + ".jpg");
        }
        return file;
    }
}
