package com.garrevan.driver;

import android.app.Application;
import android.os.Looper;
import android.widget.PopupWindow;

import com.garrevan.backend.BackendServer;
import com.garrevan.driver.activity.LoginActivity;
import com.garrevan.driver.model.UserInfo;
import com.garrevan.driver.service.UserService;
import com.garrevan.driver.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: a fresh backend replacement per test, waiting on the main looper, signing in.
 */
public final class TestSupport {
    public static final String TEL = "13800138000";

    private TestSupport() {
    }

    /**
     * Starts the backend replacement with its seed data, on the same port for the whole run, since
     * the app reads its address once.
     */
    public static BackendServer startBackend() throws IOException {
        BackendServer server = BackendServer.start(Integer.parseInt(System.getProperty("driver.test.port", "0")));
        System.setProperty("driver.test.port", String.valueOf(server.port()));
        System.setProperty("driver.base.uri", server.baseUri());
        System.setProperty("driver.pic.uri", server.picUri());
        return server;
    }

    /** Runs the main looper until the condition holds (requests answer on other threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Like waitFor, but moves the clock: the pull header animates by re-posting itself. */
    public static void pump(BooleanSupplier condition) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            for (int i = 0; i < 500 && !looper.isIdle(); i++) {
                looper.runOneTask();
            }
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            LockSupport.parkNanos(2_000_000);
        }
    }

    public static PopupWindow popup() {
        PopupWindow p = shadowOf(app()).getLatestPopupWindow();
        return p != null && p.isShowing() ? p : null;
    }

    public static void click(PopupWindow p, int id) {
        p.getContentView().findViewById(id).performClick();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs the seed driver in through the app's auto-login, so requests carry a current token. */
    public static void signIn() {
        UserInfo user = new UserInfo();
        user.setUserId("1001");
        user.setValidateKey("vk-1001");
        user.setTel(TEL);
        UserService.saveUserInfo(app(), user);
        Robolectric.buildActivity(LoginActivity.class).setup().get().onWindowFocusChanged(true);
        waitFor(() -> !Utils.isNull(UserService.getUser(app()).getToken()));
    }
}
