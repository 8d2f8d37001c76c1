/*
 * Tests LoginActivity against a local backend that sends a code to TEL and records it, so a test
 * can read the code back through codeFor. setUp starts the backend and builds a fresh activity,
 * and tearDown stops the backend. Most tests begin with requestCode, which waits for the code
 * button's countdown as the sign that the code request has been answered. Login results are
 * checked through the started activity, the UserInfo saved by UserService, and the backend's
 * driver record.
 */
package com.garrevan.driver;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garrevan.backend.BackendServer;
import com.garrevan.driver.activity.LoginActivity;
import com.garrevan.driver.activity.MainActivity;
import com.garrevan.driver.model.UserInfo;
import com.garrevan.driver.service.UserService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.garrevan.driver.TestSupport.TEL;
import static com.garrevan.driver.TestSupport.app;
import static com.garrevan.driver.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Getting a code, login, auto-login, and the login form's errors. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private BackendServer server;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startBackend();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }

    private TextView error() {
        return (TextView) activity.findViewById(R.id.login_error);
    }

    /**
     * Enters TEL and asks for a code, then polls until the button text ends with the countdown
     * suffix. Every test that needs a sent code starts here.
     */
    private void requestCode() {
        field(R.id.login_user_tel).setText(TEL);
        activity.findViewById(R.id.login_code_button).performClick();
        Button code = (Button) activity.findViewById(R.id.login_code_button);
        waitFor(() -> code.getText().toString().endsWith("秒后重新发送"));
    }

    @Test
    public void smsCodeIsSentThroughTheCaptchaAndCountsDown() {
        requestCode();
        // The backend has a code for TEL, the button stays disabled while the countdown runs, and
        // the error line stays hidden.
        assertNotNull(server.codeFor(TEL));
        assertFalse(activity.findViewById(R.id.login_code_button).isEnabled());
        assertEquals(View.GONE, error().getVisibility());
    }

    @Test
    public void loginWithTheSentCodeSavesTheUserAndOpensMain() {
        requestCode();
        // Types the code the backend actually sent.
        field(R.id.login_user_code).setText(server.codeFor(TEL));
        activity.findViewById(R.id.login_sign_button).performClick();
        // peekNextStartedActivity leaves the intent in place, so the getNextStartedActivity call
        // below can still take it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        UserInfo user = UserService.getUser(app());
        // Id, name and validate key come from the backend's data for this driver, and the saved
        // token must equal the one the backend stored.
        assertEquals("1001", user.getUserId());
        assertEquals("张师傅", user.getUserName());
        assertEquals(server.driver(TEL).optString("token"), user.getToken());
        assertEquals("vk-1001", user.getValidateKey());
    }

    @Test
    public void wrongCodeShowsTheServersInfo() {
        requestCode();
        // Picks a code that cannot match the sent one: 111111 if the backend sent 000000,
        // otherwise 000000.
        field(R.id.login_user_code).setText("000000".equals(server.codeFor(TEL)) ? "111111" : "000000");
        activity.findViewById(R.id.login_sign_button).performClick();
        waitFor(() -> error().getVisibility() == View.VISIBLE);
        assertEquals("验证码错误", error().getText().toString());
        // A refused login starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void formErrors() {
        // These checks run right after each click with no waiting, so every form error is expected
        // to be set synchronously. Empty phone fails first, then a 10-digit number fails on the
        // code request, and a valid phone with no code fails last.
        activity.findViewById(R.id.login_sign_button).performClick();
        assertEquals("请输入手机号", error().getText().toString());
        field(R.id.login_user_tel).setText("2380013800");
        activity.findViewById(R.id.login_code_button).performClick();
        assertEquals("输入的手机号码无效，请重新输入", error().getText().toString());
        field(R.id.login_user_tel).setText(TEL);
        activity.findViewById(R.id.login_sign_button).performClick();
        assertEquals("请输入验证码", error().getText().toString());
        assertEquals(View.VISIBLE, error().getVisibility());
    }

    @Test
    public void secondCodeWithinTwoMinutesIsRefused() {
        requestCode();
        String first = server.codeFor(TEL);
        // Asking for a voice code while the text code's two minutes are running is refused, and
        // the backend's code for TEL stays the same.
        activity.findViewById(R.id.login_voice_btn).performClick();
        assertEquals("两分钟之内不能重复获取验证码", error().getText().toString());
        assertEquals(first, server.codeFor(TEL));
    }

    @Test
    public void savedUserLogsInWithoutTyping() {
        // The saved user has id, validate key and phone but no token, so a non-null token
        // afterwards shows that login reached the backend.
        UserInfo saved = new UserInfo();
        saved.setUserId("1001");
        saved.setValidateKey("vk-1001");
        saved.setTel(TEL);
        UserService.saveUserInfo(app(), saved);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The test gives the window focus itself; auto-login is expected to follow and then finish
        // this LoginActivity.
        login.onWindowFocusChanged(true);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(UserService.getUser(app()).getToken());
        assertEquals(server.driver(TEL).optString("token"), UserService.getUser(app()).getToken());
        assertTrue(login.isFinishing());
    }
}
