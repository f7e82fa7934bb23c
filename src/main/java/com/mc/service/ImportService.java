package com.mc.service;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.mc.entity.dto.ImportDataDto;

import org.springframework.web.multipart.MultipartFile;

public interface ImportService {

    /**
     * importData and migrateData take an ip per call alongside their input.
     */
    void importData(MultipartFile file, ImportDataDto importDataDto, String ip) throws Exception;

    void generateTestData(String dsName, String dbName, String schemaName, String tableName, int totalGenerateNumber, JSONArray insertColumns, String ip, JSONObject jsonObject) throws Exception;

    /**
     * Takes only a record id, while generateTestData takes none.
     */
    void cancelRandomData(String recordId);

    void migrateData(JSONObject jsonObject, String ip) throws Exception;
}
