/*
 * Declares operations on data sources addressed by dsName: full and brief lookups, listing by
 * type, name checks, connection tests, adding, removing and updating, driver versions and jars per
 * database type, and upload of an SSH private key as a multipart file.
 */
package com.mc.service;

import com.alibaba.fastjson2.JSONObject;
import com.mc.entity.JDBCDriverType;

import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

public interface DataSourceService {


    Map<String, Object> getDatasourceInfoByDsName(String dsName);

    List<Map> getDatasourceList(String type);

    /**
     * Returns the JDBCDriverType bean, whose typeList is an empty map when no entries are bound.
     */
    JDBCDriverType driverVersionList(String dbType);

    boolean dsNameCheck(JSONObject jsonObject);

    JSONObject dsConnectionTest(Map map) throws Exception;

    String addDatabaseNew(Map map) throws Exception;

    JSONObject removeDatabase(String dsName);

    /**
     * Returns an int, while addDatabaseNew returns a String and removeDatabase returns a
     * JSONObject.
     */
    int updateDataSourceInfo(Map datasourceMap);

    Map<String, Object> driverVersions(String dbType);

    Map<String, List<String>> driverVersion2Jars(String dbType, String dbMainVersion);

    Map<String, Object> getBriefDatasourceInfoByDsName(String dsName);

    String uploadSSHPrivateKey(MultipartFile multipartFile) throws Exception;
}
