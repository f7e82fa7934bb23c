/*
 * Declares metadata and SQL operations addressed by data source, database and schema names. They
 * list databases, schemas and tablespaces and read objects, columns and full object details. They
 * run update SQL once or over a list of tables, generate SQL, and resolve an object's type. They
 * also compare structures between a source and a target, either one table at a time or over
 * JSONArray lists of table names.
 */
package com.mc.service;

import com.alibaba.fastjson2.JSONArray;

import java.util.List;
import java.util.Map;

/**
 * Most methods take dsName, dbName, schemaName and a name as separate strings, so swapped
 * arguments still compile.
 */
public interface DatabaseService {


    List<Map> getDatabaseInfoList(String dsName) throws Exception;

    List<Map> getSchemaInfoList(String dsName, String dbName) throws Exception;

    Map getDBObjectByDBId(String dsName, String dbName, String schemaName, String dataType, String sortMethod) throws Exception;

    List<Map> getColumnsByTableId(String dsName, String dbName, String schemaName, String tableName, String dataType) throws Exception;

    /**
     * Returns one Map, unlike the List from getColumnsByTableId, though it still takes a dataType
     * argument.
     */
    Map getColumnsByTableIdWithoutDataType(String dsName, String dbName, String schemaName, String tableName, String dataType) throws Exception;

    Map getObjectAllDetails(String dsName, String dbName, String schemaName, String dataType, String objectName, String subtype, boolean isNeedObjectProperty) throws Exception;

    Map<String, Object> dbAllData(String dsName, String dbName, String schemaName) throws Exception;

    Map<String, Object> dbAllDataWithoutColumns(String dsName, String dbName, String schemaName) throws Exception;

    /**
     * Takes one update statement plus a table list and returns an int array, while
     * executeUpdateSQL returns a single int.
     */
    int[] executeBatchUpdateSQL(String dsName, String dbName, String schemaName, String dataType, String updateSql, List<String> tables) throws Exception;

    int executeUpdateSQL(String dsName, String dbName, String schemaName, String dataType, String updateSql) throws Exception;

    Map getGenerateSQL(String dsName, String dbName, String schemaName, String dataType, String objectName, String option, Boolean withComment) throws Exception;

    Map getObjectType(String dsName, String dbName, String schemaName, String objectName) throws Exception;

    /**
     * All eight parameters are Strings, so the four source names must come before the four target
     * names in exactly this order.
     */
    Map getTableStructureCompare(String sourceDsName, String sourceDbName, String sourceSchemaName, String sourceTableName,
                                 String targetDsName, String targetDbName, String targetSchemaName, String targetTableName) throws Exception;

    Map getDatabaseStructureCompare(String sourceDsName, String sourceDbName, String sourceSchemaName, JSONArray sourceTableNames, String targetDsName, String targetDbName, String targetSchemaName, JSONArray targetTableNames) throws Exception;

    List<String> getDatabaseTablespaceInfo(String dsName) throws Exception;
}
