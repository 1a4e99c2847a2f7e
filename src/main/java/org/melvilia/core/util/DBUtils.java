/*
 * Runs SQL against MySQL, SQL Server or Oracle through plain JDBC and turns the results into
 * fastjson structures. execute takes raw SQL and returns a JSON string that holds either rows or
 * an update count, while queryWithParams binds string parameters and returns the rows directly.
 * Both pick the driver from the same numeric type code, load it, open a fresh connection per call
 * and turn every failure into a BeaconException. resultSetToJsonArry is the shared row converter,
 * and the table and column lookup helpers are thin wrappers that only choose a catalog query and a
 * database type.
 */
package org.melvilia.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melvilia.core.exception.BeaconException;

public class DBUtils {

    private static final Logger LOGGER = LogManager.getLogger(DBUtils.class);

    // 连接数据库
    private static final String MYSQL_DRIVER_NAME = "com.mysql.jdbc.Driver";

    private static final String MSSQL_DRIVER_NAME = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

    private static final String ORACLE_DRIVER_NAME = "oracle.jdbc.driver.OracleDriver";

    // 下面变量均为JSON对象中的key
    private static final String SQL_CONTENT = "content";

    private static final String SQL_TYPE = "type";

    private static final String SQL_DATA = "data";

    /**
     * Seconds DriverManager waits while logging in; setLoginTimeout is JVM-wide, so each call here
     * sets it for every JDBC connection in the process.
     */
    private static final int LOGIN_TIMEOUT = 30;

    // 直接传入相关信息执行sql
    public static String execute(Integer type, String url, String user, String password, String sql) {
        // Ordered JSON object, so the keys come out as content, type, data in the order they are
        // put.
        JSONObject json = new JSONObject(true);
        String driver;

        // mysql 0, mssql 1
        driver = (type == 0) ? MYSQL_DRIVER_NAME : ((type == 1) ? MSSQL_DRIVER_NAME : ORACLE_DRIVER_NAME);

        try {
            // Loading the class registers the driver with DriverManager before a connection is
            // requested.
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            LOGGER.error(String.format("[%s] 数据库驱动不存在", driver), e);
            e.printStackTrace();
            throw new BeaconException(String.format("[%s] 数据库驱动不存在", driver));
        }
        DriverManager.setLoginTimeout(LOGIN_TIMEOUT);

        try (Connection conn = DriverManager.getConnection(url, user, password);
                Statement stmt = conn.createStatement()) {
            LOGGER.debug("RUN SQL " + sql);
            // The echoed SQL has backslashes stripped and both quote kinds escaped, so name='a' is
            // stored as name=\'a\'.
            json.put(SQL_CONTENT, sql.replace("\\", "").replace("\"", "\\\"").replace("'", "\\'"));
            try {
                // true means the first result is a ResultSet, which selects the query branch (type
                // 0, data is an array of rows); false means an update count (type 1, data is a
                // message string).
                boolean res = stmt.execute(sql);
                if (res) {
                    // 常规查询语句
                    json.put(SQL_TYPE, 0);
                    try (ResultSet rs = stmt.getResultSet()) {
                        JSONArray resultJsonArry = resultSetToJsonArry(rs);
                        json.put(SQL_DATA, resultJsonArry);
                        if (resultJsonArry.size() <= 0) {
                            LOGGER.debug(String.format("[%s][%s] 返回值为空", url, sql));
                        }
                    }
                } else {
                    // 更新语句
                    json.put(SQL_TYPE, 1);
                    json.put(SQL_DATA, "更新记录 " + stmt.getUpdateCount() + " 条");
                    LOGGER.debug(String.format("[%s][%s] 更新记录[%d]条", url, sql, stmt.getUpdateCount()));
                }

                return json.toJSONString();
            } catch (SQLException e) {
                LOGGER.error(String.format("[%s][%s] 运行异常", url, sql), e);
                e.printStackTrace();
                throw new BeaconException(String.format("[%s][%s] 运行异常: %s", url, sql, e.getMessage()));
            }
        } catch (SQLException e) {
            LOGGER.error(String.format("[%s] 数据库连接失败", url), e);
            e.printStackTrace();
            throw new BeaconException(String.format("[%s] 数据库连接失败", url));
        }
    }

    // 以参数绑定方式执行查询语句
    private static JSONArray queryWithParams(Integer type, String url, String user, String password,
            String sql, String... params) {
        // Same mapping as in execute: 0 MySQL, 1 SQL Server, anything else Oracle.
        String driver = (type == 0) ? MYSQL_DRIVER_NAME : ((type == 1) ? MSSQL_DRIVER_NAME : ORACLE_DRIVER_NAME);

        try {
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            LOGGER.error(String.format("[%s] 数据库驱动不存在", driver), e);
            throw new BeaconException(String.format("[%s] 数据库驱动不存在", driver));
        }
        DriverManager.setLoginTimeout(LOGIN_TIMEOUT);

        try (Connection conn = DriverManager.getConnection(url, user, password);
                PreparedStatement stmt = conn.prepareStatement(sql)) {
            LOGGER.debug("RUN SQL " + sql);
            // Each param is bound as a string to placeholders 1..n in order, so params.length must
            // match the number of ? markers.
            for (int i = 0; i < params.length; i++) {
                stmt.setString(i + 1, params[i]);
            }
            // executeQuery needs a statement that yields rows.
            try (ResultSet rs = stmt.executeQuery()) {
                return resultSetToJsonArry(rs);
            } catch (SQLException e) {
                LOGGER.error(String.format("[%s][%s] 运行异常", url, sql), e);
                throw new BeaconException(String.format("[%s][%s] 运行异常: %s", url, sql, e.getMessage()));
            }
        } catch (SQLException e) {
            LOGGER.error(String.format("[%s] 数据库连接失败", url), e);
            throw new BeaconException(String.format("[%s] 数据库连接失败", url));
        }
    }

    // ResultSet转list和json两种格式
    public static JSONArray resultSetToJsonArry(ResultSet rs) throws SQLException {
        JSONArray array = new JSONArray();
        JSONObject jsonObj;
        int number;
        String value, columnName;

        ResultSetMetaData metaData = rs.getMetaData();
        int columnCount = metaData.getColumnCount();

        while (rs.next()) {
            jsonObj = new JSONObject(true);

            for (number = 1; number <= columnCount; number++) {
                // Label rather than name, so an alias such as TABLE_NAME AS name becomes the key;
                // a repeated label overwrites the earlier key.
                columnName = metaData.getColumnLabel(number);
                value = rs.getString(columnName);
                jsonObj.put(columnName, value);
            }
            array.add(jsonObj);
            LOGGER.debug("执行 SQL 返回结果[" + array.size() + "]: " + jsonObj);
        }
        LOGGER.debug("执行 SQL 返回结果: " + array);

        return array;
    }

    /**
     * Flattens all rows, column by column, into one list with each value wrapped in double quotes;
     * two rows of three columns give six entries, and a SQL NULL becomes the quoted text null.
     */
    public static List<Object> resultSetToList(ResultSet rs) throws SQLException {
        List<Object> list = new ArrayList<>();
        int columnCount, i;
        ResultSetMetaData metaData = rs.getMetaData();
        columnCount = metaData.getColumnCount();

        while (rs.next()) { // 非常规查询，直接按列存入
            for (i = 1; i <= columnCount; i++) {
                list.add('"' + rs.getString(metaData.getColumnLabel(i)) + '"');
            }
        }
        LOGGER.debug("执行 SQL 返回结果: " + list);

        return list;
    }

    /** 获取 DB 所有表名 */
    public static JSONArray getTableNameByMySql(String url, String user, String password, String dbName) {
        // The schema name is bound as a parameter; each returned row has the single key name.
        String sql = "SELECT TABLE_NAME AS name FROM information_schema.tables WHERE table_schema=?";

        return queryWithParams(0, url, user, password, sql, dbName);
    }

    /** 获取表中所有字段 */
    public static JSONArray getColNameByMySql(String url, String user, String password, String dbName,
            String tableName) throws Exception {
        String sql = "SELECT COLUMN_NAME AS name FROM information_schema.COLUMNS"
                + " WHERE table_schema=? AND table_name = ?";

        return queryWithParams(0, url, user, password, sql, dbName, tableName);
    }

    /**
     * Goes through execute, parses its JSON string back with field order kept and takes the data
     * array; XType='U' limits SysObjects to user tables.
     */
    public static JSONArray getTableNameByMsSql(String url, String user, String password) throws Exception {
        String sql = "SELECT Name AS name FROM SysObjects WHERE XType='U' orDER BY Name";

        return JSON.parseObject(execute(1, url, user, password, sql), Feature.OrderedField).getJSONArray("data");
    }

    public static JSONArray getColNameByMsSql(String url, String user, String password,
            String tableName) throws Exception {
        // Object_Id resolves the bound table name to the object id that SysColumns is keyed on.
        String sql = "SELECT Name AS name FROM SysColumns WHERE id=Object_Id(?)";

        return queryWithParams(1, url, user, password, sql, tableName);
    }

}
