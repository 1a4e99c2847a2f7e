/*
 * Produces Unix timestamps for the current moment, for a parsed date-time, or for now or a given
 * time shifted by a count of one calendar unit. Every method applies the same length rule: 13
 * gives milliseconds and any other value gives whole seconds. The timestamp overloads return a
 * long, while the conversionTimestamp overloads return the number as a String.
 */
package org.melvilia.core.param.seed;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeSeed {

    /**
     * Unit keys accepted by the type parameter. Matching is case-sensitive, and any other key
     * leaves the time unshifted.
     */
    private static final String DATE_YEAR = "year";
    private static final String DATE_MONTH = "month";
    private static final String DATE_WEEK = "week";
    private static final String DATE_DAY = "day";
    private static final String TIME_HOUR = "hour";
    private static final String TIME_MINUTE = "minute";
    private static final String TIME_SECOND = "second";

    /**
     * 返回当前时间时间搓
     * 秒 | 毫秒
     * @param len 返回时间戳长度
     * @return 时间戳数值
     */
    public static long timestamp(int len) {
        long timestamp = System.currentTimeMillis();
        // Integer division drops the fraction: 1234567 ms stays 1234567 for len 13 but becomes
        // 1234 for len 10.
        return len == 13 ? timestamp : timestamp / 1000;
    }

    /**
     * 返回指定时间对应的时间搓
     * 秒 | 毫秒
     * @param dateTime 指定时间
     * @param format 时间格式
     * @param len 时间戳长度
     * @return 时间戳数值
     */
    public static long timestamp(String dateTime, String format, int len) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        ParsePosition pos = new ParsePosition(0);
        // parse with a ParsePosition ignores text after the parsed prefix. When nothing parses it
        // returns null instead of throwing, and getTime then throws NullPointerException.
        long timestamp = simpleDateFormat.parse(dateTime, pos).getTime();
        return len == 13 ? timestamp : timestamp / 1000;
    }

    /**
     * 获取当前时间的年月日 时分秒 周 额外小时 返回时间搓
     * 秒 | 毫秒
     * @param type 年|月|周|日|时|分|秒
     * @param amount 额外数量 正数表示向后, 负数表示向前
     * @param len 时间戳长度
     * @return 时间戳数值
     */
    public static String conversionTimestamp(String type, int amount, int len) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // A null type throws NullPointerException at the switch. An unknown type returns the
        // timestamp of the current moment.
        switch (type) {
            case DATE_YEAR:
                calendar.add(Calendar.YEAR, amount);
                break;
            case DATE_MONTH:
                calendar.add(Calendar.MONTH, amount);
                break;
            case DATE_WEEK:
                calendar.add(Calendar.WEEK_OF_YEAR, amount);
                break;
            case DATE_DAY:
                calendar.add(Calendar.DAY_OF_MONTH, amount);
                break;
            case TIME_HOUR:
                calendar.add(Calendar.HOUR_OF_DAY, amount);
                break;
            case TIME_MINUTE:
                calendar.add(Calendar.MINUTE, amount);
                break;
            case TIME_SECOND:
                calendar.add(Calendar.SECOND, amount);
                break;
            default:
                break;
        }
        return len == 13 ? String.valueOf(calendar.getTimeInMillis()) : String.valueOf(calendar.getTimeInMillis() / 1000);
    }

    /**
     * 对指定时间进行日期加减, 返回时间搓
     * 秒 | 毫秒
     * @param time 指定时间
     * @param type 年|月|周|日|时|分|秒
     * @param amount 额外数量 正数表示向后, 负数表示向前
     * @param len 时间戳长度
     * @return timestamp 时间戳数值
     * @throws ParseException 时间格式异常
     */
    public static String conversionTimestamp(String time, String type, int amount, int len) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        // The input pattern is fixed to yyyy-MM-dd HH:mm:ss, unlike DateSeed's overload, which
        // takes a format. Any other layout throws ParseException.
        calendar.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time));
        switch (type) {
            case DATE_YEAR:
                calendar.add(Calendar.YEAR, amount);
                break;
            case DATE_MONTH:
                calendar.add(Calendar.MONTH, amount);
                break;
            case DATE_WEEK:
                calendar.add(Calendar.WEEK_OF_YEAR, amount);
                break;
            case DATE_DAY:
                calendar.add(Calendar.DAY_OF_MONTH, amount);
                break;
            case TIME_HOUR:
                calendar.add(Calendar.HOUR_OF_DAY, amount);
                break;
            case TIME_MINUTE:
                calendar.add(Calendar.MINUTE, amount);
                break;
            case TIME_SECOND:
                calendar.add(Calendar.SECOND, amount);
                break;
            default:
                break;
        }
        return len == 13 ? String.valueOf(calendar.getTimeInMillis()) : String.valueOf(calendar.getTimeInMillis() / 1000);
    }
}
