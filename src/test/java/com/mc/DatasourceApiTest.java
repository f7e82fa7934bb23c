/*
 * Tests datasource registration, listing, lookup, update, removal, connection checks, driver jar
 * handling and SSH key upload through the /datasource endpoints. pg and ch build the registration
 * bodies that DatabaseApiTest also uses; env turns an unset variable into an empty string. The
 * driver test points the shared ClassLoaderManager bean at a temporary folder holding one
 * versioned jar, and restores ./drivers in a finally block so other tests see the normal folder.
 */
package com.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.mc.dao.master.DataSourceMapper;
import com.mc.utils.ClassLoaderManager;
import com.mc.utils.EncryptUtil;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

class DatasourceApiTest extends BaseTest {

    @Autowired
    private DataSourceMapper dataSourceMapper;
    @Autowired
    private ClassLoaderManager classLoaderManager;

    static String env(String name) {
        // A missing variable yields "", so a run without the PG* variables builds bodies with
        // empty host, port and database rather than failing here.
        return System.getenv().getOrDefault(name, "");
    }

    /** The test PostgreSQL (trust auth: any password). */
    static JSONObject pg(String name) {
        return JSONObject.of("ds_name", name, "type", "postgresql", "ip", env("PGHOST"), "port", env("PGPORT"),
                "username", env("PGUSER"), "password", "pw", "db_name", env("PGDATABASE"), "select_class", "org.postgresql.Driver");
    }

    /** The ClickHouse stand-in; host names one in-memory server, whose first connection sets the password. */
    static JSONObject ch(String name, String host) {
        return JSONObject.of("ds_name", name, "type", "clickhouse", "ip", host, "port", "8123", "username", "default",
                "password", "chpw", "db_name", "db1", "select_class", "com.mc.stubs.clickhouse.ClickHouseDriver");
    }

    @Test
    void addListInfoUpdateRemove() throws Exception {
        Cookie admin = admin();
        assertEquals(200, call(admin, "/datasource/addDatabaseNew", pg("reg_pg")).getIntValue("code"));
        // Registering the same name again is refused with a message containing "already exists".
        assertTrue(call(admin, "/datasource/addDatabaseNew", pg("reg_pg")).getString("msg").contains("already exists"));
        // A successful add returns the new datasource name as data.
        assertEquals("reg_ch", call(admin, "/datasource/addDatabaseNew", ch("reg_ch", "ch-reg")).getString("data"));
        // dsNameCheck answers false for a taken name and true for a free one.
        assertFalse(call(admin, "/datasource/dsNameCheck", JSONObject.of("dsName", "reg_pg")).getBooleanValue("data"));
        assertTrue(call(admin, "/datasource/dsNameCheck", JSONObject.of("dsName", "reg_free")).getBooleanValue("data"));

        JSONArray all = call(admin, "/datasource/getDatasourceList", new JSONObject()).getJSONArray("data");
        // The list must name both sources and contain no password field anywhere.
        assertTrue(all.toString().contains("reg_pg") && all.toString().contains("reg_ch") && !all.toString().contains("password"));
        JSONArray chs = call(admin, "/datasource/getDatasourceList", JSONObject.of("type", "ClickHouse")).getJSONArray("data");
        // The filter value "ClickHouse" must match sources stored as "clickhouse"; the size check
        // keeps allMatch from passing on an empty list.
        assertTrue(chs.stream().allMatch(d -> "clickhouse".equals(((JSONObject) d).getString("type"))) && chs.size() > 0);

        // The full lookup returns the plain password, while the brief lookup masks both username
        // and password as six asterisks.
        assertEquals("pw", call(admin, "/datasource/getDatasourceInfoByDsName", JSONObject.of("dsName", "reg_pg")).getJSONObject("data").getString("password"));
        JSONObject brief = call(admin, "/datasource/getBriefDatasourceInfoByDsName", JSONObject.of("dsName", "reg_pg")).getJSONObject("data");
        assertEquals("******", brief.getString("password"));
        assertEquals("******", brief.getString("username"));

        // Sends only db_name and password; data 1 is the number of rows updated, and the stored
        // password must equal xOREncode of the new plain value.
        assertEquals(1, call(admin, "/datasource/updateDataSourceInfo", JSONObject.of("ds_name", "reg_pg", "db_name", "other", "password", "pw2")).getIntValue("data"));
        assertEquals("other", call(admin, "/datasource/getDatasourceInfoByDsName", JSONObject.of("dsName", "reg_pg")).getJSONObject("data").getString("db_name"));
        assertEquals(EncryptUtil.xOREncode("pw2"), dataSourceMapper.getDatasourceInfoByDsName("reg_pg").get("password"));

        // After removal the lookup fails and the name counts as free again.
        assertEquals(1, call(admin, "/datasource/removeDatabase", JSONObject.of("dsName", "reg_pg")).getJSONObject("data").getIntValue("removed"));
        assertNotEquals(200, call(admin, "/datasource/getDatasourceInfoByDsName", JSONObject.of("dsName", "reg_pg")).getIntValue("code"));
        assertTrue(call(admin, "/datasource/dsNameCheck", JSONObject.of("dsName", "reg_pg")).getBooleanValue("data"));
    }

    @Test
    void connectionTest() throws Exception {
        Cookie admin = admin();
        assertTrue(call(admin, "/datasource/dsConnectionTest", pg("t_pg")).getJSONObject("data").getString("version").startsWith("PostgreSQL"));
        // The version comes back from the server itself: "PostgreSQL..." for the real server and
        // "23." for the ClickHouse source.
        assertTrue(call(admin, "/datasource/dsConnectionTest", ch("t_ch", "ch-test")).getJSONObject("data").getString("version").startsWith("23."));
        // Same host ch-test as the call above, which connected with chpw, so the password "wrong"
        // must be refused with the server's message.
        JSONObject bad = call(admin, "/datasource/dsConnectionTest", ch("t_ch", "ch-test").fluentPut("password", "wrong"));
        assertNotEquals(200, bad.getIntValue("code"));
        assertTrue(bad.getString("msg").contains("Wrong user name or password"));
    }

    @Test
    void driversAndSshKey(@TempDir Path dir) throws Exception {
        Cookie admin = admin();
        // Layout is driver folder, then db type, then version, then jar; the jar holds only
        // marker.txt so that its loader can be recognized.
        Files.createDirectories(dir.resolve("postgresql/42.7.0"));
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(dir.resolve("postgresql/42.7.0/pg.jar").toFile()))) {
            jar.putNextEntry(new ZipEntry("marker.txt"));
        }
        classLoaderManager.setDriverFolder(dir.toString());
        try {
            JSONObject versions = call(admin, "/datasource/driverVersions", JSONObject.of("dbType", "postgresql")).getJSONObject("data");
            // The default 42.3.8 is listed although the temporary folder holds only 42.7.0, and
            // the version keys come in the order 42.3.8, 42.7.0.
            assertEquals("42.3.8", versions.getString("defaultType"));
            assertEquals(List.of("42.3.8", "42.7.0"), List.copyOf(versions.getJSONObject("typeList").keySet()));
            assertEquals("42.3.8", call(admin, "/datasource/driverVersionList", JSONObject.of("dbType", "postgresql")).getJSONObject("data").getString("defaultType"));
            // Main version 42.7 maps to the full version 42.7.0 with its one jar name.
            assertEquals(JSONObject.of("42.7.0", List.of("pg.jar")), call(admin, "/datasource/driverVersion2Jars",
                    JSONObject.of("dbType", "postgresql", "dbMainVersion", "42.7")).getJSONObject("data"));
            // A type with no drivers configured, here mysql, gives a non-200 reply.
            assertNotEquals(200, call(admin, "/datasource/driverVersions", JSONObject.of("dbType", "mysql")).getIntValue("code"));

            // The jar's loader delegates to ClassLoaderManager's own loader and is returned again
            // as the same instance on a second call; an unknown version such as 1.0 gives back
            // that parent loader itself.
            ClassLoader loader = ClassLoaderManager.loadDriverJar("postgresql", "42.7.0");
            assertTrue(loader.getResource("marker.txt") != null && loader.getParent() == ClassLoaderManager.class.getClassLoader());
            assertSame(loader, ClassLoaderManager.loadDriverJar("postgresql", "42.7.0"));
            assertSame(ClassLoaderManager.class.getClassLoader(), ClassLoaderManager.loadDriverJar("postgresql", "1.0"));
        } finally {
            classLoaderManager.setDriverFolder("./drivers");
        }

        // The reply's data is the stored file path, and the file must hold exactly the uploaded
        // bytes.
        String path = send(admin, MockMvcRequestBuilders.multipart("/datasource/uploadSSHPrivateKey")
                .file(new MockMultipartFile("file", "id_rsa", "text/plain", "KEY".getBytes()))).getString("data");
        assertEquals("KEY", Files.readString(Path.of(path)));
    }
}
