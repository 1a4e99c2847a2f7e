/*
 * Produces formatted date-time strings, either for the current moment or for a moment shifted
 * forward or back by a whole number of one calendar unit. Both conversionTime overloads share the
 * same unit keys and Calendar arithmetic. One starts from now; the other starts from a parsed
 * input, which must use the same pattern as the output.
 */
package org.melvilia.core.param.seed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;

public class DateSeed {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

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
     * 取当前时间
     * 默认格式是DATE_FORMAT
     * @param format 时间格式
     * @return 当前时间
     */
    public static String now(String format) {
        return DateFormatUtils.format(new Date(), (format == null || format.equals("")) ? DATE_FORMAT : format);
    }

    /**
     * 获取当前时间的年月日 时分秒 周 额外小时 时间格式
     * @param type 年|月|周|日|时|分|秒
     * @param amount 额外数量 正数表示向后, 负数表示向前
     * @param format 时间格式
     * @return 转换后时间
     */
    public static String conversionTime(String type, int amount, String format) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // A null type throws NullPointerException at the switch. Calendar.add carries into larger
        // fields and clamps the day, so one month after the 31st lands on the last day of a
        // shorter month; "day" with -1 gives yesterday.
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
        // Unlike now, the format is used as given, with no fallback to DATE_FORMAT.
        return DateFormatUtils.format(calendar.getTime(), format);
    }

    /**
     * 对指定时间进行日期加减
     * @param time 指定时间
     * @param type 年|月|周|日|时|分|秒
     * @param amount 额外数量 正数表示向后, 负数表示向前
     * @param format 时间格式
     * @return 转换后时间
     * @throws ParseException 时间格式异常
     */
    public static String conversionTime(String time, String type, int amount, String format) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        // The same pattern parses the input and formats the output; text that does not match it
        // throws ParseException.
        calendar.setTime(new SimpleDateFormat(format).parse(time));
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
        return DateFormatUtils.format(calendar.getTime(), format);
    }
}
