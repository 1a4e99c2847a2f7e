package org.melvilia.core.param;

/**
 * 处理数据库
 * </p>
 *
 */
public class Db {

    /**
     * 处理Sql
     * </p>
     *
     * @param text 内容
     * @return String
     */
    public static String sql(final String text) {
        // Returns the text unchanged, and select does the same.
        return text;
    }

    /**
     * 处理查询
     * </p>
     *
     * @param text 内容
     * @return String
     */
    public static String select(final String text) {
        return text;
    }
}
