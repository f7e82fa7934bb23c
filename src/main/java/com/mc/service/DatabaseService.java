package com.mc.service;

import com.alibaba.fastjson2.JSONArray;

import java.util.List;
import java.util.Map;

/**
 * Most methods take dsName, dbType, dbName, schemaName and a name as separate strings, so swapped
 * arguments still compile.
 */
public interface DatabaseService {


    List<Map> getDatabaseInfoList(String dsName) throws Exception;

    List<Map> getSchemaInfoList(String dsName, String dbType) throws Exception;

    Map getDBObjectByDBId(String dsName, String dbType, String dbName, String schemaName, String tableName) throws Exception;

    List<Map> getColumnsByTableId(String dsName, String dbType, String dbName, String schemaName, String tableName) throws Exception;

    Map getColumnsByTableIdWithoutDataType(String dsName, String dbType, String dbName, String schemaName, String tableName) throws Exception;

    /**
     * hasObjectName is passed apart from objectName, so the two can disagree.
     */
    Map getObjectAllDetails(String dsName, String dbType, String dbName, String schemaName, String objectType, String objectName, boolean hasObjectName) throws Exception;

    Map<String, Object> dbAllData(String dsName, String dbType, String dbName) throws Exception;

    Map<String, Object> dbAllDataWithoutColumns(String dsName, String dbType, String dbName) throws Exception;

    /**
     * autoCommit arrives as text, not as a boolean.
     */
    int[] executeBatchUpdateSQL(String dsName, String dbType, String dbName, String autoCommit, String originFun, List<String> updateSQLs) throws Exception;

    int executeUpdateSQL(String dsName, String dbType, String dbName, String originFun, String originArgs) throws Exception;

    Map getGenerateSQL(String dsName, String dbType, String dbName, String schemaName, String tableName, String operateName, Boolean isCommonColumn) throws Exception;

    Map getObjectType(String dsName, String dbType, String dbName, String objectName) throws Exception;

    /**
     * Source and target each take four strings in the same order; swapping the groups compiles but
     * reverses the comparison.
     */
    Map getTableStructureCompare(String sourceDsName, String sourceDbType, String sourceDbName, String sourceName,
                                 String targetDsName, String targetDbType, String targetDbName, String targetName) throws Exception;

    /**
     * The third argument on each side is named DbIp here, not DbName as in the table compare.
     */
    Map getDatabaseStructureCompare(String sourceDsName, String sourceDbType, String sourceDbIp, JSONArray sourceObjectTypeArray, String targetDsName, String targetDbType, String targetDbIp, JSONArray targetObjectTypeArray) throws Exception;

    List<String> getDatabaseTablespaceInfo(String dsName) throws Exception;
}
