/*
 * Tests the HTTP file import, migration, CSV and Excel export, and SQL backup and restore
 * endpoints against both PostgreSQL ("pg") and ClickHouse ("ch") datasources. Each test creates
 * its table with direct JDBC through sql and table, drives the endpoints through call or upload,
 * and then checks two things. It reads the task row that the server records for the request, found
 * by file name through task. It also reads the table contents back over JDBC. Export and backup
 * return a "/server/..." path that download fetches before the file's task is checked again.
 */
package com.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONObject;
import com.mc.stubs.clickhouse.ClickHouseDriver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.Cookie;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/** Import, export and backup over HTTP, on the test PostgreSQL ("pg") and the ClickHouse stand-in ("ch"). */
class IoApiTest extends BaseTest {

    /** Registers the datasource of the kind (once) and returns its name. */
    String ds(String kind) throws Exception {
        // For kind "pg" the name is "io_pg", and for "ch" it is "io_ch". db relies on that suffix.
        String name = "io_" + kind;
        // The add endpoint is called on every invocation, and the result of the call is not
        // checked.
        call(admin(), "/datasource/addDatabaseNew", "pg".equals(kind) ? DatasourceApiTest.pg(name) : DatasourceApiTest.ch(name, "ch-io"));
        return name;
    }

    /** The database the connectors qualify tables with: the ClickHouse database, PostgreSQL's is not used. */
    static String db(String ds) {
        // "io_ch" gives "db1" and "io_pg" gives null, so PostgreSQL requests send a null dbName.
        return ds.endsWith("ch") ? "db1" : null;
    }

    static Connection connect(String kind) throws Exception {
        if ("pg".equals(kind)) {
            // The URL is built from the same PG* environment values that DatasourceApiTest uses,
            // so these checks see the database the server writes to.
            return DriverManager.getConnection("jdbc:postgresql://" + DatasourceApiTest.env("PGHOST") + ":"
                    + DatasourceApiTest.env("PGPORT") + "/" + DatasourceApiTest.env("PGDATABASE"), DatasourceApiTest.env("PGUSER"), "pw");
        }
        Properties p = new Properties();
        p.setProperty("user", "default");
        p.setProperty("password", "chpw");
        // Connects through the driver object directly, to database db1 on host ch-io, the host
        // given to the "ch" datasource in ds.
        return new ClickHouseDriver().connect("jdbc:clickhouse://ch-io:8123/db1", p);
    }

    /** Runs the statements; returns the rows of the last one as "a|b" lines when it is a query. */
    static List<String> sql(String kind, String... sqls) throws Exception {
        List<String> rows = new ArrayList<>();
        // One connection and one statement run every statement in order and are closed together at
        // the end.
        try (Connection c = connect(kind); Statement st = c.createStatement()) {
            for (String s : sqls) {
                // execute returns true only for statements that yield a result set, so DROP,
                // CREATE and INSERT add no rows.
                if (st.execute(s)) {
                    ResultSet rs = st.getResultSet();
                    while (rs.next()) {
                        List<String> row = new ArrayList<>();
                        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                            // A SQL NULL comes back as a Java null, which String.join writes as
                            // "null". For example (2, NULL) becomes "2|null".
                            row.add(rs.getString(i));
                        }
                        rows.add(String.join("|", row));
                    }
                }
            }
        }
        return rows;
    }

    static void table(String kind, String name, String values) throws Exception {
        // Dropping first lets a rerun start from exactly the given rows. values is spliced in as
        // raw SQL, e.g. "(1, 'a'), (2, NULL)".
        sql(kind, "DROP TABLE IF EXISTS " + name, "CREATE TABLE " + name + " (id INT, name VARCHAR(20))",
                "INSERT INTO " + name + " VALUES " + values);
    }

    JSONObject upload(Cookie c, String url, String dataParam, Object data, String fileName, byte[] content) throws Exception {
        MockMultipartHttpServletRequestBuilder b = MockMvcRequestBuilders.multipart(url);
        // The multipart part is named "file" and has no content type. The DTO travels as JSON text
        // in the form field named dataParam.
        b.file(new MockMultipartFile("file", fileName, null, content)).param(dataParam, data.toString());
        return send(c, b);
    }

    byte[] download(Cookie c, String path) throws Exception {
        // Returned paths look like "/server/export/data/...", and only the part after "/server" is
        // requested through mvc, e.g. "/export/data/...".
        return mvc.perform(MockMvcRequestBuilders.get(path.replaceFirst("^/server", "")).cookie(c)).andReturn()
                .getResponse().getContentAsByteArray();
    }

    /** The session user's newest task whose file name is given. */
    JSONObject task(Cookie c, String fileName) throws Exception {
        // Returns null when no task has that file name.
        return call(c, "/export/task", new JSONObject()).getJSONArray("data").stream().map(t -> (JSONObject) t)
                .filter(t -> fileName.equals(t.getString("fileName"))).findFirst().orElse(null);
    }

    JSONObject importFile(Cookie c, String ds, String table, String fileName, byte[] content, String mode, String method) throws Exception {
        // The file type follows the extension: ".csv" gives "csv" and anything else gives "excel".
        // The headMap maps the id and name columns onto the same-named table columns.
        JSONObject dto = JSONObject.of("fileType", fileName.endsWith(".csv") ? "csv" : "excel", "dsName", ds, "dbName", db(ds),
                "tableName", table, "sqlNum", 2, "executeMethod", method, "appendMode", mode,
                "headMap", JSONObject.of("id", "id", "name", "name"));
        upload(c, "/import/importData", "importData", dto, fileName, content);
        // The upload's own response is not checked; the outcome is read from the recorded task.
        return task(c, fileName);
    }

    static byte[] excel(Object[]... rows) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (Object[] values : rows) {
                // The first row creates sheet "s" with row 0, and each later row goes at
                // getLastRowNum() + 1. Three arrays therefore fill rows 0, 1 and 2.
                Row row = wb.getSheet("s") == null ? wb.createSheet("s").createRow(0) : wb.getSheet("s").createRow(wb.getSheet("s").getLastRowNum() + 1);
                for (int i = 0; i < values.length; i++) {
                    // Every value is written as a string cell, so 5 becomes "5".
                    row.createCell(i).setCellValue(values[i].toString());
                }
            }
            wb.write(out);
            return out.toByteArray();
        }
    }

    JSONObject restore(Cookie c, String ds, String fileName, String dump, JSONObject options) throws Exception {
        // fluentPut adds dsName to the caller's options object itself before the object is sent as
        // the "data" field.
        return upload(c, "/backup/executeSQLFiles", "data", options.fluentPut("dsName", ds), fileName, dump.getBytes());
    }

    @ParameterizedTest
    @ValueSource(strings = {"pg", "ch"})
    void importCsvExcelAndMigrate(String kind) throws Exception {
        Cookie admin = admin();
        String ds = ds(kind);
        // The table starts with (9, 'old'). The first append keeps it, and the later truncate
        // removes it.
        table(kind, "io_imp", "(9, 'old')");
        JSONObject t = importFile(admin, ds, "io_imp", kind + "1.csv", "id,name\n1,a\n2,b\n".getBytes(), "append", "isTransaction");
        // Status 1 is expected with both CSV rows counted.
        assertEquals(List.of(1, 2, "import"), List.of(t.getIntValue("executeStatus"), t.getIntValue("rowNum"), t.getString("exportType")));
        // The row "x,d" cannot be read as an INT id. With isErrorContinue the other rows still
        // load, rowNum counts all 3 data rows, and truncate first clears 9, 1 and 2.
        t = importFile(admin, ds, "io_imp", kind + "2.csv", "id,name\n3,c\nx,d\n4,e\n".getBytes(), "truncate", "isErrorContinue");
        assertEquals(List.of(1, 3), List.of(t.getIntValue("executeStatus"), t.getIntValue("rowNum")));
        assertTrue(t.getString("errorLog").length() > 0);
        t = importFile(admin, ds, "io_imp", kind + "3.xlsx", excel(new Object[]{"id", "name"}, new Object[]{5, "f"}), "append", "isTransaction");
        // e_int1 is checked as 1 for the single successful row here, and as 2 below where 2 of 3
        // rows succeed.
        assertEquals(List.of(1, 1, 1), List.of(t.getIntValue("executeStatus"), t.getIntValue("rowNum"), t.getIntValue("e_int1")));
        assertEquals(List.of("3|c", "4|e", "5|f"), sql(kind, "SELECT id, name FROM io_imp ORDER BY id"));
        // Appends ids 1 and 2 again and skips "x", leaving ids 1 through 5 before the migration.
        t = importFile(admin, ds, "io_imp", kind + "4.xlsx", excel(new Object[]{"id", "name"}, new Object[]{1, "a"}, new Object[]{"x", "b"}, new Object[]{2, "c"}), "append", "isErrorContinue");
        assertEquals(List.of(1, 3, 2), List.of(t.getIntValue("executeStatus"), t.getIntValue("rowNum"), t.getIntValue("e_int1")));
        assertTrue(t.getString("errorLog").startsWith("Total number is 3, success number is: 2, error number is 1."));

        // Columns sid and sname from the PostgreSQL query are mapped onto id and name of the
        // target. This holds for both kinds, so the ClickHouse run copies across datasources.
        call(admin, "/import/migrateData", JSONObject.of("sourceDsName", ds("pg"), "sourceSchemaName", "public",
                "sqlStatement", "SELECT 6 AS sid, 'g' AS sname UNION ALL SELECT 7, 'h'", "targetDsName", ds, "targetDbName", db(ds), "targetTableName", "io_imp",
                "rows", 10, "sqlNum", 1, "executeMethod", "isErrorContinue", "appendMode", "append", "columnMap", JSONObject.of("sid", "id", "sname", "name")));
        // The migration's task is found under the target table name "io_imp".
        assertEquals(List.of(1, 2), List.of(task(admin, "io_imp").getIntValue("executeStatus"), task(admin, "io_imp").getIntValue("rowNum")));
        assertEquals(List.of("5", "6", "7"), sql(kind, "SELECT id FROM io_imp WHERE id > 4 ORDER BY id"));

        // The request leaves out sqlNum and appendMode and maps only id, and the test expects it
        // to be refused.
        JSONObject bad = JSONObject.of("fileType", "csv", "dsName", ds, "dbName", db(ds), "tableName", "io_imp", "executeMethod", "isTransaction", "headMap", JSONObject.of("id", "id"));
        assertNotEquals(200, upload(admin, "/import/importData", "importData", bad, kind + "5.csv", "id\nx\n".getBytes()).getIntValue("code"));
        assertNotEquals(200, call(admin, "/import/migrateData", JSONObject.of("sourceDsName", ds("pg"), "sqlStatement", "SELECT 8 AS sid", "targetDsName", ds,
                "targetDbName", db(ds), "targetTableName", "io_missing", "rows", 10, "executeMethod", "isTransaction", "appendMode", "truncate", "columnMap", JSONObject.of("sid", "id"))).getIntValue("code"));
        // The failed migration into io_missing still leaves a task, with status 0 and errorCode
        // 400.
        assertEquals(List.of(0, 400), List.of(task(admin, "io_missing").getIntValue("executeStatus"), task(admin, "io_missing").getIntValue("errorCode")));
    }

    @ParameterizedTest
    @ValueSource(strings = {"pg", "ch"})
    void exportCsvAndExcel(String kind) throws Exception {
        Cookie admin = admin();
        // Row 2 holds a NULL name, which the asserts below check in both formats.
        table(kind, "io_exp", "(1, 'a'), (2, NULL)");
        JSONObject save = JSONObject.of("dsName", ds(kind), "sqlString", "SELECT id, name FROM io_exp ORDER BY id",
                "fileName", kind + "e1", "fileFormat", "csv", "fileCoding", "UTF-8");
        String path = call(admin, "/export/save/sql", save).getString("data");
        assertTrue(path.startsWith("/server/export/data/"));
        // Right after saving, before the file is fetched, the task status is expected to be 11.
        assertEquals(11, task(admin, kind + "e1").getIntValue("executeStatus"));
        // The expected CSV has a header line, CRLF line ends and an empty field for NULL.
        assertEquals("id,name\r\n1,a\r\n2,\r\n", new String(download(admin, path)));
        // After the download the same task reads status 1 with both rows counted.
        assertEquals(List.of(1, 2, "export"), List.of(task(admin, kind + "e1").getIntValue("executeStatus"),
                task(admin, kind + "e1").getIntValue("rowNum"), task(admin, kind + "e1").getString("exportType")));

        path = call(admin, "/export/save/sql", save.fluentPut("fileName", kind + "e2").fluentPut("fileFormat", "excel")).getString("data");
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(download(admin, path)))) {
            assertEquals("name", wb.getSheetAt(0).getRow(0).getCell(1).getStringCellValue());
            assertEquals("a", wb.getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
            // A NULL value leaves no cell at all in the Excel sheet, rather than an empty one.
            assertEquals(null, wb.getSheetAt(0).getRow(2).getCell(1));
        }
        assertEquals(1, task(admin, kind + "e2").getIntValue("executeStatus"));
        // An unknown export id answers with HTTP status 500.
        assertEquals(500, mvc.perform(MockMvcRequestBuilders.get("/export/data/none").cookie(admin)).andReturn().getResponse().getStatus());
    }

    @ParameterizedTest
    @ValueSource(strings = {"pg", "ch"})
    void backupListAndRestore(String kind) throws Exception {
        Cookie admin = admin();
        String ds = ds(kind);
        // 'a;b' puts a semicolon inside a string literal, so the restore must not split on it.
        table(kind, "io_bak", "(1, 'a;b'), (2, NULL)");
        String path = call(admin, "/backup/createBackupUrl", JSONObject.of("dsName", ds, "tables", List.of("io_bak"),
                "filename", kind + "b1", "desc", "nightly")).getString("data");
        assertTrue(path.startsWith("/server/backup/createBackup/"));
        String dump = new String(download(admin, path));
        assertTrue(dump.contains("CREATE TABLE") && dump.contains("'a;b'") && dump.contains("NULL)"), dump);
        // Takes the first listed backup for this datasource and expects it to be the one just
        // made, with both rows counted.
        JSONObject listed = call(admin, "/backup/list", JSONObject.of("dsName", ds)).getJSONArray("data").getJSONObject(0);
        assertEquals(List.of(kind + "b1", "nightly", 1, 2), List.of(listed.getString("fileName"), listed.getString("desc"),
                listed.getIntValue("executeStatus"), listed.getIntValue("rowNum")));

        sql(kind, "DELETE FROM io_bak");
        // The dump runs with rows deleted but the table still present. It is expected to count 3
        // statements with 2 successes (e_int1) and a non-empty error log, so one dump statement
        // fails and the run continues.
        assertEquals(200, restore(admin, ds, kind + "r1.sql", dump, JSONObject.of("isErrorContinue", true)).getIntValue("code"));
        JSONObject t = task(admin, kind + "r1.sql");
        assertEquals(List.of("restore", 1, 3, 2), List.of(t.getString("exportType"), t.getIntValue("executeStatus"),
                t.getIntValue("rowNum"), t.getIntValue("e_int1")));
        assertTrue(t.getString("errorLog").length() > 0);
        assertEquals(List.of("1|a;b", "2|null"), sql(kind, "SELECT id, name FROM io_bak ORDER BY id"));
        // Only the PostgreSQL run also restores after the table is dropped, inside a transaction
        // with sqlNum 2, which brings back both the table and its rows.
        if ("pg".equals(kind)) {
            sql(kind, "DROP TABLE io_bak");
            assertEquals(200, restore(admin, ds, "r2.sql", dump, JSONObject.of("hasTransaction", true, "sqlNum", 2)).getIntValue("code"));
            assertEquals(List.of("1|a;b", "2|null"), sql(kind, "SELECT id, name FROM io_bak ORDER BY id"));
        }
    }

    @Test
    void refusedWithoutExportOrImportPermission() throws Exception {
        Cookie admin = admin();
        String ds = ds("pg");
        table("pg", "io_ref", "(1, 'a')");
        // ivy gets permission type 1 on the datasource through group io_g.
        Cookie ivy = user("io_ivy", "normal_user");
        String group = call(admin, "/permissionManage/saveBaseInfo", JSONObject.of("groupName", "io_g")).getJSONObject("data").getString("groupId");
        call(admin, "/permissionManage/savePermissionUsers", JSONObject.of("groupId", group, "userIds", List.of(idOf("io_ivy"))));
        call(admin, "/permissionManage/saveDsName", JSONObject.of("groupId", group, "dsNames", List.of(JSONObject.of("dsName", ds, "permissionType", 1))));

        JSONObject save = JSONObject.of("dsName", ds, "sqlString", "SELECT * FROM io_ref", "fileName", "ref1", "fileFormat", "csv");
        // Export, backup and restore are all expected to be refused at this permission level.
        assertNotEquals(200, call(ivy, "/export/save/sql", save).getIntValue("code"));
        assertNotEquals(200, call(ivy, "/backup/createBackupUrl", JSONObject.of("dsName", ds, "filename", "ref2")).getIntValue("code"));
        assertNotEquals(200, restore(ivy, ds, "ref3.sql", "DELETE FROM io_ref", new JSONObject()).getIntValue("code"));
        // Neither this import nor the later migration has its response checked; only their tasks
        // are checked, in the loop below.
        importFile(ivy, ds, "io_ref", "ref4.csv", "id,name\n2,b\n".getBytes(), "append", "isErrorContinue");
        // Type 3 with an empty permissionRuleIds still does not allow the migration that follows.
        call(admin, "/permissionManage/saveDsName", JSONObject.of("groupId", group, "dsNames", List.of(JSONObject.of("dsName", ds, "permissionType", 3, "permissionRuleIds", ""))));
        call(ivy, "/import/migrateData", JSONObject.of("sourceDsName", ds, "sqlStatement", "SELECT 2 AS id", "targetDsName", ds, "targetTableName", "io_ref",
                "rows", 10, "executeMethod", "isErrorContinue", "appendMode", "truncate", "columnMap", JSONObject.of("id", "id")));
        for (String name : List.of("ref1", "ref2", "ref3.sql", "ref4.csv", "io_ref")) {
            // Every refused request leaves a task for ivy with status 0 and errorCode 401.
            assertEquals(List.of(0, 401), List.of(task(ivy, name).getIntValue("executeStatus"), task(ivy, name).getIntValue("errorCode")), name);
        }
        // Neither the import nor the migration changed the table.
        assertEquals(List.of("1|a"), sql("pg", "SELECT * FROM io_ref"));

        call(admin, "/permissionManage/saveDsName", JSONObject.of("groupId", group, "dsNames", List.of(JSONObject.of("dsName", ds, "permissionType", 2))));
        // Switching the group to type 2 is enough for the export to succeed.
        assertEquals(200, call(ivy, "/export/save/sql", save.fluentPut("fileName", "ref5")).getIntValue("code"));
    }

    @Test
    void csvOptionsAndEncoding() throws Exception {
        Cookie admin = admin();
        table("pg", "io_opt", "(1, '中文'), (2, NULL)");
        String path = call(admin, "/export/save/sql", JSONObject.of("dsName", ds("pg"), "sqlString", "SELECT * FROM io_opt ORDER BY id",
                "fileName", "opt", "fileFormat", "csv", "fileCoding", "GBK", "exportProperties", JSONObject.of("separator", ";", "nullFlag", "\\N"))).getString("data");
        assertEquals("id;name\r\n1;中文\r\n2;\\N\r\n", new String(download(admin, path), Charset.forName("GBK")));
        // The config separator "\t" makes the tab-separated file parse into columns id and name.
        upload(admin, "/import/importData", "importData", JSONObject.of("fileType", "csv", "dsName", ds("pg"), "tableName", "io_opt",
                "headMap", JSONObject.of("id", "id", "name", "name"), "config", JSONObject.of("separator", "\t")), "opt.csv", "id\tname\n3\tc\n".getBytes());
        assertEquals(List.of("3|c"), sql("pg", "SELECT * FROM io_opt WHERE id = 3"));
    }

    @Test
    void restoreSplitsStatementsAndEndsRecords() throws Exception {
        Cookie admin = admin();
        String ds = ds("pg");
        table("pg", "io_split", "(0, 'x')");
        // Semicolons inside the line comment, the block comment and 'a;b' must not end a
        // statement. The doubled quote in 'it''s' must stay in the value. The empty statement left
        // by ";;" and the trailing blank lines must be skipped.
        String script = "-- leading comment; not a statement\nINSERT INTO io_split VALUES (1, 'a;b');\n/* block; comment */\n"
                + "INSERT INTO io_split VALUES (2, 'it''s');;\n\n";
        assertEquals(200, restore(admin, ds, "s1.sql", script, new JSONObject()).getIntValue("code"));
        // rowNum is expected to be 2, one for each INSERT, so comments and empty statements are
        // not counted.
        assertEquals(List.of(1, 2), List.of(task(admin, "s1.sql").getIntValue("executeStatus"), task(admin, "s1.sql").getIntValue("rowNum")));
        assertEquals(List.of("0|x", "1|a;b", "2|it's"), sql("pg", "SELECT * FROM io_split ORDER BY id"));

        String failing = "INSERT INTO io_split VALUES (3, 'c'); INSERT INTO missing_table VALUES (1); INSERT INTO io_split VALUES (4, 'd')";
        // With hasTransaction the failure in the middle statement rolls back the first insert as
        // well. The task records status 0 and errorCode 400.
        assertNotEquals(200, restore(admin, ds, "s2.sql", failing, JSONObject.of("hasTransaction", true)).getIntValue("code"));
        assertEquals(List.of(0, 400), List.of(task(admin, "s2.sql").getIntValue("executeStatus"), task(admin, "s2.sql").getIntValue("errorCode")));
        // Without options the same script fails, yet row 3 from the statement before the failure
        // stays, and row 4 after it is never inserted.
        assertNotEquals(200, restore(admin, ds, "s3.sql", failing, new JSONObject()).getIntValue("code"));
        assertEquals(List.of("0", "1", "2", "3"), sql("pg", "SELECT id FROM io_split ORDER BY id"));
        // The value is c: followed by two backslashes, and the last statement has no closing
        // semicolon. Both rows must still be inserted with the backslashes kept, as the next
        // assert checks.
        assertEquals(200, restore(admin, ds, "s4.sql", "INSERT INTO io_split VALUES (5, 'c:\\\\');\nINSERT INTO io_split VALUES (6, 'e')", new JSONObject()).getIntValue("code"));
        assertEquals(List.of("5|c:\\\\", "6|e"), sql("pg", "SELECT * FROM io_split WHERE id > 4 ORDER BY id"));
    }
}
