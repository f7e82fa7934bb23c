/*
 * Serves database browsing, object metadata, DDL export, SQL execution and table-structure
 * comparison for named datasources. Each public method first asks DBHandler for a datasource map,
 * whose "type" entry selects either a JDBC driver from JDBCConnectionDispacher or a NoSQL driver
 * from NoSQLConnectionDispacher. The method then hands the metadata or SQL work to that driver and
 * reshapes the answer into plain lists and maps. JDBC work sits in try/finally blocks, so the
 * datasource map or the opened Connection goes back to JDBCExecutor even when the driver throws.
 * getDatabaseStructureCompare calls getTableStructureCompare once per table, and that method folds
 * property, column, constraint and index maps through compareSource and compareTarget.
 */
package com.mc.service.impl;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.mc.common.DBHandler;
import com.mc.common.DataHandler;
import com.mc.datasource.JDBCConnectionDispacher;
import com.mc.datasource.JDBCConnectionI;
import com.mc.datasource.JDBCExecutor;
import com.mc.datasource.NoSQLConnection;
import com.mc.datasource.NoSQLConnectionDispacher;
import com.mc.service.ApprovalService;
import com.mc.service.DatabaseService;
import com.mc.service.ExecuteSqlService;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Spring service bean that holds no per-call state in fields. Every call builds its own datasource
 * map and result structures.
 */
@Service
public class DataBaseServiceimpl implements DatabaseService {
    private static final Logger log = LoggerFactory.getLogger(DataBaseServiceimpl.class);

    /**
     * Turns a datasource name, plus an optional database and schema, into the settings map. Every
     * method reads that map's "type" entry to choose a JDBC or NoSQL driver.
     */
    @Autowired
    private DBHandler dbHandler;
    /**
     * Supplies the visit-ordered table names that getDBObjectByDBId uses to move recently visited
     * tables to the front.
     */
    @Autowired
    private ExecuteSqlService executeSqlService;
    @Autowired
    private ApprovalService approvalService;

    /**
     * Lists the databases of one datasource in ascending order. Each name is wrapped in a map with
     * dbName, dsName and dbType, so callers can drill down without keeping the datasource
     * themselves. A missing datasource map becomes a RuntimeException before its type is read.
     */
    @Override
    public List<Map>getDatabaseInfoList(String dsName) throws Exception {
        // Database and schema are passed as null because only the server-level listing is needed
        // here.
        Map datasourceInfo = dbHandler.getDatasourceByDatasourceInfo(dsName, null, null,null);
        if(datasourceInfo == null){
            throw new RuntimeException("Get object list failed.");
        }
        String datasourceType = datasourceInfo.get("type").toString();
        List<String> dbList;
        // JDBC types go through a release step below. Any other type is treated as NoSQL and gets
        // no release call in this method.
        if (DBHandler.isJdbcSQLType(datasourceType)) {
            JDBCConnectionI jdbc = JDBCConnectionDispacher.getJDBCConnection(datasourceType);
            try {
                dbList = jdbc.getDBList(datasourceInfo);
            } catch (Exception ex) {
                throw ex;
            }
            finally {
                // Runs after both success and failure, so the datasource map is always handed back
                // before the list is sorted and wrapped.
                JDBCExecutor.releaseConnection(null, null, datasourceInfo, true);
            }
        } else {
            NoSQLConnection noSQLConnection = NoSQLConnectionDispacher.getNoSQLConnection(datasourceType);
            dbList = noSQLConnection.getDBList(datasourceInfo);
        }
        // Sorts in place, so the maps below come out in ascending name order; for example, [sales,
        // hr] yields the hr entry first.
        DataHandler.sortListByASC(dbList);
        /*获取包含其余参数的数据库信息*/
        List<Map>resultList=new ArrayList<>();
        for (String dbName:dbList){
            Map map=new HashMap();
            map.put("dbName",dbName);
            map.put("dsName",dsName);
            map.put("dbType",datasourceType);
            resultList.add(map);
        }
        return resultList;
    }

    /**
     * Works like getDatabaseInfoList one level down. It returns the schemas of the given database,
     * sorted and tagged with schemaName, dbName, dsName and dbType. There is no NoSQL branch:
     * every type goes through the JDBC dispatcher.
     */
    @Override
    public List<Map> getSchemaInfoList(String dsName,String dbName) throws Exception {
        Map datasourceInfo = dbHandler.getDatasourceByDatasourceInfo( dsName,null,dbName,null);
        if(datasourceInfo == null){
            throw new RuntimeException("Get object list failed.");
        }
        String datasourceType = datasourceInfo.get("type").toString();
        JDBCConnectionI jdbc = JDBCConnectionDispacher.getJDBCConnection(datasourceType);
        List<String> schemaList;
        try {
            schemaList = jdbc.getSchemaList(datasourceInfo);
        } catch (Exception ex) {
            throw ex;
        }
        finally {
            JDBCExecutor.releaseConnection(null, null, datasourceInfo, true);
        }
        DataHandler.sortListByASC(schemaList);
        /*获取包含其余参数的数据库信息*/
        List<Map>resultList=new ArrayList<>();
        for (String schemaName:schemaList){
            Map map=new HashMap();
            map.put("schemaName",schemaName);
            map.put("dbName",dbName);
            map.put("dsName",dsName);
            map.put("dbType",datasourceType);
            resultList.add(map);
        }
        return resultList;
    }

    /**
     * Returns the objects of one kind in a schema as two lists. "visitObjects" holds the tables
     * found in the visit history, in that history's order. "otherObjects" holds the rest in
     * ascending order. NoSQL sources only get "otherObjects", in the order their driver returns.
     */
    @Override
    public Map getDBObjectByDBId(String dsName, String dbName, String schemaName, String dataType, String sortMethod) throws Exception {
        Map datasourceInfo = dbHandler.getDatasourceByDatasourceInfo(dsName,null,dbName,schemaName);
        String datasourceType = datasourceInfo.get("type").toString();
        Map resultMap = new HashMap();
        if(DBHandler.isJdbcSQLType(datasourceType)){
            JDBCConnectionI jdbc = JDBCConnectionDispacher.getJDBCConnection(datasourceType);
            try {
                //获取对象，根据不同数据库类型去获取不同对象
                List<String> result = jdbc.getObjects(datasourceInfo, dataType);
                DataHandler.sortListByASC(result);
                // A null sort method defaults to byAI. Only the exact string byWords turns off
                // visit ordering; any other value is passed on to getTableNamesInfoByVisited.
                if(sortMethod==null){
                    sortMethod="byAI";
                }
                List<String>lstTablesResult=new ArrayList<>();

                // Ordering applies only to tables. dataType is compared last, so it is only
                // dereferenced when ordering is on and the object list is non-empty.
                if(!sortMethod.equals("byWords")&&result!=null&&result.size()>0&&dataType.equals("table")){
                    List<String>lstVisitedTables=executeSqlService.getTableNamesInfoByVisited(dsName, dbName, schemaName,datasourceType,sortMethod);
                    if(lstVisitedTables!=null&&lstVisitedTables.size()>0){
                        // Walks the history in its own order and moves each match out of result,
                        // so no name ends up in both lists. Example: result [a, b, c] and history
                        // [c, x, a] give visitObjects [c, a] and otherObjects [b]. x is skipped
                        // because the schema has no such table.
                        for(int i=0;i<lstVisitedTables.size();i++){
                            String visitedTable=lstVisitedTables.get(i);
                            if(result.contains(visitedTable)){
                                lstTablesResult.add(visitedTable);
                                result.remove(visitedTable);
                            }
                        }
                    }
                }
                resultMap.put("otherObjects",result);
                resultMap.put("visitObjects",lstTablesResult);
                return resultMap;
            }catch(Exception ex){
                throw ex;
            }finally {
                // Runs after the result map is built but before the caller receives it, so the
                // datasource is handed back on both the return and the throw paths.
                JDBCExecutor.releaseConnection(null,null,datasourceInfo,true);
            }
        }else{
            // The NoSQL driver is used without try/finally, so this branch hands nothing back to
            // JDBCExecutor.
            NoSQLConnection noSQLConnection = NoSQLConnectionDispacher.getNoSQLConnection(datasourceType);
            List<String> result = noSQLConnection.getObjects(datasourceInfo, dataType);
            resultMap.put("otherObjects",result);
            return resultMap;
        }
    }

    /**
     * Returns the column rows of one table or view, adding two entries to each row:
     * columnTypeNumber and columnSubTypeNumber. The driver derives both from the row's colType
     * text. The rows are changed in place and the same list is returned. Non-JDBC sources get
     * null.
     */
    @Override
    public List<Map> getColumnsByTableId(String dsName, String dbName,String schemaName, String tableName,String dataType) throws Exception {
        Map datasourceInfo = dbHandler.getDatasourceByDatasourceInfo(dsName,null,dbName, schemaName);
        String datasourceType = datasourceInfo.get("type").toString();
        if(DBHandler.isJdbcSQLType(datasourceType)){
            JDBCConnectionI jdbc = JDBCConnectionDispacher.getJDBCConnection(datasourceType);
            try {
                List<Map> lstColumnInformation = jdbc.getTableColumsForInfoQuery(datasourceInfo,tableName,dataType);
                if(lstColumnInformation!=null){
                    for(int i=0;i<lstColumnInformation.size();i++){
                        Map columnMap=lstColumnInformation.get(i);
                        String columnType=(String)columnMap.get("colType");
                        columnMap.put("columnTypeNumber",jdbc.getColumnType(columnType));
                        columnMap.put("columnSubTypeNumber",jdbc.getColumnSubType(columnType));
                    }
                }
                return lstColumnInformation;
            }catch(Exception ex){
                throw ex;
            }finally {
                JDBCExecutor.releaseConnection(null,null,datasourceInfo,true);
            }
        }else{
            return null;
        }
    }

    /**
     * Same column lookup as getColumnsByTableId, but without the numeric type enrichment. The list
     * is wrapped together with the requested type under the keys dataType and columnList. Null is
     * returned when the driver gives no list or the source is not JDBC.
     */
    @Override
    public Map getColumnsByTableIdWithoutDataType(String dsName, String dbName,String schemaName, String tableName,String dataType) throws Exception {
        Map datasourceInfo = dbHandler.getDatasourceByDatasourceInfo(dsName,null,dbName, schemaName);
        String datasourceType = datasourceInfo.get("type").toString();
        Map mapColumnInformation=new HashMap();
        if(DBHandler.isJdbcSQLType(datasourceType)){
            JDBCConnectionI jdbc = JDBCConnectionDispacher.getJDBCConnection(datasourceType);
            try {
                List<Map> lstColumnInformation = jdbc.getTableColumsForInfoQuery(datasourceInfo,tableName,dataType);
                if(lstColumnInformation!=null){
                    mapColumnInformation.put("dataType",dataType);
                    mapColumnInformation.put("columnList",lstColumnInformation);
                    return mapColumnInformation;
                }
            }catch(Exception ex){
                throw ex;
            }finally {
                JDBCExecutor.releaseConnection(null,null,datasourceInfo,true);
            }
        }
        return null;
    }
    //获取对象详情
    @Override
    public Map getObjectAllDetails(String dsName,String dbName,String schemaName,String dataType,String objectName,String subtype,boolean isNeedObjectProperty) throws Exception{
        // Both driver families receive the same five arguments, so subtype and
        // isNeedObjectProperty are interpreted by the driver. This method only chooses the driver
        // and, for JDBC, hands the datasource back afterwards.
        Map datasourceInfo=dbHandler.getDatasourceByDatasourceInfo(dsName,null,dbName,schemaName);
        Map objectDetails=null;
        String datasourceType=datasourceInfo.get("type").toString();
        if(DBHandler.isJdbcSQLType(datasourceType)){
            JDBCConnectionI jdbc=JDBCConnectionDispacher.getJDBCConnection(datasourceType);
            try {
                objectDetails=jdbc.getObjectAllDetails(datasourceInfo,dataType,objectName,subtype,isNeedObjectProperty);
            }catch(Exception ex){
                throw ex;
            }finally {
                JDBCExecutor.releaseConnection(null,null,datasourceInfo,true);
            }
        }else{
            NoSQLConnection noSQLConnection = NoSQLConnectionDispacher.getNoSQLConnection(datasourceType);
            objectDetails=noSQLConnection.getObjectAllDetails(datasourceInfo,dataType,objectName,subtype,isNeedObjectProperty);
        }
        return objectDetails;
    }
    //获取数据库中使用的对象；

    @Override
    public Map<String,Object> dbAllData(String dsName,String dbName,String schemaName) throws Exception{
        // Asks the driver for all of a schema's objects in one map, for SQL tips. Non-JDBC sources
        // return null, which callers have to expect.
        Map datasourceInfo=dbHandler.getDatasourceByDatasourceInfo(dsName,null,dbName,schemaName);
        String datasourceType=datasourceInfo.get("type").toString();
        Map<String,Object>result=null;
        if(DBHandler.isJdbcSQLType(datasourceType)){
            JDBCConnectionI jdbc=JDBCConnectionDispacher.getJDBCConnection(datasourceType);
            try {
                result=jdbc.getDBAllForSqlTips(datasourceInfo);
            }catch(Exception ex){
                throw ex;
            }finally {
                JDBCExecutor.releaseConnection(null,null,datasourceInfo,true);
            }
        }
        return result;
    }
    /**
     * Lighter variant of dbAllData that asks the driver for the objects without their columns. It
     * also returns null for non-JDBC types.
     */
    @Override
    public Map<String,Object> dbAllDataWithoutColumns(String dsName,String dbName,String schemaName) throws Exception{
        Map datasourceInfo=dbHandler.getDatasourceByDatasourceInfo(dsName,null,dbName,schemaName);
        String datasourceType=datasourceInfo.get("type").toString();
        Map<String,Object>result=null;
        if(DBHandler.isJdbcSQLType(datasourceType)){
            JDBCConnectionI jdbc=JDBCConnectionDispacher.getJDBCConnection(datasourceType);
            try {
                result=jdbc.getDBAllDataWithoutColumnsForSqlTips(datasourceInfo);
            }catch(Exception ex){
                throw ex;
            }finally {
                JDBCExecutor.releaseConnection(null,null,datasourceInfo,true);
            }
        }
        return result;
    }
    /**
     * Runs a script of statements on one newly opened connection and returns the driver's
     * per-statement results. tables is an out-parameter that receives the table names found in the
     * raw script, so it must be a non-null mutable list. For NoSQL types the whole script goes to
     * executeCmd as one command, and the result is null.
     */
    @Override
    public int[] executeBatchUpdateSQL(String dsName,String dbName,String schemaName,String dataType,String updateSql,List<String>tables) throws Exception {
        Map datasourceInfo = dbHandler.getDatasourceByDatasourceInfo(dsName,null,dbName,schemaName);
        //get current requst info
        RequestAttributes requestAttributes = RequestContextHolder.currentRequestAttributes();
        if (requestAttributes != null) {
                requestAttributes.setAttribute("datasourceInfo", datasourceInfo, RequestAttributes.SCOPE_REQUEST);
        }
        String datasourceType = datasourceInfo.get("type").toString();
        int [] numResult =null;
        if (DBHandler.isJdbcSQLType(datasourceType)) {
            JDBCConnectionI jdbc = JDBCConnectionDispacher.getJDBCConnection(datasourceType);
            // The connection is opened before the try, so if getConnection fails there is nothing
            // to release. Once the try is reached, the finally closes this connection through
            // JDBCExecutor.release.
            Connection conn = jdbc.getConnection(datasourceInfo);
            List<String> lstSQLs=new ArrayList<>();
            // Statements are split on a semicolon that ends a line ("\n" or "\r\n"); several
            // statements on one line stay a single entry. A closing ";" is cut from each piece,
            // and blank pieces are dropped.
            if(updateSql!=null){
                String[] split = updateSql.split(";[ \\t]*\\r?\\n");
                for (String str  :split){
                    // The last piece has no newline split after it, so its semicolon survives the
                    // split and is stripped here. Example: "delete from t;\nupdate t set a=1;"
                    // yields [delete from t, update t set a=1].
                    str = StringUtils.removeEnd(str.trim(), ";");
                    if(StringUtils.isNotBlank(str)){
                        lstSQLs.add(str);
                    }
                }
            }
            try {
                // Table names are taken from the unsplit text before execution, so the caller's
                // list is already filled if executeBatchSQL later throws.
                tables.addAll(jdbc.getSQLTables(updateSql));
                numResult= jdbc.executeBatchSQL(conn, lstSQLs);
            }catch(Exception ex){
                throw ex;
            }finally {
                JDBCExecutor.release(null, null, conn, true);
            }
        } else {
            NoSQLConnection noSQLConnection = NoSQLConnectionDispacher.getNoSQLConnection(datasourceType);
            noSQLConnection.executeCmd(datasourceInfo, updateSql);
        }
        return numResult;
    }
    /**
     * Single-statement counterpart of executeBatchUpdateSQL: the text is passed unsplit to
     * JDBCExecutor.executeUpdateSQL_internal, with false as its third argument. NoSQL types run
     * through executeCmd and report 0, because numResult keeps its initial value.
     */
    @Override
    public int executeUpdateSQL(String dsName,String dbName,String schemaName,String dataType,String updateSql) throws Exception {
        Map datasourceInfo = dbHandler.getDatasourceByDatasourceInfo(dsName, null, dbName, schemaName);
        String datasourceType = datasourceInfo.get("type").toString();
        int numResult =0;
        if (DBHandler.isJdbcSQLType(datasourceType)) {
            JDBCConnectionI jdbc = JDBCConnectionDispacher.getJDBCConnection(datasourceType);
            Connection conn = jdbc.getConnection(datasourceInfo);
            try{
                numResult= JDBCExecutor.executeUpdateSQL_internal(conn,updateSql,false);
            }catch(Exception ex){
                throw ex;
            }finally {
                JDBCExecutor.release(null, null, conn, true);
            }
        } else {
            NoSQLConnection noSQLConnection = NoSQLConnectionDispacher.getNoSQLConnection(datasourceType);
            noSQLConnection.executeCmd(datasourceInfo, updateSql);
        }
        return numResult;
    }
    /**
     * 导出结构
     * @param dsName 数据源名称
     * @param dbName 数据库名
     * @param schemaName 数据库模式名
     * @param dataType 对象类型
     * @param objectName 对象名称
     * @param option 选项
     * @param withComment 选项，导出是否包含注释
     * @return genrate sql result
     * @throws Exception
     */
    @Override
    public Map getGenerateSQL(String dsName,String dbName,String schemaName,String dataType,String objectName,String option,Boolean withComment) throws Exception {
        // Always uses the JDBC dispatcher, whatever the type, and has no catch, so driver errors
        // reach the caller after the finally release. The option string goes to the driver
        // unchanged; getTableStructureCompare calls the same driver method with option ddl.
        Map datasourceInfo = dbHandler.getDatasourceByDatasourceInfo(dsName,null,dbName,schemaName);
        String datasourceType = datasourceInfo.get("type").toString();
        JDBCConnectionI jdbc =JDBCConnectionDispacher.getJDBCConnection(datasourceType);
        Map generateSQLResult;
        try {
            generateSQLResult=jdbc.getObjectGenerateSql(datasourceInfo,dbName,schemaName,dataType,objectName,option,withComment);
        }finally {
            JDBCExecutor.releaseConnection(null, null, datasourceInfo, true);
        }
        return generateSQLResult;
    }
    /**
     * Asks the driver what kind of object objectName is and wraps the answer in a one-entry map
     * under objectType. A null answer is stored as null rather than dropped.
     */
    @Override
    public Map getObjectType(String dsName,String dbName,String schemaName,String objectName) throws Exception{
        Map datasourceInfo=dbHandler.getDatasourceByDatasourceInfo(dsName,null,dbName,schemaName);
        String datasourceType=datasourceInfo.get("type").toString();
        JDBCConnectionI jdbc=JDBCConnectionDispacher.getJDBCConnection(datasourceType);
        String objectType;
        try{
            objectType=jdbc.getObjectType(datasourceInfo,objectName,false);
        }catch(Exception ex){
            throw ex;
        }finally {
            JDBCExecutor.releaseConnection(null,null,datasourceInfo,true);
        }
        Map returnMap=new HashMap();
        returnMap.put("objectType",objectType);
        return returnMap;
    }
    /**
     * Matches two lists of table names by exact, case-sensitive string equality and runs
     * getTableStructureCompare once per table. Example: source [a, b] and target [b, c] give
     * commonTable {b}, differenceSourceTable {a} and differenceTargetTable {c}. A null or empty
     * source list returns null, even when target tables are given.
     */
    @Override
    public Map getDatabaseStructureCompare(String sourceDsName, String sourceDbName, String sourceSchemaName, JSONArray sourceTableNames,
                                     String targetDsName, String targetDbName, String targetSchemaName, JSONArray targetTableNames) throws Exception{
        if(sourceTableNames != null && !sourceTableNames.isEmpty()){
            List<String> commonTables = new ArrayList<>();
            List<String> differenceSourceTables = new ArrayList<>();
            List<String> differenceTargetTables = new ArrayList<>();
            int sourceTableSize = sourceTableNames.size();
            // The nested scan costs source size times target size. A null target list sends every
            // source table to the source-only bucket.
            for(int i = 0; i < sourceTableSize; i++){
                String sourceTableName = sourceTableNames.getString(i);
                if(targetTableNames != null){
                    int targetTableSize = targetTableNames.size();
                    boolean found = false;
                    for(int j = 0; j < targetTableSize; j++){
                        String targetTableName = targetTableNames.getString(j);
                        if(sourceTableName.equals(targetTableName)){
                            found = true;
                            break;
                        }
                    }
                    if(found){
                        commonTables.add(sourceTableName);
                    }else{
                        differenceSourceTables.add(sourceTableName);
                    }
                }else{
                    differenceSourceTables.add(sourceTableName);
                }
            }
            // The second pass finds target names that no source name matched. A name listed twice
            // is compared twice, but only its last result is kept, because the map key is the
            // same.
            if(targetTableNames != null) {
                int targetTableSize = targetTableNames.size();
                for (int j = 0; j < targetTableSize; j++) {
                    String targetTableName = targetTableNames.getString(j);
                    boolean found = false;
                    for (int i = 0; i < sourceTableSize; i++) {
                        String sourceTableName = sourceTableNames.getString(i);
                        if (targetTableName.equals(sourceTableName)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        differenceTargetTables.add(targetTableName);
                    }
                }
            }
            Map returnMap = new LinkedHashMap();
            Map<String,Object> commonTableMap = new LinkedHashMap<>();
            for(String tableName : commonTables){
                Map tableStructureCompare = getTableStructureCompare(sourceDsName, sourceDbName, sourceSchemaName, tableName, targetDsName, targetDbName, targetSchemaName, tableName);
                commonTableMap.put(tableName,tableStructureCompare);
                // The key is set inside the loop, so commonTable only appears when at least one
                // table matched. The two difference keys below follow the same rule.
                returnMap.put("commonTable",commonTableMap);
            }
            Map<String,Object> differenceSourceTableMap = new LinkedHashMap<>();
            for(String tableName : differenceSourceTables){
                // A null target table name makes getTableStructureCompare skip every target fetch,
                // so all of this table's details land on the source side.
                Map tableStructureCompare = getTableStructureCompare(sourceDsName, sourceDbName, sourceSchemaName, tableName, targetDsName, targetDbName, targetSchemaName, null);
                differenceSourceTableMap.put(tableName,tableStructureCompare);
                returnMap.put("differenceSourceTable",differenceSourceTableMap);
            }
            Map<String,Object> differenceTargetTableMap = new LinkedHashMap<>();
            for(String tableName : differenceTargetTables){
                // Source and target arguments are swapped here, so inside these entries "source"
                // means the target datasource and the table's details appear as source-side
                // differences.
                Map tableStructureCompare = getTableStructureCompare(targetDsName, targetDbName, targetSchemaName, tableName, sourceDsName, sourceDbName, sourceSchemaName, null);
                differenceTargetTableMap.put(tableName,tableStructureCompare);
                returnMap.put("differenceTargetTable",differenceTargetTableMap);
            }
            return returnMap;
        }
        return null;
    }

    /**
     * 获取表空间信息
     * @param dsName 数据源名称
     * @return
     * @throws Exception
     */
    @Override
    public List<String> getDatabaseTablespaceInfo(String dsName) throws Exception {
        // Only a missing datasource raises an error. Any driver failure is caught and reported as
        // an empty list, and the finally still hands the datasource back first.
        Map datasourceInfo = dbHandler.getDatasourceByDatasourceInfo(dsName, null, null,null);
        if(datasourceInfo == null){
            throw new RuntimeException("Get object list failed.");
        }
        String datasourceType = datasourceInfo.get("type").toString();
        JDBCConnectionI jdbc = JDBCConnectionDispacher.getJDBCConnection(datasourceType);
        List<String> tablespaceList;
        try {
            tablespaceList = jdbc.getTableSpaces(datasourceInfo);
        } catch (Exception ex) {
            return new ArrayList<>();
        }
        finally {
            JDBCExecutor.releaseConnection(null, null, datasourceInfo, true);
        }
        return tablespaceList;
    }

    /**
     * 比较两个表的结构
     * @param sourceDsName 源表数据库名称
     * @param sourceDbName 源表数据库
     * @param sourceSchemaName 源表数据库模式
     * @param sourceTableName 源表名称
     * @param targetDsName 目标表数据库名称
     * @param targetDbName 目标表数据库
     * @param targetSchemaName 目标表数据库 模式
     * @param targetTableName 目标表名称
     * @return 比较结果
     */
    @Override
    public Map getTableStructureCompare(String sourceDsName, String sourceDbName, String sourceSchemaName, String sourceTableName,
                                         String targetDsName, String targetDbName, String targetSchemaName, String targetTableName) throws Exception{
        // The LinkedHashMap keeps result keys in insertion order for the caller: table property,
        // columns, primary keys, DDL, constraints, indexes.
        Map returnMap = new LinkedHashMap();
        Map sourceDatasourceInfo = dbHandler.getDatasourceByDatasourceInfo(sourceDsName,null,sourceDbName,sourceSchemaName);
        Map targetDatasourceInfo = dbHandler.getDatasourceByDatasourceInfo(targetDsName,null,targetDbName,targetSchemaName);
        // These drivers are chosen from the whole datasource map rather than a type string, and
        // source and target may be different database kinds.
        JDBCConnectionI sourceJdbc = JDBCConnectionDispacher.getJDBCConnection(sourceDatasourceInfo);
        JDBCConnectionI targetJdbc = JDBCConnectionDispacher.getJDBCConnection(targetDatasourceInfo);
        Map<String,Map> sourceColumnMap=null;
        Map<String,Map> targetColumnMap=null;
        String sourceDDL=null,targetDDL=null;
        Map sourceTablePrimaryColumns = null;
        Map targetTablePrimaryColumns = null;
        Map sourceTableConstraints = null;
        Map targetTableConstraints = null;
        Map sourceTableIndexs = null;
        Map targetTableIndexs = null;
        Map sourceTableProperty = null;
        Map targetTableProperty = null;
        // All metadata for both tables is fetched inside one try, so both datasource maps are
        // released in the finally. Comparison starts only after both have been handed back.
        try{
            /*获取源表的列属性*/
            Connection sourceConnection = sourceJdbc.getConnection(sourceDatasourceInfo);
            sourceColumnMap=sourceJdbc.column2ObjectMap(sourceDatasourceInfo, sourceConnection, sourceDbName, sourceSchemaName, sourceTableName, false);
            /*获取源表的DDL*/
            sourceDatasourceInfo.put("connection", sourceConnection);
            // getObjectGenerateSql returns a map, and remove pulls out its ddl entry as a String.
            // It is requested with option ddl and without comments.
            sourceDDL=(String)sourceJdbc.getObjectGenerateSql(sourceDatasourceInfo,sourceDbName,sourceSchemaName,"table",sourceTableName,"ddl",false).remove("ddl");
            /*获取主属性*/
            sourceTablePrimaryColumns =  sourceJdbc.getTablePrimaryColumns(sourceDatasourceInfo,sourceTableName);
            /*获取约束*/
            sourceTableConstraints =   sourceJdbc.constraint2ObjectMap(sourceDatasourceInfo,sourceTableName );
            /*获取索引*/
            sourceTableIndexs =   sourceJdbc.index2ObjectMap(sourceDatasourceInfo,sourceTableName );
            /*获取表属性*/
            sourceTableProperty =    sourceJdbc.tableProperty2objectMap(sourceDatasourceInfo,sourceTableName );
            // A blank target name skips every target fetch and leaves all target maps null.
            // compareSource then files every source entry as source-only, and compareTarget
            // reports nothing.
            if(!StringUtils.isBlank(targetTableName)){
                /*获取目标表的列属性*/
                Connection targetConnection = targetJdbc.getConnection(targetDatasourceInfo);
                targetColumnMap = targetJdbc.column2ObjectMap(targetDatasourceInfo, targetConnection, targetDbName, targetSchemaName, targetTableName, false);
                /*获取目标表的DDL*/
                targetDatasourceInfo.put("connection",targetConnection);
                targetDDL = (String)targetJdbc.getObjectGenerateSql(targetDatasourceInfo,targetDbName,targetSchemaName,"table",targetTableName,"ddl",false).remove("ddl");
                /*获取主属性*/
                targetTablePrimaryColumns =   targetJdbc.getTablePrimaryColumns(targetDatasourceInfo,targetTableName);
                /*获取约束*/
                targetTableConstraints =    targetJdbc.constraint2ObjectMap(targetDatasourceInfo,targetTableName );
                /*获取索引*/
                targetTableIndexs =       targetJdbc.index2ObjectMap(targetDatasourceInfo,targetTableName );
                /*获取表属性*/
                targetTableProperty =  targetJdbc.tableProperty2objectMap(targetDatasourceInfo,targetTableName);
            }
        }catch (Exception e){
            throw e;
        }finally {
            JDBCExecutor.releaseConnection(null, null, sourceDatasourceInfo, true);
            JDBCExecutor.releaseConnection(null, null, targetDatasourceInfo, true);
        }
        /*比较表属性*/
        Map<String,Object> sourceTablePropertyMap = (Map<String,Object>)sourceTableProperty.get(sourceTableName);
        Map<String,Object> targetTablePropertyMap = targetTableProperty != null ? (Map<String,Object>)targetTableProperty.get(targetTableName) : null;
        Map mapSourceTableProperty = compareSource( sourceTablePropertyMap,targetTablePropertyMap,false);
        Map<String, Map<String, String>> differenceTablePropertyOther = (Map<String, Map<String, String>>)mapSourceTableProperty.remove("differenceOther");
        returnMap.put("commonTableProperty", mapSourceTableProperty.remove("common"));
        // differenceTablePropertyOther is added only when some property differs. The column, key,
        // constraint and index keys are always present, even when their maps are empty.
        if(differenceTablePropertyOther!=null&&!differenceTablePropertyOther.isEmpty()){
            returnMap.put("differenceTablePropertyOther", differenceTablePropertyOther);
        }
        /*比较列的结构*/
        Map mapSourceColumn=compareSource(sourceColumnMap,targetColumnMap,true);
        // The same pair of calls is used for constraints and indexes below. compareSource yields
        // the common, changed and source-only entries, and compareTarget yields the target-only
        // ones, all compared as JSON text.
        Map mapTargetColumn=compareTarget(sourceColumnMap,targetColumnMap,true);
        /*比较主属性*/
        Map<String,String> commonPK = new HashMap<>();
        Map<String,Map<String,String>> differencePKOther = new HashMap<>();
        Map<String,String> differenceSourcePK = new HashMap<>();
        Map<String,String> differenceTargetPK = new HashMap<>();
        List<String> sourcePKs = null;
        if(sourceTablePrimaryColumns != null){
            // The key column list is taken out of the map, and a composite key is joined into one
            // comma string so it is compared as a unit. Example: source [id, code] becomes
            // [id,code]; against a target key [id], id,code goes to differenceSourcePK and id to
            // differenceTargetPK.
            sourcePKs = (List<String>)sourceTablePrimaryColumns.remove("columns");
            if(sourcePKs!=null&&sourcePKs.size() > 1){
                List<String> joinedSourcePKs = new ArrayList<>();
                joinedSourcePKs.add(String.join(",", sourcePKs));
                sourcePKs = joinedSourcePKs;
            }
        }
        List<String> targetPKs = null ;
        if(targetTablePrimaryColumns != null) {
            targetPKs =(List<String>) targetTablePrimaryColumns.remove("columns");
            if (targetPKs != null && targetPKs.size() > 1) {
                List<String> joinedTargetPKs = new ArrayList<>();
                joinedTargetPKs.add(String.join(",", targetPKs));
                targetPKs = joinedTargetPKs;
            }
        }
        if(sourcePKs != null && targetPKs != null){
            for(String sourcePK : sourcePKs){
                if(!targetPKs.contains(sourcePK)){
                    // Each key's detail is the JSON of the constraint entry whose name equals the
                    // key text.
                    differenceSourcePK.put(sourcePK, JSONObject.toJSONString(sourceTableConstraints.get(sourcePK)));
                }else{
                    // A key present on both sides counts as common only when both constraint
                    // entries serialize to the same JSON. Otherwise it goes to differencePKOther,
                    // with an empty target string when the target has no such entry.
                    if(JSONObject.toJSONString(sourceTableConstraints.get(sourcePK)).equals(JSONObject.toJSONString(targetTableConstraints.get(sourcePK)))){
                        commonPK.put(sourcePK,JSONObject.toJSONString(sourceTableConstraints.get(sourcePK)));
                    }else{
                        Map<String,String> map = new HashMap<>();
                        map.put("source", JSONObject.toJSONString(sourceTableConstraints.get(sourcePK)));
                        map.put("target", targetTableConstraints.get(sourcePK) == null ? "" : JSONObject.toJSONString(targetTableConstraints.get(sourcePK)));
                        differencePKOther.put(sourcePK,map);
                    }
                }
            }
            for(String targetPK : targetPKs){
                if(!sourcePKs.contains(targetPK)){
                    differenceTargetPK.put(targetPK, JSONObject.toJSONString(targetTableConstraints.get(targetPK)));
                }
            }
        }else {
            // When only one side has primary key columns, every key on that side is a one-sided
            // difference. When neither side has them, all four key maps stay empty.
            if(sourcePKs != null){
                for(String sourcePK : sourcePKs){
                    differenceSourcePK.put(sourcePK, JSONObject.toJSONString(sourceTableConstraints.get(sourcePK)));
                }
            }else if(targetPKs != null){
                for(String targetPK : targetPKs){
                    differenceTargetPK.put(targetPK, JSONObject.toJSONString(targetTableConstraints.get(targetPK)));
                }
            }
        }
        /*比较约束*/
        Map mapSourceConstraint=compareSource(sourceTableConstraints,targetTableConstraints,true);
        Map mapTargetConstraint=compareTarget(sourceTableConstraints,targetTableConstraints,true);
        /*比较索引*/
        Map mapSourceIndex=compareSource(sourceTableIndexs,targetTableIndexs,true);
        Map mapTargetIndex=compareTarget(sourceTableIndexs,targetTableIndexs,true);

        // Column results combine two passes: common, changed and source-only entries from the
        // source-based pass, and target-only entries from the target-based pass.
        returnMap.put("commonColumn",mapSourceColumn.remove("common"));
        returnMap.put("differenceColumnOther",mapSourceColumn.remove("differenceOther"));
        returnMap.put("differenceSourceColumn",mapSourceColumn.remove("differenceSource"));
        returnMap.put("differenceTargetColumn",mapTargetColumn.remove("differenceTarget"));

        returnMap.put("commonPK",commonPK);
        returnMap.put("differencePKOther",differencePKOther);
        returnMap.put("differenceSourcePK",differenceSourcePK);
        returnMap.put("differenceTargetPK",differenceTargetPK);


        // targetDDL is null whenever the target fetch was skipped.
        returnMap.put("sourceDDL",sourceDDL);
        returnMap.put("targetDDL",targetDDL);

        returnMap.put("commonConstraint",mapSourceConstraint.remove("common"));
        returnMap.put("differenceConstraintOther",mapSourceConstraint.remove("differenceOther"));
        returnMap.put("differenceSourceConstraint",mapSourceConstraint.remove("differenceSource"));
        returnMap.put("differenceTargetConstraint",mapTargetConstraint.remove("differenceTarget"));

        returnMap.put("commonIndex",mapSourceIndex.remove("common"));
        returnMap.put("differenceIndexOther",mapSourceIndex.remove("differenceOther"));
        returnMap.put("differenceSourceIndex",mapSourceIndex.remove("differenceSource"));
        returnMap.put("differenceTargetIndex",mapTargetIndex.remove("differenceTarget"));
        return returnMap;
    }

    /**
     * 比较两个结构以源为基准
     * @param sourceMap 源属性
     * @param targetMap 目标属性
     * @param value2Json 是否区值json结果存储
     * @return
     */
    private Map<String,Object>compareSource(Map<String, ?>sourceMap,Map<String, ?>targetMap,boolean value2Json){
        // Sorts the source keys into three buckets. A key is common when the target has it with
        // equal text, differenceOther when the target has it with different text, and
        // differenceSource when the target lacks it. Example with value2Json false: source {a:1,
        // b:2, c:3} and target {a:1, b:5} give common {a:1}, differenceOther {b: source 2, target
        // 5} and differenceSource {c:3}.
        Map<String,Object>resultMap=new HashMap<>();
        Map<String, String> common =new HashMap<>();
        Map<String, Map<String, String>> differenceOther =new HashMap<>();
        Map<String, String> differenceSource =new HashMap<>();
        if(sourceMap!=null){
            if(targetMap!=null){
                for(Map.Entry<String, ?>entry:sourceMap.entrySet()){
                    String key=entry.getKey();
                    String value="";
                    if(value2Json){
                        // With value2Json, each value is serialized by fastjson2, so nested maps
                        // and lists compare by their serialized text.
                        value=JSONObject.toJSONString(entry.getValue());
                    }else{
                        // Without JSON, a null value becomes an empty string.
                        value=entry.getValue()!=null?entry.getValue().toString():"";
                    }
                    if(targetMap.containsKey(key)){
                        Object targetObject=targetMap.get(key);
                        String targetValue="";
                        if(value2Json){
                            targetValue=JSONObject.toJSONString(targetObject);
                        }else{
                            targetValue=targetObject!=null?targetObject.toString():"";
                        }
                        // A null target value is never common, even when the source value is also
                        // null or empty, because the null check comes before the text comparison.
                        if(targetObject!=null&&value.equals(targetValue)){
                            common.put(key,value);
                        }else{
                            Map<String, String> map=new HashMap<>();
                            map.put("source",value);
                            map.put("target",targetValue);
                            differenceOther.put(key,map);
                        }
                    }else{
                        differenceSource.put(key,value);
                    }
                }
            }else{
                // With no target map, every source entry is a source-only difference, and the
                // result keeps the same three keys.
                for(Map.Entry<String, ?>entry:sourceMap.entrySet()){
                    String key=entry.getKey();
                    String value="";
                    if(value2Json){
                        value=JSONObject.toJSONString(entry.getValue());
                    }else{
                        value=entry.getValue()!=null?entry.getValue().toString():"";
                    }
                    differenceSource.put(key,value);
                }
            }
        }
        resultMap.put("common", common);
        resultMap.put("differenceOther", differenceOther);
        resultMap.put("differenceSource", differenceSource);
        return resultMap;
    }

    /**
     * 比较两个结构以目标为基准
     * @param sourceMap 源属性
     * @param targetMap 目标属性
     * @param value2Json 是否区值json结果存储
     * @return
     */
    private Map<String,Map<String, String>>compareTarget(Map<String, ?>sourceMap,Map<String, ?>targetMap,boolean value2Json){
        // Reports only keys that are present in the target and absent from the source; values of
        // shared keys are compared only in compareSource. The result has the single key
        // differenceTarget, which holds an empty map when targetMap is null.
        Map<String,Map<String, String>>resultMap=new HashMap<>();
        Map<String, String> differenceTarget =new HashMap<>();
        if(targetMap!=null){
            if(sourceMap!=null){
                for(Map.Entry<String, ?> entry:targetMap.entrySet()){
                    String key=entry.getKey();
                    String value="";
                    if(value2Json){
                        value=JSONObject.toJSONString(entry.getValue());
                    }else{
                        value=entry.getValue()!=null?entry.getValue().toString():"";
                    }
                    if(!sourceMap.containsKey(key)){
                        differenceTarget.put(key,value);
                    }
                }
            }else{
                // A null source map makes every target entry target-only.
                for(Map.Entry<String, ?> entry:targetMap.entrySet()){
                    String key=entry.getKey();
                    String value="";
                    if(value2Json){
                        value=JSONObject.toJSONString(entry.getValue());
                    }else{
                        value=entry.getValue()!=null?entry.getValue().toString():"";
                    }
                    differenceTarget.put(key,value);
                }
            }
        }
        resultMap.put("differenceTarget", differenceTarget);
        return resultMap;
    }
}
