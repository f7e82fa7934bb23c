/*
 * Tests the database-browsing, SQL execution, random-data, structure-compare and SQL record
 * features against three registered datasources. Two of them point at one real PostgreSQL server
 * named by the PG* environment variables, one registered as postgresql and one as opengauss; the
 * third is of type clickhouse. setUp builds the schemas, tables and datasources only while the
 * name db_pg is still free, so the first test in a context does the setup and later tests see
 * whatever rows earlier tests left. Results are checked in the HTTP replies, directly in
 * PostgreSQL through count, and in the metadata store through SqlRecordMapper and the
 * JdbcTemplate.
 */
package com.mc;

import static com.mc.DatasourceApiTest.ch;
import static com.mc.DatasourceApiTest.env;
import static com.mc.DatasourceApiTest.pg;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.mc.dao.master.SqlRecordMapper;
import com.mc.entity.SessionContainer;
import com.mc.entity.SessionUser;
import com.mc.entity.SqlRecord;
import com.mc.service.DataSourceService;
import com.mc.service.ExecuteSqlService;
import com.mc.service.RecordService;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

class DatabaseApiTest extends BaseTest {

    @Autowired
    private DataSourceService dataSourceService;
    @Autowired
    private SqlRecordMapper sqlRecordMapper;
    @Autowired
    private RecordService recordService;
    @Autowired
    private ExecuteSqlService executeSqlService;
    @Autowired
    private JdbcTemplate metadata;

    /**
     * Admin session cookie, replaced by a fresh login before each test.
     */
    private Cookie admin;

    /**
     * Uses an empty password, relying on the same trust authentication that lets pg register the
     * source with an arbitrary password.
     */
    static Connection pgConnection() throws Exception {
        return DriverManager.getConnection("jdbc:postgresql://" + env("PGHOST") + ":" + env("PGPORT") + "/" + env("PGDATABASE"), env("PGUSER"), "");
    }

    /**
     * The table name goes into the SQL unquoted, so schema-qualified names such as dbt.t3 work; a
     * new connection is opened and closed for each count.
     */
    static long count(String table) throws Exception {
        try (Connection c = pgConnection(); ResultSet rs = c.createStatement().executeQuery("select count(*) from " + table)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @BeforeEach
    void setUp() throws Exception {
        admin = admin();
        // dsNameCheck answers true while the name is free, so this block runs only in the first
        // setUp of a context.
        if (dataSourceService.dsNameCheck(JSONObject.of("dsName", "db_pg"))) {
            try (Connection c = pgConnection(); Statement st = c.createStatement()) {
                // Dropping with cascade first clears schemas left on the server by an earlier run.
                // dbt2.t1 differs from dbt.t1 in the length and nullability of name, and dbt2
                // alone has t4, for structureCompare; t5 has NOT NULL int and boolean columns for
                // the random-data test.
                st.execute("drop schema if exists dbt cascade; drop schema if exists dbt2 cascade; create schema dbt; create schema dbt2;"
                        + " create table dbt.t1 (id int primary key, name varchar(20) not null); create table dbt.t2 (id int, v numeric(10,2));"
                        + " create table dbt.t3 (id int); create table dbt.t5 (n int not null, b boolean not null); create view dbt.v1 as select id from dbt.t1;"
                        + " create table dbt2.t1 (id int primary key, name varchar(40)); create table dbt2.t4 (x int)");
            }
            // Both PostgreSQL-server sources use schema dbt on the same server, so db_pg and db_og
            // browse the same tables.
            dataSourceService.addDatabaseNew(pg("db_pg").fluentPut("schema_name", "dbt"));
            dataSourceService.addDatabaseNew(pg("db_og").fluentPut("type", "opengauss").fluentPut("schema_name", "dbt"));
            // The ClickHouse tables are created through operateObject itself, with statements
            // separated by a semicolon followed by a newline, the only separator the splitter
            // accepts.
            dataSourceService.addDatabaseNew(ch("db_ch", "ch-db"));
            assertEquals(200, call(admin, "/database/operateObject", at("db_ch").fluentPut("executeSql",
                    "create table t1 (id int primary key, name varchar(20));\ncreate table t2 (id int, v decimal(10,2));\ncreate view v1 as select id from t1")).getIntValue("code"));
        }
    }

    /**
     * Returns a new object on each call, so callers can fluentPut into it freely. ClickHouse gets
     * database db1 and a null schema; the other sources get PGDATABASE and schema dbt.
     */
    static JSONObject at(String ds) {
        boolean isCh = ds.equals("db_ch");
        return JSONObject.of("dsName", ds, "dbName", isCh ? "db1" : env("PGDATABASE"), "schemaName", isCh ? null : "dbt");
    }

    /**
     * Fails with the whole reply as the message unless code is 200, then returns the "data"
     * element untyped for the caller to cast.
     */
    private Object data(String url, JSONObject body) throws Exception {
        JSONObject response = call(admin, "/database/" + url, body);
        assertEquals(200, response.getIntValue("code"), response::toString);
        return response.get("data");
    }

    /**
     * Treats the first row returned for admin as the newest record; the assertions that use it
     * depend on that order.
     */
    private SqlRecord lastRecord() throws Exception {
        return sqlRecordMapper.selectByUserId(idOf("admin")).get(0);
    }

    @ParameterizedTest
    @ValueSource(strings = {"db_pg", "db_og", "db_ch"})
    void browse(String ds) throws Exception {
        boolean isCh = ds.equals("db_ch");
        JSONObject at = at(ds), t1 = at(ds).fluentPut("dataType", "table").fluentPut("objectName", "t1").fluentPut("tableName", "t1");
        assertTrue(data("infoForQuery", at).toString().contains("\"dbName\":\"" + at.getString("dbName") + "\""));
        // ClickHouse returns an empty tablespace list, while the PostgreSQL server returns its two
        // built-in tablespaces.
        assertEquals(isCh ? List.of() : List.of("pg_default", "pg_global"), data("getDatabaseTablespaceInfo", at));
        assertTrue(data("schemaInfoList", at).toString().contains("\"schemaName\":\"" + (isCh ? "db1" : "dbt") + "\""));
        JSONObject tables = (JSONObject) data("realtimeObjects", at.clone().fluentPut("dataType", "table").fluentPut("sortMethod", "byWords"));
        assertTrue(tables.getJSONArray("otherObjects").containsAll(List.of("t1", "t2")));
        assertEquals(List.of("v1"), ((JSONObject) data("realtimeObjects", at.clone().fluentPut("dataType", "view"))).get("otherObjects"));
        // Object properties appear only when isNeedObjectProperty is set, as the next assertion
        // checks.
        assertFalse(((JSONObject) data("objectAllDetails", t1)).containsKey("properties"));
        assertEquals("t1", ((JSONObject) data("objectAllDetails", t1.clone().fluentPut("isNeedObjectProperty", "true"))).getJSONObject("properties").get("table_name"));
        // Each generated statement must contain its own keyword in upper case, for example
        // "update" needs UPDATE, except "ddl", which must contain CREATE TABLE.
        for (String option : new String[]{"insert", "delete", "select", "update", "ddl"}) {
            assertTrue(((JSONObject) data("getGenerateSQL", t1.clone().fluentPut("option", option))).getString(option).toUpperCase().contains(option.equals("ddl") ? "CREATE TABLE" : option.toUpperCase()));
        }
        assertEquals("table", ((JSONObject) data("getObjectType", t1)).get("objectType"));
        assertEquals("view", ((JSONObject) data("getObjectType", t1.clone().fluentPut("objectName", "v1"))).get("objectType"));
        JSONArray columns = (JSONArray) data("colsInfoRealtime", t1);
        assertEquals("id", columns.getJSONObject(0).get("colName"));
        assertEquals(4, columns.getJSONObject(0).get("columnTypeNumber"));
        JSONObject tips = (JSONObject) data("colsInfoRealtimeForTips", t1);
        assertEquals("table", tips.get("dataType"));
        assertEquals(2, tips.getJSONArray("columnList").size());
        JSONObject all = (JSONObject) data("dbAllData", at);
        // t1 has two columns in every source, id and name.
        assertEquals(2, all.getJSONObject("table_column").getJSONArray("t1").size());
        assertEquals(List.of("v1"), all.get("view"));
        JSONObject noColumns = (JSONObject) data("dbAllDataWithoutColumns", at);
        assertFalse(noColumns.containsKey("table_column"));
        assertTrue(noColumns.getJSONArray("table").contains("t2"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"db_pg", "db_og", "db_ch"})
    void executeLeavesRecordsAndVisitedTablesComeFirst(String ds) throws Exception {
        JSONObject at = at(ds);
        // The update names the schema each source uses, db1 for ClickHouse and dbt otherwise, and
        // t2 also appears double-quoted and bare.
        data("operateObject", at.clone().fluentPut("executeSql", "insert into \"t2\" values (1, 2.5);\nupdate " + (ds.equals("db_ch") ? "db1" : "dbt")
                + ".t2 set id = 2;\nalter table t2 alter column id set default 0;\n"));
        // The newest record is expected to cover the batch with one table name t2, although t2 was
        // written three different ways, and with the type INSERT of the first statement.
        SqlRecord record = lastRecord();
        assertEquals(1, record.getExecuteStatus());
        assertEquals("t2", record.getTableNames());
        assertEquals("INSERT", record.getSqlType());
        assertEquals(3, record.getSourceType());
        assertNotNull(record.getDuration());
        // After executing against t2, t2 heads visitObjects and is gone from otherObjects; with
        // sortMethod byWords, visitObjects comes back empty.
        JSONObject tables = (JSONObject) data("realtimeObjects", at.clone().fluentPut("dataType", "table"));
        assertEquals("t2", tables.getJSONArray("visitObjects").get(0));
        assertFalse(tables.getJSONArray("otherObjects").contains("t2"));
        assertEquals(List.of(), ((JSONObject) data("realtimeObjects", at.clone().fluentPut("dataType", "table").fluentPut("sortMethod", "byWords"))).get("visitObjects"));

        // The test expects executeUpdate to record success with null table names, unlike
        // operateObject above.
        data("executeUpdate", at.clone().fluentPut("executeSql", "delete from t2"));
        assertEquals(1, lastRecord().getExecuteStatus());
        assertNull(lastRecord().getTableNames());
        assertEquals("DELETE", lastRecord().getSqlType());

        // A failing statement gives code 500, and its record carries status 2, error code 400, a
        // message naming the missing table and no duration.
        assertEquals(500, call(admin, "/database/executeUpdate", at.clone().fluentPut("executeSql", "delete from nope")).getIntValue("code"));
        record = lastRecord();
        assertEquals(2, record.getExecuteStatus());
        assertEquals(400, record.getErrorCode());
        assertTrue(record.getErrorMsg().toLowerCase().contains("nope"));
        assertNull(record.getDuration());
    }

    @Test
    void refusalByPermissionIsRecordedAs401() throws Exception {
        Cookie user = user("db_ann", "normal_user");
        JSONObject update = at("db_pg").fluentPut("executeSql", "delete from t3");
        assertEquals(500, call(user, "/database/operateObject", update).getIntValue("code"));
        assertEquals(401, sqlRecordMapper.selectByUserId(idOf("db_ann")).get(0).getErrorCode());
        // The reply's data is the application id, which admin then approves.
        String apply = call(user, "/approval/createAndSubmitApply", JSONObject.of("dsName", "db_pg", "dbType", "postgresql", "permissionType", 1, "reason", "r")).getString("data");
        call(admin, "/approval/operateApproval", JSONObject.of("applyId", apply, "operateType", "approve"));
        assertEquals(200, call(user, "/database/realtimeObjects", at("db_pg").fluentPut("dataType", "table")).getIntValue("code"));
        assertEquals(500, call(user, "/database/executeUpdate", update).getIntValue("code"));
        assertEquals(500, call(user, "/database/insertRandomData", at("db_pg").fluentPut("tableName", "t3").fluentPut("lineTotalNumber", 5)
                .fluentPut("selectColumnList", JSONArray.of(JSONObject.of("colName", "id", "colType", "int4"))).fluentPut("sqlNum", 1)
                .fluentPut("executeMethod", "isErrorContinue").fluentPut("appendMode", "append")).getIntValue("code"));
        SqlRecord record = sqlRecordMapper.selectByUserId(idOf("db_ann")).get(0);
        assertEquals(List.of(2, 401, "DELETE"), List.of(record.getExecuteStatus(), record.getErrorCode(), record.getSqlType()));
    }

    @Test
    void ddlQuotesCommentsAndNamesAMissingObject() throws Exception {
        try (Connection c = pgConnection(); Statement st = c.createStatement()) {
            // The SQL literal 'it''s' stores the text it's.
            st.execute("comment on column dbt.t3.id is 'it''s'");
        }
        JSONObject ddl = at("db_og").fluentPut("dataType", "table").fluentPut("objectName", "t3").fluentPut("option", "ddl");
        // The generated DDL must double the embedded quote again and end with the column comment
        // statement.
        assertTrue(((JSONObject) data("getGenerateSQL", ddl)).getString("ddl").endsWith(".id IS 'it''s';"));
        // A missing object gives a message with its name appended after the colon.
        assertEquals("External error: the object does not exist:nope", call(admin, "/database/getGenerateSQL",
                at("db_ch").fluentPut("dataType", "table").fluentPut("objectName", "nope").fluentPut("option", "ddl")).getString("msg"));
    }

    @Test
    void statementsSplitOnlyOnSemicolonNewline() throws Exception {
        // Splitting on a semicolon followed by a newline gives four pieces: the delete, insert of
        // 1, a blank piece " \n", and the final insert of 2, which needs no terminator. The blank
        // piece adds nothing, so t3 ends with 2 rows.
        data("operateObject", at("db_pg").fluentPut("executeSql", "delete from t3;\ninsert into t3 values (1);\n \n;\ninsert into t3 values (2)"));
        assertEquals(2, count("dbt.t3"));
        // Semicolon, carriage return, newline holds no semicolon directly followed by a newline,
        // so both inserts go out as one statement. It fails, and the count staying at 2 shows that
        // value 4 was not stored.
        assertEquals(500, call(admin, "/database/operateObject", at("db_pg").fluentPut("executeSql", "insert into t3 values (4);\r\ninsert into nope values (5)")).getIntValue("code"));
        assertEquals(2, count("dbt.t3"));
    }

    @Test
    void randomDataAndCancel() throws Exception {
        JSONObject body = at("db_pg").fluentPut("tableName", "t2").fluentPut("selectColumnList", new JSONArray())
                .fluentPut("sqlNum", 3).fluentPut("executeMethod", "isTransaction").fluentPut("appendMode", "truncate");
        // An empty column list is rejected with code 1002 before anything is generated.
        assertEquals(1002, call(admin, "/database/insertRandomData", body).getIntValue("code"));
        body.put("selectColumnList", JSONArray.of(JSONObject.of("colName", "id", "colType", "int4", "maxValue", 1000), JSONObject.of("colName", "v", "colType", "numeric", "maxValue", 1000)));
        // Snapshot of live threads, so that new worker threads can be found by difference later.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        data("insertRandomData", body.clone().fluentPut("lineTotalNumber", 10));
        // Reads the newest generate export for t2; the same query with id in place of
        // execute_status gives the record id used for cancel below.
        String sql = "select execute_status from record_data_export where export_type = 'generate' and file_name = 't2' order by start_time desc limit 1";
        // Polls at most 100 times at 50 ms, about five seconds, while the status is 11; afterward
        // it must be 1 with exactly the 10 requested rows, since the mode is truncate.
        for (int i = 0; i < 100 && metadata.queryForObject(sql, Integer.class) == 11; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, metadata.queryForObject(sql, Integer.class));
        assertEquals(10, count("dbt.t2"));
        // the generation's worker thread ends with it
        BooleanSupplier newWorker = () -> Thread.getAllStackTraces().keySet().stream().anyMatch(t -> !before.contains(t) && t.getName().startsWith("pool-"));
        // Same five-second bound, waiting until no new thread named with the pool- prefix is left.
        for (int i = 0; i < 100 && newWorker.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertFalse(newWorker.getAsBoolean());
        // t5's NOT NULL int and boolean columns must all get values, or the 5 rows could not be
        // inserted.
        data("insertRandomData", body.clone().fluentPut("tableName", "t5").fluentPut("lineTotalNumber", 5).fluentPut("selectColumnList",
                JSONArray.of(JSONObject.of("colName", "n", "colType", "int4"), JSONObject.of("colName", "b", "colType", "bool"))));
        for (int i = 0; i < 100 && count("dbt.t5") < 5; i++) {
            Thread.sleep(50);
        }
        assertEquals(5, count("dbt.t5"));

        // Ten million rows keep the job running long enough for the cancel to reach it.
        data("insertRandomData", body.clone().fluentPut("lineTotalNumber", 10_000_000));
        data("cancelRandomData", JSONObject.of("recordId", metadata.queryForObject(sql.replace("execute_status", "id"), String.class)));
        // A fixed half-second wait instead of polling; the status must then be 0, and t2 must
        // still hold the 10 rows from the first run, so neither the truncate nor any new rows are
        // left after the cancelled transaction.
        Thread.sleep(500);
        assertEquals(0, metadata.queryForObject(sql, Integer.class));
        assertEquals(10, count("dbt.t2"));
    }

    @Test
    void structureCompare() throws Exception {
        // Compares dbt.t1 through db_pg with dbt2.t1 through db_og: id matches, while name differs
        // in length and nullability.
        JSONObject body = JSONObject.of("sourceDsName", "db_pg", "sourceDbName", env("PGDATABASE"), "sourceSchemaName", "dbt", "sourceTableName", "t1",
                "targetDsName", "db_og", "targetDbName", env("PGDATABASE"), "targetSchemaName", "dbt2", "targetTableName", "t1");
        JSONObject table = (JSONObject) data("tableStructureCompare", body);
        assertEquals(List.of("id"), List.copyOf(table.getJSONObject("commonColumn").keySet()));
        assertEquals(List.of("name"), List.copyOf(table.getJSONObject("differenceColumnOther").keySet()));
        // Accepts the primary key in either bucket, so only its presence is checked.
        assertTrue(table.getJSONObject("commonPK").containsKey("id") || table.getJSONObject("differencePKOther").containsKey("id"));
        // t1_pkey is the name PostgreSQL gives a primary key index by default, and both tables
        // have one.
        assertEquals(List.of("t1_pkey"), List.copyOf(table.getJSONObject("commonIndex").keySet()));

        // fluentPut changes body in place, so the empty-list call below also carries these table
        // lists. Expected: t1 in both, t2 only on the source side with columns id and v, t4 only
        // on the target side with column x.
        JSONObject db = (JSONObject) data("databaseStructureCompare", body.fluentPut("sourceTableNames", JSONArray.of("t1", "t2")).fluentPut("targetTableName", JSONArray.of("t1", "t4")));
        assertEquals(List.of("t1"), List.copyOf(db.getJSONObject("commonTable").keySet()));
        assertEquals(Set.of("id", "v"), Set.copyOf(db.getJSONObject("differenceSourceTable").getJSONObject("t2").getJSONObject("differenceSourceColumn").keySet()));
        assertEquals(List.of("x"), List.copyOf(db.getJSONObject("differenceTargetTable").getJSONObject("t4").getJSONObject("differenceSourceColumn").keySet()));
        // An empty source table list gives null data.
        assertNull(data("databaseStructureCompare", body.fluentPut("sourceTableNames", new JSONArray())));

        // A cross-type compare of ClickHouse db1.t1 against PostgreSQL dbt.t1 expects both
        // columns, id and name, under differenceColumnOther.
        body = at("db_ch").fluentPut("sourceDsName", "db_ch").fluentPut("sourceDbName", "db1").fluentPut("sourceTableName", "t1")
                .fluentPut("targetDsName", "db_pg").fluentPut("targetDbName", env("PGDATABASE")).fluentPut("targetSchemaName", "dbt").fluentPut("targetTableName", "t1");
        assertEquals(2, ((JSONObject) data("tableStructureCompare", body)).getJSONObject("differenceColumnOther").size());
    }

    @Test
    void recordsAndTheExecuteSqlServiceCalls() throws Exception {
        // The new record reads back with status 2 until it is updated.
        String a = recordService.insertRecordForSQL(900, "select 1", 3, "vis", "d", "s", 2, "ip", "SELECT");
        assertEquals(2, sqlRecordMapper.selectByPrimaryKey(a).getExecuteStatus());
        recordService.updateRecordForSQL(a, 1, 5L, "x,y", null, null);
        // Null duration and table names leave the values set just before untouched, and an update
        // with an empty id changes no record, so record a ends with 1, 5 and x,y.
        recordService.updateRecordForSQL(a, 1, null, null, null, null);
        recordService.updateRecordForSQL("", 2, null, null, "no record", 400);
        SqlRecord record = sqlRecordMapper.selectByPrimaryKey(a);
        assertEquals(List.of(1, 5L, "x,y"), List.of(record.getExecuteStatus(), record.getDuration(), record.getTableNames()));
        // Three more records for user 900: a success touching y, a failure touching z, and a
        // success touching w in schema "other".
        recordService.updateRecordForSQL(recordService.insertRecordForSQL(900, "s", 3, "vis", "d", "s", 2, "ip", "SELECT"), 1, 1L, "y", null, null);
        recordService.updateRecordForSQL(recordService.insertRecordForSQL(900, "s", 3, "vis", "d", "s", 2, "ip", "SELECT"), 2, null, "z", "e", 400);
        recordService.updateRecordForSQL(recordService.insertRecordForSQL(900, "s", 3, "vis", "d", "other", 2, "ip", "SELECT"), 1, 1L, "w", null, null);

        // With no session user the visited list is empty. With user 900 it is y then x: newest
        // first, the repeated y dropped, the failed z and the w from another schema left out.
        assertEquals(List.of(), executeSqlService.getTableNamesInfoByVisited("vis", "d", "s", "postgresql", "byAI"));
        SessionContainer.setSessionUser(new SessionUser(900, "u900"));
        try {
            assertEquals(List.of("y", "x"), executeSqlService.getTableNamesInfoByVisited("vis", "d", "s", "postgresql", "byAI"));
        } finally {
            // Cleared in finally so that no later code on this thread runs as user 900.
            SessionContainer.clear();
        }
        // Four records for user 900: a and the three added above.
        assertEquals(4, executeSqlService.queryByUser(JSONObject.of("userId", 900)).size());
        assertEquals("x,y", executeSqlService.findTable(a));
        executeSqlService.deleteOne(JSONObject.of("id", a).toJSONString());
        assertNull(executeSqlService.findTable(a));
        // The expected duration 500 is 1500 minus 1000, and the listing with 900 and 1100 must
        // return exactly this entry.
        executeSqlService.backup("select 2", 1000, 1500, "10.0.0.1");
        List<java.util.Map> list = executeSqlService.backupList(900, 1100);
        assertEquals(1, list.size());
        assertEquals(List.of("select 2", 500L, "10.0.0.1"), List.of(list.get(0).get("sqlString"), list.get(0).get("duration"), list.get(0).get("ip")));
        // Removes the three records left after deleteOne, leaving none for user 900.
        executeSqlService.deleteAll(900);
        assertEquals(0, executeSqlService.queryByUser(JSONObject.of("userId", 900)).size());
    }
}
