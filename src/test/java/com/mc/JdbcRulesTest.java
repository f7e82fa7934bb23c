/*
 * Exercises the JDBC layer directly, without HTTP. It covers connections cached on a datasource
 * info map and released from it, managed and keep connections held in the static maps of
 * BaseJDBCConnection under a caller-given uuid, and URL and property building from a conn_string.
 * It also covers picking a connection class from the datasource type. Static maps persist across
 * tests, so each test closes what it opens.
 */
package com.mc;

import static com.mc.DatasourceApiTest.pg;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONObject;
import com.mc.common.DataHandler;
import com.mc.datasource.BaseJDBCConnection;
import com.mc.datasource.JDBCConnectionDispacher;
import com.mc.datasource.JDBCConnectionI;
import com.mc.datasource.JDBCExecutor;
import com.mc.datasource.NoSQLConnectionDispacher;
import com.mc.datasource.clickhouse.ClickHouseJDBCConnection;
import com.mc.datasource.opengauss.OpenGaussJDBCConnection;
import com.mc.datasource.postgresql.PostgreSQLJDBCConnection;
import com.mc.utils.SQLExecutorUtil;

import java.sql.Connection;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

class JdbcRulesTest {

    private final JDBCConnectionI jdbc = JDBCConnectionDispacher.getJDBCConnection("postgresql");

    @Test
    void connectionReusedPerInfoMapAndReleased() throws Exception {
        Map info = pg("rules");
        Connection c = jdbc.getConnection(info);
        // The cache is tied to the map object itself, so an equal but fresh map from pg("rules")
        // gets a new connection.
        assertSame(c, jdbc.getConnection(info));
        assertNotSame(c, jdbc.getConnection(pg("rules")));
        // Passing true makes the query close c afterwards, so the next getConnection on the same
        // map must open a new one.
        JDBCExecutor.executeQuerySQL_internal(c, "select 1", true);
        Connection reopened = jdbc.getConnection(info);
        assertTrue(c.isClosed() && !reopened.isClosed());
        JDBCExecutor.releaseConnection(null, null, info, true);
        // Calling release a second time, after the connection has been removed, must not throw.
        JDBCExecutor.releaseConnection(null, null, info, true);
        assertTrue(reopened.isClosed() && !info.containsKey("connection"));
        // Releasing an already closed connection must not throw either.
        JDBCExecutor.release(null, null, reopened, true);

        Connection managed = jdbc.getManageConnection(pg("rules"), "m1");
        assertSame(managed, BaseJDBCConnection.connections.get("m1"));
        SQLExecutorUtil.discardConnectionByUUID("m1");
        // A null uuid must be tolerated.
        SQLExecutorUtil.discardConnectionByUUID(null);
        assertTrue(managed.isClosed() && !BaseJDBCConnection.connections.containsKey("m1"));
    }

    @Test
    void keepConnectionState() throws Exception {
        Connection kept = jdbc.getManageKeepConnection(pg("rules"), "k9", "select 1");
        // A new keep connection starts in state 1.
        assertEquals(1, BaseJDBCConnection.keepConnections.get("k9").getState());
        BaseJDBCConnection.setKeepConnectionStateByKeepUuid("k9", 0);
        BaseJDBCConnection.setKeepConnectionStateByKeepUuid(null, 0);
        assertEquals(0, BaseJDBCConnection.keepConnections.get("k9").getState());
        // A second request with the same uuid returns the cached connection even with different
        // SQL, and state 0 does not stop that reuse.
        assertSame(kept, jdbc.getManageKeepConnection(pg("rules"), "k9", "select 2"));
        BaseJDBCConnection.closeConnectionByKeepUuid("k9");
        // Closing an unknown uuid must not throw.
        BaseJDBCConnection.closeConnectionByKeepUuid("unknown");
        assertTrue(kept.isClosed());
        assertFalse(BaseJDBCConnection.keepConnections.containsKey("k9"));
    }

    @Test
    void urlAndPropertiesFromConnString() {
        BaseJDBCConnection connection = new PostgreSQLJDBCConnection();
        // "connection" entries go into the URL and "driver" entries into Properties. Entries with
        // blank values ("" and " ") are dropped from both.
        Map info = pg("rules").fluentPut("conn_string", JSONObject.of("connection", JSONObject.of("ssl", "false", "applicationName", "a b", "x", ""),
                "driver", JSONObject.of("loginTimeout", "5", "y", " ")).toString());
        Pair<String, Properties> built = connection.getConnProperties("jdbc:postgresql://h:1/d?currentSchema=s", info);
        // The URL already has "?", so the entries are joined with "&", and "a b" is URL-encoded as
        // "a+b".
        assertEquals("jdbc:postgresql://h:1/d?currentSchema=s&ssl=false&applicationName=a+b", built.getLeft());
        assertEquals("5", built.getRight().getProperty("loginTimeout"));
        // Only loginTimeout remains, because " " was dropped as blank.
        assertEquals(1, built.getRight().size());
        // An empty conn_string leaves the URL unchanged.
        assertEquals("jdbc:postgresql://h:1/d", connection.getConnProperties("jdbc:postgresql://h:1/d", pg("rules").fluentPut("conn_string", "")).getLeft());
        // Without SSH settings the ip and port are returned as given, with the port turned into
        // the string "15432".
        assertEquals(Pair.of("db-host", "15432"), DataHandler.getFinalIpAndPortCheckSSH(JSONObject.of("ip", "db-host", "port", 15432)));
    }

    @Test
    void typeDispatch() {
        // The type string is trimmed and matched without regard to case.
        assertTrue(JDBCConnectionDispacher.getJDBCConnection(" PostgreSQL") instanceof PostgreSQLJDBCConnection);
        assertTrue(JDBCConnectionDispacher.getJDBCConnection("openGauss") instanceof OpenGaussJDBCConnection);
        assertTrue(JDBCConnectionDispacher.getJDBCConnection(JSONObject.of("type", "clickhouse")) instanceof ClickHouseJDBCConnection);
        assertEquals("Unsupported datasource type: mysql",
                assertThrows(IllegalArgumentException.class, () -> JDBCConnectionDispacher.getJDBCConnection("mysql")).getMessage());
        // A null type is refused with the same exception type as an unsupported one.
        assertThrows(IllegalArgumentException.class, () -> JDBCConnectionDispacher.getJDBCConnection((String) null));
        assertThrows(IllegalArgumentException.class, () -> NoSQLConnectionDispacher.getNoSQLConnection("mongodb"));
    }
}
