/*
 * Shared base for the database connectors. It opens and caches JDBC connections, builds generic
 * SQL text for a table, fills prepared statements with generated or imported values, and reads
 * result values by the category stored in colType. Database-specific steps, such as opening a raw
 * connection, a table's columns, the full table name and a column's subtype, come through
 * JDBCConnectionI methods that this class calls. Every connection getter first runs
 * ApprovalServiceImpl.check, then takes its connection from one of three places: the info map
 * itself, the static connections map by request uuid, or the static keepConnections map by
 * keepUuid. Both static maps are shared by all instances and threads.
 */
package com.mc.datasource;

import com.alibaba.fastjson2.JSONObject;
import com.mc.common.CommonSQLParser;
import com.mc.common.DataHandler;
import com.mc.service.impl.ApprovalServiceImpl;
import com.mc.utils.CharacterUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Data;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.select.Limit;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.util.TablesNamesFinder;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What the connectors share: the connection life-cycle, generic SQL builders and value handling
 * by type category (1 string, 2 decimal, 3 date/time, 4 integer, 5 json/enum, 6 uuid/ip, 7 geo).
 */
public abstract class BaseJDBCConnection implements JDBCConnectionI {

    private static final Logger log = LoggerFactory.getLogger(BaseJDBCConnection.class);

    /** Managed connections by request uuid; SQLExecutorUtil discards them. */
    public static Map<String, Connection> connections = new ConcurrentHashMap<>();

    /** Connections kept across requests (transactions) by keepUuid. */
    public static Map<String, KeepConnection> keepConnections = new ConcurrentHashMap<>();

    /**
     * One generator shared by all connectors and threads, used by the generate methods below.
     */
    protected static Random rng = new Random();

    /**
     * Lower-case words that convertTableShow quotes even though they match its plain-name pattern,
     * so user becomes "user".
     */
    private static final Set<String> RESERVED = Set.of("all", "and", "as", "asc", "case", "check", "column",
            "constraint", "create", "default", "desc", "distinct", "do", "else", "end", "false", "for", "foreign",
            "from", "grant", "group", "having", "in", "into", "limit", "not", "null", "offset", "on", "or", "order",
            "primary", "references", "select", "table", "then", "to", "true", "union", "unique", "user", "using",
            "when", "where", "with");

    /**
     * One kept connection with the bookkeeping that getManageKeepConnection and
     * setKeepConnectionStateByKeepUuid update: the busy state, the time of last use in epoch
     * milliseconds, and the last SQL handed out with it.
     */
    @Data
    public static class KeepConnection {
        private Connection connection;
        /** 1 while a statement runs, 0 when idle */
        private int state;
        private long lastAccessTime;
        private String lastSql;
    }

    public static void setKeepConnectionStateByKeepUuid(String keepUuid, int state) {
        // A blank or unknown keepUuid is ignored. Otherwise the access time is refreshed together
        // with the state, so marking a connection idle also counts as a use.
        KeepConnection keep = StringUtils.isBlank(keepUuid) ? null : keepConnections.get(keepUuid);
        if (keep != null) {
            keep.setState(state);
            keep.setLastAccessTime(System.currentTimeMillis());
        }
    }

    /**
     * Ends a kept connection: an open transaction is rolled back, then the connection is closed.
     */
    public static void closeConnectionByKeepUuid(String keepUuid) {
        // The entry is removed before closing, so a later lookup with the same uuid no longer
        // finds it and a repeated call returns at once.
        KeepConnection keep = StringUtils.isBlank(keepUuid) ? null : keepConnections.remove(keepUuid);
        if (keep == null || keep.getConnection() == null) {
            return;
        }
        try {
            // Rollback is issued only on an open connection in manual-commit mode, because JDBC
            // rollback in auto-commit mode throws. A rollback failure is only logged, so the
            // release below still happens.
            if (!keep.getConnection().isClosed() && !keep.getConnection().getAutoCommit()) {
                keep.getConnection().rollback();
            }
        } catch (SQLException e) {
            log.warn("rollback of kept connection {} failed: {}", keepUuid, e.getMessage());
        }
        // The connection is handed to JDBCExecutor.release whatever the rollback outcome, with
        // null for the statement and result set.
        JDBCExecutor.release(null, null, keep.getConnection(), true);
    }

    private Connection openConnection(Map datasourceInfo) throws Exception {
        Connection conn = getConnectionNotConnPool(datasourceInfo);
        // A null from getConnectionNotConnPool becomes an SQLException naming the datasource type,
        // so callers never receive a null connection.
        if (conn == null) {
            throw new SQLException("The driver does not accept the URL of this " + datasourceInfo.get("type") + " datasource");
        }
        return conn;
    }

    /**
     * The connection cached in the info map under "connection", opened when missing or closed.
     */
    @Override
    public Connection getConnection(Map datasourceInfo) throws Exception {
        // The check runs on every call before the cache is consulted, so a cached connection does
        // not skip it.
        ApprovalServiceImpl.check(datasourceInfo, null, null);
        Object cached = datasourceInfo.get("connection");
        // Reuse needs an open Connection under the key connection. A closed or non-Connection
        // value is replaced, and later calls with the same map share the new connection.
        if (cached instanceof Connection && !((Connection) cached).isClosed()) {
            return (Connection) cached;
        }
        Connection conn = openConnection(datasourceInfo);
        datasourceInfo.put("connection", conn);
        return conn;
    }

    @Override
    public Connection getManageConnection(Map datasourceInfo, String uuid) throws Exception {
        ApprovalServiceImpl.check(datasourceInfo, null, null);
        Connection conn = openConnection(datasourceInfo);
        // With a blank uuid a connection is still returned, but it is not registered in
        // connections.
        if (StringUtils.isNotBlank(uuid)) {
            connections.put(uuid, conn);
        }
        return conn;
    }

    @Override
    public Connection getManageKeepConnection(Map datasourceInfo, String keepUuid, String sql) throws Exception {
        ApprovalServiceImpl.check(datasourceInfo, null, null);
        KeepConnection keep = keepConnections.get(keepUuid);
        // A new connection is opened when the keepUuid is unknown or its connection is missing or
        // closed, and it replaces the old entry.
        if (keep == null || keep.getConnection() == null || keep.getConnection().isClosed()) {
            keep = new KeepConnection();
            keep.setConnection(openConnection(datasourceInfo));
            keepConnections.put(keepUuid, keep);
        }
        // State 1 marks the connection busy; setKeepConnectionStateByKeepUuid is the way to set it
        // back. lastSql and the access time record this use.
        keep.setState(1);
        keep.setLastSql(sql);
        keep.setLastAccessTime(System.currentTimeMillis());
        return keep.getConnection();
    }

    public String getDBName(Map datasourceInfo) {
        Object dbName = datasourceInfo.get("db_name");
        // A missing db_name gives an empty string, while getSchemaName gives null for a missing or
        // blank schema_name.
        return dbName == null ? "" : dbName.toString();
    }

    public String getSchemaName(Map datasourceInfo) {
        Object schemaName = datasourceInfo.get("schema_name");
        return DataHandler.isEmpty(schemaName) ? null : schemaName.toString();
    }

    /**
     * conn_string is blank or JSON {"default": {charset, timezone}, "connection": {...}, "driver": {...}}:
     * connection properties go into the URL, driver properties into the Properties.
     */
    public Pair<String, Properties> getConnProperties(String jdbcUrl, Map datasourceInfo) {
        Object connString = datasourceInfo.get("conn_string");
        // A blank conn_string gives an empty object, and missing sections give empty maps, so
        // buildJdbcUrlAndProp always receives three non-null maps.
        JSONObject json = DataHandler.isEmpty(connString) ? new JSONObject() : JSONObject.parseObject(connString.toString());
        return buildJdbcUrlAndProp(jdbcUrl, stringMap(json, "default"), stringMap(json, "connection"), stringMap(json, "driver"));
    }

    private static Map<String, String> stringMap(JSONObject json, String key) {
        Map<String, String> map = new LinkedHashMap<>();
        JSONObject part = json.getJSONObject(key);
        if (part != null) {
            // Values become strings, with null kept as null, in the order the JSON object iterates
            // them.
            part.forEach((k, v) -> map.put(k, v == null ? null : v.toString()));
        }
        return map;
    }

    public String getStringFromQuery(Connection conn, String sql, Object... params) throws Exception {
        List<String> values = JDBCExecutor.executeQuerySQL_internal_1_Column(conn, sql, false, params);
        // Only the first value of the one-column result is used. No rows gives null.
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * The identifier as it can be pasted into SQL: quoted only when it is not a plain lower-case name.
     */
    public String convertTableShow(String identifier) {
        // Names made of lower-case letters, digits, underscore and $, not starting with a digit or
        // $, and not in RESERVED, stay bare. Anything else is double-quoted with inner quotes
        // doubled: order_id stays, Order becomes "Order", and my"t becomes "my""t". Null returns
        // null.
        if (identifier == null || (identifier.matches("[a-z_][a-z0-9_$]*") && !RESERVED.contains(identifier))) {
            return identifier;
        }
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    public List<String> getObjectsAnyway(Map datasourceInfo, String dataType) {
        try {
            return getObjects(datasourceInfo, dataType);
        } catch (Exception e) {
            // Errors are logged and turned into an empty list, so a failure looks like having no
            // objects.
            log.error("getObjectsAnyway {} error: {}", dataType, e.getMessage());
            return new ArrayList<>();
        }
    }

    public List<String> getDBListAnyway(Map datasourceInfo) {
        try {
            return getDBList(datasourceInfo);
        } catch (Exception e) {
            // As in getObjectsAnyway, a failure is logged and returned as an empty list.
            log.error("getDBListAnyway error: {}", e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * At most countNum rows of sql with their column labels and types, as executeSQL gives them.
     */
    public JSONObject getSampleDataInfo(Map datasourceInfo, String sql, Integer countNum, String tableName) throws Exception {
        // Runs on the connection cached by getConnection. countNum goes in the position where
        // other calls pass maxSize, and the result map is copied into a JSONObject tagged with
        // tableName.
        Map data = JDBCExecutor.executeSQL(getConnection(datasourceInfo), sql, false, null, countNum, (String) datasourceInfo.get("type"));
        JSONObject result = new JSONObject(data);
        result.put("tableName", tableName);
        return result;
    }

    public Object handleDecimal(ResultSet rs, int i) throws SQLException {
        BigDecimal value = rs.getBigDecimal(i);
        // toPlainString avoids exponent notation, so 1E+3 comes back as "1000". The value is
        // returned as a String, not a number.
        return value == null ? null : value.toPlainString();
    }

    @Override
    public List<String> getSchemaList(Map datasourceInfo) throws Exception {
        List<String> schemas = new ArrayList<>();
        // Only column 1 of JDBC getSchemas, the schema name, is kept, in the order the driver
        // returns them.
        try (ResultSet rs = getConnection(datasourceInfo).getMetaData().getSchemas()) {
            while (rs.next()) {
                schemas.add(rs.getString(1));
            }
        }
        return schemas;
    }

    @Override
    public String getObjectType(Map datasourceInfo, String objectName, boolean isClosed) throws Exception {
        // The base defaults here and below return null or empty lists and maps.
        return null;
    }

    @Override
    public List<String> getTableSpaces(Map datasourceInfo) throws Exception {
        return new ArrayList<>();
    }

    @Override
    public String getCreateTableDDL(Map datasourceInfo, Connection connection, String objectId, boolean isClosed) {
        try {
            // The DDL comes from getDDLString with the TABLE object type. Checked failures are
            // rethrown unchecked, because this signature declares no exception.
            return getDDLString(datasourceInfo, DBObjectDataType.TABLE.getType(), objectId);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * {"columns": primary-key columns in key order}, read from getTablePrimaryColumnsSQL.
     */
    @Override
    public Map getTablePrimaryColumns(Map datasourceInfo, String tableName) throws Exception {
        List<Map> rows = JDBCExecutor.executeQuerySQL_internal(getConnection(datasourceInfo), getTablePrimaryColumnsSQL(datasourceInfo, tableName), false);
        List<String> columns = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            // Rows may carry other columns. Only the value under a key equal to column_name in any
            // letter case is taken, so the list follows the row order of the SQL.
            row.forEach((k, v) -> {
                if ("column_name".equalsIgnoreCase(k)) {
                    columns.add((String) v);
                }
            });
        }
        Map result = new LinkedHashMap();
        result.put("columns", columns);
        return result;
    }

    @Override
    public Map<String, Map> constraint2ObjectMap(Map datasourceInfo, String tableName) throws Exception {
        return new LinkedHashMap<>();
    }

    @Override
    public Map<String, Map> index2ObjectMap(Map datasourceInfo, String tableName) throws Exception {
        return new LinkedHashMap<>();
    }

    @Override
    public List<Map> getLocks(Map datasourceInfo) {
        return new ArrayList<>();
    }

    /**
     * Bare, unquoted names of the tables the SQL uses; statements that cannot be parsed are skipped.
     */
    @Override
    public List<String> getSQLTables(String sql) {
        List<String> tables = new ArrayList<>();
        // Comments are removed and the text is split into statements first; a null sql is treated
        // as empty.
        for (String one : CommonSQLParser.getListSQLStringAfterRemoveComments(StringUtils.defaultString(sql))) {
            try {
                // Any Throwable from parsing is caught, so one unreadable statement does not stop
                // the others from being read.
                for (String table : new TablesNamesFinder().getTables(CCJSqlParserUtil.parse(one))) {
                    // Keeps only the part after the last dot and strips double quotes and
                    // backticks, so "db"."Orders" gives Orders. Duplicates are then removed,
                    // keeping the first occurrence.
                    tables.add(table.substring(table.lastIndexOf('.') + 1).replaceAll("[\"`]", ""));
                }
            } catch (Throwable e) {
                log.debug("tables of a statement not read: {}", e.getMessage());
            }
        }
        return tables.stream().distinct().collect(Collectors.toList());
    }

    @Override
    public int[] executeBatchSQL(Connection conn, List<String> sqls) throws Exception {
        return JDBCExecutor.executeBatchSQL(conn, sqls);
    }

    /**
     * Runs the SQL with a LIMIT of limitSize added to a query that has no limit of its own.
     */
    @Override
    public Map executeSQLForOptimize(Connection conn, String sql, boolean isClose, List<Object> params, int limitSize, int maxSize, String type, Map datasourceInfo) throws Exception {
        String runSql = sql;
        try {
            net.sf.jsqlparser.statement.Statement st = CCJSqlParserUtil.parse(sql);
            // Only a parsed SELECT with neither LIMIT nor FETCH gets a limit, e.g. SELECT * FROM t
            // with limitSize 100 runs with LIMIT 100 appended. The rewritten text is the parser's
            // output, so the original layout and comments are not kept. Any other statement, or
            // SQL that fails to parse, runs as written.
            if (st instanceof Select && ((Select) st).getLimit() == null && ((Select) st).getFetch() == null) {
                ((Select) st).setLimit(new Limit().withRowCount(new LongValue(limitSize)));
                runSql = st.toString();
            }
        } catch (Throwable e) {
            log.debug("SQL kept as written: {}", e.getMessage());
        }
        // maxSize is passed on to executeSQL apart from limitSize.
        return JDBCExecutor.executeSQL(conn, runSql, isClose, params, maxSize, type);
    }

    @Override
    public Map executeExplainSQL(Connection conn, String sql, boolean isClose, List<Object> params, int maxSize, String type) throws Exception {
        // params are passed unchanged, and the prefix adds no placeholders, so they still line up
        // with sql.
        return JDBCExecutor.executeSQL(conn, "EXPLAIN " + sql, isClose, params, maxSize, type);
    }

    @Override
    public Statement getStreamStatement(Connection conn) throws Exception {
        // Forward-only and read-only, with a fetch size of 1000 as a hint to the driver to fetch
        // rows in batches rather than all at once.
        Statement st = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        st.setFetchSize(1000);
        return st;
    }

    @Override
    public String getSimpleTable(String schema, String tableName) {
        return formatObject(tableName);
    }

    @Override
    public String formatObject(String name) {
        // Always double-quotes, unlike convertTableShow, and doubles inner quotes. Null gives a
        // quoted empty name.
        return "\"" + (name == null ? "" : name.replace("\"", "\"\"")) + "\"";
    }

    @Override
    public String formatInsertString(String s) {
        // Only doubles single quotes for use inside a '...' literal; the caller adds the outer
        // quotes, as getInsertValueByType does.
        return s == null ? null : s.replace("'", "''");
    }

    @Override
    public String insertTableDataSQL(String dbName, String schemaName, String tableName, String columnsSql, String placeholdersSql) {
        // columnsSql and placeholdersSql are inserted as given, so the caller must quote the
        // columns and supply one placeholder per column.
        return "INSERT INTO " + getFullTable(dbName, schemaName, tableName) + " (" + columnsSql + ") VALUES (" + placeholdersSql + ")";
    }

    @Override
    public String clearTableDataSql(String dbName, String schemaName, String tableName) {
        return "TRUNCATE TABLE " + getFullTable(dbName, schemaName, tableName);
    }

    private List<String> quotedColumns(List<Map> columns) {
        // Reads COLUMN_NAME from each column map and quotes it with formatObject.
        return columns.stream().map(c -> formatObject((String) c.get("COLUMN_NAME"))).collect(Collectors.toList());
    }

    private String whereOnKeys(List<Map> columns) {
        // Columns whose COLUMN_KEY reads "1" form the condition. For example, key id gives "id" =
        // ?, and a table with no such column uses every column: columns a and b give "a" = ? AND
        // "b" = ?.
        List<Map> keys = columns.stream().filter(c -> "1".equals(String.valueOf(c.get("COLUMN_KEY")))).collect(Collectors.toList());
        return quotedColumns(keys.isEmpty() ? columns : keys).stream().map(c -> c + " = ?").collect(Collectors.joining(" AND "));
    }

    public String getGenerateInsertSql(Map datasourceInfo, String schemaName, String objectName) throws Exception {
        List<String> columns = quotedColumns(getTableColumns(datasourceInfo, objectName));
        // One ? per column, in column order, with a semicolon at the end.
        return insertTableDataSQL(getDBName(datasourceInfo), schemaName, objectName, String.join(", ", columns),
                columns.stream().map(c -> "?").collect(Collectors.joining(", "))) + ";";
    }

    public String getGenerateDeleteSql(Map datasourceInfo, String schemaName, String objectName) throws Exception {
        return "DELETE FROM " + getFullTable(getDBName(datasourceInfo), schemaName, objectName) + " WHERE "
                + whereOnKeys(getTableColumns(datasourceInfo, objectName)) + ";";
    }

    public String getGenerateSelectSql(Map datasourceInfo, String schemaName, String objectName, Boolean withComment) throws Exception {
        List<Map> columns = getTableColumns(datasourceInfo, objectName);
        StringBuilder sql = new StringBuilder("SELECT\n");
        for (int i = 0; i < columns.size(); i++) {
            Object comment = columns.get(i).get("COLUMN_COMMENT");
            // Every column except the last gets its comma before any comment, so the -- comment
            // cannot swallow the comma. Newlines in the comment are replaced by spaces so it stays
            // on that line.
            sql.append("\t").append(formatObject((String) columns.get(i).get("COLUMN_NAME"))).append(i < columns.size() - 1 ? "," : "");
            if (Boolean.TRUE.equals(withComment) && DataHandler.isNotEmpty(comment)) {
                sql.append(" -- ").append(comment.toString().replace("\n", " "));
            }
            sql.append("\n");
        }
        return sql.append("FROM ").append(getFullTable(getDBName(datasourceInfo), schemaName, objectName)).append(";").toString();
    }

    public String getGenerateUpdateSql(Map datasourceInfo, String schemaName, String objectName) throws Exception {
        List<Map> columns = getTableColumns(datasourceInfo, objectName);
        // SET lists every column, keys included, and the WHERE placeholders follow the SET ones.
        // Parameters must therefore be bound as all column values first, then the key values.
        return "UPDATE " + getFullTable(getDBName(datasourceInfo), schemaName, objectName) + " SET "
                + quotedColumns(columns).stream().map(c -> c + " = ?").collect(Collectors.joining(", "))
                + " WHERE " + whereOnKeys(columns) + ";";
    }

    /**
     * Random letters fitting the length in the type, e.g. varchar(20); 8 when it has none.
     */
    public String generateCharString(String columnRealType) {
        Matcher m = Pattern.compile("\\((\\d+)").matcher(columnRealType == null ? "" : columnRealType);
        // The first number after an opening parenthesis gives the length, capped at 16:
        // varchar(20) gives 16 letters, char(4) gives 4, and text gives 8. A length of 0 still
        // yields one letter through Math.max.
        int length = m.find() ? Math.min(Integer.parseInt(m.group(1)), 16) : 8;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.max(length, 1); i++) {
            sb.append((char) ('a' + rng.nextInt(26)));
        }
        return sb.toString();
    }

    public float generateFloatData(String columnRealType, int rowNumber, int totalNumber, long min, long max) {
        // Uniform between min and max, then cast to float, so large bounds lose precision.
        return (float) (min + rng.nextDouble() * (max - min));
    }

    public long generateDateData() {
        // A time up to a year before now in whole-second steps. nextInt gives at most 31,535,999
        // seconds, and the product is taken as long, so multiplying by 1000 cannot overflow int.
        return System.currentTimeMillis() - (long) rng.nextInt(365 * 24 * 3600) * 1000L;
    }

    public long generateIntegerData(int rowNumber, int totalNumber, long min, long max) {
        // Uniform from min to max inclusive, because the scaled double is truncated: min 1 and max
        // 3 give 1, 2 or 3. A max not above min returns min.
        return max <= min ? min : min + (long) (rng.nextDouble() * (max - min + 1));
    }

    @Override
    public void generateColumnData(PreparedStatement ps, Integer columnType, String columnRealType, int index, int rowNumber, int totalNumber, long minValue, long maxValue) throws Exception {
        int subType = getColumnSubType(columnRealType);
        // columnType is unboxed by the switch, so it must not be null. The subtype number comes
        // from getColumnSubType applied to the real type text.
        switch (columnType) {
            case 1:
                ps.setString(index, generateCharString(columnRealType));
                break;
            case 2:
                ps.setFloat(index, generateFloatData(columnRealType, rowNumber, totalNumber, minValue, maxValue));
                break;
            case 3:
                // Subtypes 301 and 302 take a java.sql.Date. Any other category 3 subtype takes a
                // Timestamp of a random time drawn the same way.
                if (subType == 301 || subType == 302) {
                    ps.setDate(index, new Date(generateDateData()));
                } else {
                    ps.setTimestamp(index, new Timestamp(generateDateData()));
                }
                break;
            case 4:
                if (subType == 401 || subType == 402) {
                    // 401 draws 0 to 126 and 402 draws 0 to 32766, both bound as short.
                    ps.setShort(index, (short) rng.nextInt(subType == 401 ? Byte.MAX_VALUE : Short.MAX_VALUE));
                } else if (subType == 403) {
                    // For 403 the range is clamped to int bounds, so the cast cannot wrap. Other
                    // subtypes use the given long range.
                    ps.setInt(index, (int) generateIntegerData(rowNumber, totalNumber, Math.max(minValue, Integer.MIN_VALUE), Math.min(maxValue, Integer.MAX_VALUE)));
                } else {
                    ps.setLong(index, generateIntegerData(rowNumber, totalNumber, minValue, maxValue));
                }
                break;
            case 5:
                // Random JSON text from CharacterUtil.getRandomJson(2), bound as Types.OTHER.
                ps.setObject(index, CharacterUtil.getRandomJson(2), Types.OTHER);
                break;
            case 6:
                // 601 gets a random UUID string. Any other category 6 subtype gets a dotted
                // address whose last part is 0 to 254.
                ps.setObject(index, subType == 601 ? UUID.randomUUID().toString() : "10.0.0." + rng.nextInt(255), Types.OTHER);
                break;
            default:
                // Category 7 and any other unlisted category fall here. 804 gets a random boolean,
                // and the rest are bound as null.
                if (subType == 804) {
                    ps.setBoolean(index, rng.nextBoolean());
                } else {
                    ps.setObject(index, null);
                }
                break;
        }
    }

    @Override
    public void importData(PreparedStatement ps, Integer columnType, String columnRealType, int parameterIndex, String data) throws Exception {
        // Blank input becomes NULL for every category except 1. Category 1 keeps the text exactly
        // as given, even when it is empty. columnType must not be null, because the comparison
        // unboxes it.
        if (columnType != 1 && StringUtils.isBlank(data)) {
            ps.setNull(parameterIndex, Types.OTHER);
            return;
        }
        int subType = getColumnSubType(columnRealType);
        switch (columnType) {
            case 1:
                ps.setString(parameterIndex, data);
                break;
            case 2:
                // The trimmed text must be a decimal number, so " 3.50 " binds 3.50. Other text
                // makes the BigDecimal constructor throw NumberFormatException.
                ps.setBigDecimal(parameterIndex, new BigDecimal(data.trim()));
                break;
            case 3:
                if (subType == 301 || subType == 302) {
                    // Date.valueOf needs yyyy-[m]m-[d]d and Timestamp.valueOf needs yyyy-[m]m-[d]d
                    // hh:mm:ss[.f...]. Other category 3 subtypes pass the raw text as OTHER.
                    ps.setDate(parameterIndex, Date.valueOf(data.trim()));
                } else if (subType == 303 || subType == 304) {
                    ps.setTimestamp(parameterIndex, Timestamp.valueOf(data.trim()));
                } else {
                    ps.setObject(parameterIndex, data, Types.OTHER);
                }
                break;
            case 4:
                // The trimmed text must be a whole number; Long.parseLong throws on decimals such
                // as 1.0.
                ps.setLong(parameterIndex, Long.parseLong(data.trim()));
                break;
            case 7:
                // Category 7 is always bound as NULL, whatever the text.
                ps.setNull(parameterIndex, Types.OTHER);
                break;
            default:
                ps.setObject(parameterIndex, data, Types.OTHER);
                break;
        }
    }

    @Override
    public Object getValueByType(ResultSet rs, int i, Map<Integer, Integer> colType, Map<Integer, Integer> colSubType, int exportType) throws SQLException {
        Integer type = colType.get(i);
        // Category 2 comes back as a plain-decimal string through handleDecimal.
        if (type != null && type == 2) {
            return handleDecimal(rs, i);
        }
        if (type != null && type == 4) {
            // getObject is checked first because JDBC getLong returns 0 for SQL NULL, which would
            // turn a null into 0.
            return rs.getObject(i) == null ? null : rs.getLong(i);
        }
        Object value = rs.getObject(i);
        // Booleans keep their type. Every other value, dates included, is read as getString text.
        return value instanceof Boolean ? value : rs.getString(i);
    }

    @Override
    public Object getInsertValueByType(ResultSet rs, int i, Map<Integer, Integer> colType, Map<Integer, Integer> colSubType) throws SQLException {
        Integer type = colType.get(i);
        // Numbers go into the INSERT bare, taken from getValueByType. Everything else becomes a
        // quoted literal with single quotes doubled, so it's gives 'it''s', and SQL NULL stays
        // Java null.
        if (type != null && (type == 2 || type == 4)) {
            return getValueByType(rs, i, colType, colSubType, 1);
        }
        String value = rs.getString(i);
        return value == null ? null : "'" + formatInsertString(value) + "'";
    }
}
