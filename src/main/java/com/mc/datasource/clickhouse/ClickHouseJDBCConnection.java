/*
 * Connects to ClickHouse and answers metadata, sample-data, value-conversion and test-data
 * requests for that database type. A connection is opened by loading the chosen driver version
 * through a class loader from ClassLoaderManager and calling that driver directly with a URL built
 * from host, port, database name and URL parameters. Metadata requests query ClickHouse system
 * tables (system.databases, system.tables, system.columns, system.users, system.processes), mostly
 * through JDBCExecutor on a connection from the inherited getConnection. Column values move
 * between result sets, SQL literal text and prepared-statement parameters according to the numeric
 * type and subtype codes that ClickHouseDataType assigns. Identifiers are quoted with backticks by
 * quoteIdentifier.
 */
package com.mc.datasource.clickhouse;

import com.alibaba.fastjson2.JSONObject;
import com.mc.common.DataHandler;
import com.mc.common.SQLParse;
import com.mc.datasource.BaseJDBCConnection;
import com.mc.datasource.DBObjectDataType;
import com.mc.datasource.JDBCConnectionI;
import com.mc.datasource.JDBCExecutor;
import com.mc.datasource.JdbcDriverClassEnum;
import com.mc.datasource.annotation.DatasourceType;
import com.mc.utils.CharacterUtil;
import com.mc.utils.ClassLoaderManager;
import com.mc.utils.GISGeometryValueHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatasourceType("clickhouse")
public class ClickHouseJDBCConnection extends BaseJDBCConnection implements JDBCConnectionI {
    private static final Logger log = LoggerFactory.getLogger(ClickHouseJDBCConnection.class);

    /**
     * 获取普通连接
     *
     * @param dataSourceInfo 连接参数
     * @return
     */
    @Override
    public Connection getConnectionNotConnPool(Map dataSourceInfo) throws Exception {
        // The URL and its base properties come from getRealConnStringAndProperties, which builds
        // the host, port and database part of the URL before handing it to the inherited
        // getConnProperties.
        Pair<String, Properties> realConnStringAndProperties = getRealConnStringAndProperties(dataSourceInfo);
        String jdbcString = realConnStringAndProperties.getLeft();
        Properties jdbcProperties = realConnStringAndProperties.getRight();

        // A missing username or password becomes an empty string, so the "user" and "password"
        // properties are always set, never null.
        String username = dataSourceInfo.get("username") == null ? "" : dataSourceInfo.get("username").toString();
        String password = dataSourceInfo.get("password") == null ? "" : dataSourceInfo.get("password").toString();

        // The driver-level properties are passed as defaults of a new Properties object, so
        // lookups through getProperty fall back to them, while user and password sit in the new
        // object itself.
        Properties properties = new Properties(jdbcProperties);
        properties.put("user", username);
        properties.put("password", password);

        // A non-String select_version fails this cast with ClassCastException; a null, empty or
        // blank value falls back to the driver version in JdbcDriverClassEnum.
        String selectVersion = (String) dataSourceInfo.get("select_version");
        // 版本号为空, 使用默认版本
        if (StringUtils.isBlank(selectVersion)) {
            selectVersion = JdbcDriverClassEnum.CLICKHOUSE.getDriverVersion();
        }

        //选择驱动版本
        String selectClass = dataSourceInfo.get("select_class").toString();
        //动态加载driver class
        ClassLoader classLoader = ClassLoaderManager.loadDriverJar(JdbcDriverClassEnum.CLICKHOUSE.getType(), selectVersion);
        // The class named by select_class is loaded from the class loader of the selected driver
        // version. A missing select_class entry fails with NullPointerException at the toString
        // call just above. Because connect is called on this instance directly, the driver does
        // not need to be registered with DriverManager.
        Driver driver = (Driver) classLoader.loadClass(selectClass).newInstance();
        // Under the JDBC Driver contract, connect returns null rather than throwing when the
        // driver does not accept the URL, so callers can receive null here.
        return driver.connect(jdbcString, properties);
    }

    /**
     * Builds the base URL in the form jdbc:<type>://<ip>:<port>/<db>, then lets getConnProperties
     * turn it into the final URL and Properties pair.
     */
    private Pair<String, Properties> getRealConnStringAndProperties(Map dataSourceInfo) {
        String dbName = getDBName(dataSourceInfo);

        try {
            // The database name is URL-encoded so it can sit in the URL path. For example, "sales
            // data" becomes "sales+data" and "a/b" becomes "a%2Fb". If encoding fails, the
            // exception is only logged and the raw name is used.
            dbName = URLEncoder.encode(dbName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            log.error("getRealConnStringAndProperties error, errorMessage: ", e);
        }

        // The host and port come from DataHandler instead of being read directly from
        // dataSourceInfo.
        Pair<String, String> finalIpAndPort = DataHandler.getFinalIpAndPortCheckSSH(dataSourceInfo);
        String ip = finalIpAndPort.getLeft();
        String port = finalIpAndPort.getRight();
        String ip_port = ip + ":" + port;

        String jdbcString = "jdbc:" + JdbcDriverClassEnum.CLICKHOUSE.getType() + "://" + ip_port + "/" + dbName;
        return getConnProperties(jdbcString, dataSourceInfo);
    }

    /**
     * Builds the query string from three groups in a fixed order: the charset and timezone
     * defaults, then free-form connection parameters, then fixed fallbacks for keys that are still
     * absent. Driver properties do not go into the URL. Example: jdbcString ".../db" with
     * defaultMap {charset=auto, timezone=UTC} and connPropertieMap {socket_timeout=30000} gives
     * ".../db?characterEncoding=utf8&serverTimezone=UTC&socket_timeout=30000&useSSL=false".
     */
    @Override
    public Pair<String, Properties> buildJdbcUrlAndProp(
            String jdbcString,
            Map<String, String> defaultMap,
            Map<String, String> connPropertieMap,
            Map<String, String> driverPropertieMap) {

        Properties properties = new Properties();
        StringBuilder connStringBuilder = new StringBuilder();

        String connStr;

        // Only the charset and timezone keys of defaultMap are read, compared case-insensitively.
        // Every other key in that map is ignored.
        if (defaultMap != null) {
            defaultMap.forEach((key, value) -> {
                if ("charset".equalsIgnoreCase(key)) {
                    // The value "auto" maps to utf8. Any other value is URL-encoded as given, and
                    // if encoding throws, the parameter is dropped after logging.
                    if ("auto".equalsIgnoreCase(value)) {
                        connStringBuilder.append("characterEncoding").append("=").append("utf8").append("&");
                    } else {
                        try {
                            connStringBuilder.append("characterEncoding").append("=").append(URLEncoder.encode(value, "utf-8")).append("&");
                        } catch (Exception e) {
                            log.error("buildJdbcUrlAndProp error, errorMessage: ", e);
                        }
                    }
                } else if ("timezone".equalsIgnoreCase(key)) {
                    // The value "auto" maps to the fixed zone Asia/Shanghai. Any other value is
                    // URL-encoded, so "Europe/Berlin" becomes "Europe%2FBerlin".
                    if ("auto".equalsIgnoreCase(value)) {
                        connStringBuilder.append("serverTimezone").append("=").append("Asia/Shanghai").append("&");
                    } else {
                        try {
                            connStringBuilder.append("serverTimezone").append("=").append(URLEncoder.encode(value, "utf-8")).append("&");
                        } catch (Exception e) {
                            log.error("buildJdbcUrlAndProp error, errorMessage: ", e);
                        }
                    }
                }
            });
        }

        if (connPropertieMap != null) {
            connPropertieMap.forEach((key, value) -> {
                // Blank values are skipped, so a parameter given as "" or whitespace never reaches
                // the URL. Keys are appended without encoding, and each pair ends with "&", which
                // is trimmed later.
                if (!StringUtils.isBlank(value)) {
                    try {
                        connStringBuilder.append(key).append("=").append(URLEncoder.encode(value, "utf-8")).append("&");
                    } catch (Exception e) {
                        log.error("getCreateTableDDL error, errorMessage: ", e);
                    }
                }
            });
        }

        // These fallbacks rely on a substring search over the whole built string. A value or
        // another key that contains the same text also counts as present, and then no default is
        // added.
        if (connStringBuilder.indexOf("characterEncoding") == -1) {
            connStringBuilder.append("characterEncoding").append("=").append("utf8").append("&");
        }

        if (connStringBuilder.indexOf("serverTimezone") == -1) {
            connStringBuilder.append("serverTimezone").append("=").append("Asia/Shanghai").append("&");
        }

        // useSSL=false is appended whenever the text useSSL does not already occur in the
        // parameters.
        if (connStringBuilder.indexOf("useSSL") == -1) {
            connStringBuilder.append("useSSL").append("=").append("false").append("&");
        }

        connStr = connStringBuilder.toString();
        // Every pair was written with a trailing "&", so only the last one has to be removed.
        if (connStr.endsWith("&")) {
            connStr = connStr.substring(0, connStr.length() - 1);
        }

        if (!StringUtils.isBlank(connStr)) {
            // If the base URL already carries a query part, the new parameters are joined with "&"
            // instead of a second "?". Example: "x?a=1" becomes
            // "x?a=1&characterEncoding=utf8&...".
            if (jdbcString.contains("?")) {
                jdbcString = jdbcString + "&" + connStr;
            } else {
                jdbcString = jdbcString + "?" + connStr;
            }
        }


        // Driver properties go into the returned Properties object, not into the URL. Blank values
        // are skipped here too.
        if (driverPropertieMap != null) {
            driverPropertieMap.forEach((key, value) -> {
                if (!StringUtils.isBlank(value)) {
                    properties.setProperty(key, value);
                }
            });
        }

        return Pair.of(jdbcString, properties);
    }


    /**
     * 获取数据库版本信息
     *
     * @param conn 连接实例
     * @return
     */
    @Override
    public String getServerVersion(Connection conn) throws Exception {
        // Runs SELECT VERSION() through the inherited getStringFromQuery and returns its single
        // string result.
        String versionSQL = "SELECT VERSION()";
        return getStringFromQuery(conn, versionSQL);
    }


    /**
     * 获取DB list
     *
     * @return
     */
    @Override
    public List<String> getDBList(Map datasourceInfo) throws Exception {
        List<String> lstStringObjects;
        Connection connection = null;

        try {

            // The connection is obtained from the inherited getConnection. The final boolean false
            // is passed to the executor for both queries.
            connection = getConnection(datasourceInfo);
            // system.databases is tried first. Any exception from it switches to SHOW DATABASES.
            // If the fallback also fails, that exception reaches the caller through the outer
            // catch, which rethrows it unchanged.
            try {
                String sqlText = "SELECT name FROM system.databases";
                lstStringObjects = JDBCExecutor.executeQuerySQL_internal_1_Column(connection, sqlText, false);

            } catch (Exception ex) {
                String sqlText = "SHOW DATABASES";
                lstStringObjects = JDBCExecutor.executeQuerySQL_internal_1_Column(connection, sqlText, false);
            }
        } catch (Exception ex) {
            throw ex;
        }
        return lstStringObjects;
    }


    /**
     * 对象类型：view、materialized view 或 table（按 system.tables 的 engine），不存在时为 null
     */
    @Override
    public String getObjectType(Map dataSourceInfo, String objectName, boolean isClosed) throws Exception {
        // Unlike most queries here, this one binds the database and object names as statement
        // parameters instead of formatting them into the SQL text. The caller's isClosed flag is
        // passed straight to the executor.
        List<String> engines = JDBCExecutor.executeQuerySQL_internal_1_Column(getConnection(dataSourceInfo),
                "SELECT engine FROM system.tables WHERE database = ? AND name = ?", isClosed, getDBName(dataSourceInfo), objectName);
        if (engines.isEmpty()) {
            return null;
        }
        // Only the first engine value is used. "View" gives "view", "MaterializedView" gives
        // "materialized view", and any other engine, such as MergeTree, gives "table". No row
        // gives null.
        return "View".equals(engines.get(0)) ? "view" : "MaterializedView".equals(engines.get(0)) ? "materialized view" : "table";
    }

    /**
     * 获取指定database下的对象：tables、views、materialized views
     *
     * @param dataSourceInfo 数据源信息
     * @param dataType       数据类型：table、view、materialized view
     * @return
     */
    @Override
    public List<String> getObjects(Map dataSourceInfo, String dataType) throws Exception {
        List<String> objectNames = new ArrayList<String>();
        // The database name passes through SQLParse.formatSQLString before being substituted for
        // %s in the WHERE clause.
        String dbName = SQLParse.formatSQLString(getDBName(dataSourceInfo));

        String selectSQL = "";
        Connection connection = null;

        try {
            // The type is lower-cased, so "TABLE" and "Table" match "table". An unknown type
            // returns an empty list before any connection is opened.
            switch (dataType.toLowerCase()) {
                case "table":
                    // Tables are every engine except View and MaterializedView, so each object in
                    // the database falls into exactly one of the three lists.
                    selectSQL = String.format(" SELECT name as object_name " +
                            " FROM system.tables " +
                            " WHERE engine not IN ('View', 'MaterializedView') " +
                            "  AND database = %s", dbName);
                    break;
                case "view":
                    selectSQL = String.format(" SELECT name as object_name " +
                            " FROM system.tables " +
                            " WHERE engine = 'View' " +
                            "  AND database = %s", dbName);
                    break;
                case "materialized view":
                    selectSQL = String.format(" SELECT name as object_name " +
                            " FROM system.tables " +
                            " WHERE engine = 'MaterializedView' " +
                            "  AND database = %s", dbName);
                    break;
                default:
                    return objectNames;
            }

            connection = getConnection(dataSourceInfo);
            objectNames = JDBCExecutor.executeQuerySQL_internal_1_Column(connection, selectSQL, false);
        } catch (Exception ex) {
            log.error("Get mysql" + dataType + " list failed." + selectSQL);
            throw new RuntimeException(ex);
        }

        return objectNames;
    }


    @Override
    public List getTableColumsForInfoQuery(Map dataSourceInfo, String objectId, String dataType) throws Exception {
        // Combines the per-column rows from getTableColumns with the single system.tables row from
        // getClickHouseTableInfo, which is the same for every column. The table comment is
        // therefore copied onto each column map.
        List<Map> columns = getTableColumns(dataSourceInfo, objectId);
        Map<String, Object> mapTableInfo = this.getClickHouseTableInfo(dataSourceInfo, objectId);
        List resultList = new ArrayList();
        for (Map column : columns) {
            Map map = new HashMap();
            map.put("colName", column.get("COLUMN_NAME").toString());
            // quoteColName holds the name as returned by the inherited convertTableShow, next to
            // the raw name.
            map.put("quoteColName", this.convertTableShow(column.get("COLUMN_NAME").toString()));
            map.put("colType", column.get("COLUMN_TYPE"));
            map.put("colDesp", column.get("COLUMN_COMMENT"));
            Object columnKey = column.get("COLUMN_KEY");
            // COLUMN_KEY arrives as a string because getObjectColumns converts it, so a
            // primary-key column compares equal to "1" and gets colKey "key". Other columns have
            // no colKey entry at all.
            if (columnKey != null && columnKey.toString().equals("1")) {
                map.put("colKey", "key");
            }
            map.put("tableName", objectId);
            // tableDescription is added only when the table row exists and its comment is not
            // empty, according to DataHandler.isNotEmpty.
            if (mapTableInfo != null && DataHandler.isNotEmpty(mapTableInfo.get("table_comment"))) {
                map.put("tableDescription", mapTableInfo.get("table_comment"));
            }
            resultList.add(map);
        }
        return resultList;
    }

    /**
     * 获取指定database下的指定表对象的列信息
     *
     * @param dataSourceInfo 数据源信息
     * @param tableName      表名
     * @return
     */
    @Override
    public List<Map> getTableColumns(Map dataSourceInfo, String tableName) throws Exception {
        String dbName = getDBName(dataSourceInfo);

        // The system.columns fields are aliased to upper-case names such as COLUMN_NAME,
        // COLUMN_TYPE and COLUMN_KEY. The column-info mapping above and the type-map builders
        // below read these names.
        String selectTableColumnsSQL = String.format(" SELECT " +
                "  name as COLUMN_NAME, " +
                "  type as COLUMN_TYPE," +
                "  position as ORDINAL_POSITION, " +
                "  numeric_precision as PRECISION, " +
                "  numeric_scale as SCALE, " +
                "  default_kind as COLUMN_DEFAULT_KIND, " +
                "  default_expression as COLUMN_DEFAULT, " +
                "  is_in_primary_key as COLUMN_KEY, " +
                "  comment as COLUMN_COMMENT" +
                "    FROM " +
                "  system.columns " +
                "  WHERE " +
                "  database = %s" +
                "   and " +
                "  table = %s", SQLParse.formatSQLString(dbName), SQLParse.formatSQLString(tableName));

        // The type is always TABLE here, because views and materialized views are read from
        // system.columns in the same way.
        return getObjectColumns(dataSourceInfo, DBObjectDataType.TABLE.getType(), selectTableColumnsSQL);
    }

    /**
     * Checked exceptions from the property lookup are rethrown unchecked. The result is null when
     * system.tables has no row for the name.
     */
    public Map<String, Object> getClickHouseTableInfo(Map dataSourceInfo, String objectId) {
        Map<String, Object> mapTableInfo = null;
        try {
            mapTableInfo = getClickHouseObjectProperties(dataSourceInfo, objectId, "table");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return mapTableInfo;
    }

    /**
     * 获取指定database下的指定表对象/视图对象的属性信息
     *
     * @param dataSourceInfo 数据源信息
     * @param objectName     表名/视图名
     * @param dataType       对象类型:table、view
     * @return
     */
    private Map<String, Object> getClickHouseObjectProperties(Map dataSourceInfo, String objectName, String dataType) throws Exception {

        String schemaName = getDBName(dataSourceInfo);
        // Selects one row from system.tables for the database and object. create_table_query is
        // aliased to table_ddl, which getDDLString reads. The dataType parameter does not affect
        // the query.
        String resultSQL = String.format(" SELECT " +
                "  name as table_name, " +
                "  engine as table_engine, " +
                "  engine_full as table_engine_params, " +
                "  create_table_query as table_ddl," +
                "  primary_key as table_primary_key, " +
                "  total_rows as table_total_rows, " +
                "  total_bytes as table_total_bytes, " +
                "  comment as table_comment " +
                "  FROM " +
                "  system.tables " +
                "  WHERE " +
                "  database = %s " +
                "  and name = %s ", SQLParse.formatSQLString(schemaName), SQLParse.formatSQLString(objectName));

        Connection connection = getConnection(dataSourceInfo);
        List<Map> lstObjectProperties = JDBCExecutor.executeQuerySQL_internal(connection, resultSQL, false);
        Map<String, Object> mapObjectProperties = null;

        // Only the first row is used. An empty result leaves the map null, and callers check for
        // that.
        if (lstObjectProperties.size() > 0) {
            mapObjectProperties = lstObjectProperties.get(0);
        }
        return mapObjectProperties;
    }


    /**
     * 获取对象的DDL
     *
     * @param dataSourceInfo 数据源信息
     * @param objectName     对象名
     * @return
     */
    @Override
    public Map getObjectDDL(Map dataSourceInfo, String dataType, String objectName) throws Exception {
        // The header is "DDL" for tables and "Source" for both kinds of view. Any other type
        // throws before any query runs.
        String headerENValue = "";
        switch (dataType.toLowerCase()) {
            case "table":
                headerENValue = "DDL";
                break;
            case "view":
            case "materialized view":
                headerENValue = "Source";
                break;
            default:
                throw new IllegalArgumentException("the data type is illegal:" + dataType);
        }
        // The result has a single entry: the header maps to a one-element list holding a one-entry
        // map with the same header. Example: {"DDL": [{"DDL": "CREATE TABLE ..."}]}.
        Map mapObjectDDL = new LinkedHashMap();
        Map<String, String> createObject = new HashMap();
        createObject.put(headerENValue, getDDLString(dataSourceInfo, dataType, objectName));
        mapObjectDDL.put(headerENValue, Arrays.asList(createObject));

        return mapObjectDDL;
    }


    @Override
    public String getDDLString(Map dataSourceInfo, String dataType, String objectName) throws Exception {
        // The DDL text is the create_table_query column from system.tables, so tables, views and
        // materialized views are read in the same way and dataType is not consulted.
        Map<String, Object> mapTableInfo = this.getClickHouseTableInfo(dataSourceInfo, objectName);
        // A name with no system.tables row is reported as an IllegalArgumentException rather than
        // returned as null.
        if (mapTableInfo == null) {
            throw new IllegalArgumentException("the object does not exist:" + objectName);
        }
        return (String) mapTableInfo.get("table_ddl");
    }

    /**
     * 获取列列表
     *
     * @param dataSourceInfo 数据源信息
     * @param dataType       数据类型：table、view、materialized view
     * @return
     */
    private List<Map> getObjectColumns(Map dataSourceInfo, String dataType, String selectSQL) throws Exception {
        Map<String, Object> mapObjectColumns = new LinkedHashMap();

        Connection connection = null;

        connection = getConnection(dataSourceInfo);
        // Runs the given column query and normalizes two fields in place before returning.
        List<Map> lstObjects = JDBCExecutor.executeQuerySQL_internal(connection, selectSQL, false);
        if (lstObjects != null && lstObjects.size() > 0) {
            for (Map mapColumn : lstObjects) {
                // ORDINAL_POSITION and COLUMN_KEY are turned into strings, so callers can compare
                // against "1" and show positions as text whatever numeric type the driver returns.
                if (mapColumn.get("ORDINAL_POSITION") != null) {
                    mapColumn.put("ORDINAL_POSITION", mapColumn.get("ORDINAL_POSITION").toString());
                }
                if (mapColumn.get("COLUMN_KEY") != null) {
                    mapColumn.put("COLUMN_KEY", mapColumn.get("COLUMN_KEY").toString());
                }
            }
        }

        // The type check runs after the query has already been executed. Any unknown type throws
        // after the query instead of returning rows.
        switch (dataType.toLowerCase()) {
            case "table":
            case "view":
            case "materialized view":

                mapObjectColumns.put("Columns", lstObjects);
                return lstObjects;
            default:
                throw new IllegalArgumentException("the dataType  is illegal:" + dataType);
        }
    }


    /**
     * 获取表/视图相关信息的细节：列/统计信息/DDL定义等信息
     *
     * @param dataSourceInfo 数据源信息
     * @param objectName     名称
     * @param dataType       数据类型：table、view、materialized view
     * @return
     */
    @Override
    public Map getObjectAllDetails(Map dataSourceInfo, String dataType, String objectName, String subtype, boolean isNeedObjectProperty) throws Exception {
        //根据表、视图分类进行获取数据
        Map result = null;
        // The lower-cased type selects the table helper or the shared view helper. Both kinds of
        // view use the view helper, and any other value throws.
        switch (dataType.toLowerCase()) {
            case "table":
                result = getTableAllDetails(dataSourceInfo, objectName, subtype, isNeedObjectProperty);
                break;
            case "view":
            case "materialized view":
                result = getViewAllDetails(dataSourceInfo, objectName, subtype, isNeedObjectProperty);
                break;
            default:
                throw new IllegalArgumentException("the data type is illegal:" + dataType);
        }
        return result;
    }

    /**
     * 获取该DB下所有表/视图的列信息
     *
     * @return
     */
    public List<Map> getAllTableViewColumnsSimple(Map dataSourceInfo) throws Exception {
        String schemaName = this.getDBName(dataSourceInfo);

        //获取该DB下的所有表的信息
        Connection connection = this.getConnection(dataSourceInfo);
        // One query returns every column of the database, aliased to the short keys t (table), a
        // (name), b (type) and c (comment). getDBAllForSqlTips groups these rows by t afterwards.
        String selectTableColumnsSQL = String.format(" SELECT " +
                "  table as \"t\", " +
                "  name as \"a\", " +
                "  type as \"b\"," +
                "  comment as \"c\"" +
                "    FROM " +
                "  system.columns " +
                "  WHERE " +
                "  database = %s ", SQLParse.formatSQLString(schemaName));

        return JDBCExecutor.executeQuerySQL_internal(connection, selectTableColumnsSQL, false);
    }


    /**
     * 获取指定database下的所有对象信息：tables、views、materialized views、databases以及表/视图的列
     *
     * @param dataSourceInfo 数据源信息
     * @return
     */
    @Override
    public Map<String, Object> getDBAllForSqlTips(Map dataSourceInfo) throws Exception {
        Map<String, Object> map = new LinkedHashMap();
        // The object lists and the database list are fetched first through the inherited *Anyway
        // helpers. A failure in the column step below therefore still leaves these lists in the
        // result.
        List<String> tableList = this.getObjectsAnyway(dataSourceInfo, "table");
        List<String> viewList = this.getObjectsAnyway(dataSourceInfo, "view");
        List<String> databaseList = this.getDBListAnyway(dataSourceInfo);
        List<String> mViewList = this.getObjectsAnyway(dataSourceInfo, "materialized view");

        Map<String, Object> columnsForTable = new HashMap();
        Map<String, Object> columnsForView = new HashMap();

        List<Map> allTableColumns = null;


        try {
            // All columns are fetched in one query and then matched to each table and view name in
            // memory. This is a nested loop over object names times column rows.
            allTableColumns = getAllTableViewColumnsSimple(dataSourceInfo);

            if (tableList != null && tableList.size() > 0) {

                for (String tableName : tableList) {
                    List<Map> tableColumns = new ArrayList();

                    for (int j = 0; j < allTableColumns.size(); j++) {
                        Map lineColumn = allTableColumns.get(j);
                        String tempTableName = (String) lineColumn.get("t");
                        if (tempTableName != null && tempTableName.equals(tableName)) {
                            // Removing "t" from the shared row means a row already assigned to one
                            // object can no longer match another name. The maps stored in the
                            // result keep only a, b and c.
                            lineColumn.remove("t");
                            tableColumns.add(lineColumn);
                        }
                    }
                    // A table with no matching rows still gets an entry, mapped to an empty list.
                    columnsForTable.put(tableName, tableColumns);
                }
            }

            // Views are grouped the same way. Materialized views get no column entry in this
            // result.
            if (viewList != null && viewList.size() > 0) {
                for (String viewName : viewList) {

                    List<Map> viewColumns = new ArrayList();
                    for (int j = 0; j < allTableColumns.size(); j++) {
                        Map lineColumn = allTableColumns.get(j);
                        String tempTableName = (String) lineColumn.get("t");
                        if (tempTableName != null && tempTableName.equals(viewName)) {
                            lineColumn.remove("t");
                            viewColumns.add(lineColumn);
                        }
                    }
                    columnsForView.put(viewName, viewColumns);
                }
            }

        } catch (Exception ex) {
            // Any failure in the column step is only logged, so the result keeps whatever column
            // groups were built up to that point and carries empty maps if none were.
            log.error("getColumnsAnyway error, datasourceInfo is: {}, error message is: {}", dataSourceInfo.toString(), ex.getMessage());
        }

        // The keys are inserted in a fixed order into a LinkedHashMap, so consumers see
        // table_column, view_column, table, view, materialized view and then database.
        map.put("table_column", columnsForTable);
        map.put("view_column", columnsForView);
        map.put("table", tableList);
        map.put("view", viewList);
        map.put("materialized view", mViewList);
        map.put("database", databaseList);

        return map;
    }

    /**
     * 获取指定database下的对象信息（不含列）：tables、views、materialized views
     *
     * @param dataSourceInfo 数据源信息
     * @return
     */
    @Override
    public Map<String, Object> getDBAllDataWithoutColumnsForSqlTips(Map dataSourceInfo) throws Exception {
        // Same object lists as getDBAllForSqlTips, but without column groups and without the
        // database list.
        Map<String, Object> map = new LinkedHashMap();
        List<String> tableList = this.getObjectsAnyway(dataSourceInfo, "table");
        List<String> viewList = this.getObjectsAnyway(dataSourceInfo, "view");
        List<String> mViewList = this.getObjectsAnyway(dataSourceInfo, "materialized view");

        map.put("table", tableList);
        map.put("view", viewList);
        map.put("materialized view", mViewList);

        return map;
    }

    /**
     * 获取所有列信息和类型的map集合
     *
     * @param connection 连接实例
     * @return
     */
    @Override
    public Map<String, String> column2TypeMap(Map dataSourceInfo, Connection connection, String dbName, String schemaName, String tableName, boolean isClosed) throws Exception {
        Map<String, String> map = new LinkedHashMap();
        // This is the same system.columns query as getTableColumns, but it runs on the caller's
        // connection with the given dbName. The schemaName, dataSourceInfo and isClosed parameters
        // are not used.
        String selectTableColumnsSQL = String.format(" SELECT " +
                "  name as COLUMN_NAME, " +
                "  type as COLUMN_TYPE," +
                "  position as ORDINAL_POSITION, " +
                "  numeric_precision as PRECISION, " +
                "  numeric_scale as SCALE, " +
                "  default_kind as COLUMN_DEFAULT_KIND, " +
                "  default_expression as COLUMN_DEFAULT, " +
                "  is_in_primary_key as COLUMN_KEY, " +
                "  comment as COLUMN_COMMENT" +
                "    FROM " +
                "  system.columns " +
                "  WHERE " +
                "  database = %s" +
                "   and " +
                "  table = %s", SQLParse.formatSQLString(dbName), SQLParse.formatSQLString(tableName));

        List<Map> lstObjects = JDBCExecutor.executeQuerySQL_internal(connection, selectTableColumnsSQL, false);
        // Maps each column name to its ClickHouse type text. The LinkedHashMap keeps the order in
        // which the query returns rows.
        for (Map column : lstObjects) {
            map.put((String) column.get("COLUMN_NAME"), (String) column.get("COLUMN_TYPE"));
        }

        return map;
    }

    /**
     * 获取所有列信息的properties map集合
     *
     * @param connection 连接实例
     * @return
     */
    @Override
    public Map<String, Map> column2ObjectMap(Map dataSourceInfo, Connection connection, String dbName, String schemaName, String tableName, boolean isClosed) throws Exception {
        Map<String, Map> map = new LinkedHashMap();
        String selectTableColumnsSQL = String.format(" SELECT " +
                "  name as COLUMN_NAME, " +
                "  type as COLUMN_TYPE," +
                "  position as ORDINAL_POSITION, " +
                "  numeric_precision as PRECISION, " +
                "  numeric_scale as SCALE, " +
                "  default_kind as COLUMN_DEFAULT_KIND, " +
                "  default_expression as COLUMN_DEFAULT, " +
                "  is_in_primary_key as COLUMN_KEY, " +
                "  comment as COLUMN_COMMENT" +
                "    FROM " +
                "  system.columns " +
                "  WHERE " +
                "  database = %s" +
                "   and " +
                "  table = %s", SQLParse.formatSQLString(dbName), SQLParse.formatSQLString(tableName));

        List<Map> lstObjects = JDBCExecutor.executeQuerySQL_internal(connection, selectTableColumnsSQL, false);

        // Each column maps to a reduced copy holding only name, type and position. The position is
        // converted to a string, as in getObjectColumns.
        for (Map column : lstObjects) {
            Map newColumnInfo = new HashMap();
            newColumnInfo.put("COLUMN_NAME", column.get("COLUMN_NAME"));
            newColumnInfo.put("COLUMN_TYPE", column.get("COLUMN_TYPE"));
            newColumnInfo.put("ORDINAL_POSITION", column.get("ORDINAL_POSITION").toString());
            map.put((String) column.get("COLUMN_NAME"), newColumnInfo);
        }

        return map;
    }

    /**
     * 获取表的所有属性集合
     *
     * @param tableName 表名
     * @return
     */
    @Override
    public Map<String, Map> tableProperty2objectMap(Map dataSourceInfo, String tableName) throws Exception {
        Map<String, Map> map = new LinkedHashMap();
        String schemaName = this.getDBName(dataSourceInfo);

        // Reads the same system.tables fields as getClickHouseObjectProperties, using a fresh
        // connection from dataSourceInfo.
        String resultSQL = String.format(" SELECT " +
                "  name as table_name, " +
                "  engine as table_engine, " +
                "  engine_full as table_engine_params, " +
                "  create_table_query as table_ddl," +
                "  primary_key as table_primary_key, " +
                "  total_rows as table_total_rows, " +
                "  total_bytes as table_total_bytes, " +
                "  comment as table_comment " +
                "  FROM " +
                "  system.tables " +
                "  WHERE " +
                "  database = %s " +
                "  and name = %s ", SQLParse.formatSQLString(schemaName), SQLParse.formatSQLString(tableName));
        Connection connection = this.getConnection(dataSourceInfo);
        List<Map> lstObjects = JDBCExecutor.executeQuerySQL_internal(connection, resultSQL, false);

        // Rows are keyed by table_name, so for one name the map normally holds at most one entry.
        for (Map table : lstObjects) {
            map.put((String) table.get("table_name"), table);
        }

        return map;
    }

    /**
     * 根据表的各种相关信息分类获得细节信息：列信息、统计信息、DDL
     *
     * @param dataSourceInfo       数据源信息
     * @param tableName            表名
     * @param subtype              细节分类：Columns、Statistics、DDL
     * @param isNeedObjectProperty 是否需要表的属性信息
     * @return
     */
    private Map getTableAllDetails(Map dataSourceInfo, String tableName, String subtype, boolean isNeedObjectProperty) throws Exception {
        Map<String, Object> mapTableAllDetails = new LinkedHashMap();
        Map<String, Object> mapTableDetails = new LinkedHashMap();
        // Only one detail group is filled per call, chosen case-insensitively. An unrecognized
        // subtype leaves "details" as an empty map.
        if ("Columns".equalsIgnoreCase(subtype)) {
            mapTableDetails.put("Columns", getTableColumns(dataSourceInfo, tableName));
        } else if ("Statistics".equalsIgnoreCase(subtype)) {
            mapTableDetails.put("Statistics", getTableStatistics(dataSourceInfo, tableName));
        } else if ("DDL".equalsIgnoreCase(subtype)) {
            mapTableDetails.putAll(getObjectDDL(dataSourceInfo, DBObjectDataType.TABLE.getType(), tableName));
        }

        mapTableAllDetails.put("details", mapTableDetails);
        // In the table result, "details" comes before "properties". The view variant inserts them
        // in the opposite order.
        if (isNeedObjectProperty) {
            mapTableAllDetails.put("properties", getClickHouseObjectProperties(dataSourceInfo, tableName, DBObjectDataType.TABLE.getType()));
        }

        return mapTableAllDetails;
    }

    /**
     * 获取视图对象的细节
     *
     * @param dataSourceInfo       数据源信息
     * @param viewName             视图名
     * @param subtype              细节分类：Columns、Source
     * @param isNeedObjectProperty 是否需要视图的属性信息
     * @return
     */
    private Map getViewAllDetails(Map dataSourceInfo, String viewName, String subtype, boolean isNeedObjectProperty) throws Exception {
        Map<String, Object> mapViewDetails = new LinkedHashMap();
        Map mapViewAllDetails = new LinkedHashMap();

        // Views support Columns and Source. Source always asks getObjectDDL for "view", which
        // gives the "Source" header for materialized views too.
        if ("Columns".equalsIgnoreCase(subtype)) {
            mapViewDetails.put("Columns", getTableColumns(dataSourceInfo, viewName));
        } else if ("Source".equalsIgnoreCase(subtype)) {
            mapViewDetails.putAll(getObjectDDL(dataSourceInfo, "view", viewName));
        }

        if (isNeedObjectProperty) {
            mapViewAllDetails.put("properties", getClickHouseObjectProperties(dataSourceInfo, viewName, "view"));
        }

        mapViewAllDetails.put("details", mapViewDetails);

        return mapViewAllDetails;
    }


    /**
     * 获取表的统计信息
     *
     * @param dataSourceInfo 数据源信息
     * @param tableName      表名
     * @return
     */
    private List<Map> getTableStatistics(Map dataSourceInfo, String tableName) throws Exception {
        String schemaName = this.getDBName(dataSourceInfo);
        // Selects the storage and size fields of one system.tables row. The aliases must match the
        // names listed in ClickHouseCommon.TUPLE_STATISTICS, because those names are the lookup
        // keys below.
        String selectSQL = String.format(" SELECT " +
                "  uuid as uuid, " +
                "  name as table_name, " +
                "  engine as table_engine, " +
                "  data_paths as data_paths, " +
                "  metadata_path as metadata_path, " +
                "  metadata_modification_time as update_time, " +
                "  metadata_version as table_version, " +
                "  total_rows as table_total_rows, " +
                "  total_bytes as table_total_bytes " +
                "  FROM " +
                "  system.tables " +
                "  WHERE " +
                "  database = %s " +
                "  and name = %s ", SQLParse.formatSQLString(schemaName), SQLParse.formatSQLString(tableName));

        Connection connection = getConnection(dataSourceInfo);
        List<Map> lstObjects = JDBCExecutor.executeQuerySQL_internal(connection, selectSQL, false);
        List<Map> returnObjects = new ArrayList();
        // No matching table gives an empty list. Otherwise there is one name/value row per entry
        // of TUPLE_STATISTICS, in that order.
        if (lstObjects.size() > 0) {
            Map statisticsRow = lstObjects.get(0);
            for (String strColumn : ClickHouseCommon.TUPLE_STATISTICS) {
                Map rowValue = new LinkedHashMap();
                rowValue.put("name", strColumn);
                // A null field still yields a row, but that row has only a "name" key and no
                // "value".
                if (statisticsRow.get(strColumn) != null) {
                    if (strColumn.equals("data_paths")) {
                        // data_paths is cast to String[] and joined with a trailing ";". For
                        // example, ["/a/", "/b/"] becomes "/a/;/b/;".
                        String[] strPaths = (String[]) statisticsRow.get(strColumn);
                        String strShowPaths = "";
                        for (String tempPath : strPaths) {
                            strShowPaths += tempPath + ";";
                        }
                        rowValue.put("value", strShowPaths);
                    } else {
                        rowValue.put("value", statisticsRow.get(strColumn).toString());
                    }
                }

                returnObjects.add(rowValue);
            }
        }

        return returnObjects;
    }


    /**
     * 获取表中的样例数据
     *
     * @param dataSourceInfo 连接参数
     * @param tableName      表名
     * @param countNum       数量
     * @return
     */
    @Override
    public JSONObject getSampleData(Map dataSourceInfo, String tableName, String where, Integer countNum, Consumer<String> consumer) throws Exception {
        String dbName = getDBName(dataSourceInfo);
        String sampleSQL = "";
        if (DataHandler.isNotEmpty(where)) {
            // Database and table names are backtick-quoted through formatObject. The where text is
            // inserted exactly as given, and countNum becomes the LIMIT value. Example: `db`.`t`
            // with where "id > 5" and 10 gives "SELECT * from `db`.`t` where id > 5 limit 10".
            sampleSQL = "SELECT * from " + this.formatObject(dbName) + "." + this.formatObject(tableName) + " where " + where + " limit " + countNum;
        } else {
            sampleSQL = "SELECT * from " + this.formatObject(dbName) + "." + this.formatObject(tableName) + " limit " + countNum;
        }

        // The consumer receives the final SQL text before it is executed.
        if (consumer != null) {
            consumer.accept(sampleSQL);
        }

        //获取该表的列信息
        return getSampleDataInfo(dataSourceInfo, sampleSQL, countNum, tableName);
    }


    @Override
    public String getTablePrimaryColumnsSQL(Map dataSourceInfo, String objectName) throws Exception {
        String schema = this.getDBName(dataSourceInfo);
        // Returns the SQL text rather than running it. The query selects the names of columns that
        // system.columns flags with is_in_primary_key=1.
        String selectPrimarySql = String.format("SELECT  name as \"COLUMN_NAME\"  " +
                " FROM " +
                "  system.columns " +
                "  WHERE " +
                "  database = %s" +
                "   and " +
                "  table = %s and is_in_primary_key=1", SQLParse.formatSQLString(schema), SQLParse.formatSQLString(objectName));
        return selectPrimarySql;
    }

    @Override
    public Object getValueByType(ResultSet resultSet, int i, Map<Integer, Integer> mapColumnType, Map<Integer, Integer> mapColumnSubType, int exportType) throws SQLException {
        Object tempObj = null;
        Integer numType = mapColumnType.get(i);
        Integer numSubType = mapColumnSubType.get(i);
        // The switch is on the type code from getColumnType. Codes that no case handles, including
        // a null subtype, are read with getString. A null type code fails the switch with
        // NullPointerException.
        switch (numType) {
            case 2: {
                // Code 2 is read through the inherited handleDecimal.
                tempObj = handleDecimal(resultSet, i);
                break;
            }
            case 3: {
                tempObj = resultSet.getString(i);
                break;
            }
            case 4: {
                // getObject is checked first because getLong returns 0 for SQL NULL. Without this
                // check, NULL integers would come back as 0.
                if (null != resultSet.getObject(i)) {
                    tempObj = resultSet.getLong(i);
                }
                break;
            }

            case 6: {
                // Code 6 is read as raw bytes and converted by DataHandler.getLongText, with the
                // caller's exportType passed through.
                tempObj = DataHandler.getLongText(resultSet.getBytes(i), exportType);
                break;
            }
            case 7: {
                tempObj = resultSet.getString(i);
                break;
            }
            default: {
                tempObj = resultSet.getString(i);
                break;
            }
        }
        return tempObj;
    }

    /**
     * Returns a SQL literal fragment for an INSERT statement instead of a Java value. Strings are
     * quoted, numbers are returned bare, and SQL NULL becomes Java null in every branch.
     */
    @Override
    public Object getInsertValueByType(ResultSet resultSet, int i, Map<Integer, Integer> mapColumnType, Map<Integer, Integer> mapColumnSubType) throws SQLException {
        Object tempObj = null;
        String tempString = null;
        Integer numType = mapColumnType.get(i);
        Integer numSubType = mapColumnSubType.get(i);
        switch (numType) {
            case 2: {
                tempObj = handleDecimal(resultSet, i);
                break;
            }
            case 3: {
                tempString = resultSet.getString(i);
                if (null != tempString) {
                    // Code 3 text is wrapped in single quotes as read. Unlike the other string
                    // branches, it does not pass through formatInsertString.
                    tempObj = "'" + tempString + "'";
                }
                break;
            }
            case 4: {
                if (null != resultSet.getObject(i)) {
                    tempObj = resultSet.getLong(i);
                }
                break;
            }
            case 6: {
                // Here getLongText is given the fixed mode 1 instead of an exportType, and the
                // text is escaped before quoting. Example: O'Brien becomes 'O\'Brien'.
                tempString = DataHandler.getLongText(resultSet.getBytes(i), 1);
                if (null != tempString) {
                    tempObj = "'" + formatInsertString(tempString) + "'";
                }
                break;
            }
            case 7: {
                // 空间数据类型：取geometry的文本表示，插入语句使用ST_GeomFromText
                tempObj = resultSet.getBytes(i);
                if (tempObj != null) {
                    tempString = GISGeometryValueHandler.MYSQL.getValueDisplayString(tempObj);
                    tempObj = "ST_GeomFromText(" + "'" + tempString + "')";
                }
                break;
            }
            case 8: {
                // Code 8 and the default branch both read the value as a string, escape it and
                // wrap it in single quotes.
                tempString = resultSet.getString(i);
                if (null != tempString) {
                    tempObj = "'" + formatInsertString(tempString) + "'";
                }
                break;
            }
            default: {
                tempString = resultSet.getString(i);
                if (null != tempString) {
                    tempObj = "'" + formatInsertString(tempString) + "'";
                }
                break;
            }
        }
        return tempObj;
    }

    @Override
    public Integer getColumnType(String checkType) {
        // Maps a ClickHouse type string to the numeric type code that the switches in this class
        // dispatch on.
        return ClickHouseDataType.getColumnType(checkType);
    }

    @Override
    public Integer getColumnSubType(String checkType) {
        // Gives the finer subtype code, such as the 30x and 40x values, that the date and integer
        // branches compare against.
        return ClickHouseDataType.getColumnSubType(checkType);
    }

    @Override
    public Map getObjectGenerateSql(
            Map dataSourceInfo,
            String dbName,
            String schemaName,
            String dataType,
            String objectName,
            String option,
            Boolean withComment
    ) throws Exception {

        Map generateSQLResult = new HashMap();
        // The option is matched case-insensitively, and each option fills a single key with the
        // same name. schemaName goes to the inherited generators, while "ddl" uses getDDLString.
        // An unknown option throws IllegalArgumentException.
        switch (option.toLowerCase()) {
            case "insert":
                generateSQLResult.put("insert", getGenerateInsertSql(dataSourceInfo, schemaName, objectName));
                break;
            case "delete":
                generateSQLResult.put("delete", getGenerateDeleteSql(dataSourceInfo, schemaName, objectName));
                break;
            case "select":
                generateSQLResult.put("select", getGenerateSelectSql(dataSourceInfo, schemaName, objectName, withComment));
                break;
            case "update":
                generateSQLResult.put("update", getGenerateUpdateSql(dataSourceInfo, schemaName, objectName));
                break;
            case "ddl":
                generateSQLResult.put("ddl", getDDLString(dataSourceInfo, dataType, objectName));
                break;
            default:
                throw new IllegalArgumentException("the  datatype is illegal:" + dataType);
        }

        return generateSQLResult;
    }

    @Override
    public void generateColumnData(
            PreparedStatement preparedStatement,
            Integer columnType,
            String columnRealType,
            int index,
            int rowNumber,
            int totalNumber,
            long minValue,
            long maxValue
    ) throws Exception {

        // Fills one parameter with generated test data chosen by type code. rowNumber,
        // totalNumber, minValue and maxValue only affect the float and wide-integer generators.
        switch (columnType) {
            case 1: {
                preparedStatement.setString(index, this.generateCharString(columnRealType));
                break;
            }
            case 2: {
                preparedStatement.setFloat(index, this.generateFloatData(columnRealType, rowNumber, totalNumber, minValue, maxValue));
                break;
            }
            case 3: {
                // Subtypes 301 and 302 get a java.sql.Date, and 303 and 304 get a Timestamp, all
                // from the same generateDateData millisecond value. Any other date subtype also
                // falls back to a Date.
                int intSubType = ClickHouseDataType.getColumnSubType(columnRealType);
                long nowTime = generateDateData();
                if (intSubType == 301 || intSubType == 302) {
                    preparedStatement.setDate(index, new java.sql.Date(nowTime));
                } else if (intSubType == 303 || intSubType == 304) {
                    preparedStatement.setTimestamp(index, new Timestamp(nowTime));
                } else {
                    preparedStatement.setDate(index, new java.sql.Date(nowTime));
                }
                break;
            }
            case 4:
                //ClickHouse支持很多整型的数据类型，按子类型生成取值范围内的数据
                int intSubType = ClickHouseDataType.getColumnSubType(columnRealType);
                // Subtypes 401 and 407 draw below Byte.MAX_VALUE (127), and 402 and 408 draw below
                // Short.MAX_VALUE (32767). This keeps generated values inside the ranges those
                // subtypes accept. All other integer subtypes use the range-based
                // generateIntegerData.
                if (intSubType == 401 || intSubType == 407) {
                    preparedStatement.setShort(index, (short) rng.nextInt(Byte.MAX_VALUE));
                } else if (intSubType == 402 || intSubType == 408) {
                    preparedStatement.setShort(index, (short) rng.nextInt(Short.MAX_VALUE));
                } else {
                    preparedStatement.setLong(index, this.generateIntegerData(rowNumber, totalNumber, minValue, maxValue));
                }
                break;
            case 5:
                intSubType = ClickHouseDataType.getColumnSubType(columnRealType);
                // Subtype 501 gets random JSON from CharacterUtil. Subtypes 502 and 503 pick
                // values parsed from the column's own type text through ClickHouseCommon. Any
                // other code-5 subtype is bound as NULL.
                if (intSubType == 501) {
                    preparedStatement.setString(index, CharacterUtil.getRandomJson(2));
                } else if (intSubType == 502) {
                    //例如：Enum('pending' = 1, 'active' = 2, 'deleted' = 3)
                    preparedStatement.setString(index, ClickHouseCommon.getRandomEnumString(columnRealType));
                } else if (intSubType == 503) {
                    preparedStatement.setString(index, ClickHouseCommon.getRandomSetString(columnRealType));
                } else {
                    preparedStatement.setString(index, null);
                }
                break;
            case 6:
                // Code 6 reuses the character generator but binds its result through setObject
                // instead of setString.
                preparedStatement.setObject(index, this.generateCharString(columnRealType));
                break;
            // No generator exists for code 7, so it is always bound as NULL, like unknown codes.
            case 7: {
                preparedStatement.setObject(index, null);
                break;
            }
            default:
                preparedStatement.setObject(index, null);
                break;
        }
    }

    @Override
    public void importData(PreparedStatement ps, Integer columnType, String columnRealType, int parameterIndex, String data) throws Exception {
        // Converts imported text into a typed parameter. In the numeric and date branches a blank
        // string becomes NULL, and text that cannot be parsed into the narrower type falls back to
        // binding the raw string.
        switch (columnType) {
            case 1:
                ps.setString(parameterIndex, data);
                break;
            case 2:
                if (StringUtils.isBlank(data)) {
                    ps.setObject(parameterIndex, null);
                } else {
                    // Code 2 is parsed as a double whatever the exact column type. Text that is
                    // not a number throws NumberFormatException out of this method, because this
                    // case has no catch.
                    double f = Double.parseDouble(data);
                    ps.setDouble(parameterIndex, f);
                }
                break;
            case 3:
                int subType = ClickHouseDataType.getColumnSubType(columnRealType);
                try {
                    // Blank input is bound as NULL with the TIMESTAMP SQL type for every date
                    // subtype.
                    if (StringUtils.isBlank(data)) {
                        ps.setNull(parameterIndex, Types.TIMESTAMP);
                    } else if (subType == 301
                            || subType == 302
                    ) {
                        // Date.valueOf expects yyyy-[m]m-[d]d, so "2020-1-5" parses. Input such as
                        // "2020/01/05" throws and is then bound as the raw string by the catch
                        // below.
                        Date date = Date.valueOf(data);
                        ps.setDate(parameterIndex, date);
                    } else if (subType == 303
                            || subType == 304
                    ) {
                        // Timestamp.valueOf expects yyyy-mm-dd hh:mm:ss with optional fractional
                        // seconds. A date without a time part fails and falls back to the raw
                        // string.
                        Timestamp timestamp = Timestamp.valueOf(data);
                        ps.setTimestamp(parameterIndex, timestamp);
                    } else {
                        ps.setObject(parameterIndex, data);
                    }
                } catch (Exception e) {
                    ps.setObject(parameterIndex, data);
                }
                break;
            case 4:
                try {
                    // The integer width follows the subtype. Example: "200" for subtype 401
                    // overflows Byte.parseByte, and the catch binds the string "200" instead.
                    subType = ClickHouseDataType.getColumnSubType(columnRealType);
                    if (StringUtils.isBlank(data)) {
                        ps.setObject(parameterIndex, null);
                    } else if (subType == 401
                            || subType == 407
                    ) {
                        ps.setByte(parameterIndex, Byte.parseByte(data));
                    } else if (subType == 402
                            || subType == 408) {
                        ps.setShort(parameterIndex, Short.parseShort(data));
                    } else {
                        // Every other integer subtype is parsed as int. Values outside the int
                        // range, such as "3000000000", fall back to the raw string.
                        ps.setInt(parameterIndex, Integer.parseInt(data));
                    }
                } catch (Exception e) {
                    ps.setObject(parameterIndex, data);
                }
                break;
            case 5:
                ps.setString(parameterIndex, data);
                break;
            case 6: {
                ps.setObject(parameterIndex, data);
                break;
            }
            case 7: {
                // Code 7 imports are always bound as NULL, and the data text is discarded.
                ps.setObject(parameterIndex, null);
                break;
            }
            default:
                ps.setObject(parameterIndex, data);
                break;
        }
    }

    @Override
    public String getFullTable(String dbName, String schema, String tableName) {
        // The schema argument is ignored: ClickHouse names are written as `database`.`table`, with
        // each part escaped by quoteIdentifier.
        return quoteIdentifier(dbName) + "." + quoteIdentifier(tableName);
    }

    @Override
    public String getSimpleTable(String schema, String tableName) {
        // Only the table name is quoted, and the schema argument is not used.
        return quoteIdentifier(tableName);
    }

    @Override
    public String formatObject(String tableName) {
        return quoteIdentifier(tableName);
    }

    private static String quoteIdentifier(String name) {
        if (name == null) {
            return "`" + name + "`";
        }
        // Backslashes are escaped before backticks. The reverse order would double the backslash
        // added for each backtick. Example: a`b\c becomes `a\`b\\c`.
        return "`" + name.replace("\\", "\\\\").replace("`", "\\`") + "`";
    }


    @Override
    public List<Map> getUserInfoList(Map datasourceInfo) {
        Connection connection = null;
        try {
            connection = getConnection(datasourceInfo);

            // Lists accounts from system.users, with the name aliased to user_name and the host
            // restriction columns included. Any failure is rethrown unchecked. Unlike the metadata
            // queries, this call passes true as the executor's flag.
            String selectSQL = "select " +
                    "  uu.name as user_name, " +
                    "  uu.default_database, " +
                    "  uu.auth_type, " +
                    "  uu.host_ip, " +
                    "  uu.host_names, " +
                    "  uu.host_names_regexp, " +
                    "  uu.host_names_like" +
                    "   from " +
                    "  system.users as uu";
            return JDBCExecutor.executeQuerySQL_internal(connection, selectSQL, true);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<Map> getSessions(Map datasourceInfo) {
        Connection connection = null;
        try {
            connection = getConnection(datasourceInfo);
            // Lists running queries from system.processes with their user, database, client
            // address and query text. Failures are rethrown wrapped in RuntimeException, and true
            // is passed to the executor.
            String selectSQL = "SELECT " +
                    "  pp.query_id, " +
                    "  pp.user,\n" +
                    "  pp.query_kind,\n" +
                    "  pp.thread_ids,\n" +
                    "  pp.current_database,\n" +
                    "  pp.address,\n" +
                    "  pp.port,\n" +
                    "  pp.interface,\n" +
                    "  pp.query\n" +
                    "  FROM\n" +
                    "  system.processes pp";

            return JDBCExecutor.executeQuerySQL_internal(connection, selectSQL, true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String formatInsertString(String inputString) {
        // Null passes through unchanged, so callers that quote the result must check for null
        // first, as getInsertValueByType does.
        if (inputString == null) {
            return null;
        }
        // 1. 先把单引号替换为一个临时占位符，避免和后面反斜杠的替换冲突
        // 占位符选择一个不太可能在原始数据中出现的字符串
        String placeholderForSingleQuote = inputString.replace("'", "#PLACEHOLDER_SINGLE_QUOTE#");

        // 2. 再把反斜杠替换为临时占位符
        String fullyEscapedString = placeholderForSingleQuote.replace("\\", "#PLACEHOLDER_BACKSLASH#");

        // 3. 将临时占位符替换回正确的转义序列 `\'` 和 `\\`
        fullyEscapedString = fullyEscapedString.replace("#PLACEHOLDER_SINGLE_QUOTE#", "\\'");
        fullyEscapedString = fullyEscapedString.replace("#PLACEHOLDER_BACKSLASH#", "\\\\");

        // Example: the input it's C:\x becomes it\'s C:\\x. Each quote turns into backslash-quote
        // and each backslash is doubled, and the inserted backslashes are not themselves doubled.
        return fullyEscapedString;
    }
}
