/*
 * Answers ClickHouse URLs from an in-memory H2 database, so server behaviour appears only as far
 * as the system views and the three SQL rewrites imitate it.
 */
package com.mc.stubs.clickhouse;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a ClickHouse server and its JDBC driver (no usable ClickHouse server can be had here).
 * It answers jdbc:clickhouse://host:port/db URLs from an in-memory H2 database, one per host and port,
 * whose first connection fixes the user and password. Databases are H2 schemas; schema "system" holds
 * views (databases, tables, columns, users, processes) over H2's INFORMATION_SCHEMA with ClickHouse
 * type names. URL parameters are ignored. The connection is a Proxy that rewrites the few spots H2
 * cannot parse: VERSION(), a bare "table" column and "x.user".
 */
public class ClickHouseDriver implements Driver {

    private static final String PREFIX = "jdbc:clickhouse://";
    private static final Pattern URL = Pattern.compile("jdbc:clickhouse://([^:/?]+):?(\\d*)/?([^?]*).*");
    /**
     * Any H2 type not listed here, such as VARCHAR, reports as String, and no column is ever
     * reported as Nullable, whereas a ClickHouse server reports each column's declared type.
     */
    private static final String TYPE = "CASE c.DATA_TYPE WHEN 'TINYINT' THEN 'Int8' WHEN 'SMALLINT' THEN 'Int16'"
            + " WHEN 'INTEGER' THEN 'Int32' WHEN 'BIGINT' THEN 'Int64' WHEN 'REAL' THEN 'Float32'"
            + " WHEN 'DOUBLE PRECISION' THEN 'Float64' WHEN 'DATE' THEN 'Date' WHEN 'TIMESTAMP' THEN 'DateTime'"
            + " WHEN 'BOOLEAN' THEN 'Bool' WHEN 'UUID' THEN 'UUID' WHEN 'JSON' THEN 'JSON'"
            + " WHEN 'NUMERIC' THEN 'Decimal(' || c.NUMERIC_PRECISION || ', ' || c.NUMERIC_SCALE || ')'"
            + " WHEN 'CHARACTER' THEN 'FixedString(' || c.CHARACTER_MAXIMUM_LENGTH || ')' ELSE 'String' END";
    /**
     * In system.tables every base table reports engine Memory and a null total_bytes, whereas a
     * ClickHouse server reports the engine each table was created with.
     */
    private static final String[] SYSTEM = {
            "CREATE SCHEMA IF NOT EXISTS system",
            "CREATE OR REPLACE VIEW system.databases AS SELECT SCHEMA_NAME AS name FROM INFORMATION_SCHEMA.SCHEMATA"
                    + " WHERE SCHEMA_NAME NOT IN ('INFORMATION_SCHEMA', 'PUBLIC')",
            "CREATE OR REPLACE VIEW system.columns AS SELECT c.TABLE_SCHEMA AS database, c.TABLE_NAME AS \"table\","
                    + " c.COLUMN_NAME AS name, " + TYPE + " AS type, c.ORDINAL_POSITION AS position,"
                    + " c.NUMERIC_PRECISION AS numeric_precision, c.NUMERIC_SCALE AS numeric_scale,"
                    + " CASE WHEN c.COLUMN_DEFAULT IS NULL THEN '' ELSE 'DEFAULT' END AS default_kind,"
                    + " COALESCE(c.COLUMN_DEFAULT, '') AS default_expression,"
                    + " CASE WHEN k.COLUMN_NAME IS NULL THEN 0 ELSE 1 END AS is_in_primary_key,"
                    + " COALESCE(c.REMARKS, '') AS comment FROM INFORMATION_SCHEMA.COLUMNS c"
                    + " LEFT JOIN (SELECT u.TABLE_SCHEMA, u.TABLE_NAME, u.COLUMN_NAME FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE u"
                    + " JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS tc ON tc.CONSTRAINT_SCHEMA = u.CONSTRAINT_SCHEMA"
                    + " AND tc.CONSTRAINT_NAME = u.CONSTRAINT_NAME WHERE tc.CONSTRAINT_TYPE = 'PRIMARY KEY') k"
                    + " ON k.TABLE_SCHEMA = c.TABLE_SCHEMA AND k.TABLE_NAME = c.TABLE_NAME AND k.COLUMN_NAME = c.COLUMN_NAME"
                    + " WHERE c.TABLE_SCHEMA NOT IN ('INFORMATION_SCHEMA', 'system')",
            "CREATE OR REPLACE VIEW system.tables AS SELECT t.TABLE_SCHEMA AS database, t.TABLE_NAME AS name,"
                    + " CASE t.TABLE_TYPE WHEN 'VIEW' THEN 'View' ELSE 'Memory' END AS engine,"
                    + " CASE t.TABLE_TYPE WHEN 'VIEW' THEN 'View' ELSE 'Memory' END AS engine_full,"
                    + " CASE t.TABLE_TYPE WHEN 'VIEW' THEN 'CREATE VIEW ' || t.TABLE_SCHEMA || '.' || t.TABLE_NAME || ' AS '"
                    + " || v.VIEW_DEFINITION ELSE 'CREATE TABLE ' || t.TABLE_SCHEMA || '.' || t.TABLE_NAME || ' (' ||"
                    + " (SELECT LISTAGG('`' || c.name || '` ' || c.type, ', ') WITHIN GROUP (ORDER BY c.position)"
                    + " FROM system.columns c WHERE c.database = t.TABLE_SCHEMA AND c.\"table\" = t.TABLE_NAME)"
                    + " || ') ENGINE = Memory' END AS create_table_query,"
                    + " (SELECT LISTAGG(c.name, ', ') WITHIN GROUP (ORDER BY c.position) FROM system.columns c"
                    + " WHERE c.database = t.TABLE_SCHEMA AND c.\"table\" = t.TABLE_NAME AND c.is_in_primary_key = 1) AS primary_key,"
                    + " CASE WHEN t.TABLE_TYPE <> 'VIEW' THEN t.ROW_COUNT_ESTIMATE END AS total_rows, CAST(NULL AS BIGINT) AS total_bytes, COALESCE(t.REMARKS, '') AS comment,"
                    + " CAST(NULL AS VARCHAR) AS uuid, ARRAY['/var/lib/clickhouse/data/' || t.TABLE_SCHEMA || '/' || t.TABLE_NAME || '/']"
                    + " AS data_paths, '/var/lib/clickhouse/metadata/' || t.TABLE_SCHEMA || '/' || t.TABLE_NAME || '.sql'"
                    + " AS metadata_path, LOCALTIMESTAMP AS metadata_modification_time, 0 AS metadata_version"
                    + " FROM INFORMATION_SCHEMA.TABLES t LEFT JOIN INFORMATION_SCHEMA.VIEWS v"
                    + " ON v.TABLE_SCHEMA = t.TABLE_SCHEMA AND v.TABLE_NAME = t.TABLE_NAME"
                    + " WHERE t.TABLE_SCHEMA NOT IN ('INFORMATION_SCHEMA', 'system')",
            "CREATE OR REPLACE VIEW system.users AS SELECT LOWER(USER_NAME) AS name, 'default' AS default_database,"
                    + " 'plaintext_password' AS auth_type, '::/0' AS host_ip, '' AS host_names, '' AS host_names_regexp,"
                    + " '' AS host_names_like FROM INFORMATION_SCHEMA.USERS",
            "CREATE OR REPLACE VIEW system.processes AS SELECT CAST(SESSION_ID AS VARCHAR) AS query_id,"
                    + " LOWER(USER_NAME) AS \"user\", 'Select' AS query_kind, CAST(SESSION_ID AS VARCHAR) AS thread_ids,"
                    + " CAST(NULL AS VARCHAR) AS current_database, CLIENT_ADDR AS address, 0 AS port, 1 AS interface,"
                    + " EXECUTING_STATEMENT AS query FROM INFORMATION_SCHEMA.SESSIONS"};

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        Matcher m = URL.matcher(url == null ? "" : url);
        if (!m.matches()) {
            return null;
        }
        String db = m.group(3).isEmpty() ? "default" : m.group(3);
        String h2Url = "jdbc:h2:mem:clickhouse_" + m.group(1).replaceAll("\\W", "_") + "_" + m.group(2)
                + ";DB_CLOSE_DELAY=-1;MODE=MySQL;DATABASE_TO_UPPER=FALSE";
        Connection h2 = new org.h2.Driver().connect(h2Url, info);
        try (Statement st = h2.createStatement()) {
            for (String sql : SYSTEM) {
                st.execute(sql);
            }
            st.execute("CREATE SCHEMA IF NOT EXISTS \"" + db.replace("\"", "\"\"") + "\"");
            st.execute("SET SCHEMA \"" + db.replace("\"", "\"\"") + "\"");
        }
        return (Connection) proxy(Connection.class, h2);
    }

    static String rewrite(String sql) {
        if (sql == null) {
            return null;
        }
        // VERSION() becomes a fixed literal, whereas a ClickHouse server returns its own version
        // string.
        return sql.replaceAll("(?i)\\bversion\\(\\)", "'23.8.1.1 (H2 stand-in)'")
                .replaceAll("(?i)(?<![\\w`\".])table(?=\\s*(=|,|\\bas\\b))", "`table`")
                .replaceAll("(?i)\\.user\\b", ".`user`");
    }

    private static Object proxy(Class<?> type, Object target) {
        return Proxy.newProxyInstance(ClickHouseDriver.class.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> {
            if (args != null && args.length > 0 && args[0] instanceof String && !"unwrap".equals(method.getName())
                    && !"isWrapperFor".equals(method.getName())) {
                args[0] = rewrite((String) args[0]);
            }
            try {
                Object result = method.invoke(target, args);
                if (result instanceof Statement && !(result instanceof java.sql.PreparedStatement)) {
                    return proxy(Statement.class, result);
                }
                return result;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 0;
    }

    @Override
    public int getMinorVersion() {
        return 1;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger("com.mc.stubs.clickhouse");
    }
}
