/*
 * Connects to openGauss through the PostgreSQL-based handler it extends, and reads catalog
 * metadata through that connection. getConnectionNotConnPool builds a URL from ip, port, database
 * and schema. It then loads a Driver class through a class loader chosen by driver version and
 * connects without a pool. Catalog methods take a connection from getConnection(dataSourceInfo),
 * run SQL built with String.format, and put names into it through SQLParse.formatSQLString. Many
 * overrides only delegate to the superclass. getCreateTableDDL combines column, primary-key and
 * index queries into CREATE TABLE, COMMENT ON COLUMN and CREATE INDEX text, then releases the
 * connection it was given.
 */
package com.mc.datasource.opengauss;

import com.alibaba.fastjson2.JSONObject;
import com.mc.common.DataHandler;
import com.mc.common.SQLParse;
import com.mc.datasource.JDBCConnectionI;
import com.mc.datasource.JDBCExecutor;
import com.mc.datasource.JdbcDriverClassEnum;
import com.mc.datasource.annotation.DatasourceType;
import com.mc.datasource.postgresql.PostgreSQLJDBCConnection;
import com.mc.utils.ClassLoaderManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered under the datasource type "opengauss". It inherits the PostgreSQL behaviour and
 * overrides URL building, driver loading, session and lock queries, object listing and table DDL
 * generation.
 */
@DatasourceType("opengauss")
public class OpenGaussJDBCConnection extends PostgreSQLJDBCConnection implements JDBCConnectionI {

    private static final Logger log = LoggerFactory.getLogger(OpenGaussJDBCConnection.class);

    @Override
    public Connection getConnectionNotConnPool(Map dataSourceInfo) throws Exception {
        // The left side is the finished JDBC URL; the right side holds the driver properties from
        // the connection settings.
        Pair<String, Properties> realConnStringAndProperties = getRealConnStringAndProperties(dataSourceInfo);
        String jdbcString = realConnStringAndProperties.getLeft();
        Properties jdbcProperties = realConnStringAndProperties.getRight();
        // A missing username or password becomes an empty string, so the driver always receives
        // both keys.
        String username = dataSourceInfo.get("username") == null ? "" : dataSourceInfo.get("username").toString();
        String password = dataSourceInfo.get("password") == null ? "" : dataSourceInfo.get("password").toString();
        // jdbcProperties become the defaults of the new Properties. User and password set here
        // therefore take precedence over same-named driver properties. Default entries are visible
        // through getProperty and stringPropertyNames, but not through get or entrySet.
        Properties properties = new Properties(jdbcProperties);
        properties.put("user", username);
        properties.put("password", password);
        // The value is cast to String, so any other type throws ClassCastException; a null or
        // blank version falls back to the enum's driver version.
        String selectVersion = (String) dataSourceInfo.get("select_version");
        if (StringUtils.isBlank(selectVersion)) {
            selectVersion = JdbcDriverClassEnum.OPENGAUSS.getDriverVersion();
        }
        // select_class is required: a missing key makes toString throw NullPointerException. It
        // names the Driver implementation to instantiate.
        String selectClass = dataSourceInfo.get("select_class").toString();
        // The class loader comes from ClassLoaderManager for the openGauss type and the chosen
        // version, so different versions can supply different driver classes.
        ClassLoader classLoader = ClassLoaderManager.loadDriverJar(JdbcDriverClassEnum.OPENGAUSS.getType(), selectVersion);
        // Reflection needs a public no-argument constructor on the driver class, and the loaded
        // class must implement java.sql.Driver or the cast fails.
        Driver driver = (Driver) classLoader.loadClass(selectClass).newInstance();
        // Under the JDBC Driver contract, connect returns null rather than throwing when the
        // driver does not accept the URL, so a caller can receive null.
        return driver.connect(jdbcString, properties);
    }

    /**
     * Builds "jdbc:<simple name>://ip:port/db?currentSchema=schema". Example: host dbhost, port
     * 5432, database "my db", no schema gives "...//dbhost:5432/my+db?currentSchema=public" before
     * getConnProperties adds its part.
     */
    private Pair<String, Properties> getRealConnStringAndProperties(Map dataSourceInfo) {
        String jdbcString = "";
        String dbName = getDBName(dataSourceInfo);
        Object schemaName = getSchemaName(dataSourceInfo);
        // With no schema in the source info, the URL falls back to the public schema.
        String currentSchema = schemaName != null ? schemaName.toString() : "public";
        try {
            // Encoding keeps characters such as '&', '?' or '/' in a database or schema name from
            // splitting the URL; URLEncoder turns a space into '+'.
            dbName = URLEncoder.encode(dbName, "utf-8");
            currentSchema = URLEncoder.encode(currentSchema, "utf-8");
        } catch (UnsupportedEncodingException e) {
            log.error("getRealConnStringAndProperties error, errorMessage: ", e);
        }
        // ip and port are required keys; a missing one makes toString throw NullPointerException.
        String ip_port = dataSourceInfo.get("ip").toString() + ":" + dataSourceInfo.get("port").toString();
        jdbcString = "jdbc:" + JdbcDriverClassEnum.OPENGAUSS.getSimpleName() + "://" + ip_port + "/" + dbName + "?currentSchema=" + currentSchema;
        // getConnProperties turns this base URL and the source map into the final URL and
        // properties pair.
        return getConnProperties(jdbcString, dataSourceInfo);
    }

    @Override
    public Pair<String, Properties> buildJdbcUrlAndProp(String jdbcString, Map<String, String> defaultMap, Map<String, String> connPropertieMap, Map<String, String> driverPropertieMap) {
        Properties properties = new Properties();
        StringBuilder connStringBuilder = new StringBuilder();
        if (connPropertieMap != null) {
            connPropertieMap.forEach((key, value) -> {
                if (!StringUtils.isBlank(value)) {
                    try {
                        // Only the value is URL-encoded; the key is appended as given. Parameter
                        // order follows the map's iteration order.
                        connStringBuilder.append(key).append("=").append(URLEncoder.encode(value, "utf-8")).append("&");
                    } catch (Exception e) {
                        log.error("buildJdbcUrlAndProp error, errorMessage: ", e);
                    }
                }
            });
        }
        String connStr = connStringBuilder.toString();
        // Every entry ends with '&', so exactly one trailing separator is removed here.
        if (connStr.endsWith("&")) {
            connStr = connStr.substring(0, connStr.length() - 1);
        }
        // With no usable connection settings the URL is returned unchanged.
        if (!StringUtils.isBlank(connStr)) {
            // The URL from getRealConnStringAndProperties already carries "?currentSchema=", so
            // the extra parameters normally join with '&'.
            if (jdbcString.contains("?")) {
                jdbcString = jdbcString + "&" + connStr;
            } else {
                jdbcString = jdbcString + "?" + connStr;
            }
        }
        if (driverPropertieMap != null) {
            driverPropertieMap.forEach((key, value) -> {
                // Blank driver values are skipped rather than stored as empty properties.
                if (!StringUtils.isBlank(value)) {
                    properties.setProperty(key, value);
                }
            });
        }
        return Pair.of(jdbcString, properties);
    }

    /**
     * getPostgreSQLObjectProperties uses this to turn the numeric reltablespace from pg_class into
     * a tablespace name.
     */
    @Override
    public String getRealTableSpace(Long numTableSpace) {
        String tableSpace = "pg_default";
        // A null or 0 tablespace OID maps to pg_default; any other value maps to pg_global.
        if (numTableSpace != null && !numTableSpace.equals(0L)) {
            tableSpace = "pg_global";
        }
        return tableSpace;
    }

    /**
     * Delegates unchanged to PostgreSQLJDBCConnection, as do the other overrides below whose body
     * only calls super.
     */
    @Override
    public List<String> getDBList(Map datasourceInfo) throws Exception {
        return super.getDBList(datasourceInfo);
    }

    /**
     * Lists every namespace in pg_namespace by name, including system schemas such as pg_catalog
     * and information_schema.
     */
    @Override
    public List<String> getSchemaList(Map datasourceInfo) throws Exception {
        List<String> schemaNames = new ArrayList<>();
        Connection connection = getConnection(datasourceInfo);
        try {
            try {
                // String.format has no arguments here, so the text is used as is; the
                // "schema_name" alias is the key read from each row below.
                String sqlForDB = String.format("SELECT nspname as \"schema_name\" FROM pg_catalog.pg_namespace order by schema_name");
                List<Map> lstObjects = JDBCExecutor.executeQuerySQL_internal(connection, sqlForDB, false);
                for (int i = 0; i < lstObjects.size(); i++) {
                    schemaNames.add((String) lstObjects.get(i).get("schema_name"));
                }
                return schemaNames;
            } catch (Exception ex) {
                throw ex;
            }
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public Map<String, Object> getPostgreSQLTableInfo(Map dataSourceInfo, String objectId) {
        return super.getPostgreSQLTableInfo(dataSourceInfo, objectId);
    }

    @Override
    public List getTableColumsForInfoQuery(Map dataSourceInfo, String objectId, String dataType) throws Exception {
        return super.getTableColumsForInfoQuery(dataSourceInfo, objectId, dataType);
    }

    @Override
    public Map getObjectDDL(Map dataSourceInfo, String dataType, String objectName) throws Exception {
        return super.getObjectDDL(dataSourceInfo, dataType, objectName);
    }

    @Override
    public Map getObjectAllDetails(Map dataSourceInfo, String dataType, String objectName, String subtype, boolean isObjectProperty) throws Exception {
        return super.getObjectAllDetails(dataSourceInfo, dataType, objectName, subtype, isObjectProperty);
    }

    @Override
    public List<Map> getTableColumns(Map dataSourceInfo, String tableName) throws Exception {
        return super.getTableColumns(dataSourceInfo, tableName);
    }

    @Override
    public Map<String, String> column2TypeMap(Map dataSourceInfo, Connection connection, String dbName, String schemaName, String tableName, boolean isClosed) throws Exception {
        return super.column2TypeMap(dataSourceInfo, connection, dbName, schemaName, tableName, isClosed);
    }

    @Override
    public Map<String, Map> column2ObjectMap(Map dataSourceInfo, Connection connection, String dbName, String schemaName, String tableName, boolean isClosed) throws Exception {
        return super.column2ObjectMap(dataSourceInfo, connection, dbName, schemaName, tableName, isClosed);
    }

    @Override
    public Map<String, Map> constraint2ObjectMap(Map dataSourceInfo, String tableName) throws Exception {
        return super.constraint2ObjectMap(dataSourceInfo, tableName);
    }

    @Override
    public Map<String, Map> index2ObjectMap(Map dataSourceInfo, String tableName) throws Exception {
        return super.index2ObjectMap(dataSourceInfo, tableName);
    }

    @Override
    public JSONObject getSampleData(Map dataSourceInfo, String tableName, String where, Integer countNum, Consumer<String> consumer) throws Exception {
        return super.getSampleData(dataSourceInfo, tableName, where, countNum, consumer);
    }

    @Override
    public String getTablePrimaryColumnsSQL(Map dataSourceInfo, String objectName) throws Exception {
        return super.getTablePrimaryColumnsSQL(dataSourceInfo, objectName);
    }

    @Override
    public Map getObjectGenerateSql(Map dataSourceInfo, String dbName, String schemaName, String dataType, String objectName, String option, Boolean withComment) throws Exception {
        return super.getObjectGenerateSql(dataSourceInfo, dbName, schemaName, dataType, objectName, option, withComment);
    }

    /**
     * Sends the batch straight to JDBCExecutor on the caller's connection instead of going through
     * the superclass.
     */
    @Override
    public int[] executeBatchSQL(Connection connection, List<String> lstUpdateSql) throws Exception {
        return JDBCExecutor.executeBatchSQL(connection, lstUpdateSql);
    }

    @Override
    public List<Map> getUserInfoList(Map datasourceInfo) {
        return super.getUserInfoList(datasourceInfo);
    }

    /**
     * The interface method declares no checked exceptions, so any failure is wrapped in
     * RuntimeException.
     */
    @Override
    public List<Map> getSessions(Map datasourceInfo) {
        try {
            Connection connection = getConnection(datasourceInfo);

            // Reads procpid, waiting and current_query from pg_stat_activity and aliases them to
            // pid, state and query. state is derived only from waiting: 'f' maps to idle and any
            // other value to waiting.
            return JDBCExecutor.executeQuerySQL_internal(connection, "SELECT procpid as \"pid\", usename as \"usename\", datname as \"datname\", case waiting when 'f' then 'idle' else 'waiting' end as \"state\", query_start as \"query_start\", current_query as \"query\" FROM pg_stat_activity order by procpid;", true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each row pairs a lock with the session holding it by joining pg_locks.pid to
     * pg_stat_activity.procpid; failures are wrapped in RuntimeException.
     */
    @Override
    public List<Map> getLocks(Map datasourceInfo) {
        try {
            Connection connection = getConnection(datasourceInfo);
            // DISTINCT drops rows that are identical across every selected column, such as
            // repeated locks of the same mode and type for one backend.
            return JDBCExecutor.executeQuerySQL_internal(connection, "SELECT\n" +
                    "    distinct pg_locks.pid,\n" +
                    "    pg_stat_activity.datname,\n" +
                    "    pg_stat_activity.usename,\n" +
                    "    pg_stat_activity.current_query as \"query\",\n" +
                    "    pg_stat_activity.query_start,\n" +
                    "    pg_locks.mode,\n" +
                    "    pg_locks.locktype\n" +
                    "FROM pg_stat_activity\n" +
                    "JOIN pg_locks ON pg_stat_activity.procpid = pg_locks.pid;", true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getServerVersion(Connection conn) throws Exception {
        // version() returns the server's version description as one text value, which
        // getStringFromQuery reads.
        String versionSQL = "select version()";
        return getStringFromQuery(conn, versionSQL);
    }

    /**
     * Builds one catalog query per object type, runs it, and keeps only the first row. An
     * unsupported type throws IllegalArgumentException before any connection is taken.
     */
    @Override
    public Map<String, Object> getPostgreSQLObjectProperties(Map dataSourceInfo, String objectName, String dataType) throws Exception {
        String schemaName = getSchemaName(dataSourceInfo);
        // The result is discarded; the line only throws NullPointerException when db_version is
        // absent from the source info.
        dataSourceInfo.get("db_version").toString();
        String resultSQL = "";
        // dataType is matched case-insensitively; a null dataType throws NullPointerException.
        switch (dataType.toLowerCase()) {
            case "table":
                // The object name and schema name fill the two %s slots through
                // SQLParse.formatSQLString. pg_description rows with objsubid 0 carry the comment
                // on the object itself, not on one of its columns.
                resultSQL = String.format(" select     pgc.relname as \"table_name\"," +
                        "     pgc.oid as \"table_object_id\"," +
                        "     pgc.reltablespace as \"table_tablespace\"," +
                        "     pgr.rolname as \"table_owner\"," +
                        "     pgc.reloptions as \"table_extra_options\"," +
                        "     pgd.description as \"table_comment\"" +
                        "   from     pg_catalog.pg_class pgc" +
                        "   left join pg_roles pgr on pgr.oid = pgc.relowner" +
                        "   left join pg_catalog.pg_namespace pgn on pgc.relnamespace = pgn.oid" +
                        "   left join pg_catalog.pg_description pgd on pgd.objoid = pgc.oid" +
                        "   and pgd.objsubid = 0" +
                        "   where     pgc.relname = %s" +
                        "   and pgn.nspname = %s ", SQLParse.formatSQLString(objectName), SQLParse.formatSQLString(schemaName));
                break;
            // Views and foreign tables share one query shape, with view_-prefixed aliases instead
            // of table_ ones.
            case "view":
            case "foreign table":
                resultSQL =
                        String.format("  select     pgc.relname as \"view_name\"," +
                                "     pgc.oid as \"view_object_id\"," +
                                "     pgr.rolname as \"view_owner\"," +
                                "     pgc.reloptions as \"view_extra_options\"," +
                                "   pgd.description as \"view_comment\"" +
                                "   from     pg_catalog.pg_class pgc" +
                                "   left join pg_roles pgr on pgr.oid = pgc.relowner" +
                                "   left join pg_catalog.pg_namespace pgn on pgc.relnamespace = pgn.oid" +
                                "   left join pg_catalog.pg_description pgd on pgd.objoid = pgc.oid" +
                                "   and pgd.objsubid = 0" +
                                "   where     pgc.relname = %s" +
                                "   and pgn.nspname = %s ", SQLParse.formatSQLString(objectName), SQLParse.formatSQLString(schemaName));
                break;
            case "materialized view":
                // Here the tablespace name is already resolved in SQL into mview_tablespace text,
                // and the owner comes from pg_matviews under the alias posgres_mview_owner.
                resultSQL = String.format(" select  pgm.matviewname as \"mview_name\"," +
                        "  pgc.oid as \"mview_object_id\"," +
                        "  case pgc.reltablespace when 0 then 'pg_default' else 'pg_global' end as \"mview_tablespace\"," +
                        "  pgm.matviewowner as \"posgres_mview_owner\"," +
                        "  pgc.reloptions as \"mview_extra_options\"," +
                        "   pgd.description as \"view_comment\"" +
                        "  from  pg_matviews pgm" +
                        "  inner join pg_class pgc on pgm.matviewname = pgc.relname" +
                        "  left join pg_namespace pgn on pgn.\"oid\" = pgc.relnamespace and pgm.schemaname = pgn.nspname" +
                        "  left join pg_catalog.pg_description pgd on pgd.objoid = pgc.oid and pgd.objsubid = 0" +
                        "  where  pgm.matviewname = %s" +
                        "  and pgm.schemaname = %s ", SQLParse.formatSQLString(objectName), SQLParse.formatSQLString(schemaName));
                break;
            // Functions and procedures share one pg_proc query. Overloads with the same name give
            // several rows, of which only the first is kept below.
            case "function":
            case "procedure":
                resultSQL = String.format("select   pgp.proname as \"procedure_name\"," +
                        "   pgp.oid as \"procedure_object_id\"," +
                        "   pgd.description as \"procedure_comment\"" +
                        "  from   pg_proc pgp" +
                        "  left join pg_namespace pgn on pgn.oid = pgp.pronamespace" +
                        "  left join pg_description pgd on pgd.objoid = pgp.oid and pgd.objsubid = 0" +
                        "  where   pgp.proname = %s" +
                        "  and pgn.nspname = %s ", SQLParse.formatSQLString(objectName), SQLParse.formatSQLString(schemaName));
                break;
            default:
                throw new IllegalArgumentException("the  datatype is illegal:" + dataType);

        }
        Connection connection = getConnection(dataSourceInfo);
        List<Map> lstObjectProperties = JDBCExecutor.executeQuerySQL_internal(connection, resultSQL, false);
        Map<String, Object> mapObjectProperties = new LinkedHashMap<>();
        // No matching row returns an empty LinkedHashMap rather than null.
        if (lstObjectProperties.size() > 0) {
            mapObjectProperties = lstObjectProperties.get(0);
            // This step runs for every data type. A row without a table_tablespace column still
            // gets one, set to pg_default, and table_extra_options is likewise passed through
            // getRealTableExtraOptions.
            Long numTableSpace = (Long) mapObjectProperties.get("table_tablespace");
            mapObjectProperties.put("table_tablespace", getRealTableSpace(numTableSpace));
            Object tableExtraOptions = mapObjectProperties.get("table_extra_options");
            mapObjectProperties.put("table_extra_options", getRealTableExtraOptions(tableExtraOptions));
        }
        return mapObjectProperties;
    }

    /**
     * Returns the names of objects of one type in the source's schema. columnName records which
     * result key holds the name for that type's query. Unsupported types, including "procedure",
     * return an empty list without running a query.
     */
    @Override
    public List<String> getObjects(Map dataSourceInfo, String dataType) throws Exception {
        List<String> objectNames = new ArrayList<>();
        String schemaName = getSchemaName(dataSourceInfo);
        // Both lookups discard their results; a missing db_version still throws
        // NullPointerException.
        getDBName(dataSourceInfo);
        dataSourceInfo.get("db_version").toString();
        String columnName = "";
        String selectSQL = "";
        switch (dataType.toLowerCase()) {
            case "table":
                columnName = "table_name";
                selectSQL = String.format(" select tablename as \"table_name\" FROM pg_catalog.pg_tables WHERE schemaname = %s order by tablename", SQLParse.formatSQLString(schemaName));
                break;
            case "view":
                columnName = "table_name";
                selectSQL = String.format(" select viewname as \"table_name\" FROM pg_catalog.pg_views WHERE schemaname = %s order by viewname", SQLParse.formatSQLString(schemaName));
                break;
            case "materialized view":
                // This query has no alias, so rows are keyed by the raw column name matviewname.
                columnName = "matviewname";
                selectSQL = String.format("select  matviewname from  pg_matviews where  schemaname =  %s order by matviewname", SQLParse.formatSQLString(schemaName));
                break;
            case "function":
                columnName = "proname";
                // Functions are found through their namespace OID. nspname is unique in
                // pg_namespace, so the subquery yields at most one OID, and a schema that does not
                // exist yields no rows.
                selectSQL = String.format(" select  pg_proc.proname  from  pg_proc  where  pronamespace = (  select  pg_namespace.oid  from  pg_namespace  where  nspname =  %s ) order by pg_proc.proname", SQLParse.formatSQLString(schemaName));
                break;
            case "foreign table":
                columnName = "foreign_table_name";
                // Foreign tables are pg_class rows that also appear in pg_foreign_table, filtered
                // by schema through pg_namespace.
                selectSQL = String.format("SELECT c.relname AS foreign_table_name \n" +
                        "FROM pg_foreign_table ft \n" +
                        "JOIN pg_class c ON ft.ftrelid = c.oid \n" +
                        "JOIN pg_namespace n ON c.relnamespace = n.oid \n" +
                        "WHERE n.nspname = %s order by foreign_table_name", SQLParse.formatSQLString(schemaName));
                break;
            default:
                return objectNames;
        }
        Connection connection = getConnection(dataSourceInfo);
        List<Map> maps = JDBCExecutor.executeQuerySQL_internal(connection, selectSQL, false);
        for (Map map : maps) {
            String objectName = (String) map.get(columnName);
            objectNames.add(objectName);
        }
        return objectNames;
    }

    /**
     * Runs the same pg_class query as the table case of getPostgreSQLObjectProperties, but returns
     * the rows unchanged, keyed by table_name. table_tablespace therefore stays numeric here. A
     * second row with the same name would replace the first.
     */
    @Override
    public Map<String, Map> tableProperty2objectMap(Map dataSourceInfo, String tableName) throws Exception {
        Map<String, Map> map = new LinkedHashMap<>();
        String schemaName = getSchemaName(dataSourceInfo);
        String resultSQL = "";
        resultSQL = String.format(" select     pgc.relname as \"table_name\"," +
                "     pgc.oid as \"table_object_id\"," +
                "     pgc.reltablespace as \"table_tablespace\"," +
                "     pgr.rolname as \"table_owner\"," +
                "     pgc.reloptions as \"table_extra_options\"," +
                "     pgd.description as \"table_comment\"" +
                "   from     pg_catalog.pg_class pgc" +
                "   left join pg_roles pgr on pgr.oid = pgc.relowner" +
                "   left join pg_catalog.pg_namespace pgn on pgc.relnamespace = pgn.oid" +
                "   left join pg_catalog.pg_description pgd on pgd.objoid = pgc.oid" +
                "   and pgd.objsubid = 0" +
                "   where     pgc.relname = %s" +
                "   and pgn.nspname = %s ", SQLParse.formatSQLString(tableName), SQLParse.formatSQLString(schemaName));
        Connection connection = getConnection(dataSourceInfo);
        List<Map> lstObjects = JDBCExecutor.executeQuerySQL_internal(connection, resultSQL, false);
        for (Map mapTemp : lstObjects) {
            map.put((String) mapTemp.get("table_name"), mapTemp);
        }
        return map;
    }

    /**
     * Generates the table DDL from three queries on the caller's connection: columns with
     * comments, primary-key columns and index columns. A failed primary-key or index query only
     * drops that part. A failed column query becomes a RuntimeException, and the connection is
     * released in either case.
     */
    @Override
    public String getCreateTableDDL(Map dataSourceInfo, Connection connection, String objectId, boolean isClosed) {
        String ddl = "";
        String schemaName = getSchemaName(dataSourceInfo);
        String dbName = getDBName(dataSourceInfo);
        String initFullName = getFullTable(dbName, schemaName, objectId);
        // fullName is concatenated into a string that later goes through String.format, so any '%'
        // in the database, schema or table name would be read as a format conversion; it is
        // swapped for this marker before that happens, and swapped back in the finished DDL.
        String fullName = initFullName.replace("%","*#-##!!#");
        // The template has two slots: the column list, then the primary-key clause, which brings
        // its own leading comma.
        String sql = "CREATE TABLE " + fullName + " (\n" +
                "%s" +
                "%s\n" +
                ");\n";
        // The table is matched by name within the schema's namespace. pg_description rows whose
        // objsubid equals a column's ordinal_position carry that column's comment.
        String selectDDlSQl = String.format("select   isc.column_name," +
                "  isc.data_type," +
                "  isc.character_maximum_length," +
                "  isc.numeric_precision," +
                "  isc.numeric_scale," +
                "  isc.is_nullable," +
                "  isc.column_default," +
                "  d.description as \"comment\"" +
                "  from   information_schema.columns isc" +
                "   left join pg_catalog.pg_namespace pp on isc.table_schema = pp.nspname" +
                "   left join pg_class pc on pc.relname = %s" +
                "   and pp.oid = pc.relnamespace" +
                "   left join pg_description d on d.objoid = pc.oid" +
                "   and d.objsubid = isc.ordinal_position" +
                "   where   isc.table_catalog = %s" +
                "   and isc.table_schema = %s" +
                "   and isc.table_name = %s" +
                "   order by   isc.ordinal_position", SQLParse.formatSQLString(objectId),SQLParse.formatSQLString(dbName), SQLParse.formatSQLString(schemaName), SQLParse.formatSQLString(objectId));

        StringBuilder commentDDL = new StringBuilder();
        try {
            try {
                List<Map> lstObjects = JDBCExecutor.executeQuerySQL_internal(connection, selectDDlSQl, false);
                String columns = "";
                for (int i = 0; i < lstObjects.size(); i++) {
                    // Single-element arrays let the forEach callback below write results, since a
                    // lambda may only capture effectively final locals.
                    String[] column = {""};
                    String[] data_type = {""};
                    String[] character_maximum_length = {null};
                    String[] numeric_precision = {null};
                    String[] numeric_scale = {null};
                    String[] column_default = {null};
                    String[] other = {""};
                    // The comment branch uses column[0], so column_name must be visited before
                    // comment. is_nullable and column_default reach other in the order the row map
                    // yields them.
                    lstObjects.get(i).forEach((k, v) -> {
                        if ("column_name".equals(k)) {
                            column[0] = convertTableShow((String) v);
                        } else if ("data_type".equals(k)) {
                            if (v != null) {
                                // Both real and double precision are written as float.
                                if ("real".equalsIgnoreCase(v.toString())) {
                                    data_type[0] = "float";
                                } else if ("double precision".equalsIgnoreCase(v.toString())) {
                                    data_type[0] = "float";
                                } else {
                                    data_type[0] = v.toString();
                                }
                            }

                        } else if ("is_nullable".equals(k)) {
                            // Reassigning v makes the shared append at the end of this callback
                            // add "" for nullable columns and " NOT NULL " for all others.
                            if ("YES".equalsIgnoreCase((String) v)) {
                                v = "";
                            } else {
                                v = " NOT NULL ";
                            }
                        } else if ("character_maximum_length".equals(k)) {
                            if (v != null) {
                                character_maximum_length[0] = v.toString();
                                // Blank lengths, precisions and scales become null, so
                                // buildRealTypeLocal sees either a value or null, never an empty
                                // string.
                                if (StringUtils.isBlank(character_maximum_length[0])) {
                                    character_maximum_length[0] = null;
                                }
                            }
                        } else if ("numeric_precision".equals(k)) {
                            if (v != null) {
                                numeric_precision[0] = v.toString();
                                if (StringUtils.isBlank(numeric_precision[0])) {
                                    numeric_precision[0] = null;
                                }
                            }
                        } else if ("numeric_scale".equals(k)) {
                            if (v != null) {
                                numeric_scale[0] = v.toString();
                                if (StringUtils.isBlank(numeric_scale[0])) {
                                    numeric_scale[0] = null;
                                }
                            }
                        } else if ("column_default".equals(k)) {
                            if (v == null) {
                                v = "";
                            } else {
                                column_default[0] = v.toString();
                                // Sequence defaults such as "nextval('t_id_seq'::regclass)" are
                                // left out of the DEFAULT clause. column_default[0] still carries
                                // them to buildRealTypeLocal.
                                if (v.toString().startsWith("nextval(") && v.toString().contains("::regclass") && v.toString().endsWith(")")) {
                                    v = "";
                                } else {
                                    v = " DEFAULT " + v;
                                }
                            }
                        } else if ("comment".equals(k)) {
                            // An empty comment produces no statement; return here only ends
                            // handling of this one entry.
                            if (!DataHandler.isNotEmpty(v)) {
                                return;
                            }
                            // The statement uses fullName with its '%' marker, which the final
                            // replace at the end of the method turns back.
                            String commentForColumn = "\nCOMMENT ON COLUMN " + fullName + "." + column[0] + " IS " + SQLParse.formatSQLString(v.toString()) + ";";
                            commentDDL.append(commentForColumn);
                        }
                        // Of the selected columns only is_nullable and column_default reach this
                        // append. Example: is_nullable "NO" then default "0" gives other " NOT
                        // NULL  DEFAULT 0".
                        if (!"column_name".equals(k) && !"data_type".equals(k) && !"comment".equals(k) && !"character_maximum_length".equals(k) && !"numeric_precision".equals(k) && !"numeric_scale".equals(k)) {
                            other[0] += v;
                        }
                    });
                    // The trimmed type name is combined with length, precision, scale and default
                    // into the final type text.
                    data_type[0] = buildRealTypeLocal(data_type[0].trim(), character_maximum_length[0], numeric_precision[0], numeric_scale[0], column_default[0]);
                    column[0] += " " + data_type[0] + other[0];
                    // Every column but the last ends with ",\n". The last one is followed directly
                    // by the primary-key clause, which starts with ",\n\t". Trimming also drops
                    // the trailing space of " NOT NULL ".
                    if (i != lstObjects.size() - 1) {
                        column[0] = "\t" + column[0].trim() + ",\n";
                    } else {
                        column[0] = "\t" + column[0].trim();
                    }
                    columns += column[0];

                }
                // If the primary-key query fails, the error is logged and the DDL is built without
                // a CONSTRAINT clause.
                try {
                    String selectPrimaryKeySql = getTablePrimaryColumnsSQL(dataSourceInfo, objectId);
                    lstObjects = JDBCExecutor.executeQuerySQL_internal(connection, selectPrimaryKeySql, false);
                } catch (Exception e) {
                    log.error("getCreateTableDDL error, errorMessage: ", e);
                    lstObjects = new ArrayList<>();
                }

                String cpk = "";
                String pkName = "";
                if (!lstObjects.isEmpty()) {
                    String PK = ",\n\tCONSTRAINT %s PRIMARY KEY (%s)";
                    String columnName = "";
                    // pkName ends as the last row's pk_name, and the key columns are joined in the
                    // order the rows arrive.
                    for (Map lstObject : lstObjects) {
                        pkName = (String) lstObject.get("pk_name");
                        String colName = (String) lstObject.get("column_name");
                        columnName = columnName + convertTableShow(colName) + ",";
                    }
                    if (columnName.endsWith(",")) {
                        columnName = columnName.substring(0, columnName.length() - 1);
                    }
                    cpk = String.format(PK, convertTableShow(pkName), columnName);
                }


                // baseinfo lists the table's columns with its OID. Matching ordinal_position
                // against indkey gives one row per indexed column. Expression entries in indkey
                // are 0, which matches no column.
                try {
                    String selectTableIndexSQL = String.format(
                            "   select      c.relname as \"Index Name\"," +
                            "      baseinfo.relname as \"Table\"," +
                            "      baseinfo.column_name AS \"Column Name\"," +
                            "      i.indisunique as \"Unique\"," +
                            "      pg_catalog.pg_relation_size(i.indexrelid) as \"Rel Size\" ," +
                            "      c.relam as \"Access Method\"," +
                            "      c.reltablespace as \"Tablespace\" ," +
                            "     dsc.description as \"Comment\"" +
                            "      from      pg_catalog.pg_index i" +
                            "      inner join pg_catalog.pg_class c on      c.oid = i.indexrelid" +
                            "      inner join     ( select       pc.relname," +
                            "       pp.nspname," +
                            "       isc.column_name," +
                            "       isc.ordinal_position," +
                            "       pc.oid as oid" +
                            "       from       information_schema.columns isc" +
                            "       left join pg_catalog.pg_namespace pp on isc.table_schema = pp.nspname" +
                            "       left join pg_class pc on pc.relname = %s" +
                            "       and pp.oid = pc.relnamespace" +
                            "       where       isc.table_catalog = %s" +
                            "       and isc.table_schema = %s" +
                            "       and isc.table_name = %s" +
                            "       order by       isc.ordinal_position ) as  baseinfo on i.indrelid = baseinfo.oid AND baseinfo.ordinal_position = any(i.indkey)" +
                            "    left join pg_catalog.pg_description dsc on      i.indexrelid = dsc.objoid" +
                            "     order by    baseinfo.relname", SQLParse.formatSQLString(objectId), SQLParse.formatSQLString(dbName), SQLParse.formatSQLString(schemaName), SQLParse.formatSQLString(objectId));
                    // If the index query fails, the error is logged and the DDL is produced
                    // without index statements.
                    lstObjects = JDBCExecutor.executeQuerySQL_internal(connection, selectTableIndexSQL, false);
                } catch (Exception e) {
                    log.error("getCreateTableDDL error, errorMessage: ", e);
                    lstObjects = new ArrayList<>();
                }
                String indexs = "";
                if (!lstObjects.isEmpty()) {
                    // Every index is written as btree, whatever the Access Method column holds.
                    String INDEX = "CREATE INDEX %s ON %s USING btree (%s)";
                    String UNIQUE = "CREATE UNIQUE INDEX %s ON %s USING btree (%s)";
                    String finalPkName = pkName;
                    // Dropping the index named like the primary-key constraint keeps that key from
                    // being emitted again as an index. With no primary key, pkName stays "" and
                    // all indexes are kept.
                    Map<String, List<Map>> collects = lstObjects.stream().filter(map -> {
                        String indexName = (String) map.get("Index Name");
                        return finalPkName != null && !finalPkName.equalsIgnoreCase(indexName);
                    }).collect(Collectors.groupingBy(map -> (String) map.get("Index Name")));
                    List<String> indexSqls = new ArrayList<>();
                    collects.forEach((indexName, maps) -> {
                        String indexColumnName = "";
                        boolean isUnique = false;
                        for (Map map : maps) {
                            // One row with Unique true is enough to make the whole index a UNIQUE
                            // INDEX.
                            if ("true".equalsIgnoreCase(map.get("Unique").toString())) {
                                isUnique = true;
                            }
                            indexColumnName += convertTableShow((String) map.get("Column Name")) + ",";
                        }
                        if (indexColumnName.endsWith(",")) {
                            indexColumnName = indexColumnName.substring(0, indexColumnName.length() - 1);
                        }
                        String indexSql = "";
                        if (isUnique) {
                            indexSql = String.format(UNIQUE, convertTableShow(indexName), fullName, indexColumnName);
                        } else {
                            indexSql = String.format(INDEX, convertTableShow(indexName), fullName, indexColumnName);
                        }
                        indexSqls.add(indexSql);
                    });
                    // Statements are separated by ";\n", and a final ';' is added only when there
                    // is at least one.
                    indexs = String.join(";\n", indexSqls);
                    if (!"".equals(indexs.trim())) {
                        indexs += ";";
                    }
                }
                // The template's only format slots are the two %s, because any '%' in fullName was
                // replaced with the marker earlier. The column text is passed as an argument and
                // is not parsed for '%'.
                ddl = String.format(sql, columns, cpk);

                ddl = ddl + commentDDL.toString();
                ddl = ddl + "\n" + indexs;
                // Restoring '%' after assembly applies to the CREATE TABLE line, the column
                // comments and the index statements alike.
                ddl = ddl.trim().replace("*#-##!!#", "%");
                return ddl;
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        } catch (Throwable e) {
            throw e;
        } finally {
            // The release call runs on success and on failure, with the caller's isClosed flag.
            JDBCExecutor.release(null, null, connection, isClosed);
        }
    }


}
