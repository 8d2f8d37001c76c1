package com.garrevan.driver;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.garrevan.backend.BackendServer;
import com.garrevan.driver.activity.SpalishActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (mvn test -Pstart): starts the backend replacement on a loopback port, points
 * the app at it and launches the app in its host, Robolectric, printing the screens it reaches.
 * It is a start, not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start(0);
        System.setProperty("driver.base.uri", server.baseUri());
        System.setProperty("driver.pic.uri", server.picUri());
        System.out.println("backend replacement listening at " + server.baseUri());
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application started: " + app.getClass().getName());
        // the user grants what the splash screen asks for
        shadowOf(app).grantPermissions("android.permission.CAMERA", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        Activity screen = Robolectric.buildActivity(SpalishActivity.class).setup().get();
        System.out.println("screen reached: " + screen.getClass().getSimpleName());
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                @SuppressWarnings("unchecked")
                Class<Activity> type = (Class<Activity>) Class.forName(next.getComponent().getClassName());
                screen = Robolectric.buildActivity(type, next).setup().get();
                System.out.println("screen reached: " + screen.getClass().getSimpleName());
            }
            Thread.sleep(10);
        }
        server.stop();
    }
}
