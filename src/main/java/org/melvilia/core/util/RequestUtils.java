/*
 * Sends HTTP requests that are described by strings: query parameters, headers and form bodies
 * arrive as JSON object text and are copied key by key in their original order. requestFunction
 * dispatches on the method name, and getRequest and postRequest each build the request, open a new
 * HttpClient, execute once and close both response and client. The result is the response body
 * decoded as UTF-8 only when the status is 200; any other status or an I/O error yields null.
 */
package org.melvilia.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.springframework.http.HttpStatus;

public class RequestUtils {

    private static final String BODY_TYPE_RAW = "raw";

    private static final String BODY_TYPE_FORM = "form";

    public static String requestFunction(String url, String query, String method,
            String headers, String requestBody, String bodyType)
            throws URISyntaxException, UnsupportedEncodingException {

        String result = null;

        // The method name is upper-cased first, so get and GET take the same branch.
        switch (method.toUpperCase()) {
            case "GET":
                result = getRequest(url, query, headers, requestBody);
                break;
            case "POST":
                result = postRequest(url, query, headers, requestBody, bodyType);
                break;
            // PUT, DELETE, HEAD, OPTION, OPTIONS and TRACE send nothing and return null.
            case "PUT":
                break;
            case "DELETE":
                break;
            case "HEAD":
                break;
            case "OPTION":
            case "OPTIONS":
                break;
            case "TRACE":
                break;
            // Any other name, for example PATCH, is sent as a GET.
            default:
                result = getRequest(url, query, headers, requestBody);
                break;
        }

        return result;
    }

    private static String getRequest(String url, String query, String headers, String requestBody)
            throws URISyntaxException {
        CloseableHttpResponse response = null;
        HttpGet httpGet = null;
        String result = null;

        // query is a JSON object; {"page":1,"q":"x"} turns url into url?page=1&q=x, and
        // setParameter replaces a parameter of the same name already in url.
        if (query != null && !"".equals(query.trim())) {
            URIBuilder uriBuilder = new URIBuilder(url);
            JSONObject jsonObject = JSONObject.parseObject(query, Feature.OrderedField);

            for (String key: jsonObject.keySet()) {
                uriBuilder.setParameter(key, jsonObject.get(key).toString());
            }
            httpGet = new HttpGet(uriBuilder.build());
        } else {
            httpGet = new HttpGet(url);
        }

        // Set headers for request
        if (headers != null && headers.length() > 0) {
            JSONObject headerJson = JSON.parseObject(headers, Feature.OrderedField);
            for (String key : headerJson.keySet()) {
                httpGet.addHeader(key, headerJson.getString(key));
            }
        }

        // A fresh client per call; the finally block closes the response, if one arrived, and then
        // the client.
        CloseableHttpClient httpClient = HttpClients.createDefault();
        try {
            response = httpClient.execute(httpGet);
            // Only status 200 reads the body; any other status leaves result null.
            if (response.getStatusLine().getStatusCode() == HttpStatus.OK.value()) {
                result = EntityUtils.toString(response.getEntity(), "UTF-8");
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
                httpClient.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    private static String postRequest(String url, String query, String headers, String requestBody, String bodyType)
            throws URISyntaxException, UnsupportedEncodingException {

        CloseableHttpResponse response = null;
        HttpPost httpPost = null;
        String result = null;

        // Query parameters go into the URL just as for GET, even though this is a POST.
        if (query != null && !"".equals(query.trim())) {
            // 说明存在参数
            URIBuilder uriBuilder = new URIBuilder(url);
            JSONObject queryJson = JSONObject.parseObject(query, Feature.OrderedField);

            for (String key : queryJson.keySet()) {
                uriBuilder.setParameter(key, queryJson.get(key).toString());
            }

            httpPost = new HttpPost(uriBuilder.build());
        } else {
            httpPost = new HttpPost(url);
        }

        // Set headers for request
        if (headers != null && headers.length() > 0) {
            JSONObject headerJson = JSONObject.parseObject(headers, Feature.OrderedField);
            for (String key : headerJson.keySet()) {
                httpPost.addHeader(key, headerJson.getString(key));
            }
        }


        // A null requestBody sends the POST with no entity.
        if (requestBody != null) {

            if (BODY_TYPE_RAW.equals(bodyType)) {
                // raw sends requestBody unchanged, encoded as UTF-8.
                StringEntity stringEntity = new StringEntity(requestBody, "UTF-8");
                stringEntity.setContentEncoding("UTF-8");
                httpPost.setEntity(stringEntity);
            } else if (BODY_TYPE_FORM.equals(bodyType)) {
                // form reads requestBody as a JSON object and sends its entries URL-encoded, so
                // {"a":"1","b":"x y"} becomes a=1&b=x+y.
                List<NameValuePair> parameters = new ArrayList<>();
                JSONObject bodyJson = JSONObject.parseObject(requestBody, Feature.OrderedField);

                for (String key : bodyJson.keySet()) {
                    parameters.add(new BasicNameValuePair(key, bodyJson.getString(key)));
                }

                UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(parameters, "UTF-8");
                httpPost.setEntity(urlEncodedFormEntity);
            } else { // other type invalid
                // Any other bodyType attaches no entity, so the POST is still sent, without a
                // body.
                result = null;
            }
        }

        CloseableHttpClient httpClient = HttpClients.createDefault();
        try {
            response = httpClient.execute(httpPost);

            if (response.getStatusLine().getStatusCode() == HttpStatus.OK.value()) {
                result = EntityUtils.toString(response.getEntity(), "UTF-8");
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Response and client are closed in separate try blocks, so a failure closing the
            // response still lets the client be closed.
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                httpClient.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }
}
