/*
 * Fills ${...} placeholders in a text with values taken from recorded HTTP exchanges.
 * getMatcherList collects each distinct dotted placeholder. The two work overloads choose the
 * exchange by the first segment: either another case's name looked up in a result map, or "this"
 * for the current exchange. doUnion splits the rest into side, part and path, and getValue
 * extracts the value by JSONPath, XPath or regex. A part that is present but lacks the value
 * raises BeaconException; an absent exchange or part leaves the placeholder in place.
 */
package org.melvilia.core.param;

import com.alibaba.fastjson.JSON;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melvilia.core.exception.BeaconException;
import org.melvilia.core.message.HttpMessage;
import org.melvilia.core.message.ResultMessage;
import org.melvilia.core.util.Tools;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.XPath;
import org.dom4j.io.DOMReader;
import org.dom4j.io.SAXReader;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.DomSerializer;
import org.htmlcleaner.HtmlCleaner;

public class Union {

    private static final Logger LOGGER = LogManager.getLogger(Union.class);

    /**
     * Captures the text between ${ and } when it holds no whitespace, taking the shortest run. So
     * "${a.b}x${c.d}" yields "a.b" and "c.d", not one long match.
     */
    private static final String REGEX = "\\$\\{([\\S+\\.]+?)\\}";

    /**
     * Handles placeholders whose head names another case, looked up in ucr. "this" heads are
     * skipped here, a head equal to name throws, and a head missing from ucr leaves its
     * placeholder untouched.
     */
    public static String work(String text, String name, Map<String, ResultMessage> ucr) {
        List<String> contents = getMatcherList(text);
        for (String content : contents) {
            String expression = "${" + content + "}";
            // Every content holds a dot, because getMatcherList drops the others, so indexOf here
            // never returns -1.
            String head = content.substring(0, content.indexOf(".", 0));
            // message is the lowercased second segment only when there are three or more segments.
            // "login.response.body.$.token" splits into five parts, so message is "response";
            // "login.token" splits into two, so message is "".
            String message = content.split("\\.").length > 2 ? content.substring(content.indexOf(".", 0) + 1, content.indexOf(".", content.indexOf(".", 0) + 1)).toLowerCase() : "";
            if (!head.equals("this")) {
                if (!(head.equals(name))) {
                    ResultMessage result = ucr.get(head);
                    if (result != null) {
                        text = doUnion(text, expression, content, message, result.getHttpMessage());
                    }
                } else {
                    LOGGER.error("用例初始化失败 " + head + " 不能与 " + name + " 关联");
                    throw new BeaconException("用例初始化失败 " + head + " 不能与 " + name + " 关联");
                }
            }
        }
        return text;
    }

    /**
     * Resolves only placeholders whose head is "this", reading them from the given exchange; every
     * other placeholder stays in the text.
     */
    public static String work(String text, HttpMessage httpMessage) {
        List<String> contents = getMatcherList(text);
        for (String content : contents) {
            String expression = "${" + content + "}";
            String head = content.substring(0, content.indexOf(".", 0));
            String message = content.split("\\.").length > 2 ? content.substring(content.indexOf(".", 0) + 1, content.indexOf(".", content.indexOf(".", 0) + 1)).toLowerCase() : "";
            if (head.equals("this")) {
                text = doUnion(text, expression, content, message, httpMessage);
            }
        }
        return text;
    }

    /**
     * A null httpMessage leaves the text unchanged.
     */
    private static String doUnion(String text, String expression, String content, String message, HttpMessage httpMessage) {
        String type;
        String path;
        if (httpMessage != null) {
            // For request and response forms, the third segment is the part and everything after
            // the third dot is the path. "login.request.header.Content-Type" gives type "header"
            // and path "Content-Type", and dots inside a path such as "$.data.id" are kept. These
            // forms need at least four segments for the substring bounds to exist.
            if ("request".equals(message)) {
                type = content.substring(content.indexOf(".", content.indexOf(".", 0) + 1) + 1, content.indexOf(".", content.indexOf(".", content.indexOf(".", 0) + 1) + 1)).toLowerCase();
                path = content.substring(content.indexOf(".", content.indexOf(".", content.indexOf(".", 0) + 1) + 1) + 1, content.length());
                text = unionRequest(text, expression, path, type, httpMessage);
            } else if ("response".equals(message)) {
                type = content.substring(content.indexOf(".", content.indexOf(".", 0) + 1) + 1, content.indexOf(".", content.indexOf(".", content.indexOf(".", 0) + 1) + 1)).toLowerCase();
                path = content.substring(content.indexOf(".", content.indexOf(".", content.indexOf(".", 0) + 1) + 1) + 1, content.length());
                text = unionResponse(text, expression, path, type, httpMessage);
            } else {
                // Any other second segment makes the whole remainder the path, with type "all",
                // read from the response side. "login.token" gives path "token"; "login.data.id"
                // gives path "data.id".
                path = content.substring(content.indexOf(".", 0) + 1, content.length());
                type = "all";
                text = unionResponse(text, expression, path, type, httpMessage);
            }
        }
        return text;
    }

    /**
     * Reads from the request side, accepting "headers" as well as "header". A null request
     * message, or a null part for an explicit header or body type, returns the text unchanged.
     */
    private static String unionRequest(String original, String expression, String path, String type, HttpMessage httpMessage) {
        String text = original;
        if (httpMessage.getRequestMessage() != null) {
            String requestHeader = httpMessage.getRequestMessage().getHeader();
            String requestBody = httpMessage.getRequestMessage().getBody();
            if ("header".equals(type) || "headers".equals(type)) {
                if (requestHeader != null) {
                    String value = getValue(requestHeader, path);
                    if (value == null) {
                        LOGGER.error(expression + " 不存在");
                        throw new BeaconException(expression + " 不存在");
                    }
                    // String.replace is literal and covers every occurrence, so one lookup fills
                    // all copies of a repeated placeholder.
                    text = text.replace(expression, value);
                }
            } else if ("body".equals(type)) {
                if (requestBody != null) {
                    String value = getValue(requestBody, path);
                    if (value == null) {
                        LOGGER.error(expression + " 不存在");
                        throw new BeaconException(expression + " 不存在");
                    }
                    text = text.replace(expression, value);
                }
            } else {
                // The header is searched first and then the body; the first value found fills the
                // placeholder. This throws only when neither part that is present holds it.
                String value = null;
                if (requestHeader != null) {
                    value = getValue(requestHeader, path);
                }
                if (value == null && requestBody != null) {
                    value = getValue(requestBody, path);
                }
                if (value != null) {
                    text = text.replace(expression, value);
                } else if (requestHeader != null || requestBody != null) {
                    LOGGER.error(expression + " 不存在");
                    throw new BeaconException(expression + " 不存在");
                }
            }
        }
        return text;
    }

    /**
     * Works like unionRequest on the response side, but proceeds only when both the request and
     * the response message exist; otherwise the text is returned unchanged.
     */
    private static String unionResponse(String original, String expression, String path, String type, HttpMessage httpMessage) {
        String text = original;
        String val = null;
        if (httpMessage.getRequestMessage() != null && httpMessage.getResponseMessage() != null) {
            String responseHeader = httpMessage.getResponseMessage().getHeader();
            String responseBody = httpMessage.getResponseMessage().getBody();
            if ("header".equals(type) || "headers".equals(type)) {
                if (responseHeader != null) {
                    // the session id is taken from the raw header text
                    if ("JSESSIONID".equals(path.toUpperCase())) {
                        val = getValueByMatcher(responseHeader, "JSESSIONID=(\\w*)");
                    } else {
                        val = getValue(responseHeader, path);
                    }
                    if (val == null) {
                        LOGGER.error(expression + " 不存在");
                        throw new BeaconException(expression + " 不存在");
                    }
                    text = text.replace(expression, val);
                }
            } else if ("body".equals(type)) {
                if (responseBody != null) {
                    val = getValue(responseBody, path);
                    if (val == null) {
                        LOGGER.error(expression + " 不存在");
                        throw new BeaconException(expression + " 不存在");
                    }
                    text = text.replace(expression, val);
                }
            } else {
                if (responseHeader != null) {
                    val = getValue(responseHeader, path);
                }
                if (val == null && responseBody != null) {
                    val = getValue(responseBody, path);
                }
                if (val != null) {
                    text = text.replace(expression, val);
                } else if (responseHeader != null || responseBody != null) {
                    LOGGER.error(expression + " 不存在");
                    throw new BeaconException(expression + " 不存在");
                }
            }
        }
        return text;
    }

    /**
     * Drops captures without a dot, since later steps split at the first dot. distinct keeps
     * first-seen order, so "${a.b} ${x} ${a.b}" yields just ["a.b"].
     */
    private static List<String> getMatcherList(String text) {
        List<String> results = new ArrayList<>();
        Pattern pattern = Pattern.compile(REGEX);
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            String m = matcher.group(1);
            if (m.indexOf(".") != -1) {
                results.add(m);
            }
        }
        return results.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Collects the distinct heads of dotted placeholders, "this" included. For example,
     * "${login.token}${this.id}" yields ["login", "this"].
     */
    public static List<String> getUnionCaseNames(String text, String caseName) {
        List<String> contents = getMatcherList(text);
        List<String> cnames = new ArrayList<>();
        for (String content : contents) {
            String cname = content.substring(0, content.indexOf(".", 0));
            cnames.add(cname);
        }
        cnames = cnames.stream().distinct().collect(Collectors.toList());
        LOGGER.debug("用例: " + caseName + "中, 关联用例" + cnames.size() + "个, 用例名称为: " + JSON.toJSONString(cnames));
        return cnames;
    }

    /**
     * Dispatches on the kind reported by Tools.getType. For STRING, the path is used as a regex
     * whose first group is the value. Any other kind returns null, which the union methods treat
     * as a missing value.
     */
    public static String getValue(String text, String path) {
        String textType = Tools.getType(text);
        switch (textType) {
            case "JSON":
                return getValueByJpath(text, path);
            case "XML":
                return getXmlValueByXpath(text, path);
            case "HTML":
                return getHtmlValueByXpath(text, path);
            case "STRING":
                return getValueByMatcher(text, path);
        }
        return null;
    }

    public static String getXmlValueByXpath(String xml, String path) {
        String value = null;
        try {
            // external entities and DTDs are not resolved
            SAXReader reader = new SAXReader();
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = reader.read(new StringReader(xml));
            XPath xpath = DocumentHelper.createXPath(path);
            value = xpath.valueOf(document);
        } catch (Exception e) {
            // Parse or XPath errors are printed and yield null, so callers see them as a missing
            // value.
            e.printStackTrace();
        }
        return value;
    }

    private static String getHtmlValueByXpath(String html, String path) {
        String value = null;
        try {
            DOMReader domReader = new DOMReader();
            // HtmlCleaner turns possibly malformed HTML into a tag tree, DomSerializer makes a W3C
            // DOM from it, and DOMReader converts that to a dom4j Document. The same XPath call as
            // for XML then applies.
            Document document = domReader.read(new DomSerializer(new CleanerProperties()).createDOM(new HtmlCleaner().clean(html)));
            XPath xpath = DocumentHelper.createXPath(path);
            value = xpath.valueOf(document);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static String getValueByJpath(String json, String path) {
        // DEFAULT_PATH_LEAF_TO_NULL gives null for a missing leaf, and SUPPRESS_EXCEPTIONS turns
        // failures while reading the path into null instead of an exception.
        Configuration conf = Configuration.defaultConfiguration().addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL, Option.SUPPRESS_EXCEPTIONS);
        return JsonPath.using(conf).parse(json).read(path, String.class);
    }

    /**
     * Returns group 1 of the first match, so the regex needs a capturing group; without one,
     * group(1) throws IndexOutOfBoundsException. No match gives null.
     */
    public static String getValueByMatcher(String text, String regex) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }
}
