/*
 * Checks a database query result against an expected value and returns a map holding a Boolean
 * "pass" and a text "msg". compare reads value, rule and key from a request body and picks one of
 * two paths. If the expected value is a JSON object carrying content, type and data, compareDb
 * matches it row by row against the returned query object. Otherwise compareString matches a
 * string delimited by "/" and "|" against it. Each cell or row check is decided by
 * Tools.contrastData under the rule, and assertMsg turns each outcome into a readable line; these
 * lines are joined with newlines into msg.
 */
package org.melvilia.core.assers;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvilia.core.util.Tools;

/**
 * 数据库断言
 */
public class Db {

    // SQL与规则语句的变量标签
    private static final String SQL_CONTENT = "content";
    /**
     * Keys of a query object: content holds the SQL text, and type 0 marks a result set whose data
     * is an array of row objects. For any other type, data is read as a single value.
     */
    private static final String SQL_TYPE = "type";
    private static final String SQL_DATA = "data";

    /**
     * 返回处理
     * @param param JSON请求体
     * @return  处理结果
     */
    public static Map<String, Object> compare(JSONObject param) {
        // 初始化参数
        String expectedValue = param.getString("value");
        String rule = param.getString("rule");
        // The "key" field carries the actual returned query object as JSON text, not a field name.
        String returnValue = param.getString("key");
        return compare(expectedValue, rule, returnValue);
    }

    /**
     * 返回处理
     * @param expectedValue 预期结果(预查询的期望返回)
     * @param returnValue   返回结果(实际查询的返回)
     * @param rule          规则语句
     * @return  处理结果
     */
    public static Map<String, Object> compare(String expectedValue, String rule, String returnValue) {
        // Exactly one of compareDb, compareString or isEmpty fills this map, and every branch they
        // take writes both pass and msg.
        Map<String, Object> result = new HashMap<>(16);
        // 判断返回值类型
        if (Tools.isJson(expectedValue) && JSON.parse(expectedValue) instanceof JSONObject) {
            JSONObject jsonObject = JSON.parseObject(expectedValue, Feature.OrderedField);
            // Only an object with all three keys counts as an expected query; an ordinary JSON
            // object is compared as plain expected text.
            if (jsonObject.containsKey(SQL_CONTENT) && jsonObject.containsKey(SQL_TYPE) && jsonObject.containsKey(SQL_DATA)) {
                compareDb(result, expectedValue, rule, returnValue);
            } else {
                compareString(result, expectedValue, rule, returnValue);
            }
        } else {
            compareString(result, expectedValue, rule, returnValue);
        }

        return result;
    }

    /**
     * 字符串断言
     * @param result        断言结果
     * @param expectedValue 预期返回结果字符串
     * @param rule          规则语句
     * @param returnValue   实际返回结果SQL
     */
    private static void compareString(Map<String, Object> result, String expectedValue, String rule, String returnValue) {
        // The returned side must always be a query object with content, type and data; only the
        // expected side is plain text here.
        JSONObject sqlResult = JSON.parseObject(returnValue, Feature.OrderedField);
        // 获取SQL语句
        String sqlContent = sqlResult.getString(SQL_CONTENT);

        // 判断SQL语句返回类型
        if (sqlResult.getIntValue(SQL_TYPE) == 0) {
            // The empty-versus-empty case applies only when both sides are empty. An empty result
            // set with a non-empty expectation falls through: splitting a non-empty string yields
            // at least one row, so the row counts differ and the whole-set comparison at 143 runs.
            if (sqlResult.getJSONArray(SQL_DATA).size() == 0 && expectedValue.isEmpty()) {
                isEmpty(result, rule, sqlContent);
            } else {
                // 数组位置下标
                int i;
                int j = 0;
                // 判定断言结果
                Boolean pass1 = true;
                boolean pr;             // 每个元素结果
                int rrLen, erLen;       // 上下集合长度
                int rcLen, ecLen;       // 上下元素长度
                // 断言失败信息
                String mr = "";         // 每一项断言结果描述
                String mo = "";         // 每个元素断言结果描述
                String msg1 = "";
                // 上下文元素
                JSONObject rCol;
                String[] eCol;
                String rv, ev;
                // 取出返回的JSON数组
                JSONArray rRow = sqlResult.getJSONArray(SQL_DATA);
                // 按分隔符“/”拆分为字符串数组
                String[] eRow = expectedValue.split("/", -1);

                // 判断行值
                rrLen = rRow.size();
                erLen = eRow.length;
                // 判断行列数相等
                if (rrLen == erLen) {
                    // 循环遍历
                    for (i = 0; i < rrLen; i++) {
                        // Each element of data is read as a JSON object whose entries are the
                        // row's columns.
                        rCol = rRow.getJSONObject(i);
                        // 判断上下文列数
                        eCol = eRow[i].split("\\|", -1);
                        rcLen = rCol.size();
                        ecLen = eCol.length;

                        pr = true;
                        mr = "";
                        // With equal column counts, columns are paired by position: the j-th entry
                        // of the ordered row object is matched with the j-th expected field. This
                        // is why OrderedField parsing keeps the SQL column order. For example, row
                        // {"id":1,"name":"Tom"} against "1|Tom" compares "1" with "1", then "Tom"
                        // with "Tom".
                        if (rcLen == ecLen) {
                            j = 0;
                            for (Map.Entry<String, Object> entry : rCol.entrySet()) {
                                rv = String.valueOf(entry.getValue());
                                ev = eCol[j];
                                Boolean po = Tools.contrastData(ev, rule, rv);
                                // 行列索引+1=>业务逻辑索引
                                String rvc = String.format("[%d][%d]['%s']='%s'", i + 1, j + 1, entry.getKey(), rv);
                                mo = assertMsg(ev, rule, rvc, po);
                                pr &= po;
                                // j is tested before the post-increment, so a newline follows
                                // every cell except the last one (j == rcLen - 1).
                                mr = j++ == rcLen - 1 ? mr + mo : mr + mo + "\n";
                            }
                        } else {
                            // 把实际和预期结果由集合转字符串
                            String rvs = String.join(",", jsonObjectValueToList(rCol));
                            String evs = eRow[i].replaceAll("\\|", ",");
                            pr = Tools.contrastData(evs, rule, rvs);
                            mr = assertMsg(evs, rule, String.format("[%d]['行']='%s'", i + 1, rvs), pr);
                        }
                        // 多行结果
                        pass1 &= pr;
                        msg1 = i == rrLen - 1 ? msg1 + mr : msg1 + mr + "\n";
                    }
                    result.put("pass", pass1);
                    result.put("msg", String.format("[SQL]['%s']返回值:\n%s", sqlContent, msg1));
                } else {
                    // 把实际和预期结果由集合转字符串
                    String rvs = String.join(",", jsonArrayValueToList(rRow));
                    String evs = String.join(",", stringArrayToList(eRow));
                    Boolean pass;
                    pass = Tools.contrastData(evs, rule, rvs);
                    String msg = assertMsg(evs, rule, String.format("'%s'", rvs), pass);
                    result.put("pass", pass);
                    result.put("msg", String.format("[SQL]['%s']返回值:\n%s", sqlContent, msg));
                }
            }
        } else {
            // For a non-result-set type, data is read as one string and compared with the whole
            // expected value.
            String rv = sqlResult.getString(SQL_DATA);
            Boolean pass1 = Tools.contrastData(expectedValue, rule, rv);
            String msg2 = assertMsg(expectedValue, rule, String.format("'%s'", rv), pass1);
            result.put("pass", pass1);
            result.put("msg", String.format("[SQL]['%s']返回值:\n%s", sqlContent, msg2));
        }
    }

    /**
     * SQL语句断言
     * @param result        断言结果
     * @param expectedValue 预期返回内容
     * @param rule          规则语句
     * @param returnValue   实际返回内容
     */
    private static void compareDb(Map<String, Object> result, String expectedValue, String rule, String returnValue) {
        // 解析JSON字符串
        JSONObject evObject = JSON.parseObject(expectedValue, Feature.OrderedField);
        JSONObject rvObject = JSON.parseObject(returnValue, Feature.OrderedField);

        // SQL语句
        String evContent = evObject.getString(SQL_CONTENT);
        String rvContent = rvObject.getString(SQL_CONTENT);
        // SQL语句返回类型
        int evType = evObject.getIntValue(SQL_TYPE);
        int rvType = rvObject.getIntValue(SQL_TYPE);
        // SQL语句返回内容, 仅查询结果时读取
        JSONArray evData;
        JSONArray rvData;
        // 数据个数
        int evLen;
        int rvLen;
        // 数组位置下标
        int i;
        // 判定断言结果
        boolean pass = true;
        boolean pr;
        // 断言失败信息
        String mr = "";         // 每一项断言结果描述
        String mo;              // 每个元素断言结果描述
        String msg = "";
        // 断言期望值
        JSONObject eElements;    // 预期元素
        JSONObject rElements;    // 返回元素

        // 判断SQL语句返回类型是否一致且为查询结果
        if (evType == rvType && evType == 0) {
            evData = evObject.getJSONArray(SQL_DATA);
            rvData = rvObject.getJSONArray(SQL_DATA);
            evLen = evData.size();
            rvLen = rvData.size();
            // 判断预期与实际返回行数是否一致
            if (evLen == rvLen) {
                if (evLen == 0) {
                    // Both result sets are empty, so the result depends only on the rule applied
                    // to empty strings.
                    isEmpty(result, rule, evContent, rvContent);
                } else {
                    // 循环遍历
                    for (i = 0; i < evLen; i++) {
                        pr = true;
                        mr = "";
                        eElements = evData.getJSONObject(i);
                        rElements = rvData.getJSONObject(i);
                        // 判断上下集合长度是否相等
                        if (eElements.size() == rElements.size()) {
                            // 获取key与value值
                            List<String> ekList = jsonObjectKeyToList(eElements);
                            List<String> evList = jsonObjectValueToList(eElements);
                            List<String> rkList = jsonObjectKeyToList(rElements);
                            List<String> rvList = jsonObjectValueToList(rElements);
                            String ev, rv, evc, rvc;
                            for (int k = 0; k < evList.size(); k++) {
                                ev = evList.get(k);
                                rv = rvList.get(k);
                                // 行列索引+1=>业务逻辑索引
                                evc = String.format("[%d][%d]['%s']='%s'", i + 1, k + 1, ekList.get(k), ev);
                                rvc = String.format("[%d][%d]['%s']='%s'", i + 1, k + 1, rkList.get(k), rv);
                                Boolean po = Tools.contrastData(ev, rule, rv);
                                mo = assertMsg(evc, rule, rvc, po);
                                pr &= po;
                                // eElements.size() serves as the bound for both rows because this
                                // branch is reached only when the two sizes are equal.
                                mr = k == eElements.size() -1 ? mr + mo : mr + mo + "\n";
                            }
                        } else {
                            // With unequal column counts, each row is compared as its values
                            // joined with commas.
                            String evs = String.join(",", jsonObjectValueToList(eElements));
                            String rvs = String.join(",", jsonObjectValueToList(rElements));
                            pr = Tools.contrastData(evs, rule, rvs);
                            mr = assertMsg(evs, rule, String.format("[%d]['行']='%s'", i + 1, rvs), pr);
                        }
                        // 多行数据
                        pass &= pr;
                        msg = i == evLen - 1 ? msg + mr : msg + mr + "\n";
                    }
                    result.put("pass", pass);
                    // The message lists the actual SQL first, then the expected SQL.
                    result.put("msg", String.format("[SQL]['%s']:['%s']返回值:\n%s", rvContent, evContent, msg));
                }
            } else {
                // 把实际和预期结果由集合转字符串
                String evs = String.join(",", jsonArrayValueToList(evData));
                String rvs = String.join(",", jsonArrayValueToList(rvData));
                // 判定断言结果
                Boolean pass1;
                pass1 = Tools.contrastData(evs, rule, rvs);
                String msg2 = assertMsg(evs, rule, String.format("'%s'", rvs), pass1);
                result.put("pass", pass1);
                result.put("msg", String.format("[SQL]['%s']:['%s']返回值:\n%s", rvContent, evContent, msg2));
            }
        } else {
            result.put("pass", false);
            result.put("msg", "暂不支持此类断言");
        }
    }

    /**
     * 断言结果描述
     * @param ev      SQL预期结果
     * @param rule    规则语句
     * @param rv      SQL实际查询
     * @return 断言结果
     */
    private static String assertMsg(String ev, String rule, String rv, Boolean is) {
        // Only the six comparison rules produce text; any other rule returns an empty string,
        // which leaves that line of msg blank.
        switch (rule) {
            case "equals":
                // rv arrives already labelled, so a passing equals check reads like
                // [1][1]['id']='5' <等于> '5'.
                return is ? rv + " <等于> '" + ev + "'" : rv + " <不等于> '" + ev + "'";
            case "not-equal":
                return is ? rv + " <不等于> '" + ev + "'" : rv + " <等于> '" + ev + "'";
            case "less":
                return is ? rv + " <小于> '" + ev + "'" : rv + " <不小于> '" + ev + "'";
            case "less-or-equal":
                return is ? rv + " <小于等于> '" + ev + "'" : rv + "<不小于等于> '" + ev + "'";
            case "greater":
                return is ? rv + " <大于> '" + ev + "'" : rv + " <不大于> '" + ev + "'";
            case "greater-or-equal":
                return is ? rv + " <大于等于> '" + ev + "'" : rv + " <不大于等于> '" + ev + "'";
            default:
                return "";
        }
    }

    /**
     * 将JSONObject的key值转为集合
     * @param jsonObject json数据
     * @return 集合
     */
    private static List<String> jsonObjectKeyToList(JSONObject jsonObject) {
        // Keys are returned in the object's iteration order, which matches source order for
        // objects parsed with OrderedField.
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
            list.add(String.valueOf(entry.getKey()));
        }
        return list;
    }

    /**
     * 将JSONObject的value值转为集合
     * @param jsonObject json数据
     * @return 集合
     */
    private static List<String> jsonObjectValueToList(JSONObject jsonObject) {
        // String.valueOf turns a null value into "null" and a nested value into its string form.
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
            list.add(String.valueOf(entry.getValue()));
        }
        return list;
    }

    /**
     * 将JSONArray的value值转为集合
     * @param jsonArray SQL断言
     * @return 集合
     */
    private static List<String> jsonArrayValueToList(JSONArray jsonArray) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.size(); i++) {
            // Each row becomes its value list's toString, so {"id":1,"n":"a"} becomes "[1, a]".
            list.add(jsonObjectValueToList(jsonArray.getJSONObject(i)).toString());
        }
        return list;
    }

    /**
     * 字符串数组转集合
     * @param stringArray 字符串数组
     * @return 集合
     */
    private static List<String> stringArrayToList(String[] stringArray) {
        List<String> list = new ArrayList<>();
        // 行数组
        for (String s : stringArray) {
            // The expected rows get the same rendering as jsonArrayValueToList: "1|a" becomes "[1,
            // a]", which keeps both sides comparable.
            list.add(Arrays.asList(s.split("\\|", -1)).toString());
        }
        return list;
    }

    /**
     * SQL语句返回为空断言
     * 1)预期为空字符串且实际返回为空时的断言结果
     * @param result    断言结果
     * @param rule      规则语句
     * @param flag      断言SQL语句
     */
    private static void isEmpty(Map<String, Object> result, String rule, String flag) {
        // Empty strings are passed on both sides, so the outcome depends only on how contrastData
        // treats the rule; flag is used only in the message.
        boolean pass = Tools.contrastData("", rule, "");
        String msg = assertMsg("", rule, "", pass);
        result.put("pass", pass);
        result.put("msg", String.format("[SQL]['%s']返回值:\n%s", flag, msg));
    }

    /**
     * SQL语句返回为空断言
     * 1)预期与实际都为空时的断言结果
     * @param result    断言结果
     * @param rule      规则语句
     * @param eSql      期望值SQL
     * @param rSql      返回值SQL
     */
    private static void isEmpty(Map<String, Object> result, String rule, String eSql, String rSql) {
        // Same as the three-argument form, but both SQL texts appear in the message in compareDb's
        // order: actual first, then expected.
        boolean pass = Tools.contrastData("", rule, "");
        String msg = assertMsg("", rule, "", pass);
        result.put("pass", pass);
        result.put("msg", String.format("[SQL]['%s']:['%s']返回值:\n%s", rSql, eSql, msg));
    }
}
