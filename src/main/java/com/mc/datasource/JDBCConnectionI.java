/*
 * Declares what each datasource connector provides: opening connections, listing and describing
 * database objects, producing DDL and SQL text, running statements, binding and reading typed
 * column values, and reporting users, sessions and locks. JDBCConnectionDispacher creates each
 * implementation once through a no-argument constructor and returns that one instance for every
 * lookup of its type, so an implementation serves all callers at the same time.
 * JDBCExecutor.executeSQL uses getColumnType, getColumnSubType and getValueByType together to turn
 * result rows into values.
 */
package com.mc.datasource;

import com.alibaba.fastjson2.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A JDBC connector of one datasource type. The datasource info map carries the connection settings
 * and, under "connection", the connection opened for it.
 */
public interface JDBCConnectionI {

    Connection getConnectionNotConnPool(Map datasourceInfo) throws Exception;

    Pair<String, Properties> buildJdbcUrlAndProp(String jdbcUrl, Map<String, String> defaultMap, Map<String, String> connPropertieMap, Map<String, String> driverPropertieMap);

    /**
     * The opened connection is stored in the info map under "connection";
     * JDBCExecutor.releaseConnection, when asked to close, removes it from there and closes it.
     */
    Connection getConnection(Map datasourceInfo) throws Exception;

    Connection getManageConnection(Map datasourceInfo, String uuid) throws Exception;

    Connection getManageKeepConnection(Map datasourceInfo, String keepUuid, String sql) throws Exception;

    String getServerVersion(Connection conn) throws Exception;

    List<String> getDBList(Map datasourceInfo) throws Exception;

    List<String> getSchemaList(Map datasourceInfo) throws Exception;

    List<String> getObjects(Map datasourceInfo, String dataType) throws Exception;

    String getObjectType(Map datasourceInfo, String objectName, boolean isClosed) throws Exception;

    List<String> getTableSpaces(Map datasourceInfo) throws Exception;

    List getTableColumsForInfoQuery(Map datasourceInfo, String objectId, String dataType) throws Exception;

    List<Map> getTableColumns(Map datasourceInfo, String tableName) throws Exception;

    /**
     * JDBCExecutor.executeSQL calls this with each result column's driver type name from
     * ResultSetMetaData and stores the result under the column's 1-based index in the colType map
     * it later passes to getValueByType.
     */
    Integer getColumnType(String typeName);

    /**
     * Called alongside getColumnType with the same type name; its result fills the colSubType map,
     * keyed by the same 1-based column index.
     */
    Integer getColumnSubType(String typeName);

    Map getObjectAllDetails(Map datasourceInfo, String dataType, String objectName, String subtype, boolean isNeedObjectProperty) throws Exception;

    Map getObjectDDL(Map datasourceInfo, String dataType, String objectName) throws Exception;

    String getDDLString(Map datasourceInfo, String dataType, String objectName) throws Exception;

    String getCreateTableDDL(Map datasourceInfo, Connection connection, String objectId, boolean isClosed);

    Map<String, Object> getDBAllForSqlTips(Map datasourceInfo) throws Exception;

    Map<String, Object> getDBAllDataWithoutColumnsForSqlTips(Map datasourceInfo) throws Exception;

    Map getObjectGenerateSql(Map datasourceInfo, String dbName, String schemaName, String dataType, String objectName, String option, Boolean withComment) throws Exception;

    Map<String, String> column2TypeMap(Map datasourceInfo, Connection conn, String dbName, String schemaName, String tableName, boolean isClosed) throws Exception;

    Map<String, Map> column2ObjectMap(Map datasourceInfo, Connection conn, String dbName, String schemaName, String tableName, boolean isClosed) throws Exception;

    String getTablePrimaryColumnsSQL(Map datasourceInfo, String objectName) throws Exception;

    Map getTablePrimaryColumns(Map datasourceInfo, String tableName) throws Exception;

    Map<String, Map> constraint2ObjectMap(Map datasourceInfo, String tableName) throws Exception;

    Map<String, Map> index2ObjectMap(Map datasourceInfo, String tableName) throws Exception;

    Map<String, Map> tableProperty2objectMap(Map datasourceInfo, String tableName) throws Exception;

    List<String> getSQLTables(String sql);

    /**
     * JDBCExecutor has a static method with this signature that runs each string through the
     * approval check before adding it to one batch.
     */
    int[] executeBatchSQL(Connection conn, List<String> sqls) throws Exception;

    /**
     * Takes the same conn, sql, isClose, params and type arguments as JDBCExecutor.executeSQL,
     * plus a limitSize and the datasource info map.
     */
    Map executeSQLForOptimize(Connection conn, String sql, boolean isClose, List<Object> params, int limitSize, int maxSize, String type, Map datasourceInfo) throws Exception;

    /**
     * Shares conn, sql, isClose, params and type with JDBCExecutor.executeSQL; maxSize takes the
     * place of maxReturnSize there.
     */
    Map executeExplainSQL(Connection conn, String sql, boolean isClose, List<Object> params, int maxSize, String type) throws Exception;

    JSONObject getSampleData(Map datasourceInfo, String tableName, String where, Integer countNum, Consumer<String> consumer) throws Exception;

    /**
     * JDBCExecutor.executeStreamQueryResultSets runs SQL on a Statement the caller supplies and
     * closes neither it nor the result set.
     */
    Statement getStreamStatement(Connection conn) throws Exception;

    String getFullTable(String dbName, String schema, String tableName);

    String getSimpleTable(String schema, String tableName);

    String formatObject(String name);

    String formatInsertString(String s);

    String insertTableDataSQL(String dbName, String schemaName, String tableName, String columnsSql, String placeholdersSql);

    String clearTableDataSql(String dbName, String schemaName, String tableName);

    void generateColumnData(PreparedStatement ps, Integer columnType, String columnRealType, int index, int rowNumber, int totalNumber, long minValue, long maxValue) throws Exception;

    void importData(PreparedStatement ps, Integer columnType, String columnRealType, int parameterIndex, String data) throws Exception;

    /**
     * The maps are keyed by 1-based column index, as JDBCExecutor.executeSQL builds them, and i is
     * the 1-based column read from the current row; executeSQL always passes exportType 0.
     */
    Object getValueByType(ResultSet rs, int i, Map<Integer, Integer> colType, Map<Integer, Integer> colSubType, int exportType) throws SQLException;

    /**
     * Takes the same 1-based rs, i, colType and colSubType inputs as getValueByType, without an
     * export type.
     */
    Object getInsertValueByType(ResultSet rs, int i, Map<Integer, Integer> colType, Map<Integer, Integer> colSubType) throws SQLException;

    List<Map> getUserInfoList(Map datasourceInfo);

    List<Map> getSessions(Map datasourceInfo);

    List<Map> getLocks(Map datasourceInfo);
}
