/*
 * Runs DBUtils.execute against a live MySQL database and the jdbc:sqlserver and jdbc:oracle URLs,
 * then reads back the JSON it returns. In that JSON, content holds the SQL, type is 0 for a query
 * and 1 for an update, and data holds either rows with every value as text or an update-count
 * message. The first argument picks the dialect: 0 is MySQL, 1 is SQL Server and 2 is Oracle.
 * Tables created once before all tests feed the catalogue checks, and DbSeed.getSqlValue and
 * Db.compare are run over the same kind of results.
 */
package org.melvilia.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.net.ServerSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.melvilia.core.assers.Db;
import org.melvilia.core.exception.BeaconException;
import org.melvilia.core.param.seed.DbSeed;

/**
 * SQL 执行: MySQL 为本机 MariaDB (设置 mysql.host/port/db/user/password 或 MYSQL_HOST 等),
 * SQL Server 与 Oracle 为 stubs/ 中的替身
 */
class DBUtilsTest {

    private static final String HOST = setting("host", "127.0.0.1");
    private static final String PORT = setting("port", "3306");
    private static final String DB = setting("db", "melvilia");
    private static final String USER = setting("user", "melvilia");
    private static final String PASSWORD = setting("password", "melvilia");
    private static final String MYSQL = "jdbc:mysql://" + HOST + ":" + PORT + "/" + DB + "?useSSL=false";
    private static final String MSSQL = "jdbc:sqlserver://" + HOST + ":1433;DataBaseName=shop";
    private static final String ORACLE = "jdbc:oracle:thin:@" + HOST + ":1521:orcl";

    /**
     * A system property wins over the environment variable, which wins over the default; for
     * example, port reads mysql.port, then MYSQL_PORT, then 3306.
     */
    private static String setting(String name, String value) {
        return System.getProperty("mysql." + name, System.getenv().getOrDefault("MYSQL_" + name.toUpperCase(), value));
    }

    /**
     * Feature.OrderedField keeps keys in returned order, so data rows compare as strings with
     * columns in SELECT order.
     */
    private static JSONObject mysql(String sql) {
        return JSON.parseObject(DBUtils.execute(0, MYSQL, USER, PASSWORD, sql), Feature.OrderedField);
    }

    /**
     * items and orders are created once for every test: listsTablesAndColumns reads their columns,
     * and the SQL Server insert and count statements use orders.
     */
    @BeforeAll
    static void createTables() {
        mysql("DROP TABLE IF EXISTS items");
        mysql("CREATE TABLE items (id INT, name VARCHAR(20), price DECIMAL(5,2))");
        DBUtils.execute(1, MSSQL, "sa", "pw", "DROP TABLE IF EXISTS orders");
        DBUtils.execute(1, MSSQL, "sa", "pw", "CREATE TABLE orders (id INT, status VARCHAR(10))");
    }

    @Test
    void executesOnMySqlSqlServerAndOracle() {
        mysql("DROP TABLE IF EXISTS goods");
        JSONObject created = mysql("CREATE TABLE goods (id INT, name VARCHAR(20))");
        // DDL counts as an update, so type is 1 even though no rows change.
        assertEquals(1, created.getIntValue("type"));
        assertEquals("更新记录 2 条", mysql("INSERT INTO goods VALUES (1, 'pen'), (2, 'ink')").getString("data"));
        assertEquals("更新记录 1 条", mysql("UPDATE goods SET name = 'red pen' WHERE id = 1").getString("data"));
        JSONObject rows = mysql("SELECT name, id FROM goods ORDER BY id");
        assertEquals("SELECT name, id FROM goods ORDER BY id", rows.getString("content"));
        assertEquals(0, rows.getIntValue("type"));
        // Columns follow SELECT order, name before id, and numeric values come back as strings.
        assertEquals("[{\"name\":\"red pen\",\"id\":\"1\"},{\"name\":\"ink\",\"id\":\"2\"}]", rows.getString("data"));

        // The content field carries the SQL with each single quote preceded by a backslash, which
        // Java plus JSON escaping spell as four backslashes here.
        assertEquals("{\"content\":\"INSERT INTO orders VALUES (7, \\\\'new\\\\')\",\"type\":1,\"data\":\"更新记录 1 条\"}",
                DBUtils.execute(1, MSSQL, "sa", "pw", "INSERT INTO orders VALUES (7, 'new')"));
        // TOP 1 finds the row with id 7 inserted just above, because createTables recreates orders
        // empty.
        assertEquals("{\"content\":\"SELECT TOP 1 id FROM orders\",\"type\":0,\"data\":[{\"id\":\"7\"}]}",
                DBUtils.execute(1, MSSQL, "sa", "pw", "SELECT TOP 1 id FROM orders"));
        // The alias x comes back upper-cased as X, following Oracle's handling of unquoted names.
        assertEquals("[{\"X\":\"1\"}]", JSON.parseObject(DBUtils.execute(2, ORACLE, "scott", "tiger",
                "SELECT 1 AS x FROM dual WHERE ROWNUM = 1")).getString("data"));
    }

    @Test
    void listsTablesAndColumns() throws Exception {
        // Only containment is checked, because the same database also holds goods, seed and
        // possibly other tables.
        assertEquals(true, DBUtils.getTableNameByMySql(MYSQL, USER, PASSWORD, DB).contains(JSON.parseObject("{\"name\":\"items\"}")));
        // Columns are listed in declaration order.
        assertEquals("[{\"name\":\"id\"},{\"name\":\"name\"},{\"name\":\"price\"}]",
                DBUtils.getColNameByMySql(MYSQL, USER, PASSWORD, DB, "items").toJSONString());

        JSONArray tables = DBUtils.getTableNameByMsSql(MSSQL, "sa", "pw");
        assertEquals("[{\"name\":\"orders\"}]", tables.toJSONString());
        assertEquals("[{\"name\":\"id\"},{\"name\":\"status\"}]", DBUtils.getColNameByMsSql(MSSQL, "sa", "pw", "orders").toJSONString());
    }

    @Test
    void runsCaseSqlAndAssertsItsResult() {
        mysql("DROP TABLE IF EXISTS seed");
        mysql("CREATE TABLE seed (id INT, name VARCHAR(20))");
        mysql("INSERT INTO seed VALUES (1, 'a'), (2, 'b')");
        // getSqlValue takes the connection details and SQL as one JSON text; type 0 runs on MySQL,
        // and swapping in type 1 below runs the same template on SQL Server.
        String content = "{\"type\":0,\"ip\":\"%s\",\"port\":\"%s\",\"dbn\":\"%s\",\"un\":\"%s\",\"pw\":\"%s\",\"sql\":\"%s\"}";
        String mysqlResult = DbSeed.getSqlValue(String.format(content, HOST, PORT, DB, USER, PASSWORD,
                "SELECT id, name FROM seed ORDER BY id"));
        assertEquals("[{\"id\":\"1\",\"name\":\"a\"},{\"id\":\"2\",\"name\":\"b\"}]",
                JSON.parseObject(mysqlResult, Feature.OrderedField).getString("data"));
        String mssqlResult = DbSeed.getSqlValue(String.format(content.replace("\"type\":0", "\"type\":1"),
                HOST, "1433", "shop", "sa", "pw", "SELECT COUNT(1) AS n FROM orders WHERE id = 0"));
        assertEquals("[{\"n\":\"0\"}]", JSON.parseObject(mssqlResult).getString("data"));

        // The expected text lists rows split by / and columns split by |; 1|a/2|b equals the two
        // seeded rows, while 2|c in place of 2|b fails.
        assertEquals(true, Db.compare("1|a/2|b", "equals", mysqlResult).get("pass"));
        assertEquals(false, Db.compare("1|a/2|c", "equals", mysqlResult).get("pass"));
        // The expected value can also be another execute result; the UNION yields the same two
        // rows, so equals passes and not-equal fails.
        String expected = DBUtils.execute(0, MYSQL, USER, PASSWORD, "SELECT 1 AS id, 'a' AS name UNION SELECT 2, 'b'");
        assertEquals(true, Db.compare(expected, "equals", mysqlResult).get("pass"));
        assertEquals(false, Db.compare(expected, "not-equal", mysqlResult).get("pass"));
    }

    @Test
    void reportsBadSqlAndRefusedConnections() throws Exception {
        BeaconException bad = assertThrows(BeaconException.class, () -> mysql("SELEC nothing"));
        // Only the prefix is fixed: the URL and then the SQL, each in brackets, followed by 运行异常.
        assertEquals(true, bad.getMessage().startsWith("[" + MYSQL + "][SELEC nothing] 运行异常"));
        int port;
        // Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
        // there, so the connection below is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String refused = "jdbc:mysql://" + HOST + ":" + port + "/" + DB;
        // A refused connection reports only the URL, which here carries no useSSL parameter.
        assertEquals("[" + refused + "] 数据库连接失败",
                assertThrows(BeaconException.class, () -> DBUtils.execute(0, refused, USER, PASSWORD, "SELECT 1")).getMessage());
        assertThrows(BeaconException.class, () -> DBUtils.getTableNameByMySql(refused, USER, PASSWORD, DB));
    }
}
