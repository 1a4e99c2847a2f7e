/*
 * Starts the Spring Boot service, creates the shared HTTP client pieces as singleton beans and
 * puts the OAuth interceptor in front of web requests. Anything that asks the context gets the
 * same CloseableHttpClient and RequestConfig. ApplicationTest looks the client up by the bean name
 * 'httpClient', which Spring takes from the method name.
 */
package org.melvilia;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.melvilia.core.interceptor.OauthInterceptor;
import org.melvilia.core.util.SpringBeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 服务启动入口: 声明请求客户端所需的 Bean, 注册 OAuth 拦截器
 */
@SpringBootApplication
public class Application implements WebMvcConfigurer {

    /**
     * Resolved by field injection, so the interceptor must itself be a Spring bean; this is the
     * instance registered in addInterceptors.
     */
    @Autowired
    private OauthInterceptor oauthInterceptor;

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

    /**
     * Static, so Spring can call it without first creating this configuration class.
     */
    @Bean
    public static SpringBeanFactory springBeanFactory() {
        return new SpringBeanFactory();
    }

    @Bean
    public CloseableHttpClient httpClient() {
        return HttpClients.createDefault();
    }

    @Bean
    public RequestConfig requestConfig() {
        // The connect timeout is 10 s and the socket read timeout is 60 s; both values are in
        // milliseconds.
        return RequestConfig.custom().setConnectTimeout(10000).setSocketTimeout(60000).build();
    }

    /**
     * 除 /oauth/** (拦截器转发的目标) 外的所有路径都经过 OAuth 拦截器
     */
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(oauthInterceptor).addPathPatterns("/**").excludePathPatterns("/oauth/**");
    }
}
