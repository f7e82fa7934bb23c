/*
 * Exposes two POST endpoints under /import that pass either an uploaded file with JSON settings or
 * a raw JSON body to ImportService. Both also pass the caller's IP address from DataHandler and
 * wrap the outcome in a ResponseJson body. Neither endpoint returns data on success. Any exception
 * is logged with the raw input and turned into an INTERNAL_ERROR body carrying the exception's own
 * message.
 */
package com.mc.controller;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.mc.common.DataHandler;
import com.mc.common.ErrorCode;
import com.mc.entity.dto.ImportDataDto;
import com.mc.service.ImportService;
import com.mc.utils.ResponseJson;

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
 * 导入Controller
 */
@RestController
@CrossOrigin
@RequestMapping("/import")
public class PublicImportController {

    private static final Logger log = LoggerFactory.getLogger(PublicImportController.class);

    @Autowired
    private ImportService importService;

    /**
     * 导入数据
     */
    @PostMapping("/importData")
    public JSONObject importData(@RequestParam("file") MultipartFile file, @RequestParam("importData") String importData, HttpServletRequest request) {
        try {
            // importData arrives as a JSON string form field beside the multipart file, so it is
            // parsed here; malformed JSON throws and lands in the catch below. The service
            // receives the return value of check() on the parsed DTO, not the DTO as parsed.
            ImportDataDto importDataDto = JSON.parseObject(importData, ImportDataDto.class);
            importService.importData(file, importDataDto.check(), DataHandler.getIPAddr(request));
        } catch (Exception e) {
            log.error("PublicImportController.importData: inParam -{},errorMessage: ", importData, e);
            // The exception message itself goes back to the client through the ErrorCode, not just
            // a generic description.
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR, e.getMessage());
        }
        return ResponseJson.buildSuccessBody();
    }

    /**
     * 迁移数据
     */
    @PostMapping("migrateData")
    public JSONObject migrateData(@RequestBody JSONObject jsonObject, HttpServletRequest request) {
        try {
            // The request body is forwarded unchanged; any checking of its contents happens in the
            // service.
            importService.migrateData(jsonObject, DataHandler.getIPAddr(request));
        } catch (Exception e) {
            log.error("PublicImportController.migrateData: inParam -{},errorMessage: ", jsonObject, e);
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR, e.getMessage());
        }
        return ResponseJson.buildSuccessBody();
    }
}
