package org.melvilia.core.util;

public class Constant {
    public static final String TEMP_EXCEL_FILE_FOLDER = "../temp/";

    // 创建文件重试次数
    public static final int CREATE_FOLDER_RETRY_TIMES = 3;

    /**
     * Excel 可视化用例
     */
    /** Case 数据开始行号 */
    public static final int CASE_DATA_START_ROW_NUMBER = 3;
    /** Case 名称所在列号 */
    public static final int CASE_CNAME_COLUMN_INDEX = 1;
    /** Case setup 部分所在列号 */
    public static final int CASE_SETUP_COLUMN_INDEX = 3;
}
