/*
 * Plain checks of static helpers: DateUtil day counts, date reformatting and parsing,
 * CallPopupView.isNumeric, and UserService saving a user and reading it back. The Robolectric
 * runner supplies the application that UserService stores into.
 */
package com.garrevan.driver;

import com.garrevan.driver.model.UserInfo;
import com.garrevan.driver.service.UserService;
import com.garrevan.driver.utils.DateUtil;
import com.garrevan.driver.view.CallPopupView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static com.garrevan.driver.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on: day counts and date formats, phone numbers to dial, the stored user. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static Calendar at(String date) {
        // Every calendar in the day-count test is parsed with the full date-and-time pattern.
        return DateUtil.strToCalendar(date, "yyyy-MM-dd HH:mm:ss");
    }

    @Test
    public void calcDaysNums() {
        assertEquals(0, DateUtil.calcDaysNums(at("2026-12-16 08:00:00"), at("2026-12-16 20:00:00")));
        // Two hours apart but on different dates counts as 1, while twelve hours within one date
        // counts as 0, so the result follows the dates and not the hours elapsed.
        assertEquals(1, DateUtil.calcDaysNums(at("2026-12-16 23:00:00"), at("2026-12-17 01:00:00")));
        assertEquals(1, DateUtil.calcDaysNums(at("2026-12-18 08:00:00"), at("2026-12-16 20:00:00")));
        assertEquals(0, DateUtil.calcDaysNums(at("2026-12-16 08:00:00"), at("2026-12-16 08:00:00")));
    }

    @Test
    public void dateSelfAndStrToCalendar() {
        // A full timestamp is reformatted into the requested pattern; input that does not match
        // the timestamp form, or null, gives an empty string instead of an exception.
        assertEquals("12-16 08:05", DateUtil.dateSelf("2026-12-16 08:05:09", "MM-dd HH:mm"));
        assertEquals("", DateUtil.dateSelf("16/12/2026", "MM-dd"));
        assertEquals("", DateUtil.dateSelf(null, "MM-dd"));
        // Text that does not parse gives null rather than a calendar.
        assertNull(DateUtil.strToCalendar("yesterday", "yyyy-MM-dd"));
    }

    @Test
    public void isNumeric() {
        // Only digits pass; an empty string counts as numeric, while a dash or a letter does not.
        assertTrue(CallPopupView.isNumeric("4000000000"));
        assertTrue(CallPopupView.isNumeric(""));
        assertFalse(CallPopupView.isNumeric("400-000"));
        assertFalse(CallPopupView.isNumeric("13a"));
    }

    @Test
    public void storedUserReadsBackAndNeedsAnIdOrPhone() {
        // Nothing has been stored yet, so getUser returns null.
        assertNull(UserService.getUser(app()));
        UserInfo user = new UserInfo();
        user.setUserId("1001");
        user.setUserName("张师傅");
        user.setToken("t1");
        user.setValidateKey("vk");
        user.setIsVIP("N");
        UserService.saveUserInfo(app(), user);
        UserInfo read = UserService.getUser(app());
        assertEquals("1001", read.getUserId());
        assertEquals("张师傅", read.getUserName());
        assertEquals("t1", read.getToken());
        assertEquals("vk", read.getValidateKey());
        assertEquals("N", read.getIsVIP());

        // Saving an empty UserInfo replaces the stored user, and getUser then returns null again,
        // as it did before anything was saved.
        UserService.saveUserInfo(app(), new UserInfo());
        assertNull(UserService.getUser(app()));
    }
}
