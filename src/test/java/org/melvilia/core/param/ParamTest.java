/*
 * Checks the placeholder expanders that rewrite ${...} text: Env substitutes named environment
 * values, and Method evaluates generator and time functions. Union pulls values from the recorded
 * requests and responses of other cases, and Db hands SQL back. Each test expands a template and
 * compares the result, expecting BeaconException where a name or value cannot be resolved.
 * Placeholders that belong to another expander stay untouched; for example, Env keeps ${uuid()}
 * and Method keeps ${sql(...)}.
 */
package org.melvilia.core.param;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.melvilia.core.exception.BeaconException;
import org.melvilia.core.message.HttpMessage;
import org.melvilia.core.message.ResultMessage;

/**
 * 参数处理: 环境变量, 方法, 关联, SQL
 */
class ParamTest {

    /**
     * Builds one environment entry in the name/value map shape that Env reads.
     */
    private static Map<String, Object> env(String name, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put("name", name);
        map.put("value", value);
        return map;
    }

    @Test
    void envReplacesVariablesAndRejectsUnknownOnes() {
        List<Map<String, Object>> envs = Arrays.asList(env("host", "127.0.0.1"), env("port", 8080), env("host", "x"));
        assertEquals("http://127.0.0.1:8080/${uuid()}/127.0.0.1",
                Env.work("http://${host}:${port}/${uuid()}/${host}", envs));
        // An unknown variable fails the whole call, and the message names the placeholder.
        BeaconException e = assertThrows(BeaconException.class, () -> Env.work("${host}/${missing}", envs));
        assertEquals("${missing} 不存在", e.getMessage());
    }

    @Test
    void methodExpandsEveryFunctionFamily() throws Exception {
        // Every function sits in one template separated by '|', so each result lands at a fixed
        // index after the split.
        String text = "${uuid()}|${random(3,5)}|${randomEn(4)}|${randomStr(2)}|${randomCn(3)}|${now(yyyy)}"
                + "|${timestamp()}|${timestamp(10)}|${date2timestamp(2020-01-02 03:04:05,13)}"
                + "|${conversion4timestamp(day,1,10)}|${conversion4timestamp(2020-01-02 03:04:05,day,1,13)}"
                + "|${conversion4time(day,-1,yyyy-MM-dd)}|${conversion4time(2020-01-02,month,1,yyyy-MM-dd)}"
                + "|${sql(select 1)}";
        // A limit of -1 keeps trailing empty fields, so every function keeps its slot.
        String[] parts = Method.work(text).split("\\|", -1);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long date = format.parse("2020-01-02 03:04:05").getTime();
        long now = System.currentTimeMillis();

        assertTrue(parts[0].matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"), parts[0]);
        long random = Long.parseLong(parts[1]);
        assertTrue(random >= 3 && random <= 5, parts[1]);
        assertTrue(parts[2].matches("[A-Za-z]{4}") && parts[3].matches("[A-Za-z]{2}"), parts[2] + parts[3]);
        assertTrue(parts[4].matches("[\\u4e00-\\u9fa5]{3}"), parts[4]);
        assertEquals(new SimpleDateFormat("yyyy").format(now), parts[5]);
        // Current-time results are checked within tolerances: 60,000 ms for the millisecond
        // timestamp and 60 s for timestamp(10).
        assertTrue(Math.abs(Long.parseLong(parts[6]) - now) < 60_000);
        assertTrue(Math.abs(Long.parseLong(parts[7]) - now / 1000) < 60);
        assertEquals(String.valueOf(date), parts[8]);
        // conversion4timestamp(day,1,10) is now plus 86,400 seconds, checked with a tolerance of
        // 3,700 s.
        assertTrue(Math.abs(Long.parseLong(parts[9]) - (now / 1000 + 86400)) < 3700);
        // With an explicit base date the shift is exact: 2020-01-02 03:04:05 plus 86,400,000 ms.
        assertEquals(String.valueOf(date + 86_400_000L), parts[10]);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(now - 86_400_000L), parts[11]);
        // Adding one month to 2020-01-02 gives 2020-02-02.
        assertEquals("2020-02-02", parts[12]);
        assertEquals("${sql(select 1)}", parts[13]);

        // An unknown function name and a date not in yyyy-MM-dd form both throw.
        assertThrows(BeaconException.class, () -> Method.work("a ${unknown(1)}"));
        assertThrows(BeaconException.class, () -> Method.work("${conversion4time(2020/01/02,day,1,yyyy-MM-dd)}"));
    }

    /**
     * Fills only the request body, response header and response body, the parts the Union
     * references read; a new HttpMessage already holds both parts.
     */
    private static HttpMessage message(String requestBody, String responseHeader, String responseBody) {
        HttpMessage httpMessage = new HttpMessage();
        httpMessage.getRequestMessage().setBody(requestBody);
        httpMessage.getResponseMessage().setHeader(responseHeader);
        httpMessage.getResponseMessage().setBody(responseBody);
        return httpMessage;
    }

    private static ResultMessage result(HttpMessage httpMessage) {
        ResultMessage resultMessage = new ResultMessage();
        resultMessage.setHttpMessage(httpMessage);
        return resultMessage;
    }

    @Test
    void unionFillsValuesFromOtherCasesAndThisCase() {
        // Results are keyed by the case name that Union references use.
        Map<String, ResultMessage> ucr = new HashMap<>();
        ucr.put("login", result(message("{\"user\":\"u1\"}",
                "{\"Set-Cookie\":\"JSESSIONID=abc123; Path=/\",\"X-Id\":\"7\"}", "{\"data\":{\"token\":\"t1\"}}")));
        ucr.put("xml", result(message(null, null, "<r><id>5</id></r>")));
        ucr.put("page", result(message(null, null, "<html><body><p>hi<br></body></html>")));
        ucr.put("text", result(message(null, null, "token=xyz;")));

        // References name a case, then request or response, then header or body, followed by a
        // JSONPath, an XPath, a regex whose group is taken, or a bare cookie name such as
        // JSESSIONID. A bare case.$ path finds X-Id in the headers and data.token in the body.
        String text = "${login.response.body.$.data.token} ${login.response.header.JSESSIONID}"
                + " ${login.response.header.$.X-Id} ${login.request.body.$.user} ${xml.response.body./r/id}"
                + " ${page.response.body.//p} ${text.response.body.token=(\\w+)} ${other.response.body.$.a}"
                + " ${this.response.body.$.a} ${login.$.X-Id} ${login.$.data.token}";
        // A case absent from the map ('other') and 'this' stay unexpanded in this overload.
        assertEquals("t1 abc123 7 u1 5 hi xyz ${other.response.body.$.a} ${this.response.body.$.a} 7 t1",
                Union.work(text, "case", ucr));
        // Names come out in order of first appearance, including cases with no result and 'this'.
        assertEquals(Arrays.asList("login", "xml", "page", "text", "other", "this"),
                Union.getUnionCaseNames(text, "case"));

        // The overload that takes the current HttpMessage fills only 'this' references and leaves
        // other cases alone.
        assertEquals("${login.response.body.$.a} b",
                Union.work("${login.response.body.$.a} ${this.response.body.$.a}", message(null, null, "{\"a\":\"b\"}")));

        // Referring to the current case by its own name throws.
        assertThrows(BeaconException.class, () -> Union.work("${case.response.body.$.a}", "case", ucr));
        // A JSONPath with no match throws, whether or not the reference names a request or
        // response part.
        assertThrows(BeaconException.class, () -> Union.work("${login.response.body.$.none}", "case", ucr));
        assertThrows(BeaconException.class, () -> Union.work("${login.$.none}", "case", ucr));
        // With an empty results map nothing is resolved and nothing is thrown.
        assertEquals("${x.response.body.$.a}", Union.work("${x.response.body.$.a}", "case", Collections.emptyMap()));
    }

    @Test
    void dbPassesSqlThrough() {
        // Db.sql keeps ${...} placeholders as written, and Db.select returns this statement
        // unchanged.
        assertEquals("select * from t where id=${id}", Db.sql("select * from t where id=${id}"));
        assertEquals("select 1", Db.select("select 1"));
    }
}
