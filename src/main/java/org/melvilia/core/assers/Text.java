/*
 * Evaluates an assertion against an actual status code or response body and packs the verdict into
 * a map with a "pass" Boolean and a readable "msg". Both public methods read "value" and "rule"
 * from the expectation JSON, hand the comparison to Tools.contrastData, then have assertMsg phrase
 * the outcome. They differ only in the type code they pass to assertMsg. Any exception on the way
 * yields pass false with the exception text instead of propagating.
 */
package org.melvilia.core.assers;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.melvilia.core.util.Tools;

/**
 * 断言文本
 * </p>
 *
 */
public class Text {

    /**
     * 断言状态码
     * </p>
     *
     * @param av 实际值
     * @param json 期望结果
     * @return Map<String, Object>
     */
    public static Map<String, Object> statusCode(final String av, final JSONObject json) {

        final Map<String, Object> msg = new HashMap<>(16);

        try {

            final String ev = json.getString("value");
            final String rule = json.getString("rule");
            final Boolean result = Tools.contrastData(ev, rule, av);

            // pass is stored before the message is built; if assertMsg then throws, for example
            // because a null result cannot be unboxed in its ternaries, the catch below overwrites
            // it with false.
            msg.put("pass", result);
            msg.put("msg", assertMsg(ev, rule, av, result, 1));

        } catch (final Exception e) {
            e.printStackTrace();
            msg.put("pass", false);
            // Any Exception from reading the JSON, comparing or phrasing ends here, so callers get
            // a map such as 断言错误 'message' rather than a thrown Exception.
            msg.put("msg", String.format("断言错误 '%s'", e.getMessage()));
        }

        return msg;
    }

    /**
     * 断言返回内容
     * </p>
     *
     * @param av 实际值
     * @param json 期望结果
     * @return Map<String, Object>
     */
    public static Map<String, Object> bodyContent(final String av, final JSONObject json) {

        final Map<String, Object> msg = new HashMap<>(16);

        try {

            final String ev = json.getString("value");
            final String rule = json.getString("rule");
            final Boolean result = Tools.contrastData(ev, rule, av);

            msg.put("pass", result);
            // Type 2 selects the Body wording, but only the equals and not-equal cases look at it.
            msg.put("msg", assertMsg(ev, rule, av, result, 2));

        } catch (final Exception e) {
            e.printStackTrace();
            msg.put("pass", false);
            msg.put("msg", String.format("断言错误 '%s'", e.getMessage()));
        }

        return msg;
    }

    /**
     * 获取断言信息
     * </p>
     *
     * @param ev   期望结果
     * @param rule 规则
     * @param av   实际值
     * @param result 测试结果
     * @param type 类型(1.状态 2.返回内容)
     * @return String
     */
    private static String assertMsg(final String ev, final String rule, final String av,
                                    final Boolean result, final int type) {

        // An unrecognised rule, or equals/not-equal with a type other than 1 or 2, leaves this
        // empty string as the message.
        String message = "";

        // 断言规则
        // 参照 Tools.contrastData
        switch (rule) {
            case "equals":
                if (type == 1) {
                    // Example: av "200", ev "200", result true gives Http Status Code '200' <等于>
                    // '200'.
                    message = result ? "Http Status Code '" + av + "' <等于> '" + ev + "'" :
                            "Http Status Code '" + av + "' <不等于> '" + ev + "'";
                } else if (type == 2) {
                    message = result ? "Body内容'" + av + "' <等于> '" + ev + "'" :
                            "Body内容'" + av + "' <不等于> '" + ev + "'";
                }
                break;

            // A true result here means the values differ, so the wording is inverted relative to
            // equals; e.g. av "404", ev "200", result true gives Http Status Code '404' <不等于>
            // '200'.
            case "not-equal":
                if (type == 1) {
                    message = result ? "Http Status Code '" + av + "' <不等于> '" + ev + "'" :
                            "Http Status Code '" + av + "' <等于> '" + ev + "'";
                } else if (type == 2) {
                    message = result ? "Body内容'" + av + "' <不等于> '" + ev + "'" :
                            "Body内容'" + av + "' <等于> '" + ev + "'";
                }
                break;
            case "less":
                message = result ? "Http Status Code '" + av + "' <小于> '" + ev + "'" :
                        "Http Status Code '" + av + "' <不小于> '" + ev + "'";
                break;

            case "less-or-equal":
                message = result ? "Http Status Code '" + av + "' <小于等于> '" + ev + "'" :
                        "Http Status Code '" + av + "' <不小于等于> '" + ev + "'";
                break;

            case "greater":
                message = result ? "Http Status Code '" + av + "' <大于> '" + ev + "'" :
                        "Http Status Code '" + av + "' <不大于> '" + ev + "'";
                break;

            case "greater-or-equal":
                message = result ? "Http Status Code '" + av + "' <大于等于> '" + ev + "'" :
                        "Http Status Code '" + av + "' <不大于等于> '" + ev + "'";
                break;

            case "exits":
                // Existence messages mention neither av nor ev, only the verdict.
                message = result ? "Body内容存在" : "Body内容不存在";
                break;

            case "not-exit":
                message = result ? "Body内容不存在" : "Body内容存在";
                break;

            case "contains":
                message = result ? "Body内容 <包含> '" + ev + "'" : "Body内容 <不包含> '" + ev + "'";
                break;

            case "not-contain":
                message = result ? "Body内容 <不包含> '" + ev + "'" : "Body内容 <包含> '" + ev + "'";
                break;

            case "matches":
                message = result ? "Body内容 <匹配到> '" + ev + "'" : "Body内容 <未匹配到> '" + ev + "'";
                break;

            default:
                break;
        }

        return message;
    }
}
