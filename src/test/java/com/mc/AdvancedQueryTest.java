/*
 * Integration tests of the advanced query service against a PostgreSQL datasource and a ClickHouse
 * datasource. They cover plain queries and row limits, statement batches streamed as server-sent
 * events, table samples, cancelling a running query, and a kept open transaction that is rolled
 * back. Each test starts from a freshly built aq schema holding five rows, and connection settings
 * come from environment variables read through the DatasourceApiTest helpers.
 */
package com.mc;

import static com.mc.DatasourceApiTest.ch;
import static com.mc.DatasourceApiTest.env;
import static com.mc.DatasourceApiTest.pg;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.mc.datasource.BaseJDBCConnection;
import com.mc.service.AdvancedQueryService;
import com.mc.service.DataSourceService;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;

class AdvancedQueryTest extends BaseTest {

    @Autowired
    private AdvancedQueryService advancedQueryService;
    @Autowired
    private DataSourceService dataSourceService;

    @BeforeEach
    void setUp() throws Exception {
        // Connects directly over JDBC with an empty password to rebuild the aq schema, so every
        // test sees rows 1 to 5 named n1 to n5, whatever earlier tests changed.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://" + env("PGHOST") + ":" + env("PGPORT") + "/" + env("PGDATABASE"), env("PGUSER"), "");
             Statement st = c.createStatement()) {
            st.execute("drop schema if exists aq cascade; create schema aq; create table aq.t (id int primary key, name text);"
                    + " insert into aq.t select i, 'n' || i from generate_series(1, 5) i");
        }
        // dsNameCheck is true only while aq_pg is not yet registered, so the two datasources are
        // added just once.
        if (dataSourceService.dsNameCheck(JSONObject.of("dsName", "aq_pg"))) {
            // Setting schema_name to aq lets the tests write a plain t for aq.t.
            dataSourceService.addDatabaseNew(pg("aq_pg").fluentPut("schema_name", "aq"));
            dataSourceService.addDatabaseNew(ch("aq_ch", "ch-aq"));
        }
    }

    private JSONObject query(String dsName, String sql, Object... settings) throws Exception {
        JSONObject request = JSONObject.of("dsName", dsName, "query", sql);
        // Settings are flat name and value pairs; for example, sqlLimitReturnSize, 2 puts
        // sqlLimitReturnSize=2 into the request.
        for (int i = 0; i < settings.length; i += 2) {
            request.put((String) settings[i], settings[i + 1]);
        }
        // The uuid is derived from the sql text, so the same statement always runs under the same
        // uuid.
        return advancedQueryService.advancedQuery(request, "u-" + sql.hashCode());
    }

    @Test
    void selectUpdateExplainAndLimits() throws Exception {
        JSONObject rows = query("aq_pg", "select * from t order by id");
        assertEquals(List.of("id", "name"), rows.getJSONArray("ddl"));
        assertEquals("[1, n1]", rows.getJSONArray("list").get(0).toString());
        assertEquals(List.of("t"), rows.getJSONArray("tableNames"));
        // Rows 1 and 2 match id < 3, so total counts the affected rows.
        assertEquals(2, query("aq_pg", "update t set name = 'x' where id < 3").getIntValue("total"));
        // Raw mode with modeType 3 returns a PostgreSQL plan, whose single column header is QUERY
        // PLAN.
        assertEquals("QUERY PLAN", query("aq_pg", "select * from t", "isExecuteRawSQL", 1, "modeType", 3).getJSONArray("ddl").get(0));
        assertEquals(2, query("aq_pg", "select * from t", "sqlLimitReturnSize", 2).getIntValue("total"));
        // An explicit limit in the sql wins over sqlLimitReturnSize, giving 4 rows rather than 2.
        assertEquals(4, query("aq_pg", "select * from t limit 4", "sqlLimitReturnSize", 2).getIntValue("total"));
        assertEquals(3, query("aq_pg", "select * from t", "isExecuteRawSQL", 1, "sqlMaxReturnSize", 3).getIntValue("total"));
        // Each finished query must have removed its entry from the managed connections.
        assertTrue(BaseJDBCConnection.connections.isEmpty());

        query("aq_ch", "create table c1 (id int, name varchar(10))");
        assertEquals(2, query("aq_ch", "insert into c1 values (1, 'a'), (2, 'b')").getIntValue("total"));
        assertEquals(2, query("aq_ch", "select * from c1").getJSONArray("list").size());
    }

    @Test
    void batchBySSE() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        advancedQueryService.batchExecuteBySSE(JSONObject.of("dsName", "aq_pg", "query", "select count(*) from t;\nupdate t set name = 'y';\nselect nope"), "b1", response);
        String[] lines = response.getContentAsString().trim().split("\\R");
        // Three statements give three data lines plus the closing [DONE]; the failing select nope
        // reports code 500, and [DONE] is still sent after it.
        assertEquals(4, lines.length);
        assertTrue(lines[0].startsWith("data:{\"code\":200") && lines[1].contains("\"total\":5") && lines[2].startsWith("data:{\"code\":500"));
        assertEquals("data:[DONE]", lines[3]);

        response = new MockHttpServletResponse();
        // Quotes, a -- inside a string literal and a block comment must neither split nor cut a
        // statement, and the trailing newline must yield no empty statement.
        advancedQueryService.batchExecuteBySSE(JSONObject.of("dsName", "aq_pg", "query", "select 1 as \"it's\";\nselect '--a' as b;\n"
                + "select /* c */ 3;\nBEGIN;\nupdate t set name = 'z' where id = 1;\nCOMMIT;\n"), "b2", response);
        List<Object> sqls = new ArrayList<>();
        for (String line : response.getContentAsString().trim().split("\\R")) {
            // substring(5) drops the data: prefix before each event's JSON is parsed.
            sqls.add(line.equals("data:[DONE]") ? line : JSON.parseObject(line.substring(5)).getJSONObject("data").get("sql"));
        }
        assertEquals(List.of("select 1 as \"it's\"", "select '--a' as b", "select /* c */ 3", "BEGIN", "update t set name = 'z' where id = 1", "COMMIT",
                "data:[DONE]"), sqls);
    }

    @Test
    void sampleRows() throws Exception {
        // totalSize 2 caps the sample at two of the five rows.
        assertEquals(2, advancedQueryService.customQuery(JSONObject.of("dsName", "aq_pg", "sqlType", "sample", "tableName", "t", "totalSize", 2))
                .getJSONArray("list").size());
        query("aq_ch", "create table if not exists c2 (id int)");
        query("aq_ch", "insert into c2 values (1), (2), (3)");
        // Without totalSize, all three ClickHouse rows come back.
        assertEquals(3, advancedQueryService.customQuery(JSONObject.of("dsName", "aq_ch", "sqlType", "sample", "tableName", "c2"))
                .getJSONArray("list").size());
    }

    @Test
    void discardStopsRunningQuery() throws Exception {
        // Runs, on another thread under uuid slow, an update that sleeps two seconds.
        CompletableFuture<JSONObject> slow = CompletableFuture.supplyAsync(() -> {
            try {
                return advancedQueryService.advancedQuery(JSONObject.of("dsName", "aq_pg", "query", "update t set name = 'late' from (select pg_sleep(2)) s where id = 1"), "slow");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Polls until the connection is registered, then waits 300 ms so the statement is likely
        // running on the server when it is discarded.
        while (!BaseJDBCConnection.connections.containsKey("slow")) {
            Thread.sleep(20);
        }
        Thread.sleep(300);
        advancedQueryService.advancedQueryDiscard("slow");
        assertThrows(ExecutionException.class, () -> slow.get(10, TimeUnit.SECONDS));
        // Waiting past the two-second sleep shows the update was cancelled and rolled back, not
        // merely abandoned while it went on to commit.
        Thread.sleep(2500);
        assertEquals(0, query("aq_pg", "select * from t where name = 'late'").getIntValue("total"));
    }

    @Test
    void keptTransactionRolledBack() throws Exception {
        // openTransactionType 0 keeps the connection under k1 with its transaction left open, and
        // the state of that kept connection reads 0.
        query("aq_pg", "insert into t values (100, 'kept')", "keepUuid", "k1", "openTransactionType", 0);
        assertEquals(0, BaseJDBCConnection.keepConnections.get("k1").getState());
        // The same keepUuid reuses that connection, so the uncommitted row is visible to it.
        assertEquals(1, query("aq_pg", "select * from t where id = 100", "keepUuid", "k1").getIntValue("total"));
        advancedQueryService.advancedQueryDiscardByKeepUuid("k1");
        assertFalse(BaseJDBCConnection.keepConnections.containsKey("k1"));
        // A fresh connection finds no row 100, which shows that discarding by keep uuid rolled the
        // insert back.
        assertEquals(0, query("aq_pg", "select * from t where id = 100").getIntValue("total"));
    }

    @Test
    void unsupportedTypeRefused() {
        // Registration rejects a mysql type and names the type in the message.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> dataSourceService.addDatabaseNew(pg("aq_my").fluentPut("type", "mysql")));
        assertEquals("Unsupported datasource type: mysql", e.getMessage());
    }
}
