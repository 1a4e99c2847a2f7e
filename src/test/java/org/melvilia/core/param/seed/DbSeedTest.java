/*
 * Checks how DbSeed picks a single target name and a single SQL entry from plain and sharded
 * lists. The chosen entry comes back as JSON, and BeaconException messages cover missing,
 * duplicate and malformed input.
 */
package org.melvilia.core.param.seed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.melvilia.core.exception.BeaconException;

/**
 * 选取SQL与分片目标
 */
class DbSeedTest {

    /**
     * Builds one entry with insertion-ordered keys, so it serialises as id then sql, matching the
     * expected strings.
     */
    private static Map<String, Object> sql(int id) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        map.put("sql", "select " + id);
        return map;
    }

    @Test
    void picksTargetAndSql() {
        assertEquals("db_1", DbSeed.getTarget(Collections.singletonList("db_1")));
        // A null list reports 不存在 and a list of two names reports 重复, so only a one-element list
        // yields a target.
        assertEquals("不存在", assertThrows(BeaconException.class, () -> DbSeed.getTarget(null)).getMessage());
        assertEquals("重复", assertThrows(BeaconException.class,
                () -> DbSeed.getTarget(Arrays.asList("a", "b"))).getMessage());

        assertEquals("{\"id\":1,\"sql\":\"select 1\"}", DbSeed.getSql(Collections.singletonList(sql(1))));
        assertThrows(BeaconException.class, () -> DbSeed.getSql(Collections.emptyList()));
        assertThrows(BeaconException.class, () -> DbSeed.getSql(Arrays.asList(sql(1), sql(2))));
    }

    @Test
    void picksShardedSql() {
        List<Map<String, Object>> sqls = Arrays.asList(sql(0), sql(1), sql(2));
        // With a shard count of 1, the text 7 picks the entry with id 1, and empty text falls back
        // to the first entry.
        assertEquals("{\"id\":1,\"sql\":\"select 1\"}", DbSeed.getSql(sqls, 1, "7"));
        assertEquals("{\"id\":0,\"sql\":\"select 0\"}", DbSeed.getSql(sqls, 1, ""));
        // A one-entry list is returned even for the non-numeric text x, so that case is settled
        // before the shard text is parsed.
        assertEquals("{\"id\":5,\"sql\":\"select 5\"}", DbSeed.getSql(Collections.singletonList(sql(5)), 3, "x"));
        // A count of 2 with text 1 is reported as 重复. A non-numeric text over several entries
        // fails with that text appended to the message.
        assertEquals("重复", assertThrows(BeaconException.class, () -> DbSeed.getSql(sqls, 2, "1")).getMessage());
        assertEquals("分片参数非法, a1", assertThrows(BeaconException.class, () -> DbSeed.getSql(sqls, 1, "a1")).getMessage());
        assertThrows(BeaconException.class, () -> DbSeed.getSql(null, 1, "1"));
    }
}
