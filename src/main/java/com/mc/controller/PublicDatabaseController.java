/*
 * A Spring REST controller that exposes POST endpoints under /database: each one reads named
 * fields from the JSON request body and passes them to DatabaseService or ImportService, then
 * wraps the result with ResponseJson. Every service call is guarded, and any exception is logged
 * together with the request data and turned into a fail body built from ErrorCode.EXTERNAL_ERROR
 * and the exception message. The two endpoints that run caller-supplied SQL also write an audit
 * row through RecordService. They insert the row before execution and then update that same row,
 * by its id, with the outcome. The caller comes from SessionContainer, and the client IP address
 * comes from the servlet request.
 */
package com.mc.controller;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.mc.common.DataHandler;
import com.mc.common.ErrorCode;
import com.mc.common.SQLTypeCheck;
import com.mc.entity.SessionContainer;
import com.mc.entity.SessionUser;
import com.mc.exception.PermissionException;
import com.mc.service.DatabaseService;
import com.mc.service.ImportService;
import com.mc.service.RecordService;
import com.mc.utils.MsgUtils;
import com.mc.utils.ResponseJson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping("/database")
public class PublicDatabaseController {
    /**
     * Each catch block passes the exception as the argument after the last placeholder, so SLF4J
     * prints its stack trace rather than filling a placeholder with it.
     */
    private static final Logger log = LoggerFactory.getLogger(PublicDatabaseController.class);

    /**
     * Handles the metadata lookups, DDL generation, structure comparisons and SQL execution that
     * the handlers delegate to.
     */
    @Autowired
    private DatabaseService databaseService;

    /**
     * Used only by operateObject and executeUpdate, to insert an audit row before the SQL runs and
     * to update it afterwards.
     */
    @Autowired
    private RecordService recordService;

    /**
     * Used by insertRandomData and cancelRandomData.
     */
    @Autowired
    private ImportService importService;

    /**
     * Only dsName is read from the body; a missing key makes fastjson2's getString return null,
     * and that null is passed to the service unchanged.
     */
    @RequestMapping(value = "/infoForQuery", method = RequestMethod.POST)
    public JSONObject infoForQuery(@RequestBody JSONObject jsonObject) {
        try {
            String dsName = jsonObject.getString("dsName");
            List<Map> list = databaseService.getDatabaseInfoList(dsName);
            return ResponseJson.buildSuccessBody(list);
        } catch (Exception ex) {
            log.error("database.infoForQuery: inParam -{},errorMessage: ", jsonObject.toString(), ex);
            // ex.getMessage() may be null, and it is passed to formatMessage as it is.
            return ResponseJson.buildFailBody(ErrorCode.EXTERNAL_ERROR.formatMessage(ex.getMessage()));
        }
    }

    /**
     * Same pattern as infoForQuery, except that the service returns plain strings instead of maps.
     */
    @RequestMapping(value = "/getDatabaseTablespaceInfo", method = RequestMethod.POST)
    public JSONObject getDatabaseTablespaceInfo(@RequestBody JSONObject jsonObject) {
        try {
            String dsName = jsonObject.getString("dsName");
            List<String> list = databaseService.getDatabaseTablespaceInfo(dsName);
            return ResponseJson.buildSuccessBody(list);
        } catch (Exception ex) {
            log.error("database.getDatabaseTablespaceInfo: inParam -{},errorMessage: ", jsonObject.toString(), ex);
            return ResponseJson.buildFailBody(ErrorCode.EXTERNAL_ERROR.formatMessage(ex.getMessage()));
        }
    }

    /**
     * Failures here are logged under the "database.infoForQuery" tag, so log searches for that tag
     * also match this endpoint.
     */
    @RequestMapping(value = "/schemaInfoList", method = RequestMethod.POST)
    public JSONObject getSchemaInfoList(@RequestBody JSONObject jsonObject) {
        try {
            String dsName = jsonObject.getString("dsName");
            String dbName = jsonObject.getString("dbName");
            List<Map> list = databaseService.getSchemaInfoList(dsName, dbName);
            return ResponseJson.buildSuccessBody(list);
        } catch (Exception ex) {
            log.error("database.infoForQuery: inParam -{},errorMessage: ", jsonObject.toString(), ex);
            return ResponseJson.buildFailBody(ErrorCode.EXTERNAL_ERROR.formatMessage(ex.getMessage()));
        }
    }

    /**
     * The fields are read before the try block, so only the service call and response building are
     * guarded; sortMethod is passed through without any check.
     */
    @PostMapping("/realtimeObjects")
    public JSONObject realtimeObjects(@RequestBody JSONObject jsonObject) {
        String dsName = jsonObject.getString("dsName");
        String dbName = jsonObject.getString("dbName");
        String schemaName = jsonObject.getString("schemaName");
        String dataType = jsonObject.getString("dataType");
        String sortMethod = jsonObject.getString("sortMethod");
        try {
            return ResponseJson.buildSuccessBody(databaseService.getDBObjectByDBId(dsName, dbName, schemaName, dataType,
                    sortMethod));
        } catch (Exception ex) {
            log.error("database.realtimeObjects: inParam -{},errorMessage: ", jsonObject.toJSONString(), ex);
            return ResponseJson.buildFailBody(ErrorCode.EXTERNAL_ERROR.formatMessage(ex.getMessage()));
        }
    }

    /**
     * Returns the full detail set for one named object; subtype and the property flag narrow what
     * the service fetches.
     */
    @PostMapping("/objectAllDetails")
    public JSONObject getObjectAllDetails(@RequestBody JSONObject jsonObject) {
        String dsName = jsonObject.getString("dsName");
        String dbName = jsonObject.getString("dbName");
        String schemaName = jsonObject.getString("schemaName");
        String dataType = jsonObject.getString("dataType");
        String objectName = jsonObject.getString("objectName");
        String subtype = jsonObject.getString("subtype");
        String isNeedObjectProperty = jsonObject.getString("isNeedObjectProperty");
        // Only the exact string "true" enables the property lookup. A JSON boolean true also
        // works, because getString renders it as "true", whereas "TRUE", "1" or a missing key all
        // leave it false.
        boolean needObjectProperty = false;
        if ("true".equals(isNeedObjectProperty)) {
            needObjectProperty = true;
        }
        try {
            return ResponseJson.buildSuccessBody(databaseService.getObjectAllDetails(dsName, dbName, schemaName,
                    dataType, objectName, subtype, needObjectProperty));
        } catch (Exception ex) {
            log.error("database.objectAllDetails: inParam -{},errorMessage: ", jsonObject.toJSONString(), ex);
            return ResponseJson.buildFailBody(ErrorCode.EXTERNAL_ERROR.formatMessage(ex.getMessage()));
        }
    }

    /**
     * The endpoint path is /getGenerateSQL, although the method name refers to updating object
     * properties; clients must use the mapped path.
     */
    @PostMapping("/getGenerateSQL")
    public JSONObject getUpdateObjectPropertySQL(@RequestBody JSONObject jsonObject) {
        String dsName = jsonObject.getString("dsName");
        String dbName = jsonObject.getString("dbName");
        String schemaName = jsonObject.getString("schemaName");
        String dataType = jsonObject.getString("dataType");
        String objectName = jsonObject.getString("objectName");
        String option = jsonObject.getString("option");
        // Stays a boxed Boolean, so a missing withComment reaches the service as null rather than
        // false.
        Boolean withComment = jsonObject.getBoolean("withComment");
        try {
            return ResponseJson.buildSuccessBody(databaseService.getGenerateSQL(dsName, dbName, schemaName, dataType,
                    objectName, option, withComment));
        } catch (Exception ex) {
            log.error("database.getGenerateSQL: inParam -{},errorMessage: ", jsonObject.toJSONString(), ex);
            return ResponseJson.buildFailBody(ErrorCode.EXTERNAL_ERROR.formatMessage(ex.getMessage()));
        }
    }

    /**
     * Runs caller-supplied SQL through the batch executor and audits it. The steps are to resolve
     * the user, insert an audit row, execute, and then mark the row as succeeded or failed.
     */
    @PostMapping("/operateObject")
    public JSONObject operateDBObject(@RequestBody JSONObject jsonObject, HttpServletRequest request) {
        String executeSql = jsonObject.getString("executeSql");
        String dsName = jsonObject.getString("dsName");
        String dbName = jsonObject.getString("dbName");
        String schemaName = jsonObject.getString("schemaName");
        String dataType = jsonObject.getString("dataType");
        // Starts out empty, so that if the failure happens before the insert (for example when
        // there is no session user), the catch block still has a value to pass to
        // updateRecordForSQL.
        String recordId = "";
        try {
            SessionUser sessionUser = SessionContainer.getSessionUser();
            // A missing session user is raised as an exception, so it follows the same logging and
            // fail-body path as an execution error.
            if (sessionUser == null) {
                throw new Exception(ErrorCode.USER_ERROR.formatMessage("User information does not exist"));
            }
            int userId = sessionUser.getUserId();
            // Timing starts before the audit insert, so the recorded duration covers both the
            // insert and the SQL execution.
            long startTime = System.currentTimeMillis();

            // The audit row is written before execution, so the attempt is recorded even if
            // execution throws. Its returned id is the key for the later update, and the statement
            // type comes from SQLTypeCheck.getSQLType.
            recordId = recordService.insertRecordForSQL(userId, executeSql, 3, dsName, dbName, schemaName, 2,
                    DataHandler.getIPAddr(request), SQLTypeCheck.getSQLType(executeSql));

            // This is an out-parameter: the service adds the names of the tables the batch
            // touched.
            List<String> lstTableNames = new ArrayList<>();
            databaseService.executeBatchUpdateSQL(dsName, dbName, schemaName, dataType, executeSql, lstTableNames);
            String tableNames = null;
            // The names are joined with commas, so ["t1","t2"] is stored as "t1,t2". An empty list
            // leaves tableNames null instead of an empty string.
            if (lstTableNames != null && lstTableNames.size() > 0) {
                tableNames = String.join(",", lstTableNames);
            }
            // Status 1 marks success, and the elapsed time is stored in milliseconds.
            recordService.updateRecordForSQL(recordId, 1, (System.currentTimeMillis() - startTime), tableNames,
                    null, null);
            return ResponseJson.buildSuccessBody();
        } catch (Exception ex) {
            // Failures are recorded with code 400 by default, and with 401 only when the exception
            // is a PermissionException.
            Integer errorCode = 400;
            if (ex instanceof PermissionException) {
                errorCode = 401;
            }
            // Status 2 marks failure. The elapsed time and table names are null, and the exception
            // message and code are stored.
            recordService.updateRecordForSQL(recordId, 2, null, null,
                    ex.getMessage(), errorCode);
            log.error("database.operateObject: inParam -{}, errorMessage: ", jsonObject.toJSONString(), ex);
            return ResponseJson.buildFailBody(ErrorCode.EXTERNAL_ERROR.formatMessage(ex.getMessage()));
        }
    }

    /**
     * Same audit flow as operateObject, but it runs the SQL through executeUpdateSQL and collects
     * no table names, so the success update stores null for them.
     */
    @PostMapping("/executeUpdate")
    public JSONObject executeUpdate(@RequestBody JSONObject jsonObject, HttpServletRequest request) {
        String executeSql = jsonObject.getString("executeSql");
        String dsName = jsonObject.getString("dsName");
        String dbName = jsonObject.getString("dbName");
        String schemaName = jsonObject.getString("schemaName");
        String dataType = jsonObject.getString("dataType");
        String recordId = "";
        try {
            SessionUser sessionUser = SessionContainer.getSessionUser();
            if (sessionUser == null) {
                throw new Exception(ErrorCode.USER_ERROR.formatMessage("User information does not exist"));
            }
            int userId = sessionUser.getUserId();
            long startTime = System.currentTimeMillis();

            recordId = recordService.insertRecordForSQL(userId, executeSql, 3, dsName, dbName, schemaName, 2,
                    DataHandler.getIPAddr(request), SQLTypeCheck.getSQLType(executeSql));

            // If this throws, the audit row keeps its inserted state until the catch block marks
            // it as failed.
            databaseService.executeUpdateSQL(dsName, dbName, schemaName, dataType, executeSql);
            recordService.updateRecordForSQL(recordId, 1, (System.currentTimeMillis() - startTime), null,
                    null, null);
            return ResponseJson.buildSuccessBody();
        } catch (Exception ex) {
            Integer errorCode = 400;
            if (ex instanceof PermissionException) {
                errorCode = 401;
            }
            recordService.updateRecordForSQL(recordId, 2, null, null,
                    ex.getMessage(), errorCode);
            log.error("database.executeUpdate: inParam -{}, errorMessage: ", jsonObject.toJSONString(), ex);
            return ResponseJson.buildFailBody(ErrorCode.EXTERNAL_ERROR.formatMessage(ex.getMessage()));
        }
    }

    /**
     * Only dsName, dbName and schemaName are read, and they select the scope that the service
     * exports.
     */
    @PostMapping("/dbAllData")
    public JSONObject dbAllData(@RequestBody JSONObject jsonObject) {
        String dsName = jsonObject.getString("dsName");
        String dbName = jsonObject.getString("dbName");
        String schemaName = jsonObject.getString("schemaName");
        try {
            return ResponseJson.buildSuccessBody(databaseService.dbAllData(dsName, dbName, schemaName));
        } catch (Exception ex) {
            log.error("database.dbAllData: inParam -{} ,errorMessage: ", jsonObject.toJSONString(), ex);
            return ResponseJson.buildFailBody(ErrorCode.EXTERNAL_ERROR.formatMessage(ex.getMessage()));
        }
    }

    /**
     * This variant calls dbAllDataWithoutColumns. Its failures are logged under the
     * "database.dbAllData" tag, the same as the previous endpoint.
     */
    @PostMapping("/dbAllDataWithoutColumns")
    public JSONObject dbAllDataWithoutColumns(@RequestBody JSONObject jsonObject) {
        String dsName = jsonObject.getString("dsName");
        String dbName = jsonObject.getString("dbName");
        String schemaName = jsonObject.getString("schemaName");
        try {
            return ResponseJson.buildSuccessBody(databaseService.dbAllDataWithoutColumns(dsName, dbName, schemaName));
        } catch (Exception ex) {
            log.error("database.dbAllData: inParam -{} ,errorMessage: ", jsonObject.toJSONString(), ex);
            return ResponseJson.buildFailBody(ErrorCode.EXTERNAL_ERROR.formatMessage(ex.getMessage()));
        }
    }

    /**
     * Generates test rows for one table through ImportService. Parameter validation happens before
     * the try block, so a rejected request never reaches the service.
     */
    @PostMapping("/insertRandomData")
    public JSONObject randomData(@RequestBody JSONObject jsonObject, HttpServletRequest request) {
        String dsName = jsonObject.getString("dsName");
        String dbName = jsonObject.getString("dbName");
        String schemaName = jsonObject.getString("schemaName");
        String tableName = jsonObject.getString("tableName");
        // getIntValue returns 0 when lineTotalNumber is missing, and that 0 is passed to
        // generateTestData as it is.
        int lineTotalNumber = jsonObject.getIntValue("lineTotalNumber");
        JSONArray selectColumnList = jsonObject.getJSONArray("selectColumnList");
        // A null or empty column list returns a PARA_ERROR fail body with a localized message from
        // MsgUtils, and nothing is logged.
        if (selectColumnList == null || selectColumnList.isEmpty()) {
            return ResponseJson.buildFailBody(ErrorCode.PARA_ERROR, MsgUtils.get("error.parameter"));
        }
        try {
            // The whole request body and the client IP are passed along as well, so the service
            // can read fields that this handler does not extract.
            importService.generateTestData(dsName, dbName, schemaName, tableName, lineTotalNumber, selectColumnList,
                    DataHandler.getIPAddr(request), jsonObject);
            return ResponseJson.buildSuccessBody();
        } catch (Exception ex) {
            log.error("database.insertRandomData: inParam -{} ,errorMessage: ", jsonObject.toString(), ex);
            return ResponseJson.buildFailBody(ErrorCode.EXTERNAL_ERROR.formatMessage(ex.getMessage()));
        }
    }

    /**
     * Takes only recordId, which is also the only value logged on failure.
     */
    @PostMapping("/cancelRandomData")
    public JSONObject cancelRandomData(@RequestBody JSONObject jsonObject) {
        String recordId = jsonObject.getString("recordId");
        try {
            importService.cancelRandomData(recordId);
            return ResponseJson.buildSuccessBody();
        } catch (Exception ex) {
            log.error("database.cancelRandomData: inParam -{} ,errorMessage: ", recordId, ex);
            return ResponseJson.buildFailBody(ErrorCode.EXTERNAL_ERROR.formatMessage(ex.getMessage()));
        }
    }

    /**
     * Looks up the type of one named object within the given data source, database and schema.
     */
    @PostMapping("/getObjectType")
    public JSONObject getObjectType(@RequestBody JSONObject jsonObject) {
        String dsName = jsonObject.getString("dsName");
        String dbName = jsonObject.getString("dbName");
        String schemaName = jsonObject.getString("schemaName");
        String objectName = jsonObject.getString("objectName");
        try {
            return ResponseJson.buildSuccessBody(databaseService.getObjectType(dsName, dbName, schemaName, objectName));
        } catch (Exception ex) {
            log.error("database.getObjectType: inParam -{},errorMessage: ", jsonObject.toJSONString(), ex);
            return ResponseJson.buildFailBody(ErrorCode.EXTERNAL_ERROR.formatMessage(ex.getMessage()));
        }
    }

    /**
     * The log call has three placeholders, filled by dsName, dbName and the full body, followed by
     * the exception.
     */
    @PostMapping("/colsInfoRealtime")
    public JSONObject getRealtimeTableColInfo(@RequestBody JSONObject jsonObject) {
        String dsName = jsonObject.getString("dsName");
        String database = jsonObject.getString("dbName");
        String schemaName = jsonObject.getString("schemaName");
        String tableName = jsonObject.getString("tableName");
        String dataType = jsonObject.getString("dataType");
        try {
            return ResponseJson.buildSuccessBody(databaseService.getColumnsByTableId(dsName, database, schemaName,
                    tableName, dataType));
        } catch (Exception ex) {
            log.error("database.getRealtimeTableColInfo: inParam -{} {} {},errorMessage: ", dsName, database,
                    jsonObject.toJSONString(), ex);
            return ResponseJson.buildFailBody(ErrorCode.EXTERNAL_ERROR.formatMessage(ex.getMessage()));
        }
    }

    /**
     * Calls getColumnsByTableIdWithoutDataType but still passes dataType through. It logs under
     * the "database.colsInfoRealtimeWithoutDataType" tag, which differs from the endpoint path.
     */
    @PostMapping("/colsInfoRealtimeForTips")
    public JSONObject colsInfoRealtimeForTips(@RequestBody JSONObject jsonObject) {
        String dsName = jsonObject.getString("dsName");
        String database = jsonObject.getString("dbName");
        String schemaName = jsonObject.getString("schemaName");
        String tableName = jsonObject.getString("tableName");
        String dataType = jsonObject.getString("dataType");
        try {
            return ResponseJson.buildSuccessBody(databaseService.getColumnsByTableIdWithoutDataType(dsName, database,
                    schemaName, tableName, dataType));
        } catch (Exception ex) {
            log.error("database.colsInfoRealtimeWithoutDataType: inParam -{} {} {},errorMessage: ", dsName, database,
                    jsonObject.toJSONString(), ex);
            return ResponseJson.buildFailBody(ErrorCode.EXTERNAL_ERROR.formatMessage(ex.getMessage()));
        }
    }

    /**
     * Compares one source table with one target table. Each side is located by its own data
     * source, database, schema and table name, so the two tables can live in different data
     * sources.
     */
    @PostMapping("/tableStructureCompare")
    public JSONObject getTableStructureCompare(@RequestBody JSONObject jsonObject) {
        String sourceDsName = jsonObject.getString("sourceDsName");
        String sourceDbName = jsonObject.getString("sourceDbName");
        String sourceSchemaName = jsonObject.getString("sourceSchemaName");
        String sourceTableName = jsonObject.getString("sourceTableName");
        String targetDsName = jsonObject.getString("targetDsName");
        String targetDbName = jsonObject.getString("targetDbName");
        String targetSchemaName = jsonObject.getString("targetSchemaName");
        String targetTableName = jsonObject.getString("targetTableName");
        try {
            return ResponseJson.buildSuccessBody(databaseService.getTableStructureCompare(sourceDsName, sourceDbName,
                    sourceSchemaName, sourceTableName, targetDsName, targetDbName, targetSchemaName, targetTableName));
        } catch (Exception ex) {
            log.error("database.getTableStructureCompare: inParam -{},errorMessage: ", jsonObject.toJSONString(), ex);
            return ResponseJson.buildFailBody(ErrorCode.EXTERNAL_ERROR.formatMessage(ex.getMessage()));
        }
    }

    /**
     * Compares lists of tables between two schemas. The source list is read from the key
     * "sourceTableNames" but the target list from "targetTableName", and either array is null when
     * its key is absent.
     */
    @PostMapping("/databaseStructureCompare")
    public JSONObject getDatabaseStructureCompare(@RequestBody JSONObject jsonObject) {
        String sourceDsName = jsonObject.getString("sourceDsName");
        String sourceDbName = jsonObject.getString("sourceDbName");
        String sourceSchemaName = jsonObject.getString("sourceSchemaName");
        JSONArray sourceTableNames = jsonObject.getJSONArray("sourceTableNames");
        String targetDsName = jsonObject.getString("targetDsName");
        String targetDbName = jsonObject.getString("targetDbName");
        String targetSchemaName = jsonObject.getString("targetSchemaName");
        JSONArray targetTableNames = jsonObject.getJSONArray("targetTableName");
        try {
            return ResponseJson.buildSuccessBody(databaseService.getDatabaseStructureCompare(sourceDsName, sourceDbName,
                    sourceSchemaName, sourceTableNames, targetDsName, targetDbName, targetSchemaName, targetTableNames));
        } catch (Exception ex) {
            // Failures are logged under the "database.getTableStructureCompare" tag, the same tag
            // the single-table comparison uses.
            log.error("database.getTableStructureCompare: inParam -{},errorMessage: ", jsonObject.toJSONString(), ex);
            return ResponseJson.buildFailBody(ErrorCode.EXTERNAL_ERROR.formatMessage(ex.getMessage()));
        }
    }
}
