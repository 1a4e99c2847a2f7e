/*
 * Selects one database query configuration and runs it. getTarget and the two getSql overloads
 * reduce a list to a single entry and return it as JSON; the sharded overload chooses by a numeric
 * target modulo the list size. getSqlValue parses a JSON configuration, builds a MySQL or SQL
 * Server JDBC URL and runs the SQL through DBUtils, logging the input with the password masked.
 */
package org.melvilia.core.param.seed;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melvilia.core.exception.BeaconException;
import org.melvilia.core.util.DBUtils;

public class DbSeed {

    private static final Logger LOGGER = LogManager.getLogger(DbSeed.class);
    /**
     * Filled in order with host, port and database name.
     */
    private static final String MYSQL_LINK_FORMAT = "jdbc:mysql://%s:%s/%s?useSSL=false";
    private static final String MSSQL_LINK_FORMAT = "jdbc:sqlserver://%s:%s;DataBaseName=%s";

    /**
     * JSON keys read by getSqlValue; a type of 0 selects MySQL and any other number selects SQL
     * Server.
     */
    private static final String DB_TYPE = "type";
    private static final String DB_IP = "ip";
    private static final String DB_PORT = "port";
    private static final String DB_NAME = "dbn";
    private static final String DB_USER_NAME = "un";
    private static final String DB_PASSWORD = "pw";
    private static final String DB_SQL = "sql";

    public static String getTarget(List<String> targets) {
        // Exactly one target is accepted. The helper methods always throw, so get(0) is reached
        // only for a one-element list.
        if (targets == null || targets.size() == 0) sqlNotExistsException();
        if (targets.size() > 1) sqlRepeatException();
        LOGGER.debug("ShardingValue IS " + JSON.toJSONString(targets.get(0)));
        return targets.get(0);
    }

    public static String getSql(List<Map<String, Object>> sqls) {
        if (sqls == null || sqls.size() == 0) sqlNotExistsException();
        if (sqls.size() > 1) sqlRepeatException();
        LOGGER.debug("SQL IS " + JSON.toJSONString(sqls.get(0)));
        return JSON.toJSONString(sqls.get(0));
    }

    /**
     * A single SQL is returned whatever len and target are. With several SQLs, a len above 1
     * throws. Otherwise a digits-only target picks index target mod size: "7" over 3 SQLs picks
     * index 1. An empty or null target picks the first.
     */
    public static String getSql(List<Map<String, Object>> sqls, int len, String target) {
        LOGGER.debug("分片参数, Target " + target);
        if (sqls == null || sqls.size() == 0) sqlNotExistsException();
        if (sqls.size() == 1) {
            LOGGER.debug("SQL IS " + JSON.toJSONString(sqls.get(0)));
            return JSON.toJSONString(sqls.get(0));
        }
        if (sqls.size() > 1 && len > 1) sqlRepeatException();
        if (target != null && !target.equals("")) {
            // Only plain digits pass, so "-1" or "1a" throws. A digit string beyond int range
            // makes parseInt throw NumberFormatException.
            Matcher m = Pattern.compile("^[0-9]+$").matcher(target);
            if (m.find()) {
                LOGGER.debug("SQL IS " + sqls.get(Integer.parseInt(target) % sqls.size()));
                return JSON.toJSONString(sqls.get(Integer.parseInt(target) % sqls.size()));
            } else {
                LOGGER.error("分片参数非法, " + target);
                throw new BeaconException("分片参数非法, " + target);
            }
        } else {
            LOGGER.debug("SQL IS " + JSON.toJSONString(sqls.get(0)));
            return JSON.toJSONString(sqls.get(0));
        }
    }

    public static String getSqlValue(String content) {
        LOGGER.debug("Content " + maskPassword(content));
        // OrderedField keeps keys in their original order. type must be present, because it is
        // unboxed in the comparison that picks the URL format.
        JSONObject jsonObj = JSON.parseObject(content, Feature.OrderedField);
        Integer type = jsonObj.getInteger(DB_TYPE);
        String ip = jsonObj.getString(DB_IP);
        String port = jsonObj.getString(DB_PORT);
        String name = jsonObj.getString(DB_NAME);
        String un = jsonObj.getString(DB_USER_NAME);
        String pw = jsonObj.getString(DB_PASSWORD);
        String sql = jsonObj.getString(DB_SQL);
        String url = (type == 0) ? String.format(MYSQL_LINK_FORMAT, ip, port, name) : String.format(MSSQL_LINK_FORMAT, ip, port, name);
        String result = DBUtils.execute(type, url, un, pw, sql);
        LOGGER.debug("SQL RESULT VALUE " + result);
        return result;
    }

    /**
     * 日志输出前隐藏数据库密码
     */
    private static String maskPassword(String content) {
        // Replaces the whole quoted value of a "pw" key, escaped characters included, so
        // {"pw":"a\"b"} logs as {"pw":"******"}. A pw value that is not a quoted string is left as
        // is.
        return content == null ? null : content.replaceAll("\"pw\"\\s*:\\s*\"(\\\\.|[^\"\\\\])*\"", "\"pw\":\"******\"");
    }

    private static void sqlNotExistsException() {
        throw new BeaconException("不存在");
    }

    private static void sqlRepeatException() {
        throw new BeaconException("重复");
    }
}
