/*
 * Declares what a non-JDBC connector must supply, each call taking the datasource settings map:
 * listing databases and objects, describing one object, running a command or query, and sampling a
 * table's rows. Every method may throw any exception.
 */
package com.mc.datasource;

import com.alibaba.fastjson2.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Connector for datasources not reached through JDBC. This program has none.
 */
public interface NoSQLConnection {
    List<String> getDBList(Map datasourceInfo) throws Exception;

    List<String> getObjects(Map datasourceInfo, String dataType) throws Exception;

    Map getObjectAllDetails(Map datasourceInfo, String dataType, String objectName, String subtype, boolean isNeedObjectProperty) throws Exception;

    Object executeCmd(Map datasourceInfo, String cmd) throws Exception;

    Map advancedQuery(Map datasourceInfo, String query) throws Exception;

    JSONObject getSampleData(Map datasourceInfo, String tableName, Integer totalSize) throws Exception;
}
