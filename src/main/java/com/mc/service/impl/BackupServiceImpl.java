/*
 * Produces SQL backups of datasources and restores SQL files into them, tracking each run in an
 * export record through ExportServiceImpl's helpers. A backup takes two calls. createBackupUrl
 * starts a record, checks EXPORT permission and returns a URL ending in the record id.
 * createBackup later reads that record, streams DDL and INSERT statements for each table into the
 * HTTP response, and finishes the record with the row count. A restore checks IMPORT permission
 * per file, runs the file's statements in batches, optionally inside one transaction, and records
 * totals per file.
 */
package com.mc.service.impl;

import com.alibaba.fastjson2.JSONObject;
import com.mc.common.CommonSQLParser;
import com.mc.common.DBHandler;
import com.mc.common.DataHandler;
import com.mc.common.SQLParse;
import com.mc.dao.master.RecordDataExportMapper;
import com.mc.datasource.JDBCConnectionDispacher;
import com.mc.datasource.JDBCConnectionI;
import com.mc.datasource.JDBCExecutor;
import com.mc.entity.CreateBackupRequest;
import com.mc.entity.RecordDataExport;
import com.mc.enums.SystemPermissionRuleEnum;
import com.mc.exception.PermissionException;
import com.mc.service.BackupService;
import com.mc.utils.DateUtils;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class BackupServiceImpl implements BackupService {

    private static final Logger log = LoggerFactory.getLogger(BackupServiceImpl.class);

    @Autowired
    private DBHandler dbHandler;

    @Autowired
    private RecordDataExportMapper recordDataExportMapper;

    @Value("${server.servlet.context-path:}")
    private String contextPath;

    @Override
    public List<Map> getBackups(JSONObject jsonObject) {
        // Returns only the session user's backup records, optionally narrowed to one datasource.
        List<Map> backups = recordDataExportMapper.selectUserRecords(ExportServiceImpl.sessionUser().getUserId(),
                "backup", jsonObject == null ? null : jsonObject.getString(DS_NAME));
        for (Map backup : backups) {
            // Records without stored properties get a null description instead of failing the
            // whole list.
            JSONObject properties = JSONObject.parseObject((String) backup.get("exportProperties"));
            backup.put(DESC, properties == null ? null : properties.getString(DESC));
        }
        return backups;
    }

    /**
     * The third argument is the client IP; nothing is written to the response.
     */
    @Override
    public String createBackupUrl(CreateBackupRequest createBackupRequest, HttpServletResponse response, String ip)
            throws Exception {
        JSONObject json = JSONObject.from(createBackupRequest);
        // A blank or missing file name becomes the datasource name, an underscore and the current
        // time in milliseconds.
        String fileName = StringUtils.defaultIfBlank(json.getString(FILENAME),
                json.getString(DS_NAME) + "_" + DateUtils.nowInMillis());
        // The record is started before the permission check, and the check is run through
        // failRecordOn with that record's id.
        String recordId = ExportServiceImpl.startRecord(recordDataExportMapper, json, fileName, "sql", "",
                json.toJSONString(), "backup", ip);
        ExportServiceImpl.failRecordOn(recordDataExportMapper, recordId, () -> ApprovalServiceImpl.check(
                dbHandler.getDatasourceByDatasourceInfo(json.getString(DS_NAME), null, json.getString(DB_NAME),
                        json.getString(SCHEMA_NAME)), null, SystemPermissionRuleEnum.EXPORT));
        // The trailing id is the record id that createBackup takes; the prefix is the servlet
        // context path, empty by default.
        return contextPath + "/backup/createBackup/" + recordId;
    }

    /**
     * Streams the SQL dump (DDL, then one INSERT per row) of the backup record whose id is given.
     */
    @Override
    public void createBackup(String recordId, HttpServletResponse response) throws Exception {
        RecordDataExport record = recordDataExportMapper.selectByPrimaryKey(recordId);
        JSONObject properties = JSONObject.parseObject(record.getExportProperties());
        RecordDataExport running = new RecordDataExport();
        running.setId(recordId);
        // Status 11 is written before any work, and the finally block then passes the outcome to
        // finishRecord.
        running.setExecuteStatus(11);
        recordDataExportMapper.updateStatusByPrimaryKey(running);
        int startTime = DateUtils.nowInSeconds();
        long totalNum = 0;
        Integer errorCode = null;
        String errorLog = "";
        Map info = dbHandler.getDatasourceByDatasourceInfo(record.getDsName(), null, record.getDbName(),
                record.getSchemaName());
        try {
            // Permission is checked again at download time because this is a separate request from
            // the one that created the URL; the check also stores this datasource in the request.
            ApprovalServiceImpl.check(info, null, SystemPermissionRuleEnum.EXPORT);
            JDBCConnectionI jdbc = JDBCConnectionDispacher.getJDBCConnection(info);
            String dbName = (String) info.get("db_name");
            String schemaName = (String) info.get("schema_name");
            List<String> tables = properties.getList("tables", String.class);
            // An empty or missing table list in the stored properties means every table the driver
            // lists for the datasource.
            if (tables == null || tables.isEmpty()) {
                tables = jdbc.getObjects(info, "table");
            }
            String coding = StringUtils.defaultIfBlank(record.getFileCoding(), "UTF-8");
            // Headers are set before the first write, since they cannot change once the response
            // body is committed.
            response.setContentType("application/sql;charset=" + coding);
            response.setHeader("Content-Disposition",
                    "attachment; filename=" + URLEncoder.encode(record.getFileName() + ".sql", "UTF-8"));
            Writer writer = new OutputStreamWriter(response.getOutputStream(), coding);
            for (String table : tables) {
                // The generated DDL is trimmed and stripped of trailing semicolons, so exactly one
                // ";" ends each statement.
                String ddl = StringUtils.stripEnd(((String) jdbc.getObjectGenerateSql(info, dbName, schemaName,
                        "table", table, "ddl", false).get("ddl")).trim(), ";");
                writer.write(ddl + ";\n");
                // Each table uses its own statement from getStreamStatement, released after that
                // table's rows are written.
                Statement statement = jdbc.getStreamStatement(jdbc.getConnection(info));
                ResultSet rs = JDBCExecutor.executeStreamQueryResultSets(statement,
                        "SELECT * FROM " + jdbc.getFullTable(dbName, schemaName, table));
                ResultSetMetaData md = rs.getMetaData();
                Map<Integer, Integer> types = new HashMap<>();
                Map<Integer, Integer> subTypes = new HashMap<>();
                List<String> columns = new ArrayList<>();
                // Column types and subtypes are resolved once per table from the type names, keyed
                // by 1-based column index, and reused for every row.
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    types.put(i, jdbc.getColumnType(md.getColumnTypeName(i)));
                    subTypes.put(i, jdbc.getColumnSubType(md.getColumnTypeName(i)));
                    columns.add(jdbc.formatObject(md.getColumnLabel(i)));
                }
                while (rs.next()) {
                    List<String> values = new ArrayList<>();
                    for (int i = 1; i <= columns.size(); i++) {
                        Object value = jdbc.getInsertValueByType(rs, i, types, subTypes);
                        // SQL NULL is written as the literal NULL; other values are written as
                        // getInsertValueByType renders them.
                        values.add(value == null ? "NULL" : value.toString());
                    }
                    writer.write(jdbc.insertTableDataSQL(dbName, schemaName, table, String.join(",", columns),
                            String.join(",", values)) + ";\n");
                    // Counts rows across all tables; this total goes into the record.
                    totalNum++;
                }
                JDBCExecutor.release(rs, statement, null, false);
            }
            writer.flush();
        } catch (Exception ex) {
            log.error("createBackup errorMessage: ", ex);
            // Permission refusals are recorded as 401 and any other failure as 400; the exception
            // still reaches the caller.
            errorCode = ex instanceof PermissionException ? 401 : 400;
            errorLog = ex.getMessage();
            throw ex;
        } finally {
            // Runs on success and failure alike, releasing the datasource connection and closing
            // the record with the row count and start time.
            JDBCExecutor.releaseConnection(null, null, info, true);
            ExportServiceImpl.finishRecord(recordDataExportMapper, recordId, errorCode, errorLog, totalNum, startTime,
                    null);
        }
    }

    /**
     * Restores the files into the datasource named in the JSON; one record per file.
     */
    @Override
    public void executeSQLFileForAny(MultipartFile[] files, String dataJson, String ip) throws Exception {
        // One JSON of settings applies to every file, and each file gets its own record; a failing
        // file stops the remaining ones.
        JSONObject json = JSONObject.parseObject(dataJson);
        for (MultipartFile file : files) {
            executeSQLFile(file, json, ip);
        }
    }

    private void executeSQLFile(MultipartFile file, JSONObject json, String ip) throws Exception {
        String dsName = json.getString(DS_NAME);
        String coding = StringUtils.defaultIfBlank(json.getString(FILE_CODING), "UTF-8");
        // At least one statement per batch, so a missing or zero SQL_NUM gives 1.
        int sqlNum = Math.max(json.getIntValue(SQL_NUM), 1);
        boolean isErrorContinue = json.getBooleanValue(IS_ERROR_CONTINUE);
        Map info = dbHandler.getDatasourceByDatasourceInfo(dsName, null, json.getString(DB_NAME),
                json.getString(SCHEMA_NAME));
        String recordId = ExportServiceImpl.startRecord(recordDataExportMapper, json, file.getOriginalFilename(),
                "sql", "", null, "restore", ip);
        int startTime = DateUtils.nowInSeconds();
        int totalNum = 0;
        int successNum = 0;
        Integer errorCode = null;
        StringBuilder errorLog = new StringBuilder();
        // A transaction is used only when requested and when SQLParse.notTranscationDatabase does
        // not exclude the datasource type.
        boolean hasTransaction = json.getBooleanValue(HAS_TRANSACTION)
                && !SQLParse.notTranscationDatabase((String) info.get("type"));
        Connection connection = null;
        try {
            ApprovalServiceImpl.check(info, null, SystemPermissionRuleEnum.IMPORT);
            JDBCConnectionI jdbc = JDBCConnectionDispacher.getJDBCConnection(info);
            connection = jdbc.getConnection(info);
            if (hasTransaction) {
                connection.setAutoCommit(false);
            }
            List<String> sqls = CommonSQLParser.getListSQLStringAfterRemoveComments(new String(file.getBytes(), coding));
            // Example with 5 statements and sqlNum 2: batches cover indexes 0-1, 2-3 and 4, so
            // totalNum grows by 2, 2 and 1.
            for (int i = 0; i < sqls.size(); i += sqlNum) {
                List<String> batch = sqls.subList(i, Math.min(i + sqlNum, sqls.size()));
                totalNum += batch.size();
                try {
                    jdbc.executeBatchSQL(connection, batch);
                    successNum += batch.size();
                } catch (SQLException ex) {
                    // A failed batch stops the file unless errors may continue and no transaction
                    // is open. A skipped batch adds to totalNum but not to successNum, and its
                    // message goes into the error log.
                    if (!isErrorContinue || hasTransaction) {
                        throw ex;
                    }
                    DataHandler.buildErrorMessage(errorLog, ex.getMessage());
                }
            }
            if (hasTransaction) {
                connection.commit();
            }
        } catch (Exception ex) {
            log.error("executeSQLFile errorMessage: ", ex);
            errorCode = ex instanceof PermissionException ? 401 : 400;
            DataHandler.buildErrorMessage(errorLog, ex.getMessage());
            if (hasTransaction && connection != null) {
                // After a rollback nothing from the file remains, so successNum is reset to 0
                // before the record is finished.
                successNum = 0;
                try {
                    connection.rollback();
                } catch (SQLException e2) {
                }
            }
            throw ex;
        } finally {
            // Runs on success and failure alike, releasing the connection and finishing the record
            // with total, success count and collected errors.
            JDBCExecutor.releaseConnection(null, null, info, true);
            ExportServiceImpl.finishRecord(recordDataExportMapper, recordId, errorCode, errorLog.toString(), totalNum,
                    startTime, successNum);
        }
    }
}
