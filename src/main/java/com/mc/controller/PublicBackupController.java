/*
 * Exposes /backup endpoints that list backups, create a backup URL, write a backup for a record id
 * straight to the HTTP response, and restore by running uploaded SQL files, all through
 * BackupService. The JSON endpoints log the input together with the stack trace and return an
 * INTERNAL_ERROR fail body on any exception. createBackup has no JSON body, so its failures reach
 * the client only as status 500. The URL-creation and restore calls also receive the client IP
 * address taken from the request.
 */
package com.mc.controller;

import com.alibaba.fastjson2.JSONObject;
import com.mc.common.DataHandler;
import com.mc.common.ErrorCode;
import com.mc.entity.CreateBackupRequest;
import com.mc.service.BackupService;
import com.mc.utils.ResponseJson;

import java.io.IOException;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@CrossOrigin
@RequestMapping("/backup")
public class PublicBackupController {
    private static final Logger log = LoggerFactory.getLogger(PublicBackupController.class);

    @Resource
    private BackupService backupService;

    @RequestMapping(value = "/list", method = RequestMethod.POST)
    public JSONObject getBackups(@RequestBody(required = false) JSONObject jsonObject) {
        try {
            return ResponseJson.buildSuccessBody(backupService.getBackups(jsonObject));
        } catch (Exception e) {
            // The exception is passed as the last argument with no placeholder of its own, so
            // SLF4J logs its full stack trace after the serialized input.
            log.error("Get Backups error: inParam -{}, errorMessage: ", JSONObject.toJSONString(jsonObject), e);
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    @RequestMapping(value = "/createBackupUrl", method = RequestMethod.POST)
    public JSONObject createBackupUrl(@RequestBody CreateBackupRequest createBackupRequest,
                                      HttpServletRequest request, HttpServletResponse response) {
        try {
            // The servlet response is handed to the service along with the request object and the
            // caller's IP.
            return ResponseJson.buildSuccessBody(backupService.createBackupUrl(createBackupRequest, response, DataHandler.getIPAddr(request)));
        } catch (Exception e) {
            log.error("Create backup files error: inParam -{}, errorMessage: ", JSONObject.toJSONString(createBackupRequest), e);
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    @RequestMapping(value = "/createBackup/{recordId}", method = RequestMethod.GET)
    public void createBackup(@PathVariable("recordId") String recordId, HttpServletResponse response) throws IOException {
        try {
            backupService.createBackup(recordId, response);
        } catch (Exception e) {
            log.error("Create backup files error: inParam -{}, errorMessage: ", recordId, e);
            // The client sees only status 500; the cause and the record id are recorded only in
            // the log.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/executeSQLFiles", method = RequestMethod.POST)
    public JSONObject executeSQLFiles(@RequestParam("file") MultipartFile[] file, @RequestParam("data") String dataJson,
                                      HttpServletRequest request) {
        try {
            backupService.executeSQLFileForAny(file, dataJson, DataHandler.getIPAddr(request));
            return ResponseJson.buildSuccessBody();
        } catch (Exception e) {
            log.error("Restore backup files error: inParam -{}, errorMessage: ", dataJson, e);
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR, e.getMessage());
        }
    }
}
