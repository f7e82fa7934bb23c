package com.mc.service;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.mc.entity.dto.ImportDataDto;

import org.springframework.web.multipart.MultipartFile;

public interface ImportService {

    /**
     * importData and migrateData take a uuid per call alongside their input.
     */
    void importData(MultipartFile file, ImportDataDto importData, String uuid) throws Exception;

    void generateTestData(String dsName, String dbType, String dbName, String schemaName, int tableSize, JSONArray columnsArray, String tableName, JSONObject jsonObject) throws Exception;

    /**
     * Takes only a uuid, while generateTestData takes none.
     */
    void cancelRandomData(String uuid);

    void migrateData(JSONObject jsonObject, String uuid) throws Exception;
}
