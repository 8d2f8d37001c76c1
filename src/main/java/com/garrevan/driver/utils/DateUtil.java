/*
 * Static helpers that format a Calendar or the current time with SimpleDateFormat patterns, parse
 * strings back into a Calendar, count whole days between two calendars, and reformat a "yyyy-MM-dd
 * HH:mm:ss" string into another pattern. The two-argument getDateStr is the shared formatter that
 * the current-time and default-pattern methods delegate to. Each call builds its own
 * SimpleDateFormat, so no formatter state is shared between calls.
 */
package com.garrevan.driver.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间工具类： 时间，时间格式，生成字符串，字符串转日历，日历转字符串，获取日期区别
 */
public class DateUtil {
    /**
     * 根据时间返回指定格式的时间:当前时间
     */
    public static String getCurrDateStr(String pattern) {
        // Calendar.getInstance() holds the current moment in the default time zone and locale,
        // formatted here with the caller's pattern.
        Calendar c = Calendar.getInstance();
        return getDateStr(c, pattern);
    }

    public static String getMsgDate() {
        // The pattern leaves out the year, so a result looks like "03-07 14:05:09".
        SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String dateStr = formatter.format(curDate);
        return dateStr;
    }

    /**
     * 当前系统日期yyyy-MM-dd HH:mm:ss格式字符串
     */
    public static String getCurrDateStr() {
        Calendar c = Calendar.getInstance();
        return getDateStr(c, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * 根据日历生成对应格式的日期字符串
     */
    public static String getDateStr(Calendar c, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(c.getTime());
    }

    /**
     * 根据日历生成"yyyy-MM-dd HH:mm:ss"格式字符串
     */
    public static String getDateStr(Calendar c) {
        return getDateStr(c, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * 根据时间字符串格式和时间格式返回Calendar
     */
    public static Calendar strToCalendar(String date, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(sdf.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
            c = null;
        }
        return c;
    }

    /**
     * 获取两个日期相差天数
     *
     * @return 返回c2与c1相差的天数
     */
    public static int calcDaysNums(Calendar c1, Calendar c2) {
        int result;
        // The millisecond gap is first integer-divided to whole seconds and then divided by 86400
        // as a double, so 36 hours gives 129600 / 86400 = 1.5. Math.abs makes the argument order
        // irrelevant.
        double day = (double) (Math.abs(c1.getTimeInMillis()
                - c2.getTimeInMillis()) / 1000L) / 86400;
        // A gap under one day counts as 0 when both share the same day-of-month field and as 1
        // otherwise, so 23:00 to 01:00 the next day gives 1. Only the day-of-month field is
        // compared, not the month or year.
        if (day > 0 && day < 1) {
            if (c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH)) {
                result = 0;
            } else {
                result = (int) Math.ceil(day);
            }
        } else {
            // Whole-day gaps and gaps of one day or more are truncated, so 1.5 gives 1 and 0.0
            // gives 0.
            result = (int) day;
        }
        return result;
    }

    public static String dateSelf(String strDate, String pattern) {
        String sDate = "";
        try {
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat sdf2 = new SimpleDateFormat(pattern);
            // strDate must be in "yyyy-MM-dd HH:mm:ss" layout, for example, with pattern "HH:mm"
            // only hour and minute remain. Any exception leaves sDate as the empty string that is
            // returned.
            Date d1 = sdf1.parse(strDate);
            sDate = sdf2.format(d1);
        } catch (Exception e) {
            e.printStackTrace();
            return sDate;
        }
        return sDate;
    }
}
