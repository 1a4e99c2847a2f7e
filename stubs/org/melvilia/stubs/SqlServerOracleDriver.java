package org.melvilia.stubs;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for SQL Server and Oracle, which can't be had here: a JDBC driver that accepts
 * jdbc:sqlserver: and jdbc:oracle: URLs and hands each connection on to an in-memory H2 database
 * named after the URL's database (DataBaseName=...) or SID / service name, in H2's MSSQLServer or
 * Oracle mode, kept for the whole run. Host and port are ignored. For SQL Server it adds what the
 * catalogue queries read: the views SysObjects (Name, XType 'U' for each table) and SysColumns
 * (Name, id), and the function Object_Id(name). Compiled for the tests and the README's start
 * command, never packaged; it is registered through META-INF/services and goes ahead of the real
 * drivers.
 */
public class SqlServerOracleDriver implements Driver {

    private static final String SQLSERVER = "jdbc:sqlserver:";
    private static final String ORACLE = "jdbc:oracle:";
    private static final Pattern SQLSERVER_NAME = Pattern.compile("(?i);\\s*databaseName=([^;]+)");
    private static final Pattern ORACLE_NAME = Pattern.compile("[:/]([^:/@]+)$");

    static {
        try {
            SqlServerOracleDriver stub = new SqlServerOracleDriver();
            DriverManager.registerDriver(stub);
            // The real drivers accept the same URLs and would try a server first: put them behind.
            for (Driver driver : Collections.list(DriverManager.getDrivers())) {
                if (driver != stub && (driver.acceptsURL(SQLSERVER + "//") || driver.acceptsURL(ORACLE + "thin:@"))) {
                    DriverManager.deregisterDriver(driver);
                    DriverManager.registerDriver(driver);
                }
            }
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && (url.startsWith(SQLSERVER) || url.startsWith(ORACLE));
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        boolean sqlServer = url.startsWith(SQLSERVER);
        Matcher name = (sqlServer ? SQLSERVER_NAME : ORACLE_NAME).matcher(url);
        if (!name.find()) {
            throw new SQLException("No database name in " + url);
        }
        String h2 = "jdbc:h2:mem:" + name.group(1) + ";DB_CLOSE_DELAY=-1"
                + (sqlServer ? ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE"
                : ";MODE=Oracle");
        Connection connection = DriverManager.getConnection(h2, info);
        if (sqlServer) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE ALIAS IF NOT EXISTS Object_Id FOR '" + getClass().getName() + ".objectId'");
                statement.execute("CREATE OR REPLACE VIEW SysObjects AS SELECT TABLE_NAME AS Name, 'U' AS XType"
                        + " FROM INFORMATION_SCHEMA.TABLES"
                        + " WHERE TABLE_SCHEMA = SCHEMA() AND TABLE_TYPE = 'BASE TABLE'");
                statement.execute("CREATE OR REPLACE VIEW SysColumns AS SELECT COLUMN_NAME AS Name,"
                        + " Object_Id(TABLE_NAME) AS id FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = SCHEMA()");
            }
        }
        return connection;
    }

    /**
     * Object_Id(name): the same number for a table name in any case, null for no name.
     */
    public static Integer objectId(String name) {
        return name == null ? null : name.toLowerCase().hashCode();
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
