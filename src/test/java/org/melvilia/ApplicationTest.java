/*
 * Boots the whole application on a random port and checks two things. First, the beans other
 * classes look up exist. Second, the registered interceptor blocks a request until the caller has
 * both an access_token cookie and a userInfo session attribute. The attribute is planted directly
 * in the embedded Tomcat's session manager rather than through an HTTP login.
 */
package org.melvilia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alibaba.fastjson.JSON;

import org.apache.catalina.Context;
import org.apache.http.client.config.RequestConfig;
import org.junit.jupiter.api.Test;
import org.melvilia.core.util.SpringBeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * 服务启动与 OAuth 拦截
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ApplicationTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private ServletWebServerApplicationContext context;

    @Autowired
    private RequestConfig requestConfig;

    /**
     * Sends a GET with an optional raw Cookie header; TestRestTemplate returns 4xx responses
     * instead of throwing, so their statuses can be asserted.
     */
    private ResponseEntity<String> get(String path, String cookie) {
        HttpHeaders headers = new HttpHeaders();
        if (cookie != null) {
            headers.add(HttpHeaders.COOKIE, cookie);
        }
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), String.class);
    }

    @Test
    void startsWithTheBeansItsClassesLookUp() {
        assertNotNull(requestConfig);
        assertNotNull(SpringBeanFactory.getBean("httpClient"));
    }

    @Test
    void oauthGateForwardsUntilTokenAndUserInfoArePresent() throws Exception {
        String url = rest.getRootUri() + "/cases/list";
        ResponseEntity<String> noToken = get("/cases/list?page=1", null);
        assertEquals(401, noToken.getStatusCodeValue());
        // The 401 body is JSON, and its returnUri is the absolute request URL with the query
        // string kept.
        assertEquals(url + "?page=1", JSON.parseObject(noToken.getBody()).getString("returnUri"));

        ResponseEntity<String> noUser = get("/cases/list?page=2&q=a", "access_token=t1");
        assertEquals(401, noUser.getStatusCodeValue());
        assertEquals(url + "?page=2&q=a", JSON.parseObject(noUser.getBody()).getString("returnUri"));

        // This response starts a session; the regex keeps only the word characters of the
        // JSESSIONID value from Set-Cookie.
        String sessionId = noUser.getHeaders().getFirst(HttpHeaders.SET_COOKIE).replaceAll("JSESSIONID=(\\w+).*", "$1");
        // Takes the first context under the embedded host and sets userInfo on that server-side
        // session so that the next request passes the session check.
        Context web = (Context) ((TomcatWebServer) context.getWebServer()).getTomcat().getHost().findChildren()[0];
        web.getManager().findSession(sessionId).getSession().setAttribute("userInfo", "user");
        ResponseEntity<String> passed = get("/cases/list", "access_token=t1; JSESSIONID=" + sessionId);
        // A 404 rather than a 401 shows the request got past the interceptor to dispatch, where
        // nothing answered /cases/list.
        assertEquals(404, passed.getStatusCodeValue());
        // An empty access_token value is rejected even with a valid session.
        assertEquals(401, get("/cases/list", "access_token=; JSESSIONID=" + sessionId).getStatusCodeValue());
    }
}
