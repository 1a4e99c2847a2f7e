/*
 * Pins the result maps of the assertion helpers: each has a Boolean 'pass' and a readable 'msg'
 * naming the compared values and the rule. Rules are ordered JSON objects with key, value and
 * rule. key is a JSONPath, a header name or, for Db, a SQL result JSON. value may hold several
 * expected values split by '|', with rows split by '/'. The exact message strings are asserted, so
 * any wording change in the helpers breaks these tests.
 */
package org.melvilia.core.assers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 断言: 状态码与内容, JSON, SQL结果, 等待
 */
class AssersTest {

    private static JSONObject rule(String key, String value, String rule) {
        // Passing true makes the JSONObject ordered, so it keeps key, value and rule in insertion
        // order.
        JSONObject json = new JSONObject(true);
        json.put("key", key);
        json.put("value", value);
        json.put("rule", rule);
        return json;
    }

    @Test
    void textAssertsStatusCodeAndBody() {
        Map<String, Object> status = Text.statusCode("200", rule(null, "200", "equals"));
        assertEquals(true, status.get("pass"));
        assertEquals("Http Status Code '200' <等于> '200'", status.get("msg"));
        // The actual 404 is not less than the expected 400, so the rule fails.
        assertEquals(false, Text.statusCode("404", rule(null, "400", "less")).get("pass"));

        Map<String, Object> body = Text.bodyContent("{\"a\":1}", rule(null, "\"a\"", "contains"));
        assertEquals(true, body.get("pass"));
        assertEquals("Body内容 <包含> '\"a\"'", body.get("msg"));
        // On failure the message quotes the actual body, and the rule word becomes its negation.
        assertEquals("Body内容'x' <不等于> 'y'", Text.bodyContent("x", rule(null, "y", "equals")).get("msg"));
        // A null rule object yields a failed result instead of an exception.
        assertEquals(false, Text.bodyContent("x", null).get("pass"));
    }

    @Test
    void jsonAssertsHeaderAndBody() {
        String header = "{\"Content-Type\":\"application/json\"}";
        assertEquals(true, Json.header(header, rule("Content-Type", "application/json", "equals")).get("pass"));
        // Null header JSON fails rather than throws.
        assertEquals(false, Json.header(null, rule("Content-Type", "text/html", "equals")).get("pass"));

        String body = "{\"code\":0,\"data\":{\"name\":\"bob\",\"age\":31,\"list\":[1,2,3]}}";
        Map<String, Object> one = Json.body(body, rule("$.data.name", "bob", "equals"));
        assertEquals(true, one.get("pass"));
        assertEquals("$['data']['name']='bob' <等于> 'bob'", one.get("msg"));

        // Comma-separated keys pair up in order with '|'-separated values. Each pair gets its own
        // line, joined by newlines, and one mismatch fails the whole rule.
        Map<String, Object> several = Json.body(body, rule("$.code,$.data.name", "0|alice", "equals"));
        assertEquals(false, several.get("pass"));
        assertEquals("$['code']='0' <等于> '0'\n$['data']['name']='bob' <不等于> 'alice'", several.get("msg"));
        // Two keys with only one expected value also fail.
        assertEquals(false, Json.body(body, rule("$.code,$.data.name", "0", "equals")).get("pass"));
        // The array at $.data.list, [1,2,3], has 3 elements.
        assertEquals(true, Json.body(body, rule("$.data.list", "3", "length-equals")).get("pass"));
        assertEquals("$['data']['age']='31' <大于> '30'", Json.body(body, rule("$.data.age", "30", "greater")).get("msg"));

        // A missing path fails 'exits', passes 'not-exit' with a plain message, and fails
        // 'equals'. A malformed path such as '$.[' fails without throwing.
        assertEquals(false, Json.body(body, rule("$.data.missing", "", "exits")).get("pass"));
        Map<String, Object> notExit = Json.body(body, rule("$.data.missing", "", "not-exit"));
        assertEquals(true, notExit.get("pass"));
        assertEquals("$.data.missing 不存在", notExit.get("msg"));
        assertEquals(false, Json.body(body, rule("$.data.missing", "x", "equals")).get("pass"));
        assertEquals(false, Json.body(body, rule("$.[", "x", "equals")).get("pass"));

        // When the expected value is a SQL result JSON of type 0, its data row supplies the
        // expected value; here the row {name: bob} matches $.data.name.
        String sql = "{\"content\":\"select name\",\"type\":0,\"data\":[{\"name\":\"bob\"}]}";
        Map<String, Object> fromSql = Json.body(body, rule("$.data.name", sql, "equals"));
        assertEquals(true, fromSql.get("pass"));
        assertTrue(((String) fromSql.get("msg")).startsWith("[SQL]['select name']=['bob']"));
    }

    @Test
    void dbComparesSqlResults() {
        String rows = "{\"content\":\"select id,name from t\",\"type\":0,\"data\":[{\"id\":\"1\",\"name\":\"a\"},"
                + "{\"id\":\"2\",\"name\":\"b\"}]}";
        // The overload that takes a rule object reads the SQL result from key. Expected rows split
        // by '/' and columns by '|' are matched cell by cell, and the message indexes rows and
        // columns from 1.
        Map<String, Object> byString = Db.compare(rule(rows, "1|a/2|b", "equals"));
        assertEquals(true, byString.get("pass"));
        assertEquals("[SQL]['select id,name from t']返回值:\n[1][1]['id']='1' <等于> '1'\n[1][2]['name']='a' <等于> 'a'\n"
                + "[2][1]['id']='2' <等于> '2'\n[2][2]['name']='b' <等于> 'b'", byString.get("msg"));
        // A mismatch in one cell fails, and so do fewer expected rows than actual rows.
        assertEquals(false, Db.compare("1|a/2|c", "equals", rows).get("pass"));
        assertEquals(false, Db.compare("1|a", "equals", rows).get("pass"));

        String expected = "{\"content\":\"select id,name from s\",\"type\":0,\"data\":[{\"id\":\"1\",\"n\":\"a\"},"
                + "{\"id\":\"2\",\"n\":\"b\"}]}";
        // Two SQL results are compared by cell values only, so different column names (name vs n)
        // and different statements still pass.
        Map<String, Object> bySql = Db.compare(expected, "equals", rows);
        assertEquals(true, bySql.get("pass"));
        assertTrue(((String) bySql.get("msg")).startsWith("[SQL]['select id,name from t']:['select id,name from s']"));
        assertEquals(false, Db.compare(expected.replace("\"b\"", "\"x\""), "equals", rows).get("pass"));

        // A type 1 result carries a text message that is compared as plain text; comparing it with
        // a type 0 result is reported as unsupported.
        String update = "{\"content\":\"update t\",\"type\":1,\"data\":\"更新记录 1 条\"}";
        assertEquals(true, Db.compare("更新记录 1 条", "equals", update).get("pass"));
        Map<String, Object> mixed = Db.compare(expected, "equals", update);
        assertEquals(false, mixed.get("pass"));
        assertEquals("暂不支持此类断言", mixed.get("msg"));
        String one = "{\"content\":\"select n\",\"type\":0,\"data\":[{\"n\":\"5\"}]}";
        // A single-cell result is compared numerically: 5 is greater than 3.
        assertEquals("[SQL]['select n']返回值:\n[1][1]['n']='5' <大于> '3'", Db.compare("3", "greater", one).get("msg"));
    }

    @Test
    void timeSleeps() {
        long start = System.currentTimeMillis();
        Map<String, Object> msg = Time.sleep(50);
        // The call blocks the calling thread for at least the requested 50 ms before returning.
        assertTrue(System.currentTimeMillis() - start >= 50);
        assertEquals(true, msg.get("pass"));
        assertEquals("Sleep 50 ms", msg.get("msg"));
    }
}
