/*
 * Checks Tools.contrastData, which compares an expected value (first argument) with an actual
 * value (third) under a named rule and returns false rather than throwing on bad input. It also
 * checks Tools.isJson, and Tools.getType, which sorts text into JSON, HTML, XML or STRING.
 */
package org.melvilia.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * 断言规则与文本类型
 */
class ToolsTest {

    @Test
    void textRules() {
        assertTrue(Tools.contrastData("200", "equals", "200"));
        // equals compares text, so 200.0 is not 200, whereas the numeric rules below treat 10.0 as
        // 10.
        assertFalse(Tools.contrastData("200", "equals", "200.0"));
        assertTrue(Tools.contrastData("a", "not-equal", "b"));
        assertFalse(Tools.contrastData("a", "not-equal", "a"));
        assertTrue(Tools.contrastData("ok", "contains", "is ok"));
        assertFalse(Tools.contrastData("no", "contains", "is ok"));
        assertTrue(Tools.contrastData("no", "not-contain", "is ok"));
        assertFalse(Tools.contrastData("ok", "not-contain", "is ok"));
        // matches succeeds when the pattern occurs anywhere, so \d{3} finds 123 inside id=123;,
        // while the anchored ^\d+$ fails against the whole text.
        assertTrue(Tools.contrastData("\\d{3}", "matches", "id=123;"));
        assertFalse(Tools.contrastData("^\\d+$", "matches", "id=123"));
        // An invalid pattern such as ( gives false rather than an exception.
        assertFalse(Tools.contrastData("(", "matches", "("));
    }

    @Test
    void numberRules() {
        // Numeric rules test the actual value against the expected one: 9.5 is less than 10, and
        // in the greater case 10 is greater than 9.
        assertTrue(Tools.contrastData("10", "less", "9.5"));
        assertFalse(Tools.contrastData("10", "less", "10"));
        assertTrue(Tools.contrastData("10", "less-or-equal", "10.0"));
        assertFalse(Tools.contrastData("10", "less-or-equal", "11"));
        assertTrue(Tools.contrastData("9", "greater", "10"));
        assertFalse(Tools.contrastData("10", "greater", "10"));
        assertTrue(Tools.contrastData("10", "greater-or-equal", "10"));
        assertFalse(Tools.contrastData("10", "greater-or-equal", "9"));
        // A non-numeric actual value makes the rule false.
        assertFalse(Tools.contrastData("10", "less", "abc"));
    }

    @Test
    void presenceAndLengthRules() {
        // exits holds for an empty string but not for the text null or a null reference; not-exit
        // is true for the text null and false for 0.
        assertTrue(Tools.contrastData("", "exits", ""));
        assertFalse(Tools.contrastData("", "exits", "null"));
        assertFalse(Tools.contrastData("", "exits", null));
        assertTrue(Tools.contrastData("", "not-exit", "null"));
        assertFalse(Tools.contrastData("", "not-exit", "0"));
        // Length rules count the elements of a JSON array: [1,{"a":2}] has 2, and
        // length-less-or-equal 2 accepts [1].
        assertTrue(Tools.contrastData("2", "length-equals", "[1,{\"a\":2}]"));
        assertFalse(Tools.contrastData("3", "length-equals", "[1,2]"));
        assertTrue(Tools.contrastData("2", "length-less-or-equal", "[1]"));
        assertFalse(Tools.contrastData("0", "length-less-or-equal", "[1]"));
        assertTrue(Tools.contrastData("1", "length-greater-or-equal", "[1]"));
        assertFalse(Tools.contrastData("2", "length-greater-or-equal", "[1]"));
        // A JSON object fails even with a matching count, and an unknown or null rule is false
        // too.
        assertFalse(Tools.contrastData("1", "length-equals", "{\"a\":1}"));
        assertFalse(Tools.contrastData("1", "unknown", "1"));
        assertFalse(Tools.contrastData("1", null, "1"));
    }

    @Test
    void typesOfText() {
        assertTrue(Tools.isJson("{\"a\":1}"));
        assertTrue(Tools.isJson("[1,2]"));
        assertFalse(Tools.isJson("123"));
        assertFalse(Tools.isJson("{broken"));
        assertFalse(Tools.isJson(null));

        // Surrounding spaces are ignored when detecting JSON.
        assertEquals("JSON", Tools.getType(" [{\"a\":1}] "));
        assertEquals("HTML", Tools.getType("<!doctype html><html><body>x</body></html>"));
        // HTML is found by a doctype or html tag in any letter case, or by tags such as div, p and
        // br even without them.
        assertEquals("HTML", Tools.getType("<HTML><body><p>x</p></body></HTML>"));
        assertEquals("HTML", Tools.getType("<div><p>x<br></div>"));
        assertEquals("XML", Tools.getType("<?xml version=\"1.0\"?><r><a>1</a></r>"));
        // A self-closing root or an XML declaration counts as XML, while plain text and the empty
        // string are STRING.
        assertEquals("XML", Tools.getType("<r/>"));
        assertEquals("STRING", Tools.getType("token=abc"));
        assertEquals("STRING", Tools.getType(""));
    }
}
