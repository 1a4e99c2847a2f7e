/*
 * Command-line helper that reads an XML file of sql elements and prints one INSERT INTO sqlinfo
 * statement per element to standard output. It walks root, databases, database and sqls, taking
 * the first match at each level, and then every sql child under sqls.
 */
package org.melvilia.core.util;

import java.io.File;
import java.text.ParseException;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 辅助形成不同 mapper 的 insert into 语句
 */
public class ImportSql {

    public static void main(String[] args) throws ParseException {
        SAXReader reader = new SAXReader();
        Document document = null;
        String fileName;

        try {
            // 不解析外部实体
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            fileName = "/Users/example/Work/import.xml";
            document = reader.read(new File(fileName));
        } catch (DocumentException | SAXException e) {
            e.printStackTrace();
        }
        Element rootElement = document.getRootElement();
        Element dbsElement = rootElement.element("databases");
        Element dbElement = dbsElement.element("database");
        Element sqlsElement = dbElement.element("sqls");
        List<Element> allSqlElements = sqlsElement.elements("sql");

        for (int i = 0; i < allSqlElements.size(); i++) {
            Element el = allSqlElements.get(i);
            String name = el.attributeValue("id");
            // Newlines become spaces and tabs are dropped, so a multi-line statement lands on one
            // line.
            String text = el.getText().replaceAll("\n", " ").replaceAll("\t", "");
            // Backslashes are doubled and double quotes escaped so the text fits in the
            // double-quoted literal; a "b" is written as a \"b\".
            String sql = String.format(
                    "INSERT INTO `sqlinfo`(`name`, `text`, `dbid`, `uid`) VALUES (\"%s\", \"%s\", 273, 72635);",
                    name, text.trim().replace("\\", "\\\\").replace("\"", "\\\""));
            System.out.println(sql);
        }
    }
}
