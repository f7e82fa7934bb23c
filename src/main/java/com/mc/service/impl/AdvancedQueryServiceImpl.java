/*
 * Runs user-supplied SQL against a datasource that DBHandler resolves from dsName, dbName and
 * schemaName. advancedQuery picks JDBC or NoSQL handling from the datasource type. For JDBC it
 * opens a connection: a kept one under keepUuid (reused across requests, optionally without
 * autocommit) or a managed one under the request uuid. It then runs the statement through one of
 * three executors. batchExecuteBySSE splits a script into statements and streams one SSE event per
 * statement, then an end marker. Both JDBC paths end by discarding the uuid connection and setting
 * the keep state back to 0.
 */
package com.mc.service.impl;

import com.alibaba.fastjson2.JSONObject;
import com.mc.common.CommonSQLParser;
import com.mc.common.ConfigHandler;
import com.mc.common.DBHandler;
import com.mc.datasource.BaseJDBCConnection;
import com.mc.datasource.JDBCConnectionDispacher;
import com.mc.datasource.JDBCConnectionI;
import com.mc.datasource.JDBCExecutor;
import com.mc.datasource.NoSQLConnection;
import com.mc.datasource.NoSQLConnectionDispacher;
import com.mc.service.AdvancedQueryService;
import com.mc.utils.ResponseJson;
import com.mc.utils.SQLExecutorUtil;

import java.io.PrintWriter;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AdvancedQueryServiceImpl implements AdvancedQueryService {

	private final static Logger log = LoggerFactory.getLogger(AdvancedQueryServiceImpl.class);

	@Autowired
	private DBHandler dbHandler;

	/**
	 * 执行高级查询SQL
	 */
	@Override
	public JSONObject advancedQuery(JSONObject tableInfo, String uuid) throws Exception {
		// Filled with different keys for query results and for updates, so callers must check
		// isUpdate before reading list or ddl.
		JSONObject result = new JSONObject();
		
		String inputSql=tableInfo.getString("query");
		String dsName=tableInfo.getString("dsName");
		String dbName=tableInfo.getString("dbName");
		String schemaName=tableInfo.getString("schemaName");
		String keepUuid=tableInfo.getString("keepUuid");
		// Only read when isExecuteRawSQL is non-zero; the value 3 selects the explain executor.
		int modeType=tableInfo.getIntValue("modeType");
		// getIntValue yields 0 for a missing key, so an absent size falls into the defaulting
		// branches below.
		int sqlMaxReturnSize=tableInfo.getIntValue("sqlMaxReturnSize");
		int sqlLimitReturnSize=tableInfo.getIntValue("sqlLimitReturnSize");
		
		// 未设置时使用默认值
		if(sqlMaxReturnSize<=0) {
			sqlMaxReturnSize = ConfigHandler.SQL_MAX_RETURN_SIZE;
		}
		// 未设置时使用默认值
		if(sqlLimitReturnSize<=0) {
			sqlLimitReturnSize = ConfigHandler.SQL_DEFAULT_LIMIT_SIZE;
		}
		// sqlLimitReturnSize修正为不大于SQL_MAX_RETURN_SIZE的值
		if(sqlLimitReturnSize > ConfigHandler.SQL_MAX_RETURN_SIZE) {
			sqlLimitReturnSize = ConfigHandler.SQL_MAX_RETURN_SIZE;
		}
		// sqlMaxReturnSize修正为不大于SQL_MAX_RETURN_SIZE的值
		if(sqlMaxReturnSize > ConfigHandler.SQL_MAX_RETURN_SIZE) {
			sqlMaxReturnSize = ConfigHandler.SQL_MAX_RETURN_SIZE;
		}
		
		//是否设置开启事务操作，开启事务:0
		Integer openTransactionType=tableInfo.getInteger("openTransactionType");
		
		Map dataSource=dbHandler.getDatasourceByDatasourceInfo(dsName,null,dbName,schemaName);
		// The type string decides both the JDBC-versus-NoSQL branch and which dialect
		// implementation the dispatchers return.
		String type=dataSource.get("type").toString();
		
		// 为0时，会优化SQL语句；否则不会优化SQL语句
		int executeRawSQL=tableInfo.getIntValue("isExecuteRawSQL");
		
		if(DBHandler.isJdbcSQLType(type)) {
			JDBCConnectionI jdbc=JDBCConnectionDispacher.getJDBCConnection(type);
			
			Connection conn=null;
			
			// A kept connection outlives this call, which is what lets a transaction span several
			// requests under one keepUuid.
			if(!StringUtils.isBlank(keepUuid)) {
				conn=jdbc.getManageKeepConnection(dataSource, keepUuid,inputSql);
				if(openTransactionType!=null && openTransactionType==0) {
					conn.setAutoCommit(false);
				}	
			}else {
				conn=jdbc.getManageConnection(dataSource,uuid);
			}
			
			// 动态解析需要使用的表名并放入tableInfo对象中
			List<String> lstTableNames = jdbc.getSQLTables(inputSql);
			if (lstTableNames!=null && lstTableNames.size()>0) {
				// Writes into the caller's tableInfo as a comma-joined string, while the result
				// gets the raw list under tableNames.
				tableInfo.put("tables", String.join(",", lstTableNames));
			}
			
			try {
				Map mapData=null;
				
				// Order matters: isExecuteRawSQL=0 with modeType=3 still runs the optimizing path,
				// not explain.
				if(executeRawSQL==0) {
					mapData=jdbc.executeSQLForOptimize(conn, inputSql, false,null, sqlLimitReturnSize, sqlMaxReturnSize, type,dataSource);
				}else if(modeType==3){
					mapData=jdbc.executeExplainSQL(conn, inputSql, false,null, sqlMaxReturnSize, type);
				}else {
					mapData=JDBCExecutor.executeSQL(conn, inputSql, false,null, sqlMaxReturnSize, type);
				}

				// The executor marks updates with a non-zero isUpdate; here only execute time and
				// affected total are returned.
				if (mapData.get("isUpdate").equals(0)) {
					result.put("executeTime", mapData.get("executeTime"));
					result.put("fetchTime", mapData.get("fetchTime"));
					result.put("ddl", mapData.get("ddl"));
					result.put("ddlType", mapData.get("ddlType"));
					result.put("list", mapData.get("list"));
					result.put("total", mapData.get("total"));
				}else {
					result.put("isUpdate",1);
					result.put("executeTime", mapData.get("executeTime"));
					result.put("total", mapData.get("total"));
				}
				
				result.put("tableNames", lstTableNames);
				
			}catch(Exception ex) {
				throw new Exception(ex.getMessage(),ex);
			}finally {
				// Runs on success and failure, releasing the per-request connection and marking
				// any kept connection as no longer in use.
				SQLExecutorUtil.discardConnectionByUUID(uuid);
				BaseJDBCConnection.setKeepConnectionStateByKeepUuid(keepUuid, 0);
			}
		}else {
			// The NoSQL branch has no connection handling or cleanup here, and its result never
			// carries isUpdate or ddlType.
			NoSQLConnection noSQLConnection=NoSQLConnectionDispacher.getNoSQLConnection(type);
			Map mapData=noSQLConnection.advancedQuery(dataSource,inputSql);
			
			result.put("executeTime", mapData.get("executeTime"));
			result.put("fetchTime", mapData.get("fetchTime"));
			result.put("ddl", mapData.get("ddl"));
			result.put("list", mapData.get("list"));
			result.put("total", mapData.get("total"));
		}
		
		return result;
	}
	
	/**
	 * 批量执行sql，并将sql执行结果通过 SSE 响应给前端
	 */
	@Override
	public void batchExecuteBySSE(JSONObject tableInfo, String uuid,HttpServletResponse response) throws Exception {
		String inputSql=tableInfo.getString("query");
		String dsName=tableInfo.getString("dsName");
		String dbName=tableInfo.getString("dbName");
		String schemaName=tableInfo.getString("schemaName");
		String keepUuid=tableInfo.getString("keepUuid");
		
		// Unlike advancedQuery, a caller value above the global maximum is not capped here.
		int sqlMaxReturnSize=tableInfo.getIntValue("sqlMaxReturnSize");
		// 未设置时使用默认值
		if(sqlMaxReturnSize<=0) {
			sqlMaxReturnSize = ConfigHandler.SQL_MAX_RETURN_SIZE;
		}
		
		Map dataSource=dbHandler.getDatasourceByDatasourceInfo(dsName,null,dbName,schemaName);
		//是否设置开启事务操作，开启事务:0
		Integer openTransactionType=tableInfo.getInteger("openTransactionType");

		String type=dataSource.get("type").toString();
		
		//SQL不能为空
		if(inputSql==null) {
			throw new Exception("SQL can not be empty");
		}
		
		// No JDBC type check is made, so this method assumes a JDBC datasource.
		JDBCConnectionI jdbc=JDBCConnectionDispacher.getJDBCConnection(type);
		Connection conn=null;
		
		//如果需要事务操作，连接采用保持连接
		if(!StringUtils.isBlank(keepUuid)) {
			conn=jdbc.getManageKeepConnection(dataSource, keepUuid,inputSql);
			
			if(openTransactionType!=null && openTransactionType==0) {
				conn.setAutoCommit(false);
			}
		}else {
			//其他情况按正常执行SQL逻辑连接即可
			conn=jdbc.getManageConnection(dataSource,uuid);
		}
		
		log.info("Start database batch execute sql is:{}",inputSql);
		
		try {
		// Splitting happens inside the try so the finally cleanup also covers a parse failure.
		List<String> lstBatchSQLs = CommonSQLParser.splitSqlBatch(inputSql,true);
		
		String currentSQL = "";
		
		// 返回数据流到前端
		PrintWriter writer=response.getWriter();
		// All statements share one connection in order, so with autocommit off they form one
		// transaction.
		for (int i=0;i<lstBatchSQLs.size();i++) {
			JSONObject result = new JSONObject();
			
			Map mapData=null;
			currentSQL = lstBatchSQLs.get(i);

			result.put("sql", currentSQL);
			
			// SQL执行是否成功标记符
			boolean isSucessed;
			
			// 输出SSE格式的SQL执行结果数据
			String data="";
			
			// A failing statement is reported in its own event and the loop continues with the
			// next one.
			try {
				mapData=JDBCExecutor.executeSQL(conn, currentSQL, false,null, sqlMaxReturnSize, type);
				isSucessed = true;
			}catch(Exception e) {		
				isSucessed = false;
				
				result.put("errorMsg", e.getMessage());
			}
			
			// mapData stays null after a failure, so only the sql and errorMsg fields are sent.
			if (mapData!=null) {
				
				if (mapData.get("isUpdate").equals(0)) {
					result.put("executeTime", mapData.get("executeTime"));
					result.put("fetchTime", mapData.get("fetchTime"));
					result.put("ddl", mapData.get("ddl"));
					result.put("ddlType", mapData.get("ddlType"));
					result.put("list", mapData.get("list"));
					result.put("total", mapData.get("total"));
				}else {
					result.put("isUpdate",1);
					result.put("executeTime", mapData.get("executeTime"));
					result.put("total", mapData.get("total"));
				}
			}
			
			// 统一响应体的风格
			if(isSucessed) {
				data = JSONObject.toJSONString(ResponseJson.buildSuccessBody(result));
			}else {
				// The error text is removed from the data object so it appears once, as the
				// failure message.
				data = JSONObject.toJSONString(ResponseJson.buildFailBodyWithData((String)result.remove("errorMsg") , result));
			}
			
			// Each event is a "data:" line followed by a flush so the client sees each result as
			// soon as its statement finishes.
			writer.write("data:"+data + System.lineSeparator());
			writer.flush();
		}
		
		// 发送批量数据传输结束标记
		writer.write("data:[DONE]" + System.lineSeparator());
		writer.flush();
		} finally {
		SQLExecutorUtil.discardConnectionByUUID(uuid);
		BaseJDBCConnection.setKeepConnectionStateByKeepUuid(keepUuid, 0);
		}
	}

	@Override
	public void advancedQueryDiscard(String uuid) {
		// Lets a caller give up an in-flight advancedQuery by the same uuid it was started with.
		SQLExecutorUtil.discardConnectionByUUID(uuid);
	}

	@Override
	public void advancedQueryDiscardByKeepUuid(String keepUuid) {
		// Unlike the state reset done after each query, this closes the kept connection and so
		// ends any open transaction scope.
		BaseJDBCConnection.closeConnectionByKeepUuid(keepUuid);
	}

	@Override
	public JSONObject customQuery(JSONObject tableInfo) throws Exception {
		String dsName=tableInfo.getString("dsName");
		String dbName=tableInfo.getString("dbName");
		String schemaName=tableInfo.getString("schemaName");
		String sqlType=tableInfo.getString("sqlType");
		String where=tableInfo.getString("where");
		String tableName=tableInfo.getString("tableName");
		Integer totalSize=tableInfo.getInteger("totalSize");
		// A missing or zero totalSize means 50 sample rows.
		if(totalSize==null || totalSize.equals(0)) {
			totalSize=50;
		}
		
		Map datasourceInfo=dbHandler.getDatasourceByDatasourceInfo(dsName,null,dbName,schemaName);
		String type=datasourceInfo.get("type").toString();
		
		JSONObject jsonResult=null;
		
		// Any sqlType other than "sample" returns null.
		if(sqlType.equals("sample")) {
			if(DBHandler.isJdbcSQLType(type)) {
				JDBCConnectionI jdbcConnectionI=JDBCConnectionDispacher.getJDBCConnection(type);
				try {
					jsonResult=jdbcConnectionI.getSampleData(datasourceInfo, tableName, where, totalSize,null);
				}catch(Exception ex) {
					throw ex;
				}finally {
					// Always releases after sampling, even when getSampleData throws.
					JDBCExecutor.releaseConnection(null,null, datasourceInfo,true);
				}
			}else {
				NoSQLConnection noSQLConnection=NoSQLConnectionDispacher.getNoSQLConnection(type);
				// The NoSQL sample takes no where filter, so the where value is ignored for these
				// sources.
				jsonResult=noSQLConnection.getSampleData(datasourceInfo, tableName, totalSize);
			}
		}
		
		return jsonResult;
	}

}
