/*
 * Drives the Request bean and the static request helpers against a JDK HttpServer on the loopback
 * interface, started once before all tests and stopped after them. The server echoes the method,
 * URI, X-Test header, Content-Type and body as one space-joined line. Body assertions therefore
 * show what went over the wire, while the recorded HttpMessage shows what the client logged. The
 * tests cover every method, form and raw bodies, header recording, overlapping sends on the shared
 * bean, and the helpers' null result for a 404.
 */
package org.melvilia.core.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.melvilia.core.message.HttpMessage;
import org.melvilia.core.util.RequestUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

/**
 * 请求发送与记录, 对端为本机上的测试服务
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class RequestTest {

    /**
     * Shared by every test; base holds the scheme, the loopback address and the port the OS
     * assigned.
     */
    private static HttpServer server;
    private static String base;

    @Autowired
    private ApplicationContext context;

    /**
     * 回显: 方法 地址 X-Test Content-Type 请求体; /missing 返回 404, /none 返回 204, /slow 延迟 300 ms,
     * 响应头 Set-Cookie 出现两次
     */
    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the OS pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", RequestTest::echo);
        // A cached pool lets the slow handler sleep while another request is served, which the
        // concurrency test needs.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void echo(HttpExchange exchange) throws IOException {
        // /slow waits 300 ms before answering; an interrupt restores the flag and answers at once.
        if (exchange.getRequestURI().getPath().startsWith("/slow")) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        String in = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // String.join writes a missing header as 'null', and an empty body leaves a trailing
        // space, hence expected lines such as 'GET /get?q=1 v null '.
        byte[] out = String.join(" ", exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                exchange.getRequestHeaders().getFirst("X-Test"), exchange.getRequestHeaders().getFirst("Content-Type"),
                in).getBytes(StandardCharsets.UTF_8);
        // Two values under one name let the tests check that a repeated header is recorded as a
        // JSON array; the JDK server normalizes the name to 'Set-cookie'.
        exchange.getResponseHeaders().add("Set-Cookie", "a=1");
        exchange.getResponseHeaders().add("Set-Cookie", "b=2");
        // Only /missing gets a 404; everything else gets a 200 unless it is /none.
        int code = exchange.getRequestURI().getPath().startsWith("/missing") ? 404 : 200;
        boolean none = exchange.getRequestURI().getPath().startsWith("/none");
        boolean head = none || "HEAD".equals(exchange.getRequestMethod());
        // A length of -1 tells HttpServer that no body follows; this is used for HEAD and for
        // /none, which is sent as 204.
        exchange.sendResponseHeaders(none ? 204 : code, head ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            if (!head) {
                os.write(out);
            }
        }
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    /**
     * Every send uses the header JSON {"X-Test":"v"}, which the echo prints as 'v'; the bean is
     * fetched from the context on each call.
     */
    private HttpMessage send(String method, String path, String body) throws Exception {
        return context.getBean(Request.class).send(base + path, method, "{\"X-Test\":\"v\"}", body);
    }

    @Test
    void sendsAndRecordsEveryMethod() throws Exception {
        // In form mode (1) the data object is sent URL-encoded; in raw mode (0) the data string is
        // sent as text/plain.
        String form = "{\"mode\":1,\"data\":{\"name\":\"x y\",\"pct\":\"50%\",\"n\":3}}";
        String raw = "{\"mode\":0,\"data\":\"{\\\"k\\\":\\\"v+1\\\"}\"}";

        HttpMessage get = send("GET", "/get?q=1", null);
        assertEquals(base + "/get?q=1", get.getRequestMessage().getUri());
        assertEquals("GET", get.getRequestMessage().getMethod());
        assertEquals("HTTP/1.1", get.getRequestMessage().getHttpVersion());
        // The header argument is recorded exactly as the JSON string passed in.
        assertEquals("{\"X-Test\":\"v\"}", get.getRequestMessage().getHeader());
        assertNull(get.getRequestMessage().getBody());
        assertEquals(200, get.getResponseMessage().getCode());
        assertEquals("HTTP/1.1 200 OK", get.getResponseMessage().getStatus());
        // Both Set-Cookie values are kept as an array under the normalized name.
        assertEquals(Arrays.asList("a=1", "b=2"), JSON.parseObject(get.getResponseMessage().getHeader()).getJSONArray("Set-cookie"));
        assertEquals("GET /get?q=1 v null ", get.getResponseMessage().getBody());

        for (String method : Arrays.asList("POST", "PUT", "PATCH", "DELETE")) {
            HttpMessage byForm = send(method, "/f", form);
            // The recorded form body is 'name=x y&pct=50%&n=3', while the echo shows the encoded
            // 'name=x+y&pct=50%25&n=3'; the number 3 is sent as text.
            assertEquals("name=x y&pct=50%&n=3", byForm.getRequestMessage().getBody());
            assertEquals(method + " /f v application/x-www-form-urlencoded; charset=UTF-8 name=x+y&pct=50%25&n=3",
                    byForm.getResponseMessage().getBody());
            HttpMessage byRaw = send(method, "/r", raw);
            // The wire body keeps 'v+1', but the recorded copy shows the '+' as a space.
            assertEquals("{\"k\":\"v 1\"}", byRaw.getRequestMessage().getBody());
            assertEquals(method + " /r v text/plain; charset=UTF-8 {\"k\":\"v+1\"}", byRaw.getResponseMessage().getBody());
        }
        // An empty body string sends no Content-Type, so the echo ends in 'null '.
        assertEquals("DELETE /d v null ", send("DELETE", "/d", "").getResponseMessage().getBody());
        HttpMessage none = send("DELETE", "/none", "");
        assertEquals(204, none.getResponseMessage().getCode());
        // A 204 reply is recorded with that code and a null body.
        assertNull(none.getResponseMessage().getBody());

        // 共用的 Request 每次记录各自的交换, 先前的 HttpMessage 不变
        HttpMessage other = context.getBean(Request.class).send(base + "/o", "POST", "{\"X-Other\":\"w\"}", raw);
        assertEquals("{\"X-Other\":\"w\"}", other.getRequestMessage().getHeader());
        assertEquals("{\"k\":\"v 1\"}", other.getRequestMessage().getBody());
        assertEquals(Arrays.asList("a=1", "b=2"), JSON.parseObject(other.getResponseMessage().getHeader()).getJSONArray("Set-cookie"));
        // The earlier GET record still holds its own header, body and null request body after the
        // other send.
        assertEquals("{\"X-Test\":\"v\"}", get.getRequestMessage().getHeader());
        assertEquals("GET /get?q=1 v null ", get.getResponseMessage().getBody());
        assertNull(get.getRequestMessage().getBody());

        // HEAD records its status and headers; no body is asserted because the server sends none.
        HttpMessage head = send("HEAD", "/h", null);
        assertEquals("HEAD", head.getRequestMessage().getMethod());
        assertEquals(200, head.getResponseMessage().getCode());
        assertEquals(Arrays.asList("a=1", "b=2"), JSON.parseObject(head.getResponseMessage().getHeader()).getJSONArray("Set-cookie"));
        assertEquals("OPTIONS /o v null ", send("OPTIONS", "/o", null).getResponseMessage().getBody());
        // A 404 is still recorded as an HttpMessage carrying that code, unlike the static helpers
        // below, which return null.
        assertEquals(404, send("GET", "/missing", null).getResponseMessage().getCode());
        // TRACE makes send return null instead of a message.
        assertNull(send("TRACE", "/t", null));
    }

    @Test
    void concurrentSendsOnTheSharedBeanKeepTheirOwnExchange() throws Exception {
        // A single worker runs the slow GET, and the 100 ms pause gives it time to start before
        // the fast GET runs on this thread, so the two calls overlap on one bean.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        Future<HttpMessage> slow = pool.submit(() -> send("GET", "/slow", null));
        Thread.sleep(100);
        HttpMessage fast = send("GET", "/fast", null);
        // Each result must carry its own URI and body even though the calls overlapped.
        assertEquals(base + "/slow", slow.get().getRequestMessage().getUri());
        assertEquals("GET /slow v null ", slow.get().getResponseMessage().getBody());
        assertEquals(base + "/fast", fast.getRequestMessage().getUri());
        assertEquals("GET /fast v null ", fast.getResponseMessage().getBody());
        pool.shutdown();
    }

    @Test
    void postsJsonParametersAsForm() {
        JSONObject params = new JSONObject(true);
        params.put("a", "1");
        params.put("b", "x");
        // The ordered params go out as the form body a=1&b=x; no X-Test header is sent, hence
        // 'null'.
        assertEquals("POST /p null application/x-www-form-urlencoded; charset=UTF-8 a=1&b=x",
                Request.postByJsonParameters(base + "/p", params));
        // Both a 404 and null params give null instead of a body.
        assertNull(Request.postByJsonParameters(base + "/missing", params));
        assertNull(Request.postByJsonParameters(base + "/p", null));
    }

    @Test
    void requestFunctionGetsAndPosts() throws Exception {
        String headers = "{\"X-Test\":\"h\"}";
        // GET appends the JSON params as a query string, with 'a b' encoded as 'a+b'; the
        // lower-case method name 'get' is accepted.
        assertEquals("GET /g?q=1&r=a+b h null ",
                RequestUtils.requestFunction(base + "/g", "{\"q\":1,\"r\":\"a b\"}", "get", headers, null, null));
        // In raw mode the params still go into the query string, and the body is sent as
        // text/plain.
        assertEquals("POST /p?q=1 h text/plain; charset=UTF-8 {\"a\":1}",
                RequestUtils.requestFunction(base + "/p", "{\"q\":1}", "POST", headers, "{\"a\":1}", "raw"));
        // In form mode non-ASCII values are percent-encoded as UTF-8.
        assertEquals("POST /p h application/x-www-form-urlencoded; charset=UTF-8 a=1&city=%E4%B8%8A%E6%B5%B7",
                RequestUtils.requestFunction(base + "/p", null, "POST", headers, "{\"a\":1,\"city\":\"上海\"}", "form"));
        // A 404 gives null for a GET and for a raw POST.
        assertNull(RequestUtils.requestFunction(base + "/missing", null, "GET", null, null, null));
        assertNull(RequestUtils.requestFunction(base + "/missing", null, "POST", null, "x", "raw"));
    }
}
