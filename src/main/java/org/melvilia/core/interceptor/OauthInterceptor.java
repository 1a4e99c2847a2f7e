/*
 * Spring MVC interceptor that lets a request through only when the client sends a non-empty
 * access_token cookie and the session already holds userInfo. Otherwise it stores the full
 * original URL as the returnUri request attribute and forwards to /oauth/applyfortoken, returning
 * false so the matched handler is not invoked. A present token is also exposed to later code as
 * the access_token request attribute.
 */
package org.melvilia.core.interceptor;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * 实现OAuth拦截器
 */
@Component
public class OauthInterceptor implements HandlerInterceptor {
    private static final Logger logger = LogManager.getLogger(OauthInterceptor.class);
    private static final String ACCESS_TOKEN = "access_token";
    private static final String USER_INFO = "userInfo";

    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        String accessToken = null;
        // getSession() creates a session when none exists, so the userInfo lookup below always has
        // one to read.
        HttpSession session = request.getSession();

        if (null != request.getCookies()) {
            // Only the first cookie named access_token is used; later duplicates are ignored.
            for (Cookie cookie : request.getCookies()) {
                // 判断客户端(如：浏览器)携带的Cookie
                if (ACCESS_TOKEN.equals(cookie.getName())) {
                    accessToken = cookie.getValue();
                    break;
                }
            }
        }
        // isNotEmpty treats both a missing cookie (null) and an empty value as no token.
        if (StringUtils.isNotEmpty(accessToken)) {
            // token 存在
            logger.debug("Token 有效");
            request.setAttribute(ACCESS_TOKEN, accessToken);
            //  判断用户信息是否存在
            Object userInfo = session.getAttribute(USER_INFO);
            if (userInfo != null) {
                return true;
            } else {
                // 加载 USER INFO
                // getRequestURL omits the query string, so it is appended when the request has one.
                String returnUri = request.getRequestURL().append(null == request.getQueryString() ? "" : "?" + request.getQueryString()).toString();
                logger.debug("USER INFO 为 NULL, returnUri: " + returnUri);
                request.setAttribute("returnUri", returnUri);
                // A forward reuses this request, so the returnUri and access_token attributes set
                // above are visible to the token endpoint.
                request.getRequestDispatcher("/oauth/applyfortoken").forward(request, response);
                return false;
            }
        } else {
            // token 不存在 申请token
            logger.debug("Token 为 " + accessToken + " 失效");
            String returnUri = request.getRequestURL().append(null == request.getQueryString() ? "" : "?" + request.getQueryString()).toString();
            logger.debug("Token, returnUri: " + returnUri);
            request.setAttribute("returnUri", returnUri);
            request.getRequestDispatcher("/oauth/applyfortoken").forward(request, response);
            // Same forward as the missing-userInfo branch, but here the endpoint receives
            // returnUri without an access_token attribute.
            return false;
        }
    }

    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
    }

    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception exception) throws Exception {
    }
}
