/*
 * Exposes POST /codeTemplate endpoints that list, add, update and delete code templates through
 * CodeTemplateService. Each handler catches any exception, logs the input with its stack trace,
 * and returns a fail body tagged PARA_ERROR, so every service failure reaches clients as a
 * parameter error. List and add return the service result; delete and update return an empty
 * success body.
 */
package com.mc.controller;

import com.alibaba.fastjson2.JSONObject;
import com.mc.common.ErrorCode;
import com.mc.dao.query.Query;
import com.mc.entity.dto.CodeTemplateDto;
import com.mc.service.CodeTemplateService;
import com.mc.utils.ResponseJson;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping("/codeTemplate")
public class PublicCodeTemplateController {
    private static final Logger log = LoggerFactory.getLogger(PublicCodeTemplateController.class);

    @Autowired
    private CodeTemplateService codeTemplateService;

    @PostMapping("/list")
    public JSONObject getList(@RequestBody Query<CodeTemplateDto> query) {
        try {
            // The paged query, with a CodeTemplateDto as its filter, goes to the service unchanged
            // and the service's result becomes the response data.
            return ResponseJson.buildSuccessBody(codeTemplateService.getListByQuery(query));
        } catch (Exception e) {
            log.error("CodeTemplate.getList: inParam -{}, errorMessage: ", query, e);
            return ResponseJson.buildFailBody(ErrorCode.PARA_ERROR, e.getMessage());
        }
    }

    @PostMapping("/add")
    public JSONObject insertData(@RequestBody CodeTemplateDto codeTemplateDto) {
        try {
            return ResponseJson.buildSuccessBody(codeTemplateService.insertCodeTemplateData(codeTemplateDto));
        } catch (Exception e) {
            log.error("CodeTemplate.add: inParam -{}, errorMessage: ", codeTemplateDto, e);
            return ResponseJson.buildFailBody(ErrorCode.PARA_ERROR, e.getMessage());
        }
    }

    @PostMapping("/delete")
    public JSONObject delete(@RequestBody JSONObject jsonObject) {
        // Read before the try so the catch can log it; getInteger returns null when id is absent,
        // and that null reaches deleteById.
        Integer id = jsonObject.getInteger("id");
        try {
            codeTemplateService.deleteById(id);
            return ResponseJson.buildSuccessBody();
        } catch (Exception e) {
            log.error("CodeTemplate.delete: inParam -{}, errorMessage: ", id, e);
            return ResponseJson.buildFailBody(ErrorCode.PARA_ERROR, e.getMessage());
        }
    }

    @PostMapping("/update")
    public JSONObject update(@RequestBody CodeTemplateDto codeTemplateDto) {
        try {
            // The DTO is passed through as received; any checks on its fields happen in the
            // service.
            codeTemplateService.update(codeTemplateDto);
            return ResponseJson.buildSuccessBody();
        } catch (Exception e) {
            log.error("CodeTemplate.update: inParam -{}, errorMessage: ", codeTemplateDto, e);
            return ResponseJson.buildFailBody(ErrorCode.PARA_ERROR, e.getMessage());
        }
    }
}
