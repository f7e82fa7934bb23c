package com.mc.service;

import com.alibaba.fastjson2.JSONObject;
import com.mc.entity.CreateBackupRequest;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

/**
 * Each constant's value is the literal key text, so changing a value changes the key itself, not
 * just the name.
 */
public interface BackupService {
    // dsName
    public static final String DS_NAME = "dsName";

    // dbType
    public static final String DB_TYPE = "dbType";

    // 库
    public static final String DB_NAME = "dbName";

    // 模式
    public static final String SCHEMA_NAME = "schemaName";

    // 文件名字组
    public static final String FILENAMES = "filenames";

    // 文件名字
    public static final String FILENAME = "filename";

    // 文件编码
    public static final String FILE_CODING = "fileCoding";

    // 执行SQL语句数
    public static final String SQL_NUM = "sqlNum";

    //  带事务
    public static final String HAS_TRANSACTION = "hasTransaction";

    // 报错继续
    public static final String IS_ERROR_CONTINUE = "isErrorContinue";



        public static final String OPERATE_TYPE = "operateType";

    // 备份描述
        public static final String DESC = "desc";


    /**
     * Rows come back as raw maps, so fields are read by string key with no type checking.
     */
    public List<Map> getBackups(JSONObject jsonObject);

    /**
     * Writes to the response and also returns a String; ip is passed apart from the
     * request object.
     */
    public String createBackupUrl(CreateBackupRequest createBackupRequest, HttpServletResponse response, String ip) throws Exception;

    public void createBackup(String recordId, HttpServletResponse response) throws Exception;

    /**
     * Several files arrive in one call; dataJson is a plain string.
     */
    void executeSQLFileForAny(MultipartFile[] files, String dataJson, String ip) throws Exception;
}
