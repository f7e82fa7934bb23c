/*
 * Streams the rows of an export query to the HTTP response as a CSV or .xlsx download and tracks
 * each export in a record row. saveExportDataInfo inserts the record, checks the export permission
 * and returns a download path that carries the record id. exportDataLikeCSVOrExcel later runs the
 * query for that id, writes a progress count every 100000 rows and ends the record through
 * finishRecord. The static helpers are shared steps for record rows: startRecord creates one,
 * failRecordOn and finishRecord close one, and sessionUser supplies the user or throws.
 */
package com.mc.service.impl;

import com.alibaba.fastjson2.JSONObject;
import com.mc.common.DBHandler;
import com.mc.common.ErrorCode;
import com.mc.dao.master.RecordDataExportMapper;
import com.mc.datasource.JDBCConnectionDispacher;
import com.mc.datasource.JDBCConnectionI;
import com.mc.datasource.JDBCExecutor;
import com.mc.entity.RecordDataExport;
import com.mc.entity.SessionContainer;
import com.mc.entity.SessionUser;
import com.mc.enums.SystemPermissionRuleEnum;
import com.mc.exception.PermissionException;
import com.mc.service.ExportService;
import com.mc.utils.DateUtils;

import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ExportServiceImpl implements ExportService {

    private static final Logger log = LoggerFactory.getLogger(ExportServiceImpl.class);

    @Autowired
    private DBHandler dbHandler;

    @Autowired
    private RecordDataExportMapper recordDataExportMapper;

    /**
     * Empty when the property is unset, so the returned download path then starts at
     * /export/data/.
     */
    @Value("${server.servlet.context-path:}")
    private String contextPath;

    /**
     * Parameters by position as the controller passes them: exportSql, fileName, fileFormat, fileCoding, recordId.
     */
    @Override
    public void exportDataLikeCSVOrExcel(HttpServletResponse response, String dsName, String dbName, String schemaName,
            String exportSql, String fileName, String fileFormat, String fileCoding, JSONObject properties,
            String recordId) throws Exception {
        // A null properties object is read as empty, so the separator and nullFlag lookups below
        // get null and fall back to a comma and an empty null string.
        JSONObject props = properties == null ? new JSONObject() : properties;
        RecordDataExport record = new RecordDataExport();
        record.setId(recordId);
        // The record gets status 11 before any work; finishRecord later replaces it with 1 or 0.
        record.setExecuteStatus(11);
        recordDataExportMapper.updateStatusByPrimaryKey(record);
        // Seconds, not milliseconds: finishRecord stores now minus this, so an export begun at
        // second 1000 and ended at 1042 records 42.
        int startTime = DateUtils.nowInSeconds();
        long totalNum = 0;
        Integer errorCode = null;
        String errorLog = "";
        Map dataSourceInfo = dbHandler.getDatasourceByDatasourceInfo(dsName, null, dbName, schemaName);
        try {
            ApprovalServiceImpl.check(dataSourceInfo, null, SystemPermissionRuleEnum.EXPORT);
            JDBCConnectionI jdbc = JDBCConnectionDispacher.getJDBCConnection(dataSourceInfo);
            Statement statement = jdbc.getStreamStatement(jdbc.getConnection(dataSourceInfo));
            ResultSet rs = JDBCExecutor.executeStreamQueryResultSets(statement, exportSql);
            // A null result set becomes an exception, so the catch marks the record with error
            // code 400.
            if (rs == null) {
                throw new Exception("The export SQL returns no rows: " + exportSql);
            }
            ResultSetMetaData md = rs.getMetaData();
            int columnCount = md.getColumnCount();
            Map<Integer, Integer> types = new HashMap<>();
            Map<Integer, Integer> subTypes = new HashMap<>();
            String[] heads = new String[columnCount];
            // The type maps are keyed by the 1-based JDBC column index, the form getValueByType
            // reads; heads is 0-based for the header row.
            for (int i = 1; i <= columnCount; i++) {
                types.put(i, jdbc.getColumnType(md.getColumnTypeName(i)));
                subTypes.put(i, jdbc.getColumnSubType(md.getColumnTypeName(i)));
                heads[i - 1] = md.getColumnLabel(i);
            }
            boolean isExcel = "excel".equalsIgnoreCase(fileFormat);
            // The chosen encoding feeds both the CSV content type and the writer, so the declared
            // charset matches the bytes written.
            String coding = StringUtils.defaultIfBlank(fileCoding, "UTF-8");
            response.setContentType(isExcel ? "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                    : "text/csv;charset=" + coding);
            // The file name is URL-encoded in UTF-8 whatever the file coding, so a name such as my
            // data becomes my+data.csv; a blank name becomes export.
            response.setHeader("Content-Disposition", "attachment; filename=" + URLEncoder.encode(
                    StringUtils.defaultIfBlank(fileName, "export") + (isExcel ? ".xlsx" : ".csv"), "UTF-8"));
            SXSSFWorkbook workbook = null;
            Sheet sheet = null;
            CSVPrinter printer = null;
            if (isExcel) {
                // SXSSFWorkbook keeps only a window of recent rows in memory and spills older ones
                // to temporary files, which dispose removes after the write.
                workbook = new SXSSFWorkbook();
                sheet = workbook.createSheet();
                Row row = sheet.createRow(0);
                for (int i = 0; i < columnCount; i++) {
                    row.createCell(i).setCellValue(heads[i]);
                }
            } else {
                String separator = props.getString("separator");
                // withHeader makes the printer write the header line as it is built, before any
                // data row; only the first character of separator is used.
                printer = new CSVPrinter(new OutputStreamWriter(response.getOutputStream(), coding),
                        CSVFormat.DEFAULT.withDelimiter(StringUtils.isEmpty(separator) ? ',' : separator.charAt(0))
                                .withNullString(StringUtils.defaultString(props.getString("nullFlag")))
                                .withHeader(heads));
            }
            while (rs.next()) {
                totalNum++;
                List<Object> values = new ArrayList<>(columnCount);
                for (int i = 1; i <= columnCount; i++) {
                    values.add(jdbc.getValueByType(rs, i, types, subTypes, 1));
                }
                if (isExcel) {
                    // Row 0 holds the header, so the nth data row goes to sheet row n; a null
                    // value leaves its cell absent.
                    Row row = sheet.createRow((int) totalNum);
                    for (int i = 0; i < columnCount; i++) {
                        if (values.get(i) != null) {
                            row.createCell(i).setCellValue(values.get(i).toString());
                        }
                    }
                } else {
                    printer.printRecord(values);
                }
                // Only the id and the row count are set here, giving a progress count after each
                // 100000 rows.
                if (totalNum % 100000 == 0) {
                    RecordDataExport progress = new RecordDataExport();
                    progress.setId(recordId);
                    progress.setRowNum(totalNum);
                    recordDataExportMapper.updateStatusByPrimaryKey(progress);
                }
            }
            // The Excel file reaches the response only after the last row, while CSV rows are
            // streamed as they are printed and flush pushes out the buffered tail.
            if (isExcel) {
                workbook.write(response.getOutputStream());
                workbook.dispose();
                workbook.close();
            } else {
                printer.flush();
            }
        } catch (Exception ex) {
            log.error("exportDataLikeCSVOrExcel errorMessage: ", ex);
            // A refusal from the permission check becomes 401 and any other failure 400; the
            // exception still propagates, and finally records the code first.
            errorCode = ex instanceof PermissionException ? 401 : 400;
            errorLog = ex.getMessage();
            throw ex;
        } finally {
            JDBCExecutor.releaseConnection(null, null, dataSourceInfo, true);
            // Runs on both paths: with errorCode null the record ends with status 1, otherwise
            // with status 0, the message and the rows written so far.
            finishRecord(recordDataExportMapper, recordId, errorCode, errorLog, totalNum, startTime, null);
        }
    }

    /**
     * Returns a pair with no record and the download path; with context path /mc the path is
     * /mc/export/data/ followed by the record id.
     */
    @Override
    public Pair<RecordDataExport, String> saveExportDataInfo(JSONObject jsonObject, boolean isXMLType, String ip)
            throws Exception {
        JSONObject properties = jsonObject.getJSONObject("exportProperties");
        // The record is inserted before the permission check, so a refused request still leaves a
        // failed record behind.
        String recordId = startRecord(recordDataExportMapper, jsonObject, jsonObject.getString("fileName"),
                jsonObject.getString("fileFormat"), jsonObject.getString("sqlString"),
                properties == null ? null : properties.toJSONString(), "export", ip);
        // The check runs against the datasource resolved from dsName, dbName and schemaName, the
        // same lookup the later export repeats.
        failRecordOn(recordDataExportMapper, recordId, () -> ApprovalServiceImpl.check(
                dbHandler.getDatasourceByDatasourceInfo(jsonObject.getString("dsName"), null,
                        jsonObject.getString("dbName"), jsonObject.getString("schemaName")),
                null, SystemPermissionRuleEnum.EXPORT));
        // the record is not handed back: the controller would mark a returned record as failed
        return Pair.of(null, contextPath + "/export/data/" + recordId);
    }

    @Override
    public List<Map> getUserTask(JSONObject jsonObject) throws Exception {
        // A null request is read as an empty filter, so both filter values pass to the mapper as
        // null.
        JSONObject filter = jsonObject == null ? new JSONObject() : jsonObject;
        return recordDataExportMapper.selectUserRecords(sessionUser().getUserId(), filter.getString("exportType"),
                filter.getString("dsName"));
    }

    /**
     * Throws IllegalStateException carrying the USER_ERROR message when no user is in the session,
     * so callers never get null.
     */
    static SessionUser sessionUser() {
        SessionUser sessionUser = SessionContainer.getSessionUser();
        if (sessionUser == null) {
            throw new IllegalStateException(ErrorCode.USER_ERROR.formatMessage("User information is not existed"));
        }
        return sessionUser;
    }

    /**
     * Inserts a running record for the session user from the request keys and returns its id.
     */
    static String startRecord(RecordDataExportMapper mapper, JSONObject json, String fileName, String fileFormat,
            String sql, String properties, String exportType, String ip) throws Exception {
        // The random UUID becomes both the record key and the id embedded in the download path.
        String recordId = UUID.randomUUID().toString();
        // fileCoding and the datasource names come from the request JSON, while the name, format
        // and SQL are passed in separately.
        RecordDataExport record = ImportServiceImpl.initRecordData(sessionUser().getUserId(), recordId,
                json.getString("dsName"), json.getString("dbName"), json.getString("schemaName"), fileName,
                fileFormat, json.getString("fileCoding"), sql, exportType, ip);
        record.setExportProperties(properties);
        mapper.insertRecord(record);
        return recordId;
    }

    /**
     * A body that may throw checked exceptions, which Runnable cannot.
     */
    interface Step {
        void run() throws Exception;
    }

    /**
     * Runs the step; a failure ends the record as failed (401 for a refusal, else 400) and is thrown on.
     */
    static void failRecordOn(RecordDataExportMapper mapper, String recordId, Step step) throws Exception {
        try {
            step.run();
        } catch (Exception ex) {
            // startTime is taken at the failure, so the stored execution time is about zero, and
            // the row count is 0.
            finishRecord(mapper, recordId, ex instanceof PermissionException ? 401 : 400, ex.getMessage(), 0,
                    DateUtils.nowInSeconds(), null);
            throw ex;
        }
    }

    /**
     * Ends a record: status 1 without errorCode, otherwise 0 with it.
     */
    static void finishRecord(RecordDataExportMapper mapper, String recordId, Integer errorCode, String errorLog,
            long rowNum, int startTime, Integer successNum) {
        RecordDataExport record = new RecordDataExport();
        record.setId(recordId);
        // A null errorCode means success; a null errorLog is stored as an empty string, and
        // successNum goes into E_int1 (null from the export path).
        record.setExecuteStatus(errorCode == null ? 1 : 0);
        record.setErrorCode(errorCode);
        record.setErrorLog(StringUtils.defaultString(errorLog));
        record.setRowNum(rowNum);
        record.setE_int1(successNum);
        record.setSqlExecuteTime(DateUtils.nowInSeconds() - startTime);
        mapper.updateStatusByPrimaryKey(record);
    }
}
