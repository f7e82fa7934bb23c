/*
 * Handles export requests from the front end in two steps. POST /export/save/sql passes the
 * request body and the caller's IP address to ExportService, which returns an export record
 * together with a download URI. GET /export/data/{recordId} later reloads that record by its key
 * and has ExportService write the file into the servlet response. The two steps share state only
 * through the stored RecordDataExport row, so a save must come before the matching download. POST
 * /export/task returns the caller's export tasks, built by the service from an optional filter
 * body.
 */
package com.mc.controller;

import com.alibaba.fastjson2.JSONObject;
import com.mc.common.DataHandler;
import com.mc.common.ErrorCode;
import com.mc.dao.master.RecordDataExportMapper;
import com.mc.entity.RecordDataExport;
import com.mc.exception.PermissionException;
import com.mc.service.ApprovalService;
import com.mc.service.ExportService;
import com.mc.utils.ResponseJson;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 *
 * 用来处理前台的一些数据导出任务，如保存sql，下载sql文件
 */

@RestController
@CrossOrigin
@RequestMapping("/export")
public class PublicExportController {
    private static final Logger log = LoggerFactory.getLogger(PublicExportController.class);
    @Autowired
    private ExportService exportService;

    @Autowired
    private RecordDataExportMapper recordDataExportMapper;

    @Autowired
    private ApprovalService approvalService;

    /**
     * Streams one saved export. The stored SQL, file name, format, encoding, datasource, database
     * and schema are read from the record, and its exportProperties text is parsed into a
     * JSONObject. All of these, plus recordId, go to ExportService, which writes straight into
     * httpServletResponse, so this method returns nothing. If the lookup yields null, the first
     * getter throws, and the catch turns that into a 500 like any other failure.
     */
    @GetMapping("/data/{recordId}")
    public void exportData(@PathVariable(value = "recordId") String recordId,
                                  HttpServletResponse httpServletResponse,
                                  HttpServletRequest request) throws IOException {
        RecordDataExport record = null;
        try {
            record = recordDataExportMapper.selectByPrimaryKey(recordId);

            String exportSql = record.getSqlString();
            String fileName = record.getFileName();
            String fileFormat =  record.getFileFormat();
            String fileCoding = record.getFileCoding();
            String exportProperties = record.getExportProperties();
            JSONObject jsonExportProperties = JSONObject.parseObject(exportProperties);
            String dsName = record.getDsName();
            String dbName = record.getDbName();
            String schemaName = record.getSchemaName();
            exportService.exportDataLikeCSVOrExcel(httpServletResponse, dsName, dbName, schemaName, exportSql, fileName, fileFormat, fileCoding, jsonExportProperties, recordId);
        } catch (Exception ex) {
            log.error("PublicExportController.exportData interface error: inParam-{}, errorMessage: ", recordId, ex);
            // No JSON body is sent on failure. The client sees only the status code, and the
            // detail goes to the log together with recordId.
            httpServletResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 保存导出数据信息，返回下载地址
     */
    @PostMapping("/save/sql")
    public JSONObject saveExportDataInfo(@RequestBody JSONObject exportDataInfo, HttpServletRequest request) {
        // These four locals are read by the finally block, so they live outside the try. errorCode
        // starts at 400 and is still 400 on success, because only the PermissionException branch
        // changes it. The finally block writes it to the record on every path.
        RecordDataExport recordDataExport = null;
        String uri = null;
        String errorMessage = "";
        Integer errorCode = 400;
        try {
            // The true flag and the client IP from DataHandler.getIPAddr are passed unchanged. The
            // left side of the pair is the record, and the right side is the URI that is returned
            // to the caller.
            Pair<RecordDataExport, String> pair = exportService.saveExportDataInfo(exportDataInfo,true, DataHandler.getIPAddr(request));
            recordDataExport = pair.getLeft();
            uri = pair.getRight();

            return ResponseJson.buildSuccessBody(uri);
        } catch (PermissionException ex) {
            // The 401 is kept only on the stored record. The response body uses the same
            // INTERNAL_ERROR form as any other failure.
            errorCode = 401;
            errorMessage = ex.getMessage();
            log.error("PublicExportController.saveSql interface permission error: inParam-{},errorMessage: ", exportDataInfo, ex);
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR.formatMessage( ex.getMessage()));
        } catch (Exception ex) {
            errorMessage = ex.getMessage();
            log.error("PublicExportController.saveSql interface error: inParam-{},errorMessage: ", exportDataInfo, ex);
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR.formatMessage(ex.getMessage()));
        } finally {
            // This runs after the return value is built. It updates the row only when the service
            // returned a pair. If saveExportDataInfo itself threw, recordDataExport is still null
            // and nothing is written. Otherwise executeStatus is set to 0 on success and on
            // failure alike.
            if (recordDataExport != null) {
                recordDataExport.setErrorCode(errorCode);
                recordDataExport.setErrorLog(errorMessage);
                recordDataExport.setExecuteStatus(0);
                recordDataExportMapper.updateStatusByPrimaryKey(recordDataExport);
            }
        }
    }

    /**
     * The body is optional, so jsonObject may be null and is handed to the service as it is.
     * String.valueOf turns a null body into the text "null" in the log.
     */
    @PostMapping("/task")
    public JSONObject getUserTask(@RequestBody(required = false) JSONObject jsonObject) {
        try {
            List<Map> lstUserTasks = exportService.getUserTask(jsonObject);
            return ResponseJson.buildSuccessBody(lstUserTasks);
        } catch (Exception e) {
            log.error("PublicExportController.getUserTask interface error:inparam-{}, errorMessage: ",String.valueOf(jsonObject), e);
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR.formatMessage(e.getMessage()));
        }
    }
}
