/*
 * Builds SQL text by formatting table, column and value arguments into select or count templates;
 * nothing is executed here. Most helpers trim every argument first, and an optional extra
 * condition is appended after an and.
 */
package org.melvilia.core.util;

public class HotelCommon {

    public static String verifyByQuerySqlSever(
            String tableName, String orderColumn, String orderId, String columnNames) {

        String sql = "";
        // orderId is inserted as-is, so a text value must carry its own quotes; ("orders", "id",
        // "42", "a,b") yields select a,b from orders where id=42.
        sql = String.format("select %s from %s where %s=%s",
                columnNames.trim(), tableName.trim(), orderColumn.trim(), orderId.trim());

        return sql;
    }

    public static String verifyByQuerySqlSever2(
            String tableName, String orderColumn, String orderId, String columnNames, String whereStr) {

        String sql = "";
        sql = String.format("select %s from %s where %s=%s and %s",
                columnNames.trim(), tableName.trim(), orderColumn.trim(), orderId.trim(), whereStr.trim());

        return sql;
    }

    public static String verifyRowCount(String tableName, String orderColumn, String orderId) {
        String sql = "";
        sql = String.format("select count(1) from %s where %s=%s",
                tableName.trim(), orderColumn.trim(), orderId.trim());

        return sql;
    }

    public static String verifyRowCount2(String tableName, String orderColumn, String orderId, String whereStr) {
        String sql = "";
        // Unlike the other builders, the arguments here are not trimmed.
        sql = String.format("select count(1) from %s where %s=%s and %s",
                tableName, orderColumn, orderId, whereStr);

        return sql;
    }

    public static String verifyByQueryMysqlsharding(
            String tableName, String orderColumn, String orderId, String columnNames) {
        // Produces the same SQL as verifyByQuerySqlSever.
        return verifyByQuerySqlSever(tableName.trim(), orderColumn.trim(), orderId.trim(), columnNames.trim());
    }

    public static String addSelectResultToContext(
            String tableName, String orderColumn, String orderId, String columnNames,
            String whereStr, String contextNames) {

        String sql = "";
        // An empty whereStr drops the and clause; otherwise its trimmed text follows and.
        if (!whereStr.equals("")) {
            sql = String.format("select %s from %s where %s=%s and %s",
                    columnNames.trim(), tableName.trim(), orderColumn.trim(), orderId.trim(), whereStr.trim());
        } else {
            sql = String.format("select %s from %s where %s=%s",
                    columnNames.trim(), tableName.trim(), orderColumn.trim(), orderId.trim());
        }

        return sql;
    }

}
