/*
 * Asserts values inside a JSON response header or body. header and body build one or more JsonPath
 * expressions and call compare for each. compare reads both the matched locations and the matched
 * values from the returned JSON with Jayway JsonPath. It pairs them by position with expected
 * values, which are split on "|" or taken from the data rows of an expected query object. Each
 * pair is judged by Tools.contrastData and described by assertMsg; pass flags are combined with
 * AND and messages joined with newlines. A missing path is judged by the existence rules, and
 * mergeResults prefixes the message of a query-object expectation with its SQL and data.
 */
package org.melvilia.core.assers;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.JsonPathException;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.PathNotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melvilia.core.util.Tools;

/**
 * JSON串断言
 */
public class Json {

    private static final Logger LOGGER = LogManager.getLogger(Json.class);

    // SQL与规则语句的变量标签
    private static final String SQL_CONTENT = "content";
    /**
     * These are the same query-object keys that Db uses to recognise an expected SQL result.
     */
    private static final String SQL_TYPE = "type";
    private static final String SQL_DATA = "data";

    /**
     * 响应头
     * @param rv 响应头返回对象
     * @param eh 响应头期望对象
     * @return  响应头断言
     */
    public static Map<String, Object> header(String rv, JSONObject eh) {
        // A header key is a bare name made into a root JsonPath, so "Content-Type" becomes
        // "$.Content-Type". A null or empty response is replaced with "{}" so that there is always
        // an object to read.
        return compare(String.format("$.%s", eh.getString("key")),
                eh.getString("value"),
                eh.getString("rule"),
                rv != null && !rv.isEmpty() ? rv : "{}");
    }

    /**
     * 响应体
     * @param rv    响应体返回对象
     * @param ec    响应体期望对象
     * @return  响应体断言
     */
    public static Map<String, Object> body(String rv, JSONObject ec) {
        // 返回结果
        Map<String, Object> results = new HashMap<>(16);
        // 单一key-value和多个key-value
        List<Map<String, Object>> multiResults = new ArrayList<>();
        // key切分
        String[] paths = ec.getString("key").split(",", -1);
        // value切分
        List<String> list = getValue(ec.getString("value"));

        // A single path passes key and value through unchanged; compare then splits the value
        // itself.
        if (paths.length == 1) {
            results = compare(ec.getString("key"),
                    ec.getString("value"),
                    ec.getString("rule"),
                    rv != null && !rv.isEmpty() ? rv : "{}");
        }

        if (paths.length > 1) {
            // JsonPath数量与预期结果数量相等
            if (paths.length == list.size()) {
                String msg = "";
                String msgTmp;                  // 断言描述
                boolean pass = true;            // 断言结果
                boolean passTmp;                // 断言结果
                // 多个key-value进行断言
                for (int i = 0; i < paths.length; i++) {
                    multiResults.add(compare(paths[i],
                            list.get(i),
                            ec.getString("rule"),
                            rv != null && !rv.isEmpty() ? rv : "{}"));
                }
                // 合并结果
                for (int i = 0; i < multiResults.size(); i++) {
                    // Every compare call writes both pass and msg, so these casts always find
                    // values.
                    passTmp = (Boolean) multiResults.get(i).get("pass");
                    msgTmp = (String) multiResults.get(i).get("msg");
                    pass &= passTmp;
                    msg = i == multiResults.size() - 1 ? msg + msgTmp : msg + msgTmp + "\n";
                }
                results.put("pass", pass);
                results.put("msg", msg);
            } else {
                results.put("pass", false);
                results.put("msg", "JsonPath数量与预期结果数量不相等");
            }
        }
        return results;
    }

    /**
     * 断言处理
     * @param path              验证路径
     * @param expectedValue     预期值
     * @param rule              规则语句
     * @param returnValue       返回值
     * @return  结果数组
     */
    private static Map<String, Object> compare(String path, String expectedValue, String rule,
                                               String returnValue) {
        Map<String, Object> result = new HashMap<>(16);
        // A null or empty path fails at once, before any parsing.
        if (path != null && !path.isEmpty()) {
            try {
                // 预期值
                List<String> evs  = getValue(expectedValue);
                // JsonPath
                List<String> rks = getJsonPath(returnValue, path);
                // JSON数据
                List<String> rvs = getJsonValue(returnValue, path);
                // No match is handled like a missing path, through the existence rules.
                if (rvs.size() > 0) {
                    LOGGER.debug("values: " + rvs);
                    compare(result, path, rule, evs, rks, rvs);
                } else {
                    compare(result, path, rule);
                }
            } catch (PathNotFoundException e) {
                e.printStackTrace();
                compare(result, path, rule);
            } catch (JsonPathException e) {
                e.printStackTrace();
                result.put("pass", false);
                result.put("msg", String.format("%s 格式错误", path));
            } catch (Exception e) {
                e.printStackTrace();
                result.put("pass", false);
                result.put("msg", String.format("断言错误 '%s'", e.getMessage()));
            }
            // 合并返回结果
            mergeResults(result, expectedValue);
        } else {
            result.put("pass", false);
            result.put("msg", "Path不能为空。");
        }
        LOGGER.debug("JSON 断言结果: " + JSON.toJSONString(result));
        return result;
    }

    /**
     * 断言处理
     * @param result            断言结果
     * @param path              验证路径
     * @param rule              规则语句
     * @param evs               预期值
     * @param rks               路径值
     * @param rvs               返回值
     */
    private static void compare(Map<String, Object> result, String path, String rule,
                                List<String> evs, List<String> rks, List<String> rvs) {
        // The counts must match. For example, $.items[*].id matching three values needs an
        // expected value of "1|2|3"; otherwise the check fails and prints both lists.
        if (evs.size() == rvs.size()) {
            // 重新解析为有序的JSON数组
            JSONArray rvArray = JSONArray.parseObject(JSON.toJSONString(rvs), JSONArray.class, Feature.OrderedField);
            // 初始化参数
            String ev;
            String rv;
            boolean pass = true;       // 断言结果
            boolean is;
            String msg = "";           // 信息提示
            String aMsg;               // 断言描述
            for (int i = 0; i < evs.size(); i++) {
                // 解析预期值
                ev = String.join(",", getValue(String.valueOf(evs.get(i))));
                LOGGER.debug("value: " + rvArray.get(i));

                rv  = String.valueOf(rvArray.get(i));
                is = Tools.contrastData(ev, rule, rv);
                // key作为字段信息
                aMsg = assertMsg(String.valueOf(rks.get(i)), ev, rule, rv, is);
                pass &= is;
                msg = i == evs.size() - 1 ? msg + aMsg : msg + aMsg + "\n";
            }
            result.put("pass", pass);
            result.put("msg", msg);
        } else {
            result.put("pass", false);
            result.put("msg", String.format("['%s']='%s' <不等于> '%s'", path, rvs.toString(), evs.toString()));
        }
    }

    /**
     * 断言处理
     * @param result     断言结果
     * @param path       验证路径
     * @param rule       规则语句
     */
    private static void compare(Map<String, Object> result, String path, String rule) {
        // Only "exits" and "not-exit" can pass for a missing path: they judge an empty expectation
        // against the literal "null". Every other rule fails with "<path> 不存在".
        if (rule.equals("exits") || rule.equals("not-exit")) {
            boolean pass  = Tools.contrastData("", rule, "null");
            result.put("pass", pass);
            result.put("msg", assertMsg(path,"", rule, "null", pass));
        } else {
            result.put("pass", false);
            result.put("msg", String.format("%s 不存在", path));
        }
    }

    /**
     * 合并返回结果
     * @param result            断言结果
     * @param expectedValue     预期结果
     */
    private static void mergeResults(Map<String, Object> result, String expectedValue) {
        String content;
        String data;
        // 判断返回值类型
        if (Tools.isJson(expectedValue) && JSON.parse(expectedValue) instanceof JSONObject) {
            JSONObject jsonObject = JSON.parseObject(expectedValue, Feature.OrderedField);
            if (jsonObject.containsKey(SQL_CONTENT) && jsonObject.containsKey(SQL_TYPE) && jsonObject.containsKey(SQL_DATA)) {
                // SQL语句
                content = jsonObject.getString(SQL_CONTENT);
                data = String.join(",", getValue(expectedValue));
                result.put("msg", String.format("[SQL]['%s']=['%s']\n%s", content, data, result.get("msg")));
            }
        }
    }

    /**
     * 从JSON串中获取JsonPath路径
     * @param json JSON串
     * @param path 路径
     * @return 集合
     */
    private static List<String> getJsonPath(String json, String path) {
        // AS_PATH_LIST returns the locations of the matches instead of their values.
        // ALWAYS_RETURN_LIST makes even a definite path such as $.a return a list, so both reads
        // have comparable sizes.
        Configuration confPath = Configuration.defaultConfiguration().addOptions(Option.ALWAYS_RETURN_LIST,
                Option.AS_PATH_LIST);
        return JsonPath.using(confPath).parse(JSON.parse(json, Feature.OrderedField)).read(path);
    }

    /**
     * 从JSON串中获取JsonPath的返回值
     * @param json JSON串
     * @param path 路径
     * @return 集合
     */
    private static List<String> getJsonValue(String json, String path) {
        Configuration confValue = Configuration.defaultConfiguration().addOptions(Option.ALWAYS_RETURN_LIST);
        return JsonPath.using(confValue).parse(JSON.parse(json, Feature.OrderedField)).read(path);
    }

    /**
     * 判断预期结果分格式JSON字符串与字符串，返回不同的List
     * @param value JSON字符串|预期字符串
     * @return 集合
     */
    private static List<String> getValue(String value) {
        // 判断返回值类型
        if (Tools.isJson(value) && JSON.parse(value) instanceof JSONObject) {
            // Only JSON object text is checked for the query keys.
            return getValueOfJsonObject(value);
        } else {
            // Anything else, including JSON arrays and plain text, is split on "|".
            return getValueOfString(value);
        }
    }

    /**
     * JSONObject获取值
     * 1)判断SQL语句与常规JSON串
     * @param value 字符串
     * @return 集合
     */
    private static List<String> getValueOfJsonObject(String value) {
        JSONObject jsonObject = JSON.parseObject(value, Feature.OrderedField);
        if (jsonObject.containsKey(SQL_CONTENT) && jsonObject.containsKey(SQL_TYPE) && jsonObject.containsKey(SQL_DATA)) {
            // All three keys are required; any other object's whole JSON text is split on "|" like
            // a plain string.
            return getValueOfSql(jsonObject);
        } else {
            return getValueOfString(value);
        }
    }

    /**
     * 断言语句为字符串获取值
     * @param value 字符串
     * @return 集合
     */
    private static List<String> getValueOfString(String value) {
        // Limit -1 keeps empty fields, so "a||" gives ["a","",""] and an empty string gives [""].
        // Arrays.asList returns a fixed-size list.
        return Arrays.asList(value.split("\\|", -1));
    }

    /**
     * SQL语句获取值
     * @param jsonObject JSON对象
     * @return 集合
     */
    private static List<String> getValueOfSql(JSONObject jsonObject) {
        // Every column of every row is flattened into one list, in order. For example,
        // [{"id":1,"n":"a"},{"id":2,"n":"b"}] gives ["1","a","2","b"], so the values pair
        // one-to-one with JsonPath matches.
        JSONArray data = jsonObject.getJSONArray(SQL_DATA);
        List<String> list = new ArrayList<>();
        for (int j = 0; j < data.size(); j++) {
            for (Map.Entry<String, Object> entry : data.getJSONObject(j).entrySet()) {
                list.add(String.valueOf(entry.getValue()));
            }
        }
        return list;
    }

    /**
     * 断言结果描述
     * @param path    JsonPath（断言字段）
     * @param ev      期望值
     * @param rule    规则语句
     * @param rv      返回的value
     * @return 断言结果
     */
    private static String assertMsg(String path, String ev, String rule, String rv, Boolean is) {
        switch (rule) {
            case "equals":
                // Lines take the form path='rv' <relation> 'ev'; rules not listed here produce an
                // empty string.
                return is ? path + "='" + rv + "' <等于> '" + ev + "'" : path + "='" + rv + "' <不等于> '" + ev + "'";
            case "not-equal":
                return is ? path + "='" + rv + "' <不等于> '" + ev + "'" : path + "='" + rv + "' <等于> '" + ev + "'";
            case "less":
                return is ? path + "='" + rv + "' <小于> '" + ev + "'" : path + "='" + rv + "' <不小于> '" + ev + "'";
            case "less-or-equal":
                return is ? path + "='" + rv + "' <小于等于> '" + ev + "'" : path + "='" + rv + "' <不小于等于> '" + ev + "'";
            case "greater":
                return is ? path + "='" + rv + "' <大于> '" + ev + "'" : path + "='" + rv + "' <不大于> '" + ev + "'";
            case "greater-or-equal":
                return is ? path + "='" + rv + "' <大于等于> '" + ev + "'" : path + "='" + rv + "' <不大于等于> '" + ev + "'";
            case "exits":
                // The existence rules print only the path, with no values.
                return is ? path + " 存在" : path + " 不存在";
            case "not-exit":
                return is ? path + " 不存在" : path + " 存在";
            case "contains":
                return is ? path + "='" + rv + "' <包含> '" + ev + "'" : path + "='" + rv + "' <不包含> '" + ev + "'";
            case "not-contain":
                return is ? path + "='" + rv + "' <不包含> '" + ev + "'" : path + "='" + rv + "' <包含> '" + ev + "'";
            case "length-equals":
                // The length rules replace rv with its element count as a JSON array, so "[1,2,3]"
                // prints as [长度]='3'.
                rv = String.valueOf(JSON.parseArray(rv).size());
                return is ? path + "[长度]='" + rv + "' <等于> '" + ev + "'" : path + "[长度]='" + rv + "' <不等于> '" + ev + "'";
            case "length-less-or-equal":
                rv = String.valueOf(JSON.parseArray(rv).size());
                return is ? path + "[长度]='" + rv + "' <小于等于> '" + ev + "'" : path + "[长度]='" + rv + "' <不小于等于> '" + ev + "'";
            case "length-greater-or-equal":
                rv = String.valueOf(JSON.parseArray(rv).size());
                return is ? path + "[长度]='" + rv + "' <大于等于> '" + ev + "'" : path + "[长度]='" + rv + "' <不大于等于> '" + ev + "'";
            default:
                return "";
        }
    }
}
