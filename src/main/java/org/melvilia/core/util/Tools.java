/*
 * Classifies text as JSON, HTML, XML or a plain string, and evaluates one assertion rule between
 * an expected and an actual string. getType tries JSON first, then an HTML prefix, then a full XML
 * parse for anything that starts with '<'. contrastData dispatches on the rule name. Numeric rules
 * parse both sides as BigDecimal, length rules count a JSON array's elements, and any runtime
 * failure turns into false rather than an exception.
 */
package org.melvilia.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.io.SAXReader;

/**
 * 工具类: 文本类型判断与断言规则比较
 * </p>
 */
public class Tools {

    private static final Logger LOGGER = LogManager.getLogger(Tools.class);

    /**
     * Anchored at the start and case-insensitive, so '<!doctype HTML>' matches; DOCTYPE must be
     * followed by at least one whitespace character.
     */
    private static final Pattern HTML_HEAD = Pattern.compile("^(<!DOCTYPE\\s+html|<html)", Pattern.CASE_INSENSITIVE);

    /**
     * 判断是否为JSON对象或数组
     *
     * @param text 内容
     * @return boolean
     */
    public static boolean isJson(final String text) {
        if (text == null) {
            return false;
        }
        try {
            // Any parse error returns false; a scalar such as 123 parses but is neither an object
            // nor an array, so it does not count as JSON.
            final Object obj = JSON.parse(text);
            return obj instanceof JSONObject || obj instanceof JSONArray;
        } catch (final Exception e) {
            return false;
        }
    }

    /**
     * 判断文本类型
     *
     * @param text 内容
     * @return JSON | HTML | XML | STRING
     */
    public static String getType(final String text) {
        if (isJson(text)) {
            return "JSON";
        }
        // isJson has already returned false for null, so null becomes the empty string here and
        // ends as 'STRING'.
        final String str = text == null ? "" : text.trim();
        if (HTML_HEAD.matcher(str).find()) {
            return "HTML";
        }
        // For example, '<r><id>5</id></r>' parses and gives XML, while '<p>hi<br>' fails on the
        // unclosed tag and gives HTML.
        if (str.startsWith("<")) {
            // 标记文本: 格式良好为XML, 否则按HTML处理
            try {
                final SAXReader reader = new SAXReader();
                // External general and parameter entities and external DTD loading are switched
                // off, so the well-formedness check reads only the given text.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                // The parsed document is discarded; only whether reading succeeds matters.
                reader.read(new StringReader(str));
                return "XML";
            } catch (final Exception e) {
                LOGGER.debug("非XML格式, 按HTML处理: " + e.getMessage());
                return "HTML";
            }
        }
        return "STRING";
    }

    /**
     * 按规则比较期望值与实际值
     *
     * @param ev   期望值
     * @param rule 规则
     * @param av   实际值
     * @return Boolean
     */
    public static Boolean contrastData(final String ev, final String rule, final String av) {
        // A null rule fails, and an unknown rule name falls to the default case, which also fails.
        if (rule == null) {
            return false;
        }
        try {
            switch (rule) {
                case "equals":
                    // A plain string comparison, so '1.0' and '1' differ here although the numeric
                    // rules treat them as equal through BigDecimal.compareTo.
                    return Objects.equals(ev, av);
                case "not-equal":
                    return !Objects.equals(ev, av);
                case "less":
                    // The actual value is compared against the expected one. For 'less' with ev
                    // '400' and av '404', 404 compared with 400 is positive, so the result is
                    // false.
                    return number(av).compareTo(number(ev)) < 0;
                case "less-or-equal":
                    return number(av).compareTo(number(ev)) <= 0;
                case "greater":
                    return number(av).compareTo(number(ev)) > 0;
                case "greater-or-equal":
                    return number(av).compareTo(number(ev)) >= 0;
                case "exits":
                    // 'exits' and 'not-exit' ignore ev and treat the literal text 'null' the same
                    // as a null actual value.
                    return av != null && !"null".equals(av);
                case "not-exit":
                    return av == null || "null".equals(av);
                case "contains":
                    // A substring test: a null on either side fails 'contains' and passes
                    // 'not-contain'.
                    return av != null && ev != null && av.contains(ev);
                case "not-contain":
                    return av == null || ev == null || !av.contains(ev);
                case "matches":
                    // ev is compiled afresh on every call, and find() passes on a match anywhere
                    // in av; an invalid pattern throws and is caught below.
                    return av != null && ev != null && Pattern.compile(ev).matcher(av).find();
                case "length-equals":
                    // av is parsed as a JSON array and its element count is compared with ev;
                    // '[1,2,3]' with ev '3' passes.
                    return length(av).compareTo(number(ev)) == 0;
                case "length-less-or-equal":
                    return length(av).compareTo(number(ev)) <= 0;
                case "length-greater-or-equal":
                    return length(av).compareTo(number(ev)) >= 0;
                default:
                    return false;
            }
        } catch (final RuntimeException e) {
            // 非数字、非JSON数组或非法正则均判定为不通过
            LOGGER.debug(String.format("比较失败 ev='%s' rule='%s' av='%s': %s", ev, rule, av, e.getMessage()));
            return false;
        }
    }

    /**
     * Trims first, so ' 42 ' parses; null or non-numeric text throws a RuntimeException, which
     * contrastData turns into false.
     */
    private static BigDecimal number(final String value) {
        return new BigDecimal(value.trim());
    }

    private static BigDecimal length(final String value) {
        // Counts only top-level elements: '[[1,2],3]' has length 2.
        return BigDecimal.valueOf(JSON.parseArray(value).size());
    }
}
