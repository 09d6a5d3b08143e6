package com.syvono.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * Stand-in for the company framework's date helper (the framework cannot be had).
 */
public class UtilDateTime {

    /** Reads the leading part of text that the pattern covers. */
    public static Date parse(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("无法解析日期: " + text, e);
        }
    }

    public static Date parseDateTime(String text) {
        return parse(text, "yyyy-MM-dd HH:mm:ss");
    }

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /** The first day of the month before, at 00:00. */
    public static LocalDateTime firstDayOfLastMonth(LocalDateTime dateTime) {
        return dateTime.minusMonths(1).withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS);
    }

    /** Epoch milliseconds in the system zone. */
    public static long getLocalDateTimeTimeStamp(LocalDateTime dateTime) {
        return dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
