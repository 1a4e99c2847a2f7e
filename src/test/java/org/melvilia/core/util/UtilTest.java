/*
 * Checks the SQL text HotelCommon builds for verification queries. It also checks that ImportSql
 * turns a mapper XML file of named sql elements into one INSERT line per element on standard
 * output.
 */
package org.melvilia.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/**
 * 校验SQL文本与 mapper 导入
 */
class UtilTest {

    @Test
    void hotelCommonBuildsVerificationSql() {
        // Arguments run table, key column, key value, then selected columns, and each is trimmed
        // before joining.
        assertEquals("select a,b from t where id=1", HotelCommon.verifyByQuerySqlSever(" t ", "id ", " 1", " a,b "));
        assertEquals("select a from t where id=1 and s=2",
                HotelCommon.verifyByQuerySqlSever2("t", "id", "1", "a", " s=2 "));
        assertEquals("select count(1) from t where id=1", HotelCommon.verifyRowCount("t", "id", "1"));
        assertEquals("select count(1) from t where id=1 and s=2", HotelCommon.verifyRowCount2("t", "id", "1", "s=2"));
        assertEquals("select a from t where id=1", HotelCommon.verifyByQueryMysqlsharding("t", "id", "1", "a"));
        // The extra condition is appended with and, the final argument does not appear in the SQL,
        // and an empty condition adds nothing.
        assertEquals("select a from t where id=1 and s=2",
                HotelCommon.addSelectResultToContext("t", "id", "1", "a", "s=2", "ctx"));
        assertEquals("select a from t where id=1", HotelCommon.addSelectResultToContext("t", "id", "1", "a", "", "ctx"));
    }

    @Test
    void importSqlPrintsInsertLines() throws Exception {
        // ImportSql reads this fixed path, so the test writes the file there and deletes it
        // afterwards.
        Path file = Paths.get("/Users/example/Work/import.xml");
        Files.createDirectories(file.getParent());
        Files.write(file, ("<mapper><databases><database><sqls>\n"
                + "<sql id=\"q1\">\n\tselect *\n\tfrom t</sql>\n<sql id=\"q2\">select 2</sql>\n"
                + "</sqls></database></databases></mapper>").getBytes(StandardCharsets.UTF_8));
        // Standard output is swapped for a buffer while main runs and is restored in finally, even
        // if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(buffer, true, "UTF-8"));
            ImportSql.main(new String[0]);
        } finally {
            System.setOut(out);
            Files.delete(file);
        }
        // Line breaks and tabs inside an sql body collapse to single spaces, so q1 becomes select
        // * from t; platform line separators are normalised to \n before comparing.
        assertEquals("INSERT INTO `sqlinfo`(`name`, `text`, `dbid`, `uid`) VALUES (\"q1\", \"select * from t\", 273, 72635);\n"
                + "INSERT INTO `sqlinfo`(`name`, `text`, `dbid`, `uid`) VALUES (\"q2\", \"select 2\", 273, 72635);\n",
                buffer.toString("UTF-8").replace(System.lineSeparator(), "\n"));
    }
}
