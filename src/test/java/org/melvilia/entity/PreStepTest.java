/*
 * Serialises a PreStep holding one web step and one database step with a plain Jackson
 * ObjectMapper, then reads the JSON back to check the field types.
 */
package org.melvilia.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * 前置步骤的JSON输出
 */
class PreStepTest {

    @Test
    void writesPreStepWithIdAsText() throws Exception {
        PreStepWeb web = new PreStepWeb();
        web.setId(2L);
        PreStepDb db = new PreStepDb();
        db.setId(3L);
        PreStep step = new PreStep(9007199254740993L, 1, 1, 4, "login", 1, 0, 100L, null, 7,
                Collections.singletonList(web), Collections.singletonList(db), null);

        JsonNode json = new ObjectMapper().readTree(new ObjectMapper().writeValueAsString(step));
        // The id lies above 2^53, which a double cannot hold exactly, and comes out as a JSON
        // string, while the nested step ids stay numbers.
        assertEquals("9007199254740993", json.get("id").textValue());
        assertEquals("login", json.get("oname").textValue());
        assertEquals(2L, json.get("stepWeb").get(0).get("id").longValue());
        assertEquals(3L, json.get("stepDb").get(0).get("id").longValue());
    }
}
