/*
 * Expands function-style placeholders such as ${uuid()}, ${random(1,10)} or ${timestamp(10)} into
 * values produced by DataSeed, DateSeed and TimeSeed. work runs one expander per function in a
 * fixed order; each expander repeatedly finds the first remaining match, calls its seed once,
 * splices the result in with replaceFirst and rescans the new text. After all expanders, any
 * leftover ${name(args)} or ${name()} throws a BeaconException unless its name is exactly sql with
 * arguments, which is passed through unchanged.
 */
package org.melvilia.core.param;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melvilia.core.exception.BeaconException;
import org.melvilia.core.param.seed.DataSeed;
import org.melvilia.core.param.seed.DateSeed;
import org.melvilia.core.param.seed.TimeSeed;

/**
 * 处理方法
 * </p>
 * Expands ${function(args)} placeholders. Every specific pattern is case-insensitive, so
 * ${UUID()} is also expanded.
 */
public class Method {

    private static final Logger LOGGER = LogManager.getLogger(Method.class);

    /**
     * Generic leftover pattern: the first alternative captures a name in group 1 and arguments in
     * group 2; the second, for empty parentheses, captures only group 3 and leaves group 1 null.
     */
    private static final String REGEX = "\\$\\{([^{}]+?)\\(([^{}]+?)\\)\\}|\\$\\{([^{}]+?)\\(\\)\\}";
    private static final String REGEX_UUID = "\\$\\{uuid\\(\\)\\}";
    /**
     * Both bounds must be plain unsigned digits without spaces; ${random(-1, 10)} is not expanded
     * here and is later rejected by the final check in work.
     */
    private static final String REGEX_RANDOM = "\\$\\{random\\((\\d+),(\\d+)\\)\\}";
    private static final String REGEX_RANDOM_EN = "\\$\\{randomEn\\((\\d+)\\)\\}|\\$\\{randomStr\\((\\d+)\\)\\}";
    private static final String REGEX_RANDOM_CN = "\\$\\{randomCn\\((\\d+)\\)\\}";
    private static final String REGEX_NOW = "\\$\\{now\\(([^{}]*)\\)\\}";
    /**
     * \d* permits empty parentheses, in which case group 1 is an empty string rather than null.
     */
    private static final String REGEX_TIMESTAMP = "\\$\\{timestamp\\((\\d*)\\)\\}";
    /**
     * The second argument must be exactly two digits and the first may hold anything except
     * braces.
     */
    private static final String REGEX_DATE_TIMESTAMP = "\\$\\{date2timestamp\\(([^{}]+?),(\\d{2})\\)\\}";
    /**
     * Three-argument form: a letter-only first argument, an optionally negative integer and a
     * two-digit number; the customizing form below adds a free-form leading argument.
     */
    private static final String REGEX_CONVERSION_TIMESTAMP =
            "\\$\\{conversion4timestamp\\(([a-z]+),(\\-?\\d+),(\\d{2})\\)\\}";
    private static final String REGEX_CONVERSION_CUSTOMIZE_TIMESTAMP =
            "\\$\\{conversion4timestamp\\(([^{}]+?),([a-z]+),(\\-?\\d+),(\\d{2})\\)\\}";
    private static final String REGEX_CONVERSION_TIME = "\\$\\{conversion4time\\(([a-z]+),(\\-?\\d+),([^{}]+?)\\)\\}";
    private static final String REGEX_CONVERSION_CUSTOMIZE_TIME =
            "\\$\\{conversion4time\\(([^{}]+?),([a-z]+),(\\-?\\d+),([^{}]+?)\\)\\}";

    /**
     * 处理uuid
     * </p>
     *
     * @param text 内容
     * @return String
     */
    public static String uuid(String text) {

        final Pattern pattern = Pattern.compile(REGEX_UUID, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);

        while (matcher.find()) {

            final String uuid = DataSeed.uuid();
            // replaceFirst resets the matcher and replaces the earliest match, which is the one
            // just found, so each occurrence gets its own DataSeed.uuid call.
            text = matcher.replaceFirst(uuid);

            LOGGER.debug("Run UUID , " + matcher.group(0) + " Replace " + uuid);
            // The matcher is rebuilt because it is still bound to the previous text; the loop ends
            // once no placeholder remains.
            matcher = pattern.matcher(text);
        }

        return text;
    }

    /**
     * 处理随机数
     * </p>
     *
     * @param text 内容
     * @return String
     */
    public static String random(String text) {

        final Pattern pattern = Pattern.compile(REGEX_RANDOM, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);

        while (matcher.find()) {

            // Long.valueOf throws NumberFormatException when a bound has more digits than a long
            // can hold; it is not caught here.
            final String random = String.valueOf(DataSeed.random(
                    Long.valueOf(matcher.group(1)), Long.valueOf(matcher.group(2))));
            text = matcher.replaceFirst(random);

            LOGGER.debug("Run Random , " + matcher.group(0) + " Replace " + random);
            matcher = pattern.matcher(text);
        }

        return text;
    }

    /**
     * 处理随机英文
     * </p>
     *
     * @param text 内容
     * @return String
     */
    public static String randomEn(String text) {

        final Pattern pattern = Pattern.compile(REGEX_RANDOM_EN, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);

        while (matcher.find()) {

            // randomStr 的长度在第二个分组
            final String length = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            final String randomEn = DataSeed.randomEn(Integer.valueOf(length));
            text = matcher.replaceFirst(randomEn);

            LOGGER.debug("Run RandomEn, " + matcher.group(0) + " Replace " + randomEn);
            matcher = pattern.matcher(text);
        }

        return text;
    }

    /**
     * 处理随机汉字
     * </p>
     *
     * @param text 内容
     * @return String
     */
    public static String randomCn(String text) {

        final Pattern pattern = Pattern.compile(REGEX_RANDOM_CN, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);

        while (matcher.find()) {

            // The length is parsed as an int; each occurrence gets its own DataSeed.randomCn call.
            final String randomCn = DataSeed.randomCn(Integer.valueOf(matcher.group(1)));
            text = matcher.replaceFirst(randomCn);

            LOGGER.debug("Run RandomCn, " + matcher.group(0) + " Replace " + randomCn);
            matcher = pattern.matcher(text);
        }

        return text;
    }

    /**
     * 处理时间
     * </p>
     *
     * @param text 内容
     * @return String
     */
    public static String now(String text) {

        final Pattern pattern = Pattern.compile(REGEX_NOW, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);

        while (matcher.find()) {

            // The argument text between the parentheses, possibly empty, is handed to DateSeed.now
            // unchanged.
            final String now = DateSeed.now(matcher.group(1));
            text = matcher.replaceFirst(now);

            LOGGER.debug("Run Now, " + matcher.group(0) + " Replace " + now);
            matcher = pattern.matcher(text);
        }

        return text;
    }

    /**
     * 处理时间戳
     * </p>
     *
     * @param text 内容
     * @return String
     */
    public static String timestamp(String text) {

        final Pattern pattern = Pattern.compile(REGEX_TIMESTAMP, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);

        while (matcher.find()) {

            // Example: ${timestamp()} yields an empty group and passes 13 to TimeSeed.timestamp,
            // while ${timestamp(10)} passes 10.
            final long timestamp = TimeSeed.timestamp(
                    !matcher.group(1).equals("") && matcher.group(1) != null
                            ? Integer.valueOf(matcher.group(1)) : 13);
            text = matcher.replaceFirst(String.valueOf(timestamp));

            LOGGER.debug("Run Timestamp, " + matcher.group(0) + " Replace " + timestamp);
            matcher = pattern.matcher(text);
        }

        return text;
    }

    /**
     * 处理日期时间戳
     * </p>
     *
     * @param text 内容
     * @return String
     */
    public static String dateToTimestamp(String text) {

        final Pattern pattern = Pattern.compile(REGEX_DATE_TIMESTAMP, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);

        while (matcher.find()) {

            // Group 1 is parsed with the fixed pattern yyyy-MM-dd HH:mm:ss and the two-digit group
            // 2 is passed as an int, e.g. "13" becomes 13.
            final String date2Timestamp = String.valueOf(TimeSeed.timestamp(matcher.group(1), "yyyy-MM-dd HH:mm:ss",
                    Integer.valueOf(matcher.group(2))));
            text = matcher.replaceFirst(date2Timestamp);

            LOGGER.debug("Run Date2Timestamp, " + matcher.group(0) + " Replace " + date2Timestamp);
            matcher = pattern.matcher(text);
        }

        return text;
    }

    /**
     * 处理日期(当前时间)
     * </p>
     *
     * @param text 内容
     * @return String
     */
    public static String conversionForTime(String text) {

        final Pattern pattern = Pattern.compile(REGEX_CONVERSION_TIME, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);

        while (matcher.find()) {

            // Arguments go to DateSeed.conversionTime in capture order: the letter argument, the
            // signed offset as an int, and the remaining text.
            final String conversion4Time = DateSeed.conversionTime(matcher.group(1),
                    Integer.valueOf(matcher.group(2)), matcher.group(3));
            text = matcher.replaceFirst(conversion4Time);

            LOGGER.debug("Run Conversion4Time, " + matcher.group(0) + " Replace " + conversion4Time);
            matcher = pattern.matcher(text);
        }

        return text;
    }

    /**
     * 处理日期(指定时间)
     * </p>
     *
     * @param text 内容
     * @return String
     */
    public static String conversionForCustomizeTime(String text) {

        final Pattern pattern = Pattern.compile(REGEX_CONVERSION_CUSTOMIZE_TIME, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);

        while (matcher.find()) {

            try {
                // The four-argument overload receives the free-form leading value first; a
                // ParseException from it stops expansion of the whole text.
                final String conversion4Time = DateSeed.conversionTime(matcher.group(1), matcher.group(2),
                        Integer.valueOf(matcher.group(3)), matcher.group(4));
                text = matcher.replaceFirst(conversion4Time);

                LOGGER.debug("Run Conversion4CustomizeTime, " + matcher.group(0) + " Replace " + conversion4Time);
            } catch (ParseException e) {
                e.printStackTrace();
                // The ParseException is logged with the placeholder text; the BeaconException
                // thrown carries only that text and 日期格式错误.
                LOGGER.error(matcher.group(0), e);
                throw new BeaconException(matcher.group(0) + ", 日期格式错误");
            }
            // Reached only after a successful replacement, so the loop rescans the updated text.
            matcher = pattern.matcher(text);
        }

        return text;
    }

    /**
     * 处理日期时间戳(当前时间)
     * </p>
     *
     * @param text 内容
     * @return String
     */
    public static String conversionForTimestamp(String text) {

        final Pattern pattern = Pattern.compile(REGEX_CONVERSION_TIMESTAMP, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);

        while (matcher.find()) {

            // Both numeric groups are parsed with Integer.valueOf, and the offset may be negative,
            // e.g. "-3" becomes -3.
            final String conversion4Timestamp = TimeSeed.conversionTimestamp(matcher.group(1),
                    Integer.valueOf(matcher.group(2)), Integer.valueOf(matcher.group(3)));
            text = matcher.replaceFirst(conversion4Timestamp);

            LOGGER.debug("Run Conversion4Timestamp, " + matcher.group(0) + " Replace " + conversion4Timestamp);
            matcher = pattern.matcher(text);
        }

        return text;
    }

    /**
     * 日期时间戳(指定时间)
     * </p>
     *
     * @param text 内容
     * @return String
     */
    public static String conversionForCustomizeTimestamp(String text) {

        final Pattern pattern = Pattern.compile(REGEX_CONVERSION_CUSTOMIZE_TIMESTAMP, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);

        while (matcher.find()) {

            try {
                // Same argument order as the time variant, with the two-digit final group parsed
                // as an int.
                final String conversion4Timestamp = TimeSeed.conversionTimestamp(matcher.group(1),
                        matcher.group(2), Integer.valueOf(matcher.group(3)),
                        Integer.valueOf(matcher.group(4)));
                text = matcher.replaceFirst(conversion4Timestamp);

                LOGGER.debug("Run Conversion4CustomizeTimestamp, " + matcher.group(0) + " Replace " + conversion4Timestamp);
            } catch (ParseException e) {
                e.printStackTrace();
                LOGGER.error(matcher.group(0), e);
                throw new BeaconException(matcher.group(0) + ", 日期格式错误");
            }
            matcher = pattern.matcher(text);
        }

        return text;
    }

    /**
     * 处理方法
     *
     * @param text 内容
     * @return String
     */
    public static String work(final String text) {

        String str = text;

        // uuid function
        str = uuid(str);
        // random function
        str = random(str);
        // randomCn function
        str = randomCn(str);
        // randomEn function|randomStr function
        str = randomEn(str);
        // now function
        str = now(str);
        // timestamp function
        str = timestamp(str);
        // date2Timestamp function
        str = dateToTimestamp(str);
        // conversionForTimestamp function
        str = conversionForTimestamp(str);
        // conversionForCustomizeTimestamp function
        str = conversionForCustomizeTimestamp(str);
        // conversionForTime function
        str = conversionForTime(str);
        // conversionForCustomizeTime function
        str = conversionForCustomizeTime(str);

        // Compiled without CASE_INSENSITIVE, so only lowercase sql survives; ${SQL(x)} is
        // rejected.
        final Pattern pattern = Pattern.compile(REGEX);
        final Matcher matcher = pattern.matcher(str);

        // Every leftover match is examined.
        while (matcher.find()) {
            // 无参方法匹配时第一个分组为空
            if (!"sql".equals(matcher.group(1))) {
                // The first non-sql leftover throws, so at most one name is reported; e.g.
                // "${uuid()}-${foo(1)}" expands the uuid and then fails with "${foo(1)} 方法不存在".
                methodNotExistsException(matcher.group(0));
            }
        }
        // The returned text still contains any ${sql(...)} placeholders verbatim.
        return str;
    }

    /**
     * 方法异常处理
     * </p>
     *
     * @param name 方法
     */
    private static void methodNotExistsException(final String name) {
        throw new BeaconException(name + " 方法不存在");
    }
}
