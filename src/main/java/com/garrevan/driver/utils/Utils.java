/*
 * Static helpers used across the app: a blank-text check, a permission check, network and version
 * lookups, a device id for each install, toasts, the MD5 request signature, salted password
 * hashing, file-to-Base64 for uploads, dp conversion and hiding the keyboard. The methods keep no
 * fields; the only value they persist is the device id in the "device_info" SharedPreferences.
 */
package com.garrevan.driver.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrevan.driver.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * 公共工具类
 */
public class Utils {

    public static boolean isNull(String str) {
        // Whitespace-only text counts as empty, so "  " gives true.
        return str == null || str.trim().length() == 0;
    }

    /**
     * True when every permission is granted.
     */
    public static boolean lacksPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            // Stops at the first permission not granted; an empty array gives true.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the service and the active network may be null, so each is checked before
        // isConnected is called.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int getVerCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getVerName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 设备标识: made once and kept, so it stays the same from call to call.
     */
    public static String getUUID(Context context) {
        SharedPreferences sp = context.getSharedPreferences("device_info", Context.MODE_PRIVATE);
        String uuid = sp.getString("uuid", "");
        // A blank stored value is treated as missing and replaced.
        if (isNull(uuid)) {
            uuid = UUID.randomUUID().toString();
            // commit writes synchronously, so the new id is saved before it is returned and every
            // later call reads the same value.
            sp.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }

    public static void toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * 带图标的Toast
     */
    public static void myToast(Context context, String text, Drawable icon) {
        // Inflated without a parent, so the root's layout size params from the XML are not
        // applied.
        View view = LayoutInflater.from(context).inflate(R.layout.toast_view, null);
        ((ImageView) view.findViewById(R.id.toast_iv_icon)).setImageDrawable(icon);
        ((TextView) view.findViewById(R.id.toast_tv_text)).setText(text);
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
        // Centred on screen rather than at the default bottom position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * 请求签名: MD5 (lowercase hex) of all other parameters sorted by name, as key=value joined by "&".
     */
    public static String getSignValue(Map<String, String> maps) {
        StringBuilder sb = new StringBuilder();
        // The TreeMap sorts keys in natural String order, so the signature does not depend on the
        // caller's map order. A null key makes the TreeMap throw. Example: {b=2, a=1, sign=x}
        // gives the string "a=1&b=2".
        for (Map.Entry<String, String> entry : new TreeMap<>(maps).entrySet()) {
            if ("sign".equals(entry.getKey())) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            // A null value is signed as empty text, so c=null becomes "c=".
            sb.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
        }
        return md5(sb.toString());
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // Signum 1 makes the 16-byte digest a positive number, and %032x pads it with leading
            // zeros to the full 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | IOException e) {
            // MD5 and UTF-8 are required on every Java platform, so these checked exceptions are
            // only rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 密码只保存加盐哈希: "salt:hash" (PBKDF2, Base64), never the password itself; null stays null.
     */
    public static String hashPwd(String pwd) {
        if (pwd == null) {
            return null;
        }
        try {
            byte[] salt = new byte[16];
            // A fresh 16-byte salt on every call makes the result differ each time for the same
            // password.
            new SecureRandom().nextBytes(salt);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(pwd.toCharArray(), salt, 10000, 256)).getEncoded();
            // NO_WRAP keeps the text on one line. The 16-byte salt encodes to 24 characters and
            // the 32-byte hash to 44, so the result is 69 characters long.
            return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 图片转Base64; "" when the file can't be read.
     */
    public static String imageToBase64(String path) {
        File file = new File(path);
        // Sized from the file length, which is 0 for a missing file; the FileInputStream then
        // throws, and "" is returned.
        byte[] bytes = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            // read may return fewer bytes than asked for, so it loops until the buffer is full or
            // the stream ends.
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            // Only the bytes actually read are encoded; DEFAULT inserts line breaks into the
            // Base64 text.
            return Base64.encodeToString(bytes, 0, read, Base64.DEFAULT);
        } catch (IOException e) {
            return "";
        }
    }

    public static int dpToPx(int dp, Context context) {
        // Adding 0.5 rounds to the nearest pixel: density 1.5 and 3 dp give 4.5+0.5=5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void hideSoftWindow(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token, so the keyboard closes whichever view in the
        // activity has focus.
        View view = activity.getWindow().getDecorView();
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
