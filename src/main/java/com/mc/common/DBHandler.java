/*
 * Builds the connection-settings map for a data source name, read through the injected
 * DataSourceMapper, offers a variant with credentials masked, and statically tests whether a
 * database type is reached over JDBC. The masked variant calls the full lookup, so both apply the
 * same overrides and defaults.
 */
package com.mc.common;

import com.mc.dao.master.DataSourceMapper;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DBHandler {
    private static final Logger log = LoggerFactory.getLogger(DBHandler.class);

    @Autowired
    private DataSourceMapper dataSourceMapper;

    public Map getDatasourceByDatasourceInfo(String dsName,String serviceName,String dbName,String schemaName){
        Map datasourceInfo = dataSourceMapper.getDatasourceInfoByDsName(dsName);

        // The row passes through SQLParse.getDecodePassword before any override below is applied.
        SQLParse.getDecodePassword(datasourceInfo);
        // A non-empty dbName or schemaName replaces the stored value; an empty one keeps it.
        if(DataHandler.isNotEmpty(dbName)){
            datasourceInfo.put("db_name",dbName);
        }
        if(DataHandler.isNotEmpty(schemaName)){
            datasourceInfo.put("schema_name", schemaName);
        }
        // Missing fields get defaults: an empty conn_string and service_type 1.
        if(DataHandler.isEmpty(datasourceInfo.get("conn_string"))){
            datasourceInfo.put("conn_string","");
        }
        if(DataHandler.isEmpty(datasourceInfo.get("service_type"))){
            datasourceInfo.put("service_type",1);
        }
        return datasourceInfo;
    }

    public Map getBriefDatasourceByDatasourceInfo(String dsName,String serviceName,String dbName,String schemaName){
        Map datasourceInfo = getDatasourceByDatasourceInfo(dsName,serviceName,dbName,schemaName);
        //Usernames and passwords are masked
        datasourceInfo.put("username","******");
        datasourceInfo.put("password","******");
        return datasourceInfo;
    }

    /**
     * Determine whether the type is a database connection supported through jdbc
     */
    public static boolean isJdbcSQLType(String type){
        // True when any of the eleven SQLParse type checks matches.
        if(SQLParse.isMySQL(type) || SQLParse.isOracle(type) || SQLParse.isDM(type) || SQLParse.isPostgreSQL(type)
                || SQLParse.isKingBase(type) || SQLParse.isSQLite(type)|| SQLParse.isSqlServer(type)
                || SQLParse.isHadoopConnection(type) || SQLParse.isOpenGauss(type) || SQLParse.isOceanBase(type)
                || SQLParse.isClickHouse(type)){
            return true;
        }else{
            return false;
        }
    }

}
