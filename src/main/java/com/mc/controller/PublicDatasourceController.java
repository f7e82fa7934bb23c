/*
 * REST endpoints under /datasource that read a JSON body, pass one field or the whole body to
 * DataSourceService, and wrap the outcome with ResponseJson as a success or failure body. The name
 * lookups turn a null result into a parameter error. The add, update and remove endpoints write an
 * audit entry through AuditLogService after every attempt, with the exception message as the
 * failure reason when the call failed. The key upload takes a multipart file instead of JSON.
 */
package com.mc.controller;

import com.alibaba.fastjson2.JSONObject;
import com.mc.common.ErrorCode;
import com.mc.service.AuditLogService;
import com.mc.service.DataSourceService;
import com.mc.utils.ResponseJson;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Datasource registration: one endpoint per DataSourceService method.
 */
@RestController
@CrossOrigin
@RequestMapping("/datasource")
public class PublicDatasourceController {

    private static final Logger log = LoggerFactory.getLogger(PublicDatasourceController.class);

    /**
     * Detail text used when a lookup by name returns null.
     */
    private static final String NOT_EXIST = "The datasource does not exist";

    @Autowired
    private DataSourceService dataSourceService;

    @Autowired
    private AuditLogService auditLogService;

    @PostMapping("/getDatasourceInfoByDsName")
    public JSONObject getDatasourceInfoByDsName(@RequestBody JSONObject reqObj) {
        Map<String, Object> result = dataSourceService.getDatasourceInfoByDsName(reqObj.getString("dsName"));
        // A null map means no datasource of that name. It is reported as PARA_ERROR with NOT_EXIST
        // rather than as an empty success.
        return result == null ? ResponseJson.buildFailBody(ErrorCode.PARA_ERROR.formatMessage(NOT_EXIST)) : ResponseJson.buildSuccessBody(result);
    }

    @PostMapping("/getBriefDatasourceInfoByDsName")
    public JSONObject getBriefDatasourceInfoByDsName(@RequestBody JSONObject reqObj) {
        Map<String, Object> result = dataSourceService.getBriefDatasourceInfoByDsName(reqObj.getString("dsName"));
        return result == null ? ResponseJson.buildFailBody(ErrorCode.PARA_ERROR.formatMessage(NOT_EXIST)) : ResponseJson.buildSuccessBody(result);
    }

    @PostMapping("/getDatasourceList")
    public JSONObject getDatasourceList(@RequestBody JSONObject reqObj) {
        // The type field is passed through as it is, null included.
        return ResponseJson.buildSuccessBody(dataSourceService.getDatasourceList(reqObj.getString("type")));
    }

    @PostMapping("/dsNameCheck")
    public JSONObject dsNameCheck(@RequestBody JSONObject reqObj) {
        return ResponseJson.buildSuccessBody(dataSourceService.dsNameCheck(reqObj));
    }

    @PostMapping("/dsConnectionTest")
    public JSONObject dsConnectionTest(@RequestBody JSONObject reqObj) {
        try {
            // Exceptions from the test connection are logged with the ds_name field and reported
            // as EXTERNAL_ERROR carrying the exception message.
            return ResponseJson.buildSuccessBody(dataSourceService.dsConnectionTest(reqObj));
        } catch (Exception e) {
            log.error("PublicDatasourceController.dsConnectionTest interface error:inParam-{}, errorMessage: ", reqObj.getString("ds_name"), e);
            return ResponseJson.buildFailBody(ErrorCode.EXTERNAL_ERROR.formatMessage(e.getMessage()));
        }
    }

    @PostMapping("/addDatabaseNew")
    public JSONObject addDatabaseNew(HttpServletRequest request, @RequestBody JSONObject reqObj) {
        // Stays null on success, so the audit entry then has no failure reason. The catch sets it
        // before the finally block runs.
        String failReason = null;
        try {
            return ResponseJson.buildSuccessBody(dataSourceService.addDatabaseNew(reqObj));
        } catch (Exception e) {
            failReason = e.getMessage();
            log.error("PublicDatasourceController.addDatabaseNew interface error:inParam-{}, errorMessage: ", reqObj.getString("ds_name"), e);
            // Add failures are reported as PARA_ERROR, while update and remove failures use
            // INTERNAL_ERROR.
            return ResponseJson.buildFailBody(ErrorCode.PARA_ERROR.formatMessage(e.getMessage()));
        } finally {
            // The finally block runs after the response is built, so success and failure are both
            // audited. An exception thrown here would replace the response.
            auditLogService.insertAuditLogData(request, "Datasource", "Add datasource: " + reqObj.getString("ds_name"), failReason, null);
        }
    }

    @PostMapping("/updateDataSourceInfo")
    public JSONObject updateDataSourceInfo(HttpServletRequest request, @RequestBody JSONObject reqObj) {
        String failReason = null;
        try {
            return ResponseJson.buildSuccessBody(dataSourceService.updateDataSourceInfo(reqObj));
        } catch (Exception e) {
            failReason = e.getMessage();
            log.error("PublicDatasourceController.updateDataSourceInfo interface error:inParam-{}, errorMessage: ", reqObj.getString("ds_name"), e);
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR.formatMessage(e.getMessage()));
        } finally {
            auditLogService.insertAuditLogData(request, "Datasource", "Update datasource: " + reqObj.getString("ds_name"), failReason, null);
        }
    }

    @PostMapping("/removeDatabase")
    public JSONObject removeDatabase(HttpServletRequest request, @RequestBody JSONObject reqObj) {
        String failReason = null;
        try {
            // This endpoint reads dsName, not the ds_name field read by add and update, both for
            // the service call and for the audit text.
            return ResponseJson.buildSuccessBody(dataSourceService.removeDatabase(reqObj.getString("dsName")));
        } catch (Exception e) {
            failReason = e.getMessage();
            log.error("PublicDatasourceController.removeDatabase interface error:inParam-{}, errorMessage: ", reqObj.getString("dsName"), e);
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR.formatMessage(e.getMessage()));
        } finally {
            // The audit entry names the datasource from the request body, so it is written even
            // when the name was missing or the removal failed.
            auditLogService.insertAuditLogData(request, "Datasource", "Remove datasource: " + reqObj.getString("dsName"), failReason, null);
        }
    }

    @PostMapping("/driverVersionList")
    public JSONObject driverVersionList(@RequestBody JSONObject reqObj) {
        try {
            return ResponseJson.buildSuccessBody(dataSourceService.driverVersionList(reqObj.getString("dbType")));
        } catch (Exception e) {
            // The three driver endpoints report any exception as PARA_ERROR without logging it.
            return ResponseJson.buildFailBody(ErrorCode.PARA_ERROR.formatMessage(e.getMessage()));
        }
    }

    @PostMapping("/driverVersions")
    public JSONObject driverVersions(@RequestBody JSONObject reqObj) {
        try {
            return ResponseJson.buildSuccessBody(dataSourceService.driverVersions(reqObj.getString("dbType")));
        } catch (Exception e) {
            return ResponseJson.buildFailBody(ErrorCode.PARA_ERROR.formatMessage(e.getMessage()));
        }
    }

    @PostMapping("/driverVersion2Jars")
    public JSONObject driverVersion2Jars(@RequestBody JSONObject reqObj) {
        try {
            return ResponseJson.buildSuccessBody(dataSourceService.driverVersion2Jars(reqObj.getString("dbType"), reqObj.getString("dbMainVersion")));
        } catch (Exception e) {
            return ResponseJson.buildFailBody(ErrorCode.PARA_ERROR.formatMessage(e.getMessage()));
        }
    }

    @PostMapping("/uploadSSHPrivateKey")
    public JSONObject uploadSSHPrivateKey(@RequestParam("file") MultipartFile file) {
        try {
            return ResponseJson.buildSuccessBody(dataSourceService.uploadSSHPrivateKey(file));
        } catch (Exception e) {
            log.error("PublicDatasourceController.uploadSSHPrivateKey interface error, errorMessage: ", e);
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR.formatMessage(e.getMessage()));
        }
    }
}
