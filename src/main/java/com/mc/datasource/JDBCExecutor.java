/*
 * Runs SQL through plain JDBC in several shapes: rows as label-keyed maps, a single text column,
 * update counts, batches, a general execute that reports either rows or an update count, and a
 * stream query that leaves its statement open. Updates, batches, executeSQL and the stream query
 * pass each SQL string to ApprovalServiceImpl.check before running it; the two query readers do
 * not. Closing goes through release, which logs close failures instead of throwing. executeSQL
 * registers its statement in runningStatements only while it runs.
 */
package com.mc.datasource;

import com.mc.service.impl.ApprovalServiceImpl;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs SQL on a given connection. The trailing isClose closes the connection after the call.
 */
public class JDBCExecutor {

    private static final Logger log = LoggerFactory.getLogger(JDBCExecutor.class);

    /** The statement executeSQL is running on a connection; SQLExecutorUtil cancels it. */
    public static Map<Connection, Statement> runningStatements = new ConcurrentHashMap<>();

    /**
     * Rows as maps keyed by column label in select-list order, values as the driver gives them.
     */
    public static List<Map> executeQuerySQL_internal(Connection conn, String sql, boolean isClose, Object... params) throws Exception {
        Statement st = null;
        ResultSet rs = null;
        try {
            // With no params the SQL runs as plain text; otherwise it is prepared and params are
            // bound in order, so the count of ? markers must equal params.length.
            st = statement(conn, sql, params);
            rs = params.length == 0 ? st.executeQuery(sql) : ((PreparedStatement) st).executeQuery();
            ResultSetMetaData md = rs.getMetaData();
            List<Map> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object value = rs.getObject(i);
                    if (value instanceof Array) {
                        value = ((Array) value).getArray();
                        // Example: an array of {"a", null} becomes String[]{"a", null}; one
                        // holding any Integer stays Object[]; an empty Object[] becomes String[0];
                        // primitive arrays pass unchanged.
                        if (value instanceof Object[] && Arrays.stream((Object[]) value).allMatch(v -> v == null || v instanceof String)) {
                            value = Arrays.copyOf((Object[]) value, ((Object[]) value).length, String[].class);
                        }
                    }
                    // Duplicate labels, such as two columns both named id, collapse into one entry
                    // keeping the first position but the later column's value.
                    row.put(md.getColumnLabel(i), value);
                }
                rows.add(row);
            }
            return rows;
        } finally {
            // Runs on success and failure alike; the connection is closed only when isClose is
            // true.
            release(rs, st, conn, isClose);
        }
    }

    /**
     * Same execution path as executeQuerySQL_internal, but only column 1 is read, as text via
     * getString; other columns are ignored and a SQL NULL adds null.
     */
    public static List<String> executeQuerySQL_internal_1_Column(Connection conn, String sql, boolean isClose, Object... params) throws Exception {
        Statement st = null;
        ResultSet rs = null;
        try {
            st = statement(conn, sql, params);
            rs = params.length == 0 ? st.executeQuery(sql) : ((PreparedStatement) st).executeQuery();
            List<String> values = new ArrayList<>();
            while (rs.next()) {
                values.add(rs.getString(1));
            }
            return values;
        } finally {
            release(rs, st, conn, isClose);
        }
    }

    /** A PreparedStatement with params bound when there are any, else a plain Statement. */
    private static Statement statement(Connection conn, String sql, Object... params) throws Exception {
        if (params.length == 0) {
            return conn.createStatement();
        }
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            // JDBC indices are 1-based, so params[0] binds the first marker.
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    public static int executeUpdateSQL_internal(Connection conn, String sql, boolean isClose) throws Exception {
        ApprovalServiceImpl.check(null, sql, null);
        Statement st = null;
        try {
            st = conn.createStatement();
            // A negative count from the driver is reported as 0.
            return Math.max(st.executeUpdate(sql), 0);
        } finally {
            release(null, st, conn, isClose);
        }
    }

    public static int[] executeBatchSQL(Connection conn, List<String> sqls) throws Exception {
        // Only the statement is closed here; the connection stays open whatever happens.
        try (Statement st = conn.createStatement()) {
            for (String sql : sqls) {
                // If check throws for any string, the loop stops before executeBatch, so none of
                // the batch has run.
                ApprovalServiceImpl.check(null, sql, null);
                st.addBatch(sql);
            }
            return st.executeBatch();
        }
    }

    /**
     * Runs any statement. A result set gives isUpdate 0 with the column labels (ddl), column type
     * names (ddlType), at most maxReturnSize rows as value lists (list) and their count (total);
     * otherwise isUpdate 1 and the update count as total. Values are read by the connector of type.
     */
    public static Map executeSQL(Connection conn, String sql, boolean isClose, List<Object> params, int maxReturnSize, String type) throws Exception {
        ApprovalServiceImpl.check(null, sql, null);
        Statement st = null;
        ResultSet rs = null;
        Map<String, Object> result = new HashMap<>();
        try {
            long start = System.currentTimeMillis();
            // A null list counts as no params, which selects the plain Statement path.
            Object[] values = params == null ? new Object[0] : params.toArray();
            st = statement(conn, sql, values);
            // A negative limit is passed as 0, which JDBC treats as no limit; the fetch loop
            // applies the same cap again.
            st.setMaxRows(Math.max(maxReturnSize, 0));
            // Registered before execution so another thread can reach the statement while it runs;
            // there is one entry per connection, so a second concurrent call on the same
            // connection replaces it.
            runningStatements.put(conn, st);
            boolean hasResultSet = values.length == 0 ? st.execute(sql) : ((PreparedStatement) st).execute();
            result.put("executeTime", System.currentTimeMillis() - start);
            if (!hasResultSet) {
                result.put("isUpdate", 1);
                // Unlike executeUpdateSQL_internal, this count is not clamped and is passed on as
                // the driver reports it.
                result.put("total", st.getUpdateCount());
                return result;
            }
            start = System.currentTimeMillis();
            rs = st.getResultSet();
            ResultSetMetaData md = rs.getMetaData();
            // Looked up after execution, so an unknown type throws IllegalArgumentException once
            // the SQL has already run; finally still releases everything.
            JDBCConnectionI jdbc = JDBCConnectionDispacher.getJDBCConnection(type);
            List<String> labels = new ArrayList<>();
            List<String> typeNames = new ArrayList<>();
            Map<Integer, Integer> colType = new HashMap<>();
            Map<Integer, Integer> colSubType = new HashMap<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                labels.add(md.getColumnLabel(i));
                typeNames.add(md.getColumnTypeName(i));
                colType.put(i, jdbc.getColumnType(md.getColumnTypeName(i)));
                colSubType.put(i, jdbc.getColumnSubType(md.getColumnTypeName(i)));
            }
            List<List<Object>> rows = new ArrayList<>();
            // Example: maxReturnSize 100 on a 250-row result stops after 100 rows; 0 or less reads
            // every row. The size test comes first, so rs.next is not called once the cap is
            // reached.
            while ((maxReturnSize <= 0 || rows.size() < maxReturnSize) && rs.next()) {
                List<Object> row = new ArrayList<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.add(jdbc.getValueByType(rs, i, colType, colSubType, 0));
                }
                rows.add(row);
            }
            result.put("isUpdate", 0);
            // Covers metadata, connector lookup and row reading, while executeTime covers only the
            // execute call.
            result.put("fetchTime", System.currentTimeMillis() - start);
            result.put("ddl", labels);
            result.put("ddlType", typeNames);
            result.put("list", rows);
            // This is the number of rows returned, not the size of the whole result.
            result.put("total", rows.size());
            return result;
        } finally {
            // Removed before release, so once the call ends the map holds no statement from it.
            runningStatements.remove(conn);
            release(rs, st, conn, isClose);
        }
    }

    /**
     * The result set of sql, or null when it yields none. The statement stays open.
     */
    public static ResultSet executeStreamQueryResultSets(Statement st, String sql) throws Exception {
        ApprovalServiceImpl.check(null, sql, null);
        // The caller owns the statement and the returned result set and must close both.
        return st.execute(sql) ? st.getResultSet() : null;
    }

    /**
     * Closes rs and st, and with isClose the connection kept in the info map, which is removed.
     */
    public static void releaseConnection(ResultSet rs, Statement st, Map datasourceInfo, boolean isClose) {
        // With isClose false the map is untouched and only rs and st close; a value under
        // "connection" that is not a Connection is removed but not closed.
        Object conn = isClose && datasourceInfo != null ? datasourceInfo.remove("connection") : null;
        release(rs, st, conn instanceof Connection ? (Connection) conn : null, isClose);
    }

    public static void release(ResultSet rs, Statement st, Connection conn, boolean isClose) {
        // Closes result set, statement, then connection, in that order; null entries are skipped,
        // and a failure is only logged, so the rest still close and nothing is thrown.
        for (AutoCloseable c : new AutoCloseable[]{rs, st, isClose ? conn : null}) {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    log.warn("release error: {}", e.getMessage());
                }
            }
        }
    }
}
