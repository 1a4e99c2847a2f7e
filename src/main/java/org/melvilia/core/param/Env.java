/*
 * Replaces ${name} placeholders in a text with values from a list of name/value maps and throws if
 * any such placeholder is left afterwards.
 */
package org.melvilia.core.param;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melvilia.core.exception.BeaconException;
import org.springframework.stereotype.Component;

/**
 * 处理环境变量
 * </p>
 */
@Component
public class Env {

    private static final Logger LOGGER = LogManager.getLogger(Env.class);

    /**
     * Only word characters are allowed between the braces, so function placeholders such as
     * ${now()} never match here.
     */
    private static final String REGEX = "\\$\\{(\\w+?)\\}";

    /**
     * 处理环境变量
     *
     * @param text 内容
     * @param envs 变量
     * @return String
     */
    public static String work(final String text, final List<Map<String, Object>> envs) {

        String str = text;
        final Pattern pattern = Pattern.compile(REGEX);
        // The matcher scans the original text while str is rebuilt, so each placeholder found
        // there is looked up and String.replace substitutes all of its occurrences at once.
        final Matcher matcher = pattern.matcher(str);

        while (matcher.find()) {

            for (final Map<String, Object> env : envs) {
                // envs 替换  str值 将${}中name替换为value值
                if (env.get("name").equals(matcher.group(1))) {
                    str = str.replace("${" + matcher.group(1) + "}", String.valueOf(env.get("value")));
                    LOGGER.debug(matcher.group(0) + " 替换为 '" + String.valueOf(env.get("value")) + "'");
                }
            }
        }

        // Example: "id=${userId}&t=${token}" with only userId=42 becomes "id=42&t=${token}", and
        // this check throws "${token} 不存在".
        envException(str);
        return str;

    }

    /**
     * 环境变量异常处理
     * </p>
     *
     * @param text 内容
     */
    private static void envException(final String text) {

        final Pattern pattern = Pattern.compile(REGEX);
        final Matcher matcher = pattern.matcher(text);

        if (matcher.find()) {
            throw new BeaconException(matcher.group(0) + " 不存在");
        }
    }
}
