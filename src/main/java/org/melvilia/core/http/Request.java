/*
 * Sends HTTP requests through a shared Apache HttpClient and records each exchange (method, URI,
 * protocol version, headers and bodies of both sides) in an HttpMessage. send clears the per-call
 * state, then picks a routine by method name and, for methods with a body, by the "mode" in the
 * body JSON. Each routine builds the request, applies the injected RequestConfig and the header
 * JSON, attaches a form or raw entity, records the request side, executes, records status, merged
 * response headers and body, and closes the response in finally. All per-call state lives in
 * instance fields, which is why every instance method is synchronized. postByJsonParameters is a
 * separate static helper that posts a form and returns only the body text.
 */
package org.melvilia.core.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.melvilia.core.message.HttpMessage;
import org.melvilia.core.message.HttpRequestMessage;
import org.melvilia.core.message.HttpResponseMessage;
import org.melvilia.core.util.SpringBeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

/**
 * @Description: request client
 **/
@Component
@DependsOn("springBeanFactory")
public class Request {

    /**
     * Keys are compared by reference, not by equals(). Two equal header names held in different
     * String instances are kept as separate entries. send makes a new map for every call.
     */
    private IdentityHashMap<String, Object> requestHeaders = new IdentityHashMap<String, Object>(16);
    /**
     * Maps a response header name to its value. The value is a String for a single occurrence and
     * becomes a List<String> once the name repeats. Names are compared case-sensitively. send
     * makes a new map for every call.
     */
    private Map<String, Object> responseHeaders = new HashMap<String, Object>(16);

    /**
     * Kept in a field so each method's finally block can close it after the body has been read.
     * The send methods are synchronized, so threads sharing the bean run one exchange at a time.
     */
    private CloseableHttpResponse response;

    /**
     * send creates new message objects, as it does the header maps, at the start of every call,
     * so a returned httpMessage keeps its own exchange. The send methods fill in and return the
     * objects of the current call.
     */
    private HttpRequestMessage requestMessage = new HttpRequestMessage();
    private HttpResponseMessage responseMessage = new HttpResponseMessage();
    private HttpMessage httpMessage = new HttpMessage();

    /**
     * Applied with setConfig to the request built in each instance method, so its settings replace
     * the client's defaults for that request; the static postByJsonParameters does not use it.
     */
    @Autowired
    private RequestConfig requestConfig;

    private static CloseableHttpClient httpClient = (CloseableHttpClient) SpringBeanFactory.getBean("httpClient");

    /**
     * send http(s) request
     */
    public synchronized HttpMessage send(String uri, String method, String header, String bodyData) throws Exception {

        // Only send resets these; a direct call to one of the public http* methods skips this and
        // writes into the maps and message objects left by the previous call.
        requestHeaders = new IdentityHashMap<String, Object>(16);
        responseHeaders = new HashMap<String, Object>(16);
        requestMessage = new HttpRequestMessage();
        responseMessage = new HttpResponseMessage();
        httpMessage = new HttpMessage();
        // URI and method are recorded before dispatch; the chosen routine adds protocol version,
        // headers and body to the same requestMessage.
        requestMessage.setUri(uri);
        requestMessage.setMethod(method);
        // Matching is case-sensitive: "get" or any name not listed here matches no case and
        // reaches the return null below, and a null method throws NullPointerException from the
        // switch itself.
        switch (method) {
            case "GET":
                return httpGet(uri, header);
            case "POST":
                // bodyData is a JSON object with "mode" and "data". Example:
                // {"mode":1,"data":{"a":"1","b":"x y"}} gives mode 1, so httpPostForm gets data as
                // the JSON text {"a":"1","b":"x y"} (getString turns a nested object into its
                // text, with OrderedField keeping key order) and sends a=1&b=x+y. The same
                // bodyData is parsed again for "data" rather than reused from this parse.
                if (JSON.parseObject(bodyData, Feature.OrderedField).getIntValue("mode") == 1) {
                    return httpPostForm(uri, header, JSON.parseObject(bodyData, Feature.OrderedField).getString("data"));
                } else {
                    // Any mode other than 1 takes the raw path, including a missing "mode",
                    // because getIntValue returns 0 for an absent key.
                    return httpPostRaw(uri, header, JSON.parseObject(bodyData, Feature.OrderedField).getString("data"));
                }
            case "PUT":
                if (JSON.parseObject(bodyData, Feature.OrderedField).getIntValue("mode") == 1) {
                    return httpPutForm(uri, header, JSON.parseObject(bodyData, Feature.OrderedField).getString("data"));
                } else {
                    return httpPutRaw(uri, header, JSON.parseObject(bodyData, Feature.OrderedField).getString("data"));
                }
            case "DELETE":
                // DELETE is the only body-capable method here whose bodyData is optional: null or
                // "" sends a plain DELETE with no entity, anything else is parsed for mode and
                // data like POST.
                if (null != bodyData && bodyData.length() > 0) {
                    if (JSON.parseObject(bodyData, Feature.OrderedField).getIntValue("mode") == 1) {
                        return httpDeleteForm(uri, header, JSON.parseObject(bodyData, Feature.OrderedField).getString("data"));
                    } else {
                        return httpDeleteRaw(uri, header, JSON.parseObject(bodyData, Feature.OrderedField).getString("data"));
                    }
                } else {
                    return httpDelete(uri, header);
                }
            case "HEAD":
                // HEAD and OPTIONS ignore bodyData entirely.
                return httpHead(uri, header);
            case "OPTIONS":
                return httpOptions(uri, header);
            case "PATCH":
                if (JSON.parseObject(bodyData, Feature.OrderedField).getIntValue("mode") == 1) {
                    return httpPatchForm(uri, header, JSON.parseObject(bodyData, Feature.OrderedField).getString("data"));
                } else {
                    return httpPatchRaw(uri, header, JSON.parseObject(bodyData, Feature.OrderedField).getString("data"));
                }
        }
        // Reached only for an unmatched method name; no request is sent, though the fields were
        // already reset and uri and method set on the new requestMessage.
        return null;
    }

    /**
     * Produces the human-readable request body stored in the message, not what is sent. A '%' not
     * followed by two hex digits is first escaped to "%25" so URLDecoder does not throw on it.
     * Example: "a=50%&b=x%20y+z" becomes "a=50%25&b=x%20y+z", which decodes to "a=50%&b=x y z";
     * note that '+' also decodes to a space, in raw bodies as well as forms.
     */
    private String getFormatterData(String data) throws UnsupportedEncodingException {
        return URLDecoder.decode(data.replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "UTF-8");
    }

    /**
     * http Get
     */
    public synchronized HttpMessage httpGet(String url, String header) throws IOException {
        try {
            // GET carries no entity, so no request body is recorded; the flow is otherwise the
            // template the other instance methods repeat.
            HttpGet httpGet = new HttpGet(url);
            httpGet.setConfig(requestConfig);

            // Read from the request object before execute, so it reflects the request's own
            // settings rather than the version the server answers with (that one appears in the
            // response status line).
            requestMessage.setHttpVersion(httpGet.getProtocolVersion().toString());
            if (header != null && header.length() > 0) {
                // header is a JSON object such as {"Accept":"application/json","X-Trace":"1"};
                // each value is turned to text with getString. OrderedField keeps the given key
                // order, and setHeader replaces any header of the same name already on the
                // request.
                JSONObject json = JSON.parseObject(header, Feature.OrderedField);
                for (String key : json.keySet()) {
                    httpGet.setHeader(key, json.getString(key));
                }
            }
            // Snapshot taken before execute, so it holds only the headers set from the header
            // JSON; headers the client adds while executing, such as Host or Content-Length, are
            // not recorded.
            for (org.apache.http.Header h : httpGet.getAllHeaders()) {
                requestHeaders.put(h.getName(), h.getValue());
            }
            requestMessage.setHeader(JSON.toJSONString(requestHeaders));

            // The request side is attached before execute; the response side is attached only
            // after the body has been read, and any IOException on the way propagates so nothing
            // is returned.
            httpMessage.setRequestMessage(requestMessage);
            // Assigned to the field so the finally block can close it even when reading headers or
            // body throws.
            response = httpClient.execute(httpGet);
            // Folds repeated response header names into one entry. Example: Set-Cookie "a=1",
            // "b=2", "c=3" arrive in that order; the first is stored as the String "a=1", the
            // second finds a String and replaces it with ["a=1","b=2"], the third finds that list,
            // copies it and stores ["a=1","b=2","c=3"].
            for (org.apache.http.Header h : response.getAllHeaders()) {
                if (responseHeaders.containsKey(h.getName())) {
                    //Judge whether the key exists and process the repeated key
                    List<String> list = new ArrayList<String>();
                    Object obj = responseHeaders.get(h.getName());
                    if (obj != null) {
                        // The only lists stored in this map are the ArrayLists built just above,
                        // so this test tells a third or later repeat (copy the list) from a second
                        // one (wrap the single String).
                        if (obj instanceof ArrayList) {
                            for (Object o : (List<?>) obj) {
                                list.add(String.class.cast(o));
                            }
                            list.add(h.getValue());
                        } else {
                            list.add((String) obj);
                            list.add(h.getValue());
                        }
                    }
                    responseHeaders.put(h.getName(), list);
                } else {
                    responseHeaders.put(h.getName(), h.getValue());
                }
            }

            // The numeric code and the full status line are kept separately, e.g. 404 and
            // "HTTP/1.1 404 Not Found".
            responseMessage.setCode(response.getStatusLine().getStatusCode());
            responseMessage.setStatus(response.getStatusLine().toString());
            // Serialized after all headers are merged, e.g.
            // {"Content-Type":"text/html","Set-Cookie":["a=1","b=2"]}.
            responseMessage.setHeader(JSON.toJSONString(responseHeaders));
            // The body must be read completely here, before the finally block closes the response.
            // "UTF-8" is only the fallback used when the response's Content-Type names no charset.
            // A response without an entity, such as HEAD or 204, has its body recorded as null.
            responseMessage.setBody(null == response.getEntity() ? null : EntityUtils.toString(response.getEntity(), "UTF-8"));

            httpMessage.setResponseMessage(responseMessage);
        } finally {
            if (null != response) {
                response.close();
            }
        }
        return httpMessage;
    }

    /**
     * http Post 'x-www-form-urlencoded'
     */
    public synchronized HttpMessage httpPostForm(String url, String header, String data) throws IOException {
        try {
            // Sends data as an application/x-www-form-urlencoded body; otherwise follows httpGet.
            HttpPost httpPost = new HttpPost(url);
            httpPost.setConfig(requestConfig);

            requestMessage.setHttpVersion(httpPost.getProtocolVersion().toString());
            if (header != null && header.length() > 0) {
                JSONObject json = JSON.parseObject(header, Feature.OrderedField);
                for (String key : json.keySet()) {
                    httpPost.setHeader(key, json.getString(key));
                }
            }
            for (org.apache.http.Header h : httpPost.getAllHeaders()) {
                requestHeaders.put(h.getName(), h.getValue());
            }
            requestMessage.setHeader(JSON.toJSONString(requestHeaders));

            // data is a JSON object whose keys become form fields in their given order. Example:
            // {"a":"1","q":"x&y"} becomes a=1&q=x%26y on the wire. Null or "" data attaches no
            // entity, so the POST goes out with no body and no request body is recorded.
            if (data != null && data.length() > 0) {
                List<NameValuePair> parameters = new ArrayList<NameValuePair>(0);
                JSONObject paramsJson = JSON.parseObject(data, Feature.OrderedField);
                for (String key : paramsJson.keySet()) {
                    parameters.add(new BasicNameValuePair(key, paramsJson.getString(key)));
                }
                // Encodes names and values as UTF-8 and gives the entity the content type
                // application/x-www-form-urlencoded; charset=UTF-8, which the client sends unless
                // the header JSON already sets Content-Type.
                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(parameters, "UTF-8");
                httpPost.setEntity(formEntity);
            }

            // Reading the entity here does not consume what is sent, because both the form and
            // string entities used in this class can be read repeatedly. The stored body is
            // decoded: a=1&q=x%26y is recorded as a=1&q=x&y.
            if (httpPost.getEntity() != null) {
                requestMessage.setBody(getFormatterData(EntityUtils.toString(httpPost.getEntity(), "UTF-8")));
            }

            httpMessage.setRequestMessage(requestMessage);
            response = httpClient.execute(httpPost);
            for (org.apache.http.Header h : response.getAllHeaders()) {
                if (responseHeaders.containsKey(h.getName())) {
                    //Judge whether the key exists and process the repeated key
                    List<String> list = new ArrayList<String>();
                    Object obj = responseHeaders.get(h.getName());
                    if (obj != null) {
                        if (obj instanceof ArrayList) {
                            for (Object o : (List<?>) obj) {
                                list.add(String.class.cast(o));
                            }
                            list.add(h.getValue());
                        } else {
                            list.add((String) obj);
                            list.add(h.getValue());
                        }
                    }
                    responseHeaders.put(h.getName(), list);
                } else {
                    responseHeaders.put(h.getName(), h.getValue());
                }
            }

            responseMessage.setCode(response.getStatusLine().getStatusCode());
            responseMessage.setStatus(response.getStatusLine().toString());
            responseMessage.setHeader(JSON.toJSONString(responseHeaders));
            responseMessage.setBody(null == response.getEntity() ? null : EntityUtils.toString(response.getEntity(), "UTF-8"));

            httpMessage.setResponseMessage(responseMessage);
        } finally {
            if (null != response) response.close();
        }
        return httpMessage;
    }

    /**
     * http Post 'raw'
     */
    public synchronized HttpMessage httpPostRaw(String url, String header, String data) throws IOException {
        try {
            // Sends data unchanged as the POST body, with any content type the caller puts in the
            // header JSON.
            HttpPost httpPost = new HttpPost(url);
            httpPost.setConfig(requestConfig);

            requestMessage.setHttpVersion(httpPost.getProtocolVersion().toString());
            if (header != null && header.length() > 0) {
                JSONObject json = JSON.parseObject(header, Feature.OrderedField);
                for (String key : json.keySet()) {
                    httpPost.setHeader(key, json.getString(key));
                }
            }
            for (org.apache.http.Header h : httpPost.getAllHeaders()) {
                requestHeaders.put(h.getName(), h.getValue());
            }
            requestMessage.setHeader(JSON.toJSONString(requestHeaders));

            // Unlike the PUT, PATCH and DELETE raw variants, a null data here just sends no body;
            // "" still attaches an empty entity and records "" as the body.
            if (data != null) {
                // The entity's content type is text/plain; charset=UTF-8; the client sends it only
                // when the header JSON sets no Content-Type, so a JSON body needs
                // {"Content-Type":"application/json"} in header.
                StringEntity stringEntity = new StringEntity(data, "UTF-8");
                // The client turns this into a Content-Encoding: UTF-8 request header unless the
                // header JSON already has one; the other raw methods do not set it.
                stringEntity.setContentEncoding("UTF-8");
                httpPost.setEntity(stringEntity);
            }

            if (httpPost.getEntity() != null) {
                // The recorded body goes through the same decoding, so a raw JSON body containing
                // "a+b" or "%41" is stored as "a b" or "A" while the original text is what is
                // sent.
                requestMessage.setBody(getFormatterData(EntityUtils.toString(httpPost.getEntity(), "UTF-8")));
            }

            httpMessage.setRequestMessage(requestMessage);
            response = httpClient.execute(httpPost);
            for (org.apache.http.Header h : response.getAllHeaders()) {
                if (responseHeaders.containsKey(h.getName())) {
                    //Judge whether the key exists and process the repeated key
                    List<String> list = new ArrayList<String>();
                    Object obj = responseHeaders.get(h.getName());
                    if (obj != null) {
                        if (obj instanceof ArrayList) {
                            for (Object o : (List<?>) obj) {
                                list.add(String.class.cast(o));
                            }
                            list.add(h.getValue());
                        } else {
                            list.add((String) obj);
                            list.add(h.getValue());
                        }
                    }
                    responseHeaders.put(h.getName(), list);
                } else {
                    responseHeaders.put(h.getName(), h.getValue());
                }
            }

            responseMessage.setCode(response.getStatusLine().getStatusCode());
            responseMessage.setStatus(response.getStatusLine().toString());
            responseMessage.setHeader(JSON.toJSONString(responseHeaders));
            responseMessage.setBody(null == response.getEntity() ? null : EntityUtils.toString(response.getEntity(), "UTF-8"));

            httpMessage.setResponseMessage(responseMessage);
        } finally {
            if (null != response) response.close();
        }
        return httpMessage;
    }

    /**
     * http Put 'x-www-form-urlencoded'
     */
    public synchronized HttpMessage httpPutForm(String url, String header, String data) throws IOException {
        try {
            // Same form flow as httpPostForm with a PUT request.
            HttpPut httpPut = new HttpPut(url);
            httpPut.setConfig(requestConfig);

            requestMessage.setHttpVersion(httpPut.getProtocolVersion().toString());
            if (header != null && header.length() > 0) {

                JSONObject json = JSON.parseObject(header, Feature.OrderedField);
                for (String key : json.keySet()) {
                    httpPut.setHeader(key, json.getString(key));
                }
            }
            for (org.apache.http.Header h : httpPut.getAllHeaders()) {
                requestHeaders.put(h.getName(), h.getValue());
            }
            requestMessage.setHeader(JSON.toJSONString(requestHeaders));

            // With null or "" data the PUT is sent without a body.
            if (data != null && data.length() > 0) {
                List<NameValuePair> parameters = new ArrayList<NameValuePair>(0);
                JSONObject paramsJson = JSON.parseObject(data, Feature.OrderedField);
                for (String key : paramsJson.keySet()) {
                    parameters.add(new BasicNameValuePair(key, paramsJson.getString(key)));
                }
                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(parameters, "UTF-8");
                httpPut.setEntity(formEntity);
            }

            if (httpPut.getEntity() != null) {
                requestMessage.setBody(getFormatterData(EntityUtils.toString(httpPut.getEntity(), "UTF-8")));
            }

            httpMessage.setRequestMessage(requestMessage);
            response = httpClient.execute(httpPut);
            for (org.apache.http.Header h : response.getAllHeaders()) {
                if (responseHeaders.containsKey(h.getName())) {
                    //Judge whether the key exists and process the repeated key
                    List<String> list = new ArrayList<String>();
                    Object obj = responseHeaders.get(h.getName());
                    if (obj != null) {
                        if (obj instanceof ArrayList) {
                            for (Object o : (List<?>) obj) {
                                list.add(String.class.cast(o));
                            }
                            list.add(h.getValue());
                        } else {
                            list.add((String) obj);
                            list.add(h.getValue());
                        }
                    }
                    responseHeaders.put(h.getName(), list);
                } else {
                    responseHeaders.put(h.getName(), h.getValue());
                }
            }

            responseMessage.setCode(response.getStatusLine().getStatusCode());
            responseMessage.setStatus(response.getStatusLine().toString());
            responseMessage.setHeader(JSON.toJSONString(responseHeaders));
            responseMessage.setBody(null == response.getEntity() ? null : EntityUtils.toString(response.getEntity(), "UTF-8"));

            httpMessage.setResponseMessage(responseMessage);
        } finally {
            if (null != response) response.close();
        }
        return httpMessage;
    }

    /**
     * http Put 'raw'
     */
    public synchronized HttpMessage httpPutRaw(String url, String header, String data) throws IOException {
        try {
            // Same raw flow as httpPostRaw with a PUT, except the entity is created
            // unconditionally and no Content-Encoding is set.
            HttpPut httpPut = new HttpPut(url);
            httpPut.setConfig(requestConfig);

            requestMessage.setHttpVersion(httpPut.getProtocolVersion().toString());
            if (header != null && header.length() > 0) {
                JSONObject json = JSON.parseObject(header, Feature.OrderedField);
                for (String key : json.keySet()) {
                    httpPut.setHeader(key, json.getString(key));
                }
            }
            for (org.apache.http.Header h : httpPut.getAllHeaders()) {
                requestHeaders.put(h.getName(), h.getValue());
            }
            requestMessage.setHeader(JSON.toJSONString(requestHeaders));

            // A null data makes StringEntity throw IllegalArgumentException before any request is
            // sent; "" sends an empty body.
            StringEntity stringEntity = new StringEntity(data, "UTF-8");
            httpPut.setEntity(stringEntity);

            if (httpPut.getEntity() != null) {
                requestMessage.setBody(getFormatterData(EntityUtils.toString(httpPut.getEntity(), "UTF-8")));
            }

            httpMessage.setRequestMessage(requestMessage);
            response = httpClient.execute(httpPut);
            for (org.apache.http.Header h : response.getAllHeaders()) {
                if (responseHeaders.containsKey(h.getName())) {
                    //Judge whether the key exists and process the repeated key
                    List<String> list = new ArrayList<String>();
                    Object obj = responseHeaders.get(h.getName());
                    if (obj != null) {
                        if (obj instanceof ArrayList) {
                            for (Object o : (List<?>) obj) {
                                list.add(String.class.cast(o));
                            }
                            list.add(h.getValue());
                        } else {
                            list.add((String) obj);
                            list.add(h.getValue());
                        }
                    }
                    responseHeaders.put(h.getName(), list);
                } else {
                    responseHeaders.put(h.getName(), h.getValue());
                }
            }

            responseMessage.setCode(response.getStatusLine().getStatusCode());
            responseMessage.setStatus(response.getStatusLine().toString());
            responseMessage.setHeader(JSON.toJSONString(responseHeaders));
            responseMessage.setBody(null == response.getEntity() ? null : EntityUtils.toString(response.getEntity(), "UTF-8"));

            httpMessage.setResponseMessage(responseMessage);
        } finally {
            if (null != response) response.close();
        }
        return httpMessage;
    }

    /**
     * http delete
     * no form urlencode
     * no raw body data
     */
    public synchronized HttpMessage httpDelete(String url, String header) throws IOException {
        try {
            // Plain DELETE; send uses it when bodyData is null or empty, and HttpDelete offers no
            // way to attach an entity.
            HttpDelete httpDelete = new HttpDelete(url);
            httpDelete.setConfig(requestConfig);

            requestMessage.setHttpVersion(httpDelete.getProtocolVersion().toString());
            if (header != null && header.length() > 0) {
                JSONObject json = JSON.parseObject(header, Feature.OrderedField);
                for (String key : json.keySet()) {
                    httpDelete.setHeader(key, json.getString(key));
                }
            }
            for (org.apache.http.Header h : httpDelete.getAllHeaders()) {
                requestHeaders.put(h.getName(), h.getValue());
            }
            requestMessage.setHeader(JSON.toJSONString(requestHeaders));

            httpMessage.setRequestMessage(requestMessage);
            response = httpClient.execute(httpDelete);
            for (org.apache.http.Header h : response.getAllHeaders()) {
                if (responseHeaders.containsKey(h.getName())) {
                    //Judge whether the key exists and process the repeated key
                    List<String> list = new ArrayList<String>();
                    Object obj = responseHeaders.get(h.getName());
                    if (obj != null) {
                        if (obj instanceof ArrayList) {
                            for (Object o : (List<?>) obj) {
                                list.add(String.class.cast(o));
                            }
                            list.add(h.getValue());
                        } else {
                            list.add((String) obj);
                            list.add(h.getValue());
                        }
                    }
                    responseHeaders.put(h.getName(), list);
                } else {
                    responseHeaders.put(h.getName(), h.getValue());
                }
            }

            responseMessage.setCode(response.getStatusLine().getStatusCode());
            responseMessage.setStatus(response.getStatusLine().toString());
            responseMessage.setHeader(JSON.toJSONString(responseHeaders));
            responseMessage.setBody(null == response.getEntity() ? null : EntityUtils.toString(response.getEntity(), "UTF-8"));

            httpMessage.setResponseMessage(responseMessage);
        } finally {
            if (null != response) response.close();
        }
        return httpMessage;
    }

    /**
     * http delete
     * form urlencode
     * use 'HttpDeleteWithBody'
     */
    public synchronized HttpMessage httpDeleteForm(String url, String header, String data) throws IOException {
        try {
            // HttpDeleteWithBody is used because it accepts setEntity, which lets a DELETE carry a
            // form body.
            HttpDeleteWithBody httpDelete = new HttpDeleteWithBody(url);
            httpDelete.setConfig(requestConfig);

            requestMessage.setHttpVersion(httpDelete.getProtocolVersion().toString());
            if (header != null && header.length() > 0) {
                JSONObject json = JSON.parseObject(header, Feature.OrderedField);
                for (String key : json.keySet()) {
                    httpDelete.setHeader(key, json.getString(key));
                }
            }
            for (org.apache.http.Header h : httpDelete.getAllHeaders()) {
                requestHeaders.put(h.getName(), h.getValue());
            }
            requestMessage.setHeader(JSON.toJSONString(requestHeaders));

            if (data != null && data.length() > 0) {
                List<NameValuePair> parameters = new ArrayList<NameValuePair>(0);
                JSONObject paramsJson = JSON.parseObject(data, Feature.OrderedField);
                for (String key : paramsJson.keySet()) {
                    // Values are turned to text with toString rather than getString, so
                    // {"id":7,"on":true} becomes id=7&on=true.
                    parameters.add(new BasicNameValuePair(key, paramsJson.get(key).toString()));
                }
                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(parameters, "UTF-8");
                httpDelete.setEntity(formEntity);
            }

            if (httpDelete.getEntity() != null) {
                requestMessage.setBody(getFormatterData(EntityUtils.toString(httpDelete.getEntity(), "UTF-8")));
            }

            httpMessage.setRequestMessage(requestMessage);
            response = httpClient.execute(httpDelete);
            for (org.apache.http.Header h : response.getAllHeaders()) {
                if (responseHeaders.containsKey(h.getName())) {
                    //Judge whether the key exists and process the repeated key
                    List<String> list = new ArrayList<String>();
                    Object obj = responseHeaders.get(h.getName());
                    if (obj != null) {
                        if (obj instanceof ArrayList) {
                            for (Object o : (List<?>) obj) {
                                list.add(String.class.cast(o));
                            }
                            list.add(h.getValue());
                        } else {
                            list.add((String) obj);
                            list.add(h.getValue());
                        }
                    }
                    responseHeaders.put(h.getName(), list);
                } else {
                    responseHeaders.put(h.getName(), h.getValue());
                }
            }

            responseMessage.setCode(response.getStatusLine().getStatusCode());
            responseMessage.setStatus(response.getStatusLine().toString());
            responseMessage.setHeader(JSON.toJSONString(responseHeaders));
            responseMessage.setBody(null == response.getEntity() ? null : EntityUtils.toString(response.getEntity(), "UTF-8"));

            httpMessage.setResponseMessage(responseMessage);
        } finally {
            if (null != response) response.close();
        }
        return httpMessage;
    }

    /**
     * http delete 'raw'
     */
    public synchronized HttpMessage httpDeleteRaw(String url, String header, String data) throws IOException {
        try {
            // Raw-body DELETE, following httpPutRaw: the string entity is attached
            // unconditionally.
            HttpDeleteWithBody httpDelete = new HttpDeleteWithBody(url);
            httpDelete.setConfig(requestConfig);

            requestMessage.setHttpVersion(httpDelete.getProtocolVersion().toString());
            if (header != null && header.length() > 0) {
                JSONObject json = JSON.parseObject(header, Feature.OrderedField);
                for (String key : json.keySet()) {
                    httpDelete.setHeader(key, json.getString(key));
                }
            }
            for (org.apache.http.Header h : httpDelete.getAllHeaders()) {
                requestHeaders.put(h.getName(), h.getValue());
            }
            requestMessage.setHeader(JSON.toJSONString(requestHeaders));

            // As in httpPutRaw, null data throws from StringEntity before sending, and "" sends an
            // empty body.
            StringEntity stringEntity = new StringEntity(data, "UTF-8");
            httpDelete.setEntity(stringEntity);

            if (httpDelete.getEntity() != null) {
                requestMessage.setBody(getFormatterData(EntityUtils.toString(httpDelete.getEntity(), "UTF-8")));
            }

            httpMessage.setRequestMessage(requestMessage);
            response = httpClient.execute(httpDelete);
            for (org.apache.http.Header h : response.getAllHeaders()) {
                if (responseHeaders.containsKey(h.getName())) {
                    //Judge whether the key exists and process the repeated key
                    List<String> list = new ArrayList<String>();
                    Object obj = responseHeaders.get(h.getName());
                    if (obj != null) {
                        if (obj instanceof ArrayList) {
                            for (Object o : (List<?>) obj) {
                                list.add(String.class.cast(o));
                            }
                            list.add(h.getValue());
                        } else {
                            list.add((String) obj);
                            list.add(h.getValue());
                        }
                    }
                    responseHeaders.put(h.getName(), list);
                } else {
                    responseHeaders.put(h.getName(), h.getValue());
                }
            }

            responseMessage.setCode(response.getStatusLine().getStatusCode());
            responseMessage.setStatus(response.getStatusLine().toString());
            responseMessage.setHeader(JSON.toJSONString(responseHeaders));
            responseMessage.setBody(null == response.getEntity() ? null : EntityUtils.toString(response.getEntity(), "UTF-8"));

            httpMessage.setResponseMessage(responseMessage);
        } finally {
            if (null != response) response.close();
        }
        return httpMessage;
    }

    /**
     * http head
     * no body data
     */
    public synchronized HttpMessage httpHead(String url, String header) throws IOException {
        try {
            // Same flow as httpGet; the response carries headers only, which are merged and
            // recorded as for any other method.
            HttpHead httpHead = new HttpHead(url);
            httpHead.setConfig(requestConfig);

            requestMessage.setHttpVersion(httpHead.getProtocolVersion().toString());
            if (header != null && header.length() > 0) {
                JSONObject json = JSON.parseObject(header, Feature.OrderedField);
                for (String key : json.keySet()) {
                    httpHead.setHeader(key, json.getString(key));
                }
            }
            for (org.apache.http.Header h : httpHead.getAllHeaders()) {
                requestHeaders.put(h.getName(), h.getValue());
            }
            requestMessage.setHeader(JSON.toJSONString(requestHeaders));

            httpMessage.setRequestMessage(requestMessage);
            response = httpClient.execute(httpHead);
            for (org.apache.http.Header h : response.getAllHeaders()) {
                if (responseHeaders.containsKey(h.getName())) {
                    //Judge whether the key exists and process the repeated key
                    List<String> list = new ArrayList<String>();
                    Object obj = responseHeaders.get(h.getName());
                    if (obj != null) {
                        if (obj instanceof ArrayList) {
                            for (Object o : (List<?>) obj) {
                                list.add(String.class.cast(o));
                            }
                            list.add(h.getValue());
                        } else {
                            list.add((String) obj);
                            list.add(h.getValue());
                        }
                    }
                    responseHeaders.put(h.getName(), list);
                } else {
                    responseHeaders.put(h.getName(), h.getValue());
                }
            }

            responseMessage.setCode(response.getStatusLine().getStatusCode());
            responseMessage.setStatus(response.getStatusLine().toString());
            responseMessage.setHeader(JSON.toJSONString(responseHeaders));
            responseMessage.setBody(null == response.getEntity() ? null : EntityUtils.toString(response.getEntity(), "UTF-8"));

            httpMessage.setResponseMessage(responseMessage);
        } finally {
            if (null != response) response.close();
        }
        return httpMessage;
    }

    /**
     * http options
     * no body data
     */
    public synchronized HttpMessage httpOptions(String url, String header) throws IOException {
        try {
            // Same flow as httpGet; the server's answer, such as an Allow header, ends up in the
            // recorded response headers.
            HttpOptions httpOptions = new HttpOptions(url);
            httpOptions.setConfig(requestConfig);

            requestMessage.setHttpVersion(httpOptions.getProtocolVersion().toString());
            if (header != null && header.length() > 0) {
                JSONObject json = JSON.parseObject(header, Feature.OrderedField);
                for (String key : json.keySet()) {
                    httpOptions.setHeader(key, json.getString(key));
                }
            }
            for (org.apache.http.Header h : httpOptions.getAllHeaders()) {
                requestHeaders.put(h.getName(), h.getValue());
            }
            requestMessage.setHeader(JSON.toJSONString(requestHeaders));

            httpMessage.setRequestMessage(requestMessage);
            response = httpClient.execute(httpOptions);
            for (org.apache.http.Header h : response.getAllHeaders()) {
                if (responseHeaders.containsKey(h.getName())) {
                    //Judge whether the key exists and process the repeated key
                    List<String> list = new ArrayList<String>();
                    Object obj = responseHeaders.get(h.getName());
                    if (obj != null) {
                        if (obj instanceof ArrayList) {
                            for (Object o : (List<?>) obj) {
                                list.add(String.class.cast(o));
                            }
                            list.add(h.getValue());
                        } else {
                            list.add((String) obj);
                            list.add(h.getValue());
                        }
                    }
                    responseHeaders.put(h.getName(), list);
                } else {
                    responseHeaders.put(h.getName(), h.getValue());
                }
            }

            responseMessage.setCode(response.getStatusLine().getStatusCode());
            responseMessage.setStatus(response.getStatusLine().toString());
            responseMessage.setHeader(JSON.toJSONString(responseHeaders));
            responseMessage.setBody(null == response.getEntity() ? null : EntityUtils.toString(response.getEntity(), "UTF-8"));

            httpMessage.setResponseMessage(responseMessage);
        } finally {
            if (null != response) response.close();
        }
        return httpMessage;
    }

    /**
     * http patch 'x-www-form-urlencoded'
     * use 'HttpPatch'
     */
    public synchronized HttpMessage httpPatchForm(String url, String header, String data) throws IOException {
        try {
            // Same form flow as httpPostForm with a PATCH request; null or "" data sends no body.
            HttpPatch httpPatch = new HttpPatch(url);
            httpPatch.setConfig(requestConfig);

            requestMessage.setHttpVersion(httpPatch.getProtocolVersion().toString());
            if (header != null && header.length() > 0) {
                JSONObject json = JSON.parseObject(header, Feature.OrderedField);
                for (String key : json.keySet()) {
                    httpPatch.setHeader(key, json.getString(key));
                }
            }
            for (org.apache.http.Header h : httpPatch.getAllHeaders()) {
                requestHeaders.put(h.getName(), h.getValue());
            }
            requestMessage.setHeader(JSON.toJSONString(requestHeaders));

            if (data != null && data.length() > 0) {
                List<NameValuePair> parameters = new ArrayList<NameValuePair>(0);
                JSONObject paramsJson = JSON.parseObject(data, Feature.OrderedField);
                for (String key : paramsJson.keySet()) {
                    parameters.add(new BasicNameValuePair(key, paramsJson.getString(key)));
                }
                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(parameters, "UTF-8");
                httpPatch.setEntity(formEntity);
            }

            if (httpPatch.getEntity() != null) {
                requestMessage.setBody(getFormatterData(EntityUtils.toString(httpPatch.getEntity(), "UTF-8")));
            }

            httpMessage.setRequestMessage(requestMessage);
            response = httpClient.execute(httpPatch);
            for (org.apache.http.Header h : response.getAllHeaders()) {
                if (responseHeaders.containsKey(h.getName())) {
                    //Judge whether the key exists and process the repeated key
                    List<String> list = new ArrayList<String>();
                    Object obj = responseHeaders.get(h.getName());
                    if (obj != null) {
                        if (obj instanceof ArrayList) {
                            for (Object o : (List<?>) obj) {
                                list.add(String.class.cast(o));
                            }
                            list.add(h.getValue());
                        } else {
                            list.add((String) obj);
                            list.add(h.getValue());
                        }
                    }
                    responseHeaders.put(h.getName(), list);
                } else {
                    responseHeaders.put(h.getName(), h.getValue());
                }
            }

            responseMessage.setCode(response.getStatusLine().getStatusCode());
            responseMessage.setStatus(response.getStatusLine().toString());
            responseMessage.setHeader(JSON.toJSONString(responseHeaders));
            responseMessage.setBody(null == response.getEntity() ? null : EntityUtils.toString(response.getEntity(), "UTF-8"));

            httpMessage.setResponseMessage(responseMessage);
        } finally {
            if (null != response) response.close();
        }
        return httpMessage;
    }

    /**
     * http patch 'raw'
     */
    public synchronized HttpMessage httpPatchRaw(String url, String header, String data) throws IOException {
        try {
            // Same raw flow as httpPutRaw with a PATCH request, including the unconditional entity
            // and the null-data exception.
            HttpPatch httpPatch = new HttpPatch(url);
            httpPatch.setConfig(requestConfig);

            requestMessage.setHttpVersion(httpPatch.getProtocolVersion().toString());
            if (header != null && header.length() > 0) {
                JSONObject json = JSON.parseObject(header, Feature.OrderedField);
                for (String key : json.keySet()) {
                    httpPatch.setHeader(key, json.getString(key));
                }
            }
            for (org.apache.http.Header h : httpPatch.getAllHeaders()) {
                requestHeaders.put(h.getName(), h.getValue());
            }
            requestMessage.setHeader(JSON.toJSONString(requestHeaders));

            StringEntity stringEntity = new StringEntity(data, "UTF-8");
            httpPatch.setEntity(stringEntity);

            if (httpPatch.getEntity() != null) {
                requestMessage.setBody(getFormatterData(EntityUtils.toString(httpPatch.getEntity(), "UTF-8")));
            }

            httpMessage.setRequestMessage(requestMessage);
            response = httpClient.execute(httpPatch);
            for (org.apache.http.Header h : response.getAllHeaders()) {
                if (responseHeaders.containsKey(h.getName())) {
                    //Judge whether the key exists and process the repeated key
                    List<String> list = new ArrayList<String>();
                    Object obj = responseHeaders.get(h.getName());
                    if (obj != null) {
                        if (obj instanceof ArrayList) {
                            for (Object o : (List<?>) obj) {
                                list.add(String.class.cast(o));
                            }
                            list.add(h.getValue());
                        } else {
                            list.add((String) obj);
                            list.add(h.getValue());
                        }
                    }
                    responseHeaders.put(h.getName(), list);
                } else {
                    responseHeaders.put(h.getName(), h.getValue());
                }
            }

            responseMessage.setCode(response.getStatusLine().getStatusCode());
            responseMessage.setStatus(response.getStatusLine().toString());
            responseMessage.setHeader(JSON.toJSONString(responseHeaders));
            responseMessage.setBody(null == response.getEntity() ? null : EntityUtils.toString(response.getEntity(), "UTF-8"));

            httpMessage.setResponseMessage(responseMessage);
        } finally {
            if (null != response) response.close();
        }
        return httpMessage;
    }

    /**
     * http Post JSONParameters
     */
    public static String postByJsonParameters(String url, JSONObject params) {
        // Posts params as a UTF-8 form and returns the response body text, or null. It shares the
        // static client but none of the instance fields, so it records nothing and needs no
        // synchronization.
        String result = null;

        HttpPost httpPost = new HttpPost(url);
        try {
            List<NameValuePair> parameters = new ArrayList<NameValuePair>(0);

            // Each value becomes text through getString, e.g. {"n":1,"s":"a b"} is sent as
            // n=1&s=a+b.
            for (String key : params.keySet()) {
                parameters.add(new BasicNameValuePair(key, params.getString(key)));
            }

            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(parameters, "UTF-8");
            httpPost.setEntity(formEntity);
            // No setConfig call here, so the client's default request settings apply.
            CloseableHttpResponse response = httpClient.execute(httpPost);

            // Only exactly 200 counts as success; 201 or 204 also return null, without reading the
            // body.
            if (response.getStatusLine().getStatusCode() != 200) return null;

            result = EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        } finally {
            // Runs on every path, including the early return for a non-200 status, and releases
            // the connection this request used.
            httpPost.releaseConnection();
        }
        return result;
    }

}
