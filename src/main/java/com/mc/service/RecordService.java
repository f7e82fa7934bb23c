package com.mc.service;

/**
 * Records of user SQL runs: inserted before the run, updated with its outcome.
 */
public interface RecordService {

    String insertRecordForSQL(int userId, String sql, int sourceType, String dsName, String dbName, String schemaName,
                              int executeStatus, String ip, String sqlType) throws Exception;

    /** Null arguments leave their column as it is; an unknown id changes nothing. */
    void updateRecordForSQL(String recordId, int executeStatus, Long duration, String tableNames, String errorMsg,
                            Integer errorCode);
}
