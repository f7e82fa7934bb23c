/*
 * Connects to PostgreSQL through a driver class loaded from a versioned jar, then answers catalog
 * questions with SQL on pg_catalog and information_schema, scoped to the datasource's schema,
 * which is public when none is set. Most methods take a connection from getConnection and hand it,
 * with SQL text and bind values, to JDBCExecutor, getting back rows as maps or a single column as
 * strings. The shared fragments IN_TABLE and RELATION bind the relation name first and the schema
 * second, so every caller passes its arguments in that order. Table DDL is rebuilt from catalog
 * columns, the primary key, comments and index definitions, and type names are turned into numeric
 * category codes.
 */
package com.mc.datasource.postgresql;

import com.alibaba.fastjson2.JSONObject;
import com.mc.common.DataHandler;
import com.mc.common.SQLParse;
import com.mc.datasource.BaseJDBCConnection;
import com.mc.datasource.JDBCConnectionI;
import com.mc.datasource.JDBCExecutor;
import com.mc.datasource.JdbcDriverClassEnum;
import com.mc.datasource.annotation.DatasourceType;
import com.mc.utils.ClassLoaderManager;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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

@DatasourceType("postgresql")
public class PostgreSQLJDBCConnection extends BaseJDBCConnection implements JDBCConnectionI {

    private static final Logger log = LoggerFactory.getLogger(PostgreSQLJDBCConnection.class);

    /** the relation c named by (name, schema) */
    private static final String IN_TABLE = " join pg_catalog.pg_namespace n on n.oid = c.relnamespace where c.relname = ? and n.nspname = ?";

    /**
     * Tail of a single-relation query: callers put a select list in front and bind the relation
     * name, then the schema.
     */
    private static final String RELATION = " from pg_catalog.pg_class c" + IN_TABLE;

    /** a table's columns: name, type as in DDL, position as text */
    private static final String COLUMNS_SQL = "select a.attname as \"COLUMN_NAME\", pg_catalog.format_type(a.atttypid, a.atttypmod) as \"COLUMN_TYPE\","
            + " a.attnum::text as \"ORDINAL_POSITION\" from pg_catalog.pg_attribute a join pg_catalog.pg_class c on c.oid = a.attrelid"
            + IN_TABLE + " and a.attnum > 0 and not a.attisdropped order by a.attnum";

    /** a table's primary key name and columns in key order, for (name, schema) */
    private static final String PK_SQL = "select con.conname as \"pk_name\", a.attname as \"column_name\" from pg_catalog.pg_constraint con"
            + " join pg_catalog.pg_class c on c.oid = con.conrelid join pg_catalog.pg_namespace n on n.oid = c.relnamespace"
            + " join pg_catalog.pg_attribute a on a.attrelid = c.oid and a.attnum = any(con.conkey)"
            + " where con.contype = 'p' and c.relname = %s and n.nspname = %s order by array_position(con.conkey, a.attnum)";

    @Override
    public Connection getConnectionNotConnPool(Map dataSourceInfo) throws Exception {
        // Host and port come back from DataHandler as a pair; they are used as given in the URL
        // below.
        Pair<String, String> ipAndPort = DataHandler.getFinalIpAndPortCheckSSH(dataSourceInfo);
        String jdbcString = "jdbc:" + JdbcDriverClassEnum.POSTGRESQL.getSimpleName() + "://" + ipAndPort.getLeft() + ":" + ipAndPort.getRight()
                + "/" + URLEncoder.encode(getDBName(dataSourceInfo), StandardCharsets.UTF_8)
                + "?currentSchema=" + URLEncoder.encode(getSchemaName(dataSourceInfo), StandardCharsets.UTF_8);
        // The URL returned here, not jdbcString, is the one connected to later, so anything the
        // base class adds to the URL is kept.
        Pair<String, Properties> urlAndProperties = getConnProperties(jdbcString, dataSourceInfo);
        // The returned properties become the defaults of a new Properties object, so the user and
        // password set next take precedence over any same keys without altering the returned
        // object.
        Properties properties = new Properties(urlAndProperties.getRight());
        // Missing credentials become empty strings because Properties, being a Hashtable, throws
        // on a null value.
        properties.put("user", dataSourceInfo.get("username") == null ? "" : dataSourceInfo.get("username").toString());
        properties.put("password", dataSourceInfo.get("password") == null ? "" : dataSourceInfo.get("password").toString());
        // A missing or blank version falls back to the enum's default for postgresql; a non-string
        // value here would fail the cast.
        String selectVersion = (String) dataSourceInfo.get("select_version");
        if (StringUtils.isBlank(selectVersion)) {
            selectVersion = JdbcDriverClassEnum.POSTGRESQL.getDriverVersion();
        }
        Object selectClass = dataSourceInfo.get("select_class");
        // The jar is chosen by the postgresql folder key and the version, so different datasources
        // can load different driver versions side by side.
        ClassLoader classLoader = ClassLoaderManager.loadDriverJar(JdbcDriverClassEnum.POSTGRESQL.getType(), selectVersion);
        // A select_class setting replaces the default driver class name; the driver is built
        // through its no-argument constructor from that loader rather than looked up in
        // DriverManager.
        Driver driver = (Driver) classLoader.loadClass(DataHandler.isEmpty(selectClass) ? "org.postgresql.Driver" : selectClass.toString())
                .getDeclaredConstructor().newInstance();
        // Driver.connect returns null instead of throwing when the driver does not accept the URL,
        // so a driver class for another protocol can yield a null connection.
        return driver.connect(urlAndProperties.getLeft(), properties);
    }

    /**
     * Connection properties are appended to the URL query (values URL-encoded), driver properties go
     * into the Properties; blank values are skipped.
     */
    @Override
    public Pair<String, Properties> buildJdbcUrlAndProp(String jdbcString, Map<String, String> defaultMap, Map<String, String> connPropertieMap, Map<String, String> driverPropertieMap) {
        Properties properties = new Properties();
        // Blank values are dropped before joining, and only values are encoded, not keys; for
        // example {ssl=true, appName=my app} becomes ssl=true&appName=my+app, in the map's
        // iteration order.
        String query = connPropertieMap == null ? "" : connPropertieMap.entrySet().stream().filter(e -> !StringUtils.isBlank(e.getValue()))
                .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
        if (!query.isEmpty()) {
            // The separator depends on whether the URL already has a query string, so a URL ending
            // in ?currentSchema=public gains &ssl=true rather than a second ?.
            jdbcString = jdbcString + (jdbcString.contains("?") ? "&" : "?") + query;
        }
        // A null driver map leaves the properties empty; blank values are skipped just as for
        // connection properties.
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
     * PostgreSQL's default schema when none is set.
     */
    @Override
    public String getSchemaName(Map datasourceInfo) {
        // Only null is replaced; an empty or blank schema from the base class is returned as it
        // is.
        String schemaName = super.getSchemaName(datasourceInfo);
        return schemaName == null ? "public" : schemaName;
    }

    @Override
    public String getServerVersion(Connection conn) throws Exception {
        // version() returns the whole banner text, including platform details, not only the
        // version number.
        return getStringFromQuery(conn, "select version()");
    }

    @Override
    public List<String> getDBList(Map datasourceInfo) throws Exception {
        // Template databases are excluded and names come back sorted.
        return JDBCExecutor.executeQuerySQL_internal_1_Column(getConnection(datasourceInfo),
                "select datname from pg_catalog.pg_database where not datistemplate order by datname", false);
    }

    @Override
    public List<String> getSchemaList(Map datasourceInfo) throws Exception {
        // The backslash-escaped underscores make LIKE match a literal underscore, so the TOAST and
        // temporary schemas are hidden while pg_catalog and information_schema stay in the list.
        return JDBCExecutor.executeQuerySQL_internal_1_Column(getConnection(datasourceInfo), "select nspname as \"schema_name\""
                + " from pg_catalog.pg_namespace where nspname not like 'pg\\_toast%' and nspname not like 'pg\\_temp\\_%' order by nspname", false);
    }

    @Override
    public List<String> getTableSpaces(Map datasourceInfo) throws Exception {
        return JDBCExecutor.executeQuerySQL_internal_1_Column(getConnection(datasourceInfo), "select spcname from pg_catalog.pg_tablespace order by spcname", false);
    }

    @Override
    public List<String> getObjects(Map dataSourceInfo, String dataType) throws Exception {
        String selectSQL;
        // dataType must not be null; matching ignores case.
        switch (dataType.toLowerCase()) {
            case "table":
                selectSQL = "select tablename as \"table_name\" from pg_catalog.pg_tables where schemaname = ? order by tablename";
                break;
            case "view":
                selectSQL = "select viewname as \"table_name\" from pg_catalog.pg_views where schemaname = ? order by viewname";
                break;
            case "materialized view":
                selectSQL = "select matviewname from pg_catalog.pg_matviews where schemaname = ? order by matviewname";
                break;
            case "function":
            case "procedure":
                // Procedures are rows with prokind 'p'; the function list takes every other kind,
                // so aggregates and window functions appear too, and distinct collapses overloads
                // that share a name into one entry.
                selectSQL = "select distinct p.proname from pg_catalog.pg_proc p join pg_catalog.pg_namespace n on n.oid = p.pronamespace"
                        + " where n.nspname = ? and p.prokind " + ("function".equalsIgnoreCase(dataType) ? "<>" : "=") + " 'p' order by p.proname";
                break;
            case "foreign table":
                selectSQL = "select c.relname as \"foreign_table_name\" from pg_catalog.pg_foreign_table ft join pg_catalog.pg_class c on ft.ftrelid = c.oid"
                        + " join pg_catalog.pg_namespace n on c.relnamespace = n.oid where n.nspname = ? order by c.relname";
                break;
            // An unknown type returns an empty list without opening a connection.
            default:
                return new ArrayList<>();
        }
        // Every query above has a single placeholder, bound to the datasource's schema.
        return JDBCExecutor.executeQuerySQL_internal_1_Column(getConnection(dataSourceInfo), selectSQL, false, getSchemaName(dataSourceInfo));
    }

    @Override
    public String getObjectType(Map datasourceInfo, String objectName, boolean isClosed) throws Exception {
        String schema = getSchemaName(datasourceInfo);
        // Tables and partitioned tables (relkind r and p) both report 'table'; indexes, sequences
        // and other relation kinds are not matched, and the routine branch reports procedure or
        // function from prokind.
        String sql = "select case c.relkind when 'v' then 'view' when 'm' then 'materialized view' when 'f' then 'foreign table'"
                + " else 'table' end" + RELATION + " and c.relkind in ('r', 'p', 'v', 'm', 'f')"
                + " union all select case p.prokind when 'p' then 'procedure' else 'function' end from pg_catalog.pg_proc p"
                + " join pg_catalog.pg_namespace n on n.oid = p.pronamespace where p.proname = ? and n.nspname = ?";
        // The name and schema are bound twice because each branch of the UNION ALL has its own
        // pair of placeholders.
        List<String> types = JDBCExecutor.executeQuerySQL_internal_1_Column(getConnection(datasourceInfo), sql, isClosed, objectName, schema, objectName, schema);
        // No match gives null; when a relation and a routine share the name, only the first row
        // returned is used.
        return types.isEmpty() ? null : types.get(0);
    }

    /**
     * Any failure, including an unknown object, is swallowed and gives null, so callers must check
     * for null; a table that does not exist gives an empty map instead.
     */
    public Map<String, Object> getPostgreSQLTableInfo(Map dataSourceInfo, String objectId) {
        try {
            return getPostgreSQLObjectProperties(dataSourceInfo, objectId, "table");
        } catch (Exception e) {
            return null;
        }
    }

    public Map<String, Object> getPostgreSQLObjectProperties(Map dataSourceInfo, String objectName, String dataType) throws Exception {
        String resultSQL;
        switch (dataType.toLowerCase()) {
            case "table":
                resultSQL = "select pgc.relname as \"table_name\", pgc.oid as \"table_object_id\", pgc.reltablespace as \"table_tablespace\","
                        + " pgr.rolname as \"table_owner\", pgc.reloptions as \"table_extra_options\", pgd.description as \"table_comment\""
                        + " from pg_catalog.pg_class pgc left join pg_catalog.pg_roles pgr on pgr.oid = pgc.relowner"
                        + " left join pg_catalog.pg_namespace pgn on pgc.relnamespace = pgn.oid"
                        + " left join pg_catalog.pg_description pgd on pgd.objoid = pgc.oid and pgd.objsubid = 0"
                        + " where pgc.relname = ? and pgn.nspname = ?";
                break;
            case "view":
            // Foreign tables share the view query, so their keys carry the view_ prefix.
            case "foreign table":
                resultSQL = "select pgc.relname as \"view_name\", pgc.oid as \"view_object_id\", pgr.rolname as \"view_owner\","
                        + " pgc.reloptions as \"view_extra_options\", pgd.description as \"view_comment\""
                        + " from pg_catalog.pg_class pgc left join pg_catalog.pg_roles pgr on pgr.oid = pgc.relowner"
                        + " left join pg_catalog.pg_namespace pgn on pgc.relnamespace = pgn.oid"
                        + " left join pg_catalog.pg_description pgd on pgd.objoid = pgc.oid and pgd.objsubid = 0"
                        + " where pgc.relname = ? and pgn.nspname = ?";
                break;
            case "materialized view":
                // The tablespace is labelled the same way as getRealTableSpace does it: 0 gives
                // pg_default, anything else pg_global.
                resultSQL = "select pgm.matviewname as \"mview_name\", pgc.oid as \"mview_object_id\","
                        + " case pgc.reltablespace when 0 then 'pg_default' else 'pg_global' end as \"mview_tablespace\","
                        + " pgm.matviewowner as \"mview_owner\", pgc.reloptions as \"mview_extra_options\", pgd.description as \"view_comment\""
                        + " from pg_catalog.pg_matviews pgm join pg_catalog.pg_namespace pgn on pgn.nspname = pgm.schemaname"
                        + " join pg_catalog.pg_class pgc on pgc.relname = pgm.matviewname and pgc.relnamespace = pgn.oid"
                        + " left join pg_catalog.pg_description pgd on pgd.objoid = pgc.oid and pgd.objsubid = 0"
                        + " where pgm.matviewname = ? and pgm.schemaname = ?";
                break;
            case "function":
            case "procedure":
                // Overloaded routines match several rows here, but only the first row is kept
                // below.
                resultSQL = "select pgp.proname as \"procedure_name\", pgp.oid as \"procedure_object_id\","
                        + " pg_catalog.pg_get_function_identity_arguments(pgp.oid) as \"procedure_arguments\", pgd.description as \"procedure_comment\""
                        + " from pg_catalog.pg_proc pgp left join pg_catalog.pg_namespace pgn on pgn.oid = pgp.pronamespace"
                        + " left join pg_catalog.pg_description pgd on pgd.objoid = pgp.oid and pgd.objsubid = 0"
                        + " where pgp.proname = ? and pgn.nspname = ?";
                break;
            default:
                // Any other type, including null after toLowerCase, fails before a connection is
                // taken.
                throw new IllegalArgumentException("the  datatype is illegal:" + dataType);
        }
        List<Map> rows = JDBCExecutor.executeQuerySQL_internal(getConnection(dataSourceInfo), resultSQL, false, objectName, getSchemaName(dataSourceInfo));
        // Without a matching row an empty map is returned, never null.
        Map<String, Object> properties = rows.isEmpty() ? new LinkedHashMap<>() : rows.get(0);
        // Only the table query produces table_tablespace, so this rewrite applies to tables alone;
        // the cast assumes the driver returns the tablespace oid as a Long.
        if (properties.containsKey("table_tablespace")) {
            properties.put("table_tablespace", getRealTableSpace((Long) properties.get("table_tablespace")));
            properties.put("table_extra_options", getRealTableExtraOptions(properties.get("table_extra_options")));
        }
        return properties;
    }

    public String getRealTableSpace(Long numTableSpace) {
        // Null or 0 gives pg_default and any other oid gives pg_global.
        return numTableSpace == null || numTableSpace == 0L ? "pg_default" : "pg_global";
    }

    /**
     * reloptions as text, e.g. "fillfactor=70, autovacuum_enabled=false".
     */
    public Object getRealTableExtraOptions(Object options) {
        // An Object[] such as {"fillfactor=70", "autovacuum_enabled=false"} is joined with ", ";
        // anything else, null included, is returned unchanged.
        return options instanceof Object[] ? Arrays.stream((Object[]) options).map(String::valueOf).collect(Collectors.joining(", ")) : options;
    }

    /**
     * The DDL type of an information_schema column; a sequence default makes integers serial types.
     */
    public String buildRealTypeLocal(String dataType, String charMaxLen, String numPrecision, String numScale, String columnDefault) {
        String type = dataType == null ? "" : dataType;
        // A default of the form nextval('orders_id_seq'::regclass) marks an auto-increment column,
        // so integer becomes serial, bigint bigserial and smallint smallserial; other types with
        // such a default fall through.
        if (columnDefault != null && columnDefault.startsWith("nextval(") && columnDefault.contains("::regclass")) {
            switch (type) {
                case "integer":
                    return "serial";
                case "bigint":
                    return "bigserial";
                case "smallint":
                    return "smallserial";
                default:
                    break;
            }
        }
        if (charMaxLen != null && ("character varying".equals(type) || "character".equals(type))) {
            // With charMaxLen 20, "character varying" gives varchar(20) and "character" gives
            // char(20); a null length leaves the type name unchanged.
            return ("character".equals(type) ? "char(" : "varchar(") + charMaxLen + ")";
        }
        if (numPrecision != null && "numeric".equals(type)) {
            // A missing scale is written as 0, so precision 10 with no scale gives numeric(10,0).
            return "numeric(" + numPrecision + "," + (numScale == null ? "0" : numScale) + ")";
        }
        return type;
    }

    @Override
    public List<Map> getTableColumns(Map dataSourceInfo, String tableName) throws Exception {
        // information_schema supplies position, precision, scale and default, while pg_attribute
        // supplies the DDL-style type and the attnum used to mark primary-key columns with '1' and
        // to find the column comment; a table has at most one primary key, so the left join adds
        // no duplicate rows.
        String sql = "select isc.column_name as \"COLUMN_NAME\", pg_catalog.format_type(a.atttypid, a.atttypmod) as \"COLUMN_TYPE\","
                + " isc.ordinal_position::text as \"ORDINAL_POSITION\", isc.numeric_precision as \"PRECISION\", isc.numeric_scale as \"SCALE\","
                + " isc.column_default as \"COLUMN_DEFAULT\", case when a.attnum = any(pk.conkey) then '1' else '0' end as \"COLUMN_KEY\","
                + " d.description as \"COLUMN_COMMENT\" from information_schema.columns isc"
                + " join pg_catalog.pg_namespace pp on isc.table_schema = pp.nspname"
                + " join pg_catalog.pg_class pc on pc.relname = isc.table_name and pc.relnamespace = pp.oid"
                + " join pg_catalog.pg_attribute a on a.attrelid = pc.oid and a.attname = isc.column_name"
                + " left join pg_catalog.pg_constraint pk on pk.conrelid = pc.oid and pk.contype = 'p'"
                + " left join pg_catalog.pg_description d on d.objoid = pc.oid and d.objsubid = a.attnum"
                + " where isc.table_name = ? and isc.table_schema = ? order by isc.ordinal_position";
        // Binds the table name, then the datasource's schema; results follow ordinal position.
        return JDBCExecutor.executeQuerySQL_internal(getConnection(dataSourceInfo), sql, false, tableName, getSchemaName(dataSourceInfo));
    }

    @Override
    public List getTableColumsForInfoQuery(Map dataSourceInfo, String objectId, String dataType) throws Exception {
        // Table properties are read once for all columns; if that read fails the value is null and
        // tableDescription is left out.
        Map<String, Object> tableInfo = getPostgreSQLTableInfo(dataSourceInfo, objectId);
        List<Map> result = new ArrayList<>();
        for (Map column : getTableColumns(dataSourceInfo, objectId)) {
            Map map = new HashMap();
            map.put("colName", column.get("COLUMN_NAME"));
            // quoteColName holds the name as formatted by convertTableShow, while colName keeps
            // the raw catalog name.
            map.put("quoteColName", convertTableShow((String) column.get("COLUMN_NAME")));
            map.put("colType", column.get("COLUMN_TYPE"));
            map.put("colDesp", column.get("COLUMN_COMMENT"));
            // Only primary-key columns get colKey; for other columns the key is absent rather than
            // empty.
            if ("1".equals(column.get("COLUMN_KEY"))) {
                map.put("colKey", "key");
            }
            map.put("tableName", objectId);
            // The table comment is repeated on every column row so each row is self-contained.
            if (tableInfo != null && DataHandler.isNotEmpty(tableInfo.get("table_comment"))) {
                map.put("tableDescription", tableInfo.get("table_comment"));
            }
            result.add(map);
        }
        return result;
    }

    private List<Map> columnRows(Map dataSourceInfo, Connection connection, String schemaName, String tableName, boolean isClosed) throws Exception {
        // A blank schema falls back to the datasource's schema, while a given one overrides it.
        String schema = StringUtils.isBlank(schemaName) ? getSchemaName(dataSourceInfo) : schemaName;
        // COLUMNS_SQL skips system columns (attnum not above 0) and dropped columns, and orders by
        // attnum.
        return JDBCExecutor.executeQuerySQL_internal(connection, COLUMNS_SQL, isClosed, tableName, schema);
    }

    @Override
    public Map<String, String> column2TypeMap(Map dataSourceInfo, Connection connection, String dbName, String schemaName, String tableName, boolean isClosed) throws Exception {
        // LinkedHashMap keeps the column order of the query, so iteration follows column position.
        Map<String, String> map = new LinkedHashMap<>();
        for (Map row : columnRows(dataSourceInfo, connection, schemaName, tableName, isClosed)) {
            map.put((String) row.get("COLUMN_NAME"), (String) row.get("COLUMN_TYPE"));
        }
        return map;
    }

    @Override
    public Map<String, Map> column2ObjectMap(Map dataSourceInfo, Connection connection, String dbName, String schemaName, String tableName, boolean isClosed) throws Exception {
        Map<String, Map> map = new LinkedHashMap<>();
        for (Map row : columnRows(dataSourceInfo, connection, schemaName, tableName, isClosed)) {
            // Each column name maps to its whole row, holding COLUMN_NAME, COLUMN_TYPE and
            // ORDINAL_POSITION.
            map.put((String) row.get("COLUMN_NAME"), row);
        }
        return map;
    }

    @Override
    public String getTablePrimaryColumnsSQL(Map dataSourceInfo, String objectName) throws Exception {
        // The SQL is returned as text, not run, so table and schema are passed through
        // SQLParse.formatSQLString and written into the two %s slots instead of being bound; the
        // rows it yields list key columns in key order.
        return String.format(PK_SQL, SQLParse.formatSQLString(objectName), SQLParse.formatSQLString(getSchemaName(dataSourceInfo)));
    }

    /**
     * Constraints by name; the primary key under its columns joined by ",".
     */
    @Override
    public Map<String, Map> constraint2ObjectMap(Map dataSourceInfo, String tableName) throws Exception {
        // constraint_type is cast to text so the Java side compares it as a string, and columns
        // lists the constraint's columns in key order separated by commas.
        String sql = "select con.conname as \"constraint_name\", con.contype::text as \"constraint_type\","
                + " pg_catalog.pg_get_constraintdef(con.oid) as \"definition\", (select string_agg(a.attname, ',' order by array_position(con.conkey, a.attnum))"
                + " from pg_catalog.pg_attribute a where a.attrelid = con.conrelid and a.attnum = any(con.conkey)) as \"columns\""
                + " from pg_catalog.pg_constraint con join pg_catalog.pg_class c on c.oid = con.conrelid" + IN_TABLE
                + " order by con.conname";
        Map<String, Map> map = new LinkedHashMap<>();
        for (Map row : JDBCExecutor.executeQuerySQL_internal(getConnection(dataSourceInfo), sql, false, tableName, getSchemaName(dataSourceInfo))) {
            // A primary key on (id, tenant) is stored under "id,tenant"; every other constraint is
            // stored under its constraint name.
            map.put((String) row.get("p".equals(row.get("constraint_type")) ? "columns" : "constraint_name"), row);
        }
        return map;
    }

    @Override
    public Map<String, Map> index2ObjectMap(Map dataSourceInfo, String tableName) throws Exception {
        // The replace strips the schema qualifier after ON, so an index reads CREATE INDEX
        // orders_idx ON orders USING btree (id); quote_ident matches the quoting pg_get_indexdef
        // uses. The primary key's index is included.
        String sql = "select ic.relname as \"index_name\", i.indisunique as \"unique\", i.indisprimary as \"primary\","
                + " replace(pg_catalog.pg_get_indexdef(i.indexrelid), ' ON ' || quote_ident(n.nspname) || '.', ' ON ') as \"definition\" from pg_catalog.pg_index i"
                + " join pg_catalog.pg_class ic on ic.oid = i.indexrelid join pg_catalog.pg_class c on c.oid = i.indrelid"
                + IN_TABLE + " order by ic.relname";
        Map<String, Map> map = new LinkedHashMap<>();
        for (Map row : JDBCExecutor.executeQuerySQL_internal(getConnection(dataSourceInfo), sql, false, tableName, getSchemaName(dataSourceInfo))) {
            map.put((String) row.get("index_name"), row);
        }
        return map;
    }

    @Override
    public Map<String, Map> tableProperty2objectMap(Map dataSourceInfo, String tableName) throws Exception {
        Map<String, Map> map = new LinkedHashMap<>();
        // Keyed by the table name the query returned; a missing table leaves the map empty.
        Map<String, Object> properties = getPostgreSQLObjectProperties(dataSourceInfo, tableName, "table");
        if (!properties.isEmpty()) {
            map.put((String) properties.get("table_name"), properties);
        }
        return map;
    }

    @Override
    public String getFullTable(String dbName, String schema, String tableName) {
        // The database name plays no part; a blank schema gives an unqualified name, otherwise
        // schema and table are each formatted by formatObject and joined with a dot.
        return StringUtils.isBlank(schema) ? formatObject(tableName) : formatObject(schema) + "." + formatObject(tableName);
    }

    @Override
    public String getCreateTableDDL(Map dataSourceInfo, Connection connection, String objectId, boolean isClosed) {
        String schema = getSchemaName(dataSourceInfo);
        String fullName = getFullTable(getDBName(dataSourceInfo), getSchemaName(dataSourceInfo), objectId);
        try {
            List<String> lines = new ArrayList<>();
            StringBuilder comments = new StringBuilder();
            // Unlike getTableColumns, this reads pg_attribute directly, taking NOT NULL from
            // attnotnull, the default expression from pg_get_expr and the comment from
            // col_description.
            String columnsSql = "select a.attname as \"column_name\", pg_catalog.format_type(a.atttypid, a.atttypmod) as \"data_type\","
                    + " a.attnotnull as \"not_null\", pg_catalog.pg_get_expr(ad.adbin, ad.adrelid) as \"column_default\","
                    + " pg_catalog.col_description(c.oid, a.attnum) as \"comment\" from pg_catalog.pg_attribute a"
                    + " join pg_catalog.pg_class c on c.oid = a.attrelid left join pg_catalog.pg_attrdef ad on ad.adrelid = c.oid and ad.adnum = a.attnum"
                    + IN_TABLE + " and a.attnum > 0 and not a.attisdropped order by a.attnum";
            // All queries in this method run on the caller's connection with false; release in the
            // finally block gets the caller's isClosed flag.
            for (Map column : JDBCExecutor.executeQuerySQL_internal(connection, columnsSql, false, objectId, schema)) {
                String name = convertTableShow((String) column.get("column_name"));
                String columnDefault = (String) column.get("column_default");
                // Only the default is passed on, because format_type already gives lengths and
                // precision, so the only change buildRealTypeLocal can make here is the serial
                // rewrite.
                String type = buildRealTypeLocal((String) column.get("data_type"), null, null, null, columnDefault);
                // A serial column drops its nextval default because the serial type already
                // implies it; for example id with default nextval('t_id_seq'::regclass) and NOT
                // NULL becomes a tab, then "id serial NOT NULL". Any other default is copied
                // verbatim.
                lines.add("\t" + name + " " + type + (Boolean.TRUE.equals(column.get("not_null")) ? " NOT NULL" : "")
                        + (columnDefault == null || type.endsWith("serial") ? "" : " DEFAULT " + columnDefault));
                // Column comments are collected apart and appended after the CREATE TABLE
                // statement and the table comment.
                if (DataHandler.isNotEmpty(column.get("comment"))) {
                    comments.append("\nCOMMENT ON COLUMN ").append(fullName).append(".").append(name).append(" IS ")
                            .append(SQLParse.formatSQLString((String) column.get("comment"))).append(";");
                }
            }
            // PK_SQL is filled with placeholders here and bound to name and schema; rows arrive in
            // key order and the constraint name is read from the first.
            List<Map> keys = JDBCExecutor.executeQuerySQL_internal(connection, String.format(PK_SQL, "?", "?"), false, objectId, schema);
            if (!keys.isEmpty()) {
                lines.add("\tCONSTRAINT " + convertTableShow((String) keys.get(0).get("pk_name")) + " PRIMARY KEY ("
                        + keys.stream().map(k -> convertTableShow((String) k.get("column_name"))).collect(Collectors.joining(",")) + ")");
            }
            // Column and key lines are joined with ",\n" inside the parentheses, giving CREATE
            // TABLE schema.table (\n\tcol type,\n\tCONSTRAINT ...\n);
            StringBuilder ddl = new StringBuilder("CREATE TABLE " + fullName + " (\n" + String.join(",\n", lines) + "\n);");
            // The table comment comes from obj_description; a missing comment adds no COMMENT ON
            // TABLE line.
            String tableComment = getStringFromQuery(connection, "select pg_catalog.obj_description(c.oid, 'pg_class')" + RELATION, objectId, schema);
            if (DataHandler.isNotEmpty(tableComment)) {
                ddl.append("\nCOMMENT ON TABLE ").append(fullName).append(" IS ").append(SQLParse.formatSQLString(tableComment)).append(";");
            }
            ddl.append(comments);
            // Primary-key indexes are skipped because the CONSTRAINT line already creates them;
            // each remaining index is already a full CREATE INDEX statement and gains only a
            // trailing semicolon, in index oid order.
            for (String index : JDBCExecutor.executeQuerySQL_internal_1_Column(connection, "select pg_catalog.pg_get_indexdef(i.indexrelid)"
                    + " from pg_catalog.pg_index i join pg_catalog.pg_class c on c.oid = i.indrelid" + IN_TABLE
                    + " and not i.indisprimary order by i.indexrelid", false, objectId, schema)) {
                ddl.append("\n").append(index).append(";");
            }
            return ddl.toString();
        } catch (Exception e) {
            // Checked exceptions are wrapped so the method can keep its non-throwing signature.
            throw new RuntimeException(e);
        } finally {
            // Runs on success and failure alike, handing the caller's connection and isClosed flag
            // to JDBCExecutor.release.
            JDBCExecutor.release(null, null, connection, isClosed);
        }
    }

    @Override
    public String getDDLString(Map dataSourceInfo, String dataType, String objectName) throws Exception {
        // The connection is taken before the type is checked, so an illegal type still obtains one
        // first.
        Connection connection = getConnection(dataSourceInfo);
        String schema = getSchemaName(dataSourceInfo);
        String fullName = getFullTable(getDBName(dataSourceInfo), getSchemaName(dataSourceInfo), objectName);
        switch (dataType.toLowerCase()) {
            case "table":
            case "foreign table":
                // Tables and foreign tables share the table DDL builder, called with false.
                return getCreateTableDDL(dataSourceInfo, connection, objectName, false);
            case "view":
            case "materialized view":
                // pg_get_viewdef with true returns the pretty-printed SELECT, appended after a
                // header such as CREATE OR REPLACE VIEW public.v AS.
                return ("view".equalsIgnoreCase(dataType) ? "CREATE OR REPLACE VIEW " : "CREATE MATERIALIZED VIEW ") + fullName + " AS\n"
                        + getStringFromQuery(connection, "select pg_catalog.pg_get_viewdef(c.oid, true)" + RELATION, objectName, schema);
            case "function":
            case "procedure":
                // Every overload of the name yields its own full definition, and the definitions
                // are joined with ";\n\n".
                return JDBCExecutor.executeQuerySQL_internal_1_Column(connection, "select pg_catalog.pg_get_functiondef(p.oid)"
                        + " from pg_catalog.pg_proc p join pg_catalog.pg_namespace n on n.oid = p.pronamespace where p.proname = ? and n.nspname = ?",
                        false, objectName, schema).stream().collect(Collectors.joining(";\n\n"));
            default:
                throw new IllegalArgumentException("the data type is illegal:" + dataType);
        }
    }

    @Override
    public Map getObjectDDL(Map dataSourceInfo, String dataType, String objectName) throws Exception {
        // Only tables are labelled DDL; views, foreign tables and routines are labelled Source.
        String header = "table".equalsIgnoreCase(dataType) ? "DDL" : "Source";
        Map<String, String> ddl = new HashMap<>();
        ddl.put(header, getDDLString(dataSourceInfo, dataType, objectName));
        Map map = new LinkedHashMap();
        // The result has the shape {"DDL": [{"DDL": "CREATE TABLE ..."}]}, a one-element list
        // holding a one-entry map.
        map.put(header, Arrays.asList(ddl));
        return map;
    }

    /**
     * {"details": {subtype: ...}, "properties": {...}}; subtype is Columns, Statistics (tables), DDL or Source.
     */
    @Override
    public Map getObjectAllDetails(Map dataSourceInfo, String dataType, String objectName, String subtype, boolean isNeedObjectProperty) throws Exception {
        Map<String, Object> details = new LinkedHashMap<>();
        boolean routine = "function".equalsIgnoreCase(dataType) || "procedure".equalsIgnoreCase(dataType);
        // Routines have no Columns, Statistics apply to plain tables only, and a subtype matching
        // none of these branches leaves details empty.
        if ("Columns".equalsIgnoreCase(subtype) && !routine) {
            details.put("Columns", getTableColumns(dataSourceInfo, objectName));
        } else if ("Statistics".equalsIgnoreCase(subtype) && "table".equalsIgnoreCase(dataType)) {
            details.put("Statistics", getTableStatistics(dataSourceInfo, objectName));
        } else if ("DDL".equalsIgnoreCase(subtype) || "Source".equalsIgnoreCase(subtype)) {
            details.putAll(getObjectDDL(dataSourceInfo, dataType, objectName));
        }
        Map result = new LinkedHashMap();
        result.put("details", details);
        if (isNeedObjectProperty) {
            // Properties are fetched only on request; an unknown dataType makes
            // getPostgreSQLObjectProperties throw here.
            result.put("properties", getPostgreSQLObjectProperties(dataSourceInfo, objectName, dataType));
        }
        return result;
    }

    private List<Map> getTableStatistics(Map dataSourceInfo, String tableName) throws Exception {
        // Figures come from pg_stat_user_tables, with the total size including indexes and TOAST
        // and shown as readable text such as "16 kB".
        String sql = "select n_live_tup as \"live_rows\", n_dead_tup as \"dead_rows\", pg_catalog.pg_size_pretty(pg_catalog.pg_total_relation_size(relid)) as \"total_size\","
                + " last_vacuum as \"last_vacuum\", last_analyze as \"last_analyze\" from pg_catalog.pg_stat_user_tables where relname = ? and schemaname = ?";
        List<Map> statistics = new ArrayList<>();
        for (Map<String, Object> row : JDBCExecutor.executeQuerySQL_internal(getConnection(dataSourceInfo), sql, false, tableName, getSchemaName(dataSourceInfo))) {
            // Each column of the row becomes its own name/value pair, so one table gives five
            // items such as {name: live_rows, value: "1200"}; values are turned into strings and
            // nulls stay null, as for a table never vacuumed.
            row.forEach((k, v) -> {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("name", k);
                item.put("value", v == null ? null : v.toString());
                statistics.add(item);
            });
        }
        return statistics;
    }

    @Override
    public Map<String, Object> getDBAllForSqlTips(Map dataSourceInfo) throws Exception {
        // Object lists are fetched first because they decide below which map each column row goes
        // into.
        Map<String, Object> map = getDBAllDataWithoutColumnsForSqlTips(dataSourceInfo);
        List<String> tables = (List<String>) map.get("table");
        List<String> views = (List<String>) map.get("view");
        Map<String, List<Map>> tableColumns = new HashMap<>();
        Map<String, List<Map>> viewColumns = new HashMap<>();
        try {
            // One query returns the columns of every relation in the schema, with short aliases: a
            // for name, b for type, c for comment.
            String sql = "select c.relname as \"t\", a.attname as \"a\", pg_catalog.format_type(a.atttypid, a.atttypmod) as \"b\","
                    + " pg_catalog.col_description(c.oid, a.attnum) as \"c\" from pg_catalog.pg_attribute a join pg_catalog.pg_class c on c.oid = a.attrelid"
                    + " join pg_catalog.pg_namespace n on n.oid = c.relnamespace where n.nspname = ? and a.attnum > 0 and not a.attisdropped"
                    + " and c.relkind in ('r', 'p', 'v', 'm', 'f') order by c.relname, a.attnum";
            for (Map row : JDBCExecutor.executeQuerySQL_internal(getConnection(dataSourceInfo), sql, false, getSchemaName(dataSourceInfo))) {
                // Removing t leaves only the a, b and c fields in the stored row.
                String name = (String) row.remove("t");
                // A name found in the table list goes to tableColumns, else one in the view list
                // goes to viewColumns; columns of relations in neither list, such as materialized
                // views, are dropped.
                Map<String, List<Map>> target = tables.contains(name) ? tableColumns : views.contains(name) ? viewColumns : null;
                if (target != null) {
                    target.computeIfAbsent(name, k -> new ArrayList<>()).add(row);
                }
            }
        } catch (Exception e) {
            // A failed column query is only logged, so the result still holds the object lists
            // with empty column maps.
            log.error("getDBAllForSqlTips columns error: {}", e.getMessage());
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("table_column", tableColumns);
        result.put("view_column", viewColumns);
        // Object lists are added after the column maps, and the database list is added last.
        result.putAll(map);
        result.put("database", getDBListAnyway(dataSourceInfo));
        return result;
    }

    @Override
    public Map<String, Object> getDBAllDataWithoutColumnsForSqlTips(Map dataSourceInfo) throws Exception {
        Map<String, Object> map = new LinkedHashMap<>();
        // Each key matches a getObjects type, so every list is fetched the same way as getObjects
        // would for that type.
        for (String type : new String[]{"table", "view", "materialized view"}) {
            map.put(type, getObjectsAnyway(dataSourceInfo, type));
        }
        return map;
    }

    @Override
    public Map getObjectGenerateSql(Map dataSourceInfo, String dbName, String schemaName, String dataType, String objectName, String option, Boolean withComment) throws Exception {
        Map result = new HashMap();
        // The option is matched ignoring case; a null option throws before any SQL is built.
        switch (option.toLowerCase()) {
            case "insert":
                result.put("insert", getGenerateInsertSql(dataSourceInfo, schemaName, objectName));
                break;
            case "delete":
                result.put("delete", getGenerateDeleteSql(dataSourceInfo, schemaName, objectName));
                break;
            case "select":
                result.put("select", getGenerateSelectSql(dataSourceInfo, schemaName, objectName, withComment));
                break;
            case "update":
                result.put("update", getGenerateUpdateSql(dataSourceInfo, schemaName, objectName));
                break;
            case "ddl":
                // DDL goes through getDDLString and uses the datasource's schema, while the other
                // options receive the schemaName argument.
                result.put("ddl", getDDLString(dataSourceInfo, dataType, objectName));
                break;
            default:
                throw new IllegalArgumentException("the option is illegal:" + option);
        }
        return result;
    }

    @Override
    public JSONObject getSampleData(Map dataSourceInfo, String tableName, String where, Integer countNum, Consumer<String> consumer) throws Exception {
        // The where text is inserted verbatim after WHERE, giving for example SELECT * FROM
        // schema.orders WHERE id > 10 LIMIT 100.
        String sampleSQL = "SELECT * FROM " + getFullTable(getDBName(dataSourceInfo), getSchemaName(dataSourceInfo), tableName)
                + (DataHandler.isNotEmpty(where) ? " WHERE " + where : "") + " LIMIT " + countNum;
        if (consumer != null) {
            // The consumer sees the exact SQL before it runs.
            consumer.accept(sampleSQL);
        }
        return getSampleDataInfo(dataSourceInfo, sampleSQL, countNum, tableName);
    }

    @Override
    public List<Map> getUserInfoList(Map datasourceInfo) {
        return query(datasourceInfo, "select rolname as \"user_name\", rolsuper as \"super_user\", rolcreatedb as \"create_db\","
                + " rolcanlogin as \"can_login\", rolvaliduntil as \"valid_until\" from pg_catalog.pg_roles order by rolname");
    }

    @Override
    public List<Map> getSessions(Map datasourceInfo) {
        return query(datasourceInfo, "select pid as \"pid\", usename as \"usename\", datname as \"datname\", state as \"state\","
                + " query_start as \"query_start\", query as \"query\" from pg_catalog.pg_stat_activity order by pid");
    }

    @Override
    public List<Map> getLocks(Map datasourceInfo) {
        // The inner join lists only sessions holding or awaiting locks, and distinct drops
        // repeated rows.
        return query(datasourceInfo, "select distinct l.pid, a.datname, a.usename, a.query as \"query\", a.query_start, l.mode, l.locktype"
                + " from pg_catalog.pg_stat_activity a join pg_catalog.pg_locks l on a.pid = l.pid");
    }

    private List<Map> query(Map datasourceInfo, String sql) {
        try {
            // These queries run with true, and any failure is rethrown unchecked so the three
            // callers need no throws clause.
            return JDBCExecutor.executeQuerySQL_internal(getConnection(datasourceInfo), sql, true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * PostgreSQL streams a result only inside a transaction.
     */
    @Override
    public Statement getStreamStatement(Connection conn) throws Exception {
        // Autocommit stays off after this call; the caller must commit, roll back or close the
        // connection.
        conn.setAutoCommit(false);
        return super.getStreamStatement(conn);
    }

    @Override
    public Integer getColumnType(String typeName) {
        int subType = getColumnSubType(typeName);
        // The category is the hundreds digit of the sub-type, so "numeric(10,2)" gives 201 and
        // then 2; 9999 is returned as is rather than becoming 99.
        return subType == 9999 ? 9999 : subType / 100;
    }

    /**
     * Sub-type codes as ClickHouseDataType has them: 1xx string, 2xx decimal, 3xx date/time,
     * 4xx integer, 5xx json, 6xx uuid/ip, 7xx geo, 8xx other; 9999 unknown.
     */
    @Override
    public Integer getColumnSubType(String typeName) {
        // Anything in parentheses is removed before matching, so "character varying(20)" becomes
        // "character varying" and "timestamp(3) with time zone" becomes "timestamp with time
        // zone".
        String type = typeName == null ? "" : typeName.toLowerCase().replaceAll("\\(.*?\\)", "").trim();
        // Arrays, written either as integer[] or as the internal _int4 form, are all 801 whatever
        // their element type.
        if (type.endsWith("[]") || type.startsWith("_")) {
            return 801;
        }
        switch (type) {
            case "varchar": case "character varying": case "text": case "name": case "citext": case "bpchar": case "char": case "character":
                return 101;
            case "numeric": case "decimal": case "money":
                return 201;
            case "real": case "float4":
                return 206;
            case "double precision": case "float8":
                return 207;
            case "date":
                return 301;
            case "timestamp": case "timestamp without time zone":
                return 303;
            case "timestamptz": case "timestamp with time zone":
                return 304;
            case "time": case "timetz": case "time without time zone": case "time with time zone":
                return 305;
            case "int2": case "smallint": case "smallserial":
                return 402;
            case "int4": case "int": case "integer": case "serial":
                return 403;
            case "int8": case "bigint": case "bigserial":
                return 404;
            case "json": case "jsonb":
                return 501;
            case "uuid":
                return 601;
            case "inet": case "cidr": case "macaddr":
                return 602;
            case "geometry": case "geography": case "point": case "line": case "lseg": case "box": case "path": case "polygon": case "circle":
                return 701;
            case "bool": case "boolean":
                return 804;
            case "bytea": case "interval": case "xml":
                return 802;
            default:
                // Types not listed, such as tsvector, and an empty or null name give 9999.
                return 9999;
        }
    }
}
