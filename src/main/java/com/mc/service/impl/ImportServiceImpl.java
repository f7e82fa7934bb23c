/*
 * Imports rows from an uploaded CSV or Excel file, fills a table with generated test rows, or
 * copies rows from a query on one data source into a table on another. Each flow looks up the data
 * source, opens a JDBC connection through the dialect chosen by its type, builds a parameterised
 * INSERT from the target columns, and feeds rows in batches. When the execute method is
 * "isTransaction" and the database supports transactions, everything commits once at the end and
 * rolls back on failure. When it is "isErrorContinue", failing rows are only logged. Each run
 * writes a RecordDataExport row first, refreshes it every 100000 rows, and fills in status, time,
 * row count and error log in a finally block. Test-data generation alone runs on its own thread,
 * and pairMap lets cancelRandomData stop it by record id.
 */
package com.mc.service.impl;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.mc.common.DBHandler;
import com.mc.common.DataHandler;
import com.mc.common.ErrorCode;
import com.mc.common.ExcelUtils;
import com.mc.common.SQLParse;
import com.mc.dao.master.RecordDataExportMapper;
import com.mc.datasource.JDBCConnectionDispacher;
import com.mc.datasource.JDBCConnectionI;
import com.mc.datasource.JDBCExecutor;
import com.mc.entity.RecordDataExport;
import com.mc.entity.SessionContainer;
import com.mc.entity.SessionUser;
import com.mc.entity.dto.ImportDataDto;
import com.mc.enums.SystemPermissionRuleEnum;
import com.mc.exception.PermissionException;
import com.mc.service.ImportService;
import com.mc.utils.DateUtils;

import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class ImportServiceImpl implements ImportService {

	private static final Logger log = LoggerFactory.getLogger(ImportServiceImpl.class);

	/**
	 * Running generation jobs keyed by record id, each holding the job's connection and its
	 * single-thread executor. generateTestData adds the entry before submitting the task, and the
	 * task's finally block or cancelRandomData removes it; the concurrent map allows that removal
	 * from the worker thread and the request thread.
	 */
	private Map<String, Pair<Connection, ExecutorService>> pairMap = new ConcurrentHashMap<>();

	@Autowired
	private DBHandler dbHandler;

	@Autowired
	private RecordDataExportMapper recordDataExportMapper;

	private int batchNum = 5000;

	/**
	 * Dispatches on the DTO's file type, ignoring case; any value other than "csv" or "excel"
	 * returns without importing or recording anything.
	 */
	@Override
	public void importData(MultipartFile file, ImportDataDto importDataDto, String ip) throws Exception {
		if ("csv".equalsIgnoreCase(importDataDto.getFileType())) {
			this.importCSV(file, importDataDto, ip);
		} else if ("excel".equalsIgnoreCase(importDataDto.getFileType())) {
			this.importExcel(file, importDataDto, ip);
		}
	}

	/**
	 * Generate random test data
	 */
	@Override
	public void generateTestData(String dsName, String dbName, String schemaName, String tableName,
			int totalGenerateNumber, JSONArray insertColumns, String ip, JSONObject jsonObject) throws Exception {
		SessionUser sessionUser = SessionContainer.getSessionUser();
		if (sessionUser == null) {
			throw new Exception(ErrorCode.USER_ERROR.formatMessage("User information is not existed"));
		}
		int userId = sessionUser.getUserId();
		// Resolves the data source and picks the dialect from its "type" entry; the dialect then
		// opens the connection, quotes names, builds SQL and binds generated values.
		Map dataSourceInfo = this.dbHandler.getDatasourceByDatasourceInfo(dsName, null, dbName, schemaName);
		String type = (String) dataSourceInfo.get("type");
		JDBCConnectionI jdbcConnection = JDBCConnectionDispacher.getJDBCConnection(type);
		Connection connection = jdbcConnection.getConnection(dataSourceInfo);
		Map<String, String> column2TypeMap = new HashMap<>();
		Map<String, Long> mapMinValue = new HashMap<>();
		Map<String, Long> mapMaxValue = new HashMap<>();
		List<String> selectColumnList = new ArrayList<>();
		List<String> quoteColumns = new ArrayList<>();
		List<String> placeholders = new ArrayList<>();
		// One pass over the requested columns fills the type and range maps and, in the same
		// order, the quoted column list and the "?" list, so parameter j later matches the j-th
		// entry of selectColumnList.
		int size = insertColumns.size();
		for (int i = 0; i < size; i++) {
			JSONObject columnObject = insertColumns.getJSONObject(i);
			String columnName = columnObject.getString("colName");
			String columnType = columnObject.getString("colType");
			Object minValue = columnObject.getString("minValue");
			Object maxValue = columnObject.getString("maxValue");
			// Bounds default to 0 and 9999999999 and are overridden only when the JSON gives a
			// non-empty minValue or maxValue, read as a long.
			long realMinValue = 0;
			long realMaxValue = 9999999999L;
			if (DataHandler.isNotEmpty(minValue)) {
				realMinValue = columnObject.getLongValue("minValue");
			}
			if (DataHandler.isNotEmpty(maxValue)) {
				realMaxValue = columnObject.getLongValue("maxValue");
			}
			column2TypeMap.put(columnName, columnType);
			mapMinValue.put(columnName, realMinValue);
			mapMaxValue.put(columnName, realMaxValue);
			selectColumnList.add(columnName);
			quoteColumns.add(jdbcConnection.formatObject(columnName));
			placeholders.add("?");
		}
		String columnSql = String.join(",", quoteColumns);
		String placeholderSql = String.join(",", placeholders);
		// With two columns the INSERT is built from the two quoted names and "?,?", so the
		// prepared statement takes exactly one parameter per requested column.
		String insertSqlTemplate = jdbcConnection.insertTableDataSQL(dbName, schemaName, tableName, columnSql,
				placeholderSql);
		// The insert template goes through the approval check before anything is prepared or
		// recorded, so a rejected statement leaves no record row.
		ApprovalServiceImpl.check(dataSourceInfo, insertSqlTemplate, null);
		PreparedStatement preparedStatement = connection.prepareStatement(insertSqlTemplate);

		int startTime = DateUtils.nowInSeconds();
		RecordDataExport record = new RecordDataExport();
		String recordId = UUID.randomUUID().toString();
		record.setId(recordId);
		// The record starts with status 11 from initRecordData and carries the template as its
		// SQL; the later updates go through the separate record object, which shares the same id.
		recordDataExportMapper.insertRecord(initRecordData(userId, recordId, dsName, dbName, schemaName, tableName, "",
				"", insertSqlTemplate, "generate", ip)); // Save the initial record
		// A one-thread pool per call runs this job alone; registering it together with the
		// connection under the record id is what lets cancelRandomData find and stop it.
		ExecutorService executorService = Executors.newFixedThreadPool(1);
		this.pairMap.put(recordId, Pair.of(connection, executorService));
		int batchSQLNum = jsonObject.getIntValue("sqlNum");
		String executeMethod = jsonObject.getString("executeMethod");
		boolean hasTransaction = false;
		boolean isErrorContinueTemp = false;
		// Any execute method other than the two named values leaves both flags false: statements
		// autocommit, and the first row failure still ends the run because error-continue is off.
		if (executeMethod.equals("isTransaction")) {
			hasTransaction = true;
		} else if (executeMethod.equals("isErrorContinue")) {
			isErrorContinueTemp = true;
		}
		boolean finalIsErrorContinue = isErrorContinueTemp;
		// A missing or non-positive sqlNum reads as 0 and becomes 1, so every row is flushed on
		// its own.
		batchSQLNum = batchSQLNum > 0 ? batchSQLNum : 1; // Batch size defaults to 1
		if (hasTransaction && !SQLParse.notTranscationDatabase(type)) { // Turn off auto-commit when the database
																		// supports transactions
			connection.setAutoCommit(false);
		}
		String clearDataMode = jsonObject.getString("appendMode");
		// Truncation runs here on the caller's thread, before the generation task is submitted,
		// and inside the transaction if auto-commit was just turned off.
		if (clearDataMode.equals("truncate")) { // Adopt the method of truncating the table
			String clearedTableDataSql = jdbcConnection.clearTableDataSql(dbName, schemaName, tableName);
			JDBCExecutor.executeUpdateSQL_internal(connection, clearedTableDataSql, false);
		}
		boolean finalHasTransaction = hasTransaction;
		int finalBatchSQLNum = batchSQLNum;
		// The method returns as soon as the task is queued; results reach the caller only through
		// the record row that the task updates.
		executorService.submit(() -> {
			StringBuilder sbErrorMsg = new StringBuilder();
			int totalNum = 0; // Total number
			boolean isHasErrorThrow = false;
			try {
				// i is the zero-based row index, and i + 1 is passed to the dialect as the
				// one-based row number together with the total, so generated values can depend on
				// the row's position.
				for (int i = 0; i < totalGenerateNumber; i++) {
					try {
						totalNum++;
						// j runs from 1 so it serves directly as the JDBC parameter index; the
						// column's real type is mapped to a type code for each row before the
						// dialect binds a value within that column's min and max.
						for (int j = 1; j <= selectColumnList.size(); j++) {
							String columnName = selectColumnList.get(j - 1);
							String columnRealType = column2TypeMap.get(columnName); // Actual column type
							Integer columnType = jdbcConnection.getColumnType(columnRealType);
							Long minValue = mapMinValue.get(columnName);
							Long maxValue = mapMaxValue.get(columnName);
							jdbcConnection.generateColumnData(preparedStatement, columnType, columnRealType, j, i + 1,
									totalGenerateNumber, minValue, maxValue);
						}
						preparedStatement.addBatch();
						// Because i starts at 0, with a batch size of 1000 the first flush happens
						// at i = 1000, after 1001 rows are queued, and after that every 1000 rows;
						// the final executeBatch picks up whatever remains.
						if (i >= finalBatchSQLNum && i % finalBatchSQLNum == 0) {
							preparedStatement.executeBatch();
							preparedStatement.clearBatch();
						}
						if (totalNum > 0 && totalNum % 100000 == 0) {
							record.setRowNum((long) totalNum);
							recordDataExportMapper.updateStatusByPrimaryKey(record);
						}
					} catch (SQLException ex) {
						// Only SQLExceptions are handled per row. In error-continue mode the
						// message is appended and the loop goes on; otherwise the exception leaves
						// the loop and reaches the outer catch, which rolls back when a
						// transaction is active.
						if (!finalIsErrorContinue) {
							throw ex; // As long as there is an error in the submitted transaction, it will jump out
										// directly, and then trigger rollback
						}
						DataHandler.buildErrorMessage(sbErrorMsg, ex.getMessage());
					}
					if (totalNum > 0 && totalNum % 100000 == 0) {
						record.setRowNum((long) totalNum);
						recordDataExportMapper.updateStatusByPrimaryKey(record);
					}
				}
				// This flush runs once after the loop whatever the batch size was, so a run of
				// 2500 rows with batches of 1000 sends its last 500 rows here.
				preparedStatement.executeBatch(); // Commit all remaining SQL, no matter what the batchSQLNum is set, the
													// remaining SQL will be submitted
				preparedStatement.clearBatch();
				if (finalHasTransaction && !SQLParse.notTranscationDatabase(type)) { // Set the transaction. After all
																						// has been executed, it will be
																						// submitted uniformly.
					connection.commit();
				}
				log.info("Generate sample data volume is: {}", totalGenerateNumber);
			} catch (Throwable ex) {
				log.error("generateTestData --> ", ex);
				record.setErrorCode(400);
				isHasErrorThrow = true;
				DataHandler.buildErrorMessage(sbErrorMsg, ex.getMessage());
				if (finalHasTransaction && !SQLParse.notTranscationDatabase(type)) {
					try {
						connection.rollback();
					} catch (SQLException e2) {
					}
				}
			} finally {
				// The finally block always sets status 1 for success or 0 for failure, the elapsed
				// seconds, the row count and the collected errors. It then removes the job's map
				// entry and shuts the pool down, so the thread ends once this task is done.
				JDBCExecutor.releaseConnection(null, null, dataSourceInfo, true); // Release the connection
				if (isHasErrorThrow) { // Check for errors - check after the end
					record.setExecuteStatus(0);
				} else {
					record.setExecuteStatus(1);
				}
				record.setId(recordId);
				record.setSqlExecuteTime(DateUtils.nowInSeconds() - startTime);
				record.setRowNum((long) totalNum);
				record.setErrorLog(sbErrorMsg.toString());
				recordDataExportMapper.updateStatusByPrimaryKey(record);

				// If cancelRandomData already removed this entry, the removal here finds nothing
				// and has no effect.
				this.pairMap.remove(recordId);
				executorService.shutdown();
			}
		});
	}

	@Override
	public void cancelRandomData(String recordId) {
		// A blank id does nothing; otherwise the record state is updated through the mapper with
		// the values 0 and 11 whether or not a running job is found.
		if (!StringUtils.isBlank(recordId)) {
			this.recordDataExportMapper.updateImportExportRecordStateByRecordId(recordId, 0, 11);
			// Removing the entry first means a later finish of the task will not find it. If there
			// is no entry, the job has already ended or never registered, and only the state
			// update applies.
			Pair<Connection, ExecutorService> pair = this.pairMap.remove(recordId);
			if (pair != null) {
				Connection connection = pair.getLeft();
				// The job's connection is released here, so the worker's next JDBC call is
				// expected to fail and end the task through its catch and finally blocks.
				JDBCExecutor.release(null, null, connection, true);
				ExecutorService executorService = pair.getRight();
				if (executorService != null) {
					// shutdownNow interrupts the worker thread and drops any queued task; the
					// worker's own finally block still writes the final record state when the task
					// ends.
					executorService.shutdownNow();
				}
			}
		}
	}

	/**
	 * Import CSV file
	 */
	private void importCSV(MultipartFile file, ImportDataDto importDataDto, String ip) throws Exception {
		SessionUser sessionUser = SessionContainer.getSessionUser();
		if (sessionUser == null) {
			throw new Exception(ErrorCode.USER_ERROR.formatMessage("User information is not existed"));
		}
		int userId = sessionUser.getUserId();
		// A missing config is replaced by a default ImportDataConfig, so the encoding, null flag
		// and separator below are read from its defaults.
		ImportDataDto.ImportDataConfig importDataConfig = importDataDto.getConfig();
		if (importDataConfig == null) {
			importDataConfig = new ImportDataDto.ImportDataConfig();
		}
		String dsName = importDataDto.getDsName();// Data source name
		String dbName = importDataDto.getDbName();// Database name
		String schemaName = importDataDto.getSchemaName();
		String tableName = importDataDto.getTableName();// Table name
		Map dataSourceInfo = this.dbHandler.getDatasourceByDatasourceInfo(dsName, null, dbName, schemaName);
		String type = (String) dataSourceInfo.get("type");// Database type Mysql | Oracle |...
		JDBCConnectionI jdbcConnection = JDBCConnectionDispacher.getJDBCConnection(type);
		Connection connection = jdbcConnection.getConnection(dataSourceInfo);

		int batchSQLNum = importDataDto.getSqlNum();// How many SQL statements are submitted at a time
		String executeMethod = importDataDto.getExecuteMethod(); // isTransaction: all or nothing; isErrorContinue:
																	// skip failing rows
		boolean hasTransaction = false;
		boolean isErrorContinue = false;
		// Same three modes as generation: "isTransaction" commits once at the end,
		// "isErrorContinue" skips failing rows, and any other value autocommits and stops at the
		// first failing row.
		if (executeMethod.equals("isTransaction")) {
			hasTransaction = true;
		} else if (executeMethod.equals("isErrorContinue")) {
			isErrorContinue = true;
		}
		if (batchSQLNum <= 0) { // Batch size defaults to 1
			batchSQLNum = 1;
		}

		if (hasTransaction && !SQLParse.notTranscationDatabase(type)) { // Set the transaction. After all has been
																		// executed, it will be submitted uniformly.
			connection.setAutoCommit(false);
		}

		// Start time and row count are kept in one-element arrays; the finally block reads
		// totalNum[0] so a failed run still records how many records were read.
		int[] startTime = new int[] { DateUtils.nowInSeconds() }; // Execution start time
		CSVParser csvParser = null;
		StringBuilder sbErrorMsg = new StringBuilder();
		int[] totalNum = new int[] { 0 };
		boolean isHasErrorThrow = false;
		RecordDataExport record = new RecordDataExport();
		try {
			String recordId = UUID.randomUUID().toString();
			record.setId(recordId);
			// The record is inserted before the permission check, so an import that is refused
			// still leaves a record row, later marked failed with code 401.
			recordDataExportMapper.insertRecord(initRecordData(userId, recordId, dsName, dbName, schemaName,
					file.getOriginalFilename(), "csv", importDataConfig.getEncoding(), "", "import", ip)); // Save the
																											// initial
																											// record
			ApprovalServiceImpl.check(dataSourceInfo, null, SystemPermissionRuleEnum.IMPORT);
			String createTableSQL = importDataDto.getCreateTableSQL(); // Run the create-table statement if one is
																		// given
			if (DataHandler.isNotEmpty(createTableSQL)) {
				JDBCExecutor.executeUpdateSQL_internal(connection, createTableSQL, false);
			}

			// Column types are read from the target table after any create-table statement has
			// run, so a table created by this request is already visible here.
			Map<String, String> column2TypeMap = jdbcConnection.column2TypeMap(dataSourceInfo, connection, dbName,
					schemaName, tableName, false);

			List<String> headTypes = new ArrayList<>();
			LinkedHashMap<String, String> headMap = importDataDto.getHeadMap();
			String headSql = "";
			String placeholderSql = "";
			StringBuilder headSqlSb = new StringBuilder();
			StringBuilder placeholderSqlSb = new StringBuilder();
			List<Integer> skippingColumns = new ArrayList<>();
			int skipPos = 0;
			// headMap values follow file column order, and a blank value means the file column is
			// not imported. For example, values "id", "", "name" give the two quoted names, "?,?"
			// as placeholders, and skipped positions [1]. headTypes keeps one entry per file
			// column, skipped ones included, so it can be indexed by file position.
			for (String columnHead : headMap.values()) {
				headTypes.add(column2TypeMap.get(columnHead)); // Column type of the corresponding table
				if (!StringUtils.isBlank(columnHead)) {
					headSqlSb.append(jdbcConnection.formatObject(columnHead)).append(",");
					placeholderSqlSb.append("?").append(",");
				} else {
					skippingColumns.add(skipPos); // Record the serial number of the skipped column
				}
				skipPos++;
			}
			headSql = headSqlSb.toString();
			placeholderSql = placeholderSqlSb.toString();
			// Each name and placeholder was appended with a trailing comma, so the last one is cut
			// off; if every column is blank, both strings stay empty.
			if (headSql.endsWith(",")) {
				headSql = headSql.substring(0, headSql.length() - 1);
			}
			if (placeholderSql.endsWith(",")) {
				placeholderSql = placeholderSql.substring(0, placeholderSql.length() - 1);
			}
			String insertSql = jdbcConnection.insertTableDataSQL(dbName, schemaName, tableName, headSql,
					placeholderSql);
			log.info("headTypes {}", headTypes);
			log.info("insertSql {}", insertSql);

			String clearDataMode = importDataDto.getAppendMode();
			if (clearDataMode.equals("truncate")) { // Adopt the method of truncating the table
				String clearedTableDataSql = jdbcConnection.clearTableDataSql(dbName, schemaName, tableName);
				JDBCExecutor.executeUpdateSQL_internal(connection, clearedTableDataSql, false);
			}
			PreparedStatement preparedStatement = connection.prepareStatement(insertSql);
			// Encoding and null flag are trimmed before use. A field equal to the null flag is
			// parsed as null, and a null value goes to the dialect's importData like any other
			// field.
			String fileEncoding = importDataConfig.getEncoding().trim(); // File encoding
			String nullFlag = importDataConfig.getNullFlag().trim(); // null string
			if (importDataConfig.getSeparator() == null || importDataConfig.getSeparator().length() != 1) {
				throw new Exception("Multiple delimiters are not supported");
			}
			// The separator must be exactly one character, checked just above. The parser consumes
			// the first record as a header, so the numbered records below are data rows only.
			char separaterChar = importDataConfig.getSeparator().charAt(0); // delimiter character, a maximum of
																			// one character is supported
			csvParser = new CSVParser(new InputStreamReader(file.getInputStream(), fileEncoding),
					CSVFormat.DEFAULT.withDelimiter(separaterChar).withFirstRecordAsHeader().withNullString(nullFlag));
			// totalNumSize counts every record read, including those that later fail, and is
			// mirrored into totalNum[0] for the finally block.
			int totalNumSize = 0;
			Iterator<CSVRecord> recordIterator = csvParser.iterator();
			while (recordIterator.hasNext()) {
				totalNumSize++;
				totalNum[0] = totalNumSize;
				CSVRecord csvRecord = recordIterator.next();
				int columnSize = csvRecord.size();
				try {
					int parameterIndex = 1;
					for (int j = 0; j < columnSize; j++) {
						// Fields are addressed by position j against headMap order, and
						// parameterIndex advances only for fields that are not skipped, so it
						// lines up with the placeholders. A record with more fields than headMap
						// entries makes headTypes.get throw, which is handled like any other row
						// failure.
						if (skippingColumns.contains(j)) {
							continue;
						}
						String columnRealType = headTypes.get(j); // Actual column type
						String data = csvRecord.get(j);
						Integer columnType = jdbcConnection.getColumnType(columnRealType);
						jdbcConnection.importData(preparedStatement, columnType, columnRealType, parameterIndex, data);
						parameterIndex++;
					}
					preparedStatement.addBatch();
					// The count is one-based here, so with a batch size of 5000 flushes happen
					// exactly after rows 5000, 10000 and so on.
					if (totalNumSize >= batchSQLNum && totalNumSize % batchSQLNum == 0) {
						preparedStatement.executeBatch();
						preparedStatement.clearBatch();
					}
				} catch (Exception ex) {
					// This catch takes any Exception from binding or batch execution. Outside
					// error-continue mode it rethrows to the outer catch; in error-continue mode
					// the message is collected and the next record is read.
					if (!isErrorContinue) {
						throw ex; // As long as there is an error in the submitted transaction, it will jump out
									// directly, and then trigger rollback
					}
					DataHandler.buildErrorMessage(sbErrorMsg, ex.getMessage());
				}
				// Every 100000 records the record row gets an interim row count so progress can be
				// seen while the import runs.
				if (totalNumSize > 0 && totalNumSize % 100000 == 0) {
					record.setRowNum((long) totalNumSize);
					recordDataExportMapper.updateStatusByPrimaryKey(record);
				}
			}
			preparedStatement.executeBatch(); // Commit all remaining SQL, no matter what the batchSQLNum is set, the
												// remaining SQL will be submitted
			preparedStatement.clearBatch();
			// Commit only when a transaction was started; otherwise the batches were already
			// applied by auto-commit as they executed.
			if (hasTransaction && !SQLParse.notTranscationDatabase(type)) { // Set the transaction. After all has been
																			// executed, it will be submitted uniformly.
				connection.commit();
			}
		} catch (Throwable ex) {
			// Failures are logged, noted on the record with code 400, or 401 for a
			// PermissionException, rolled back when a transaction is active, and then rethrown to
			// the caller.
			log.error("importCSV errorMessage: ", ex);
			isHasErrorThrow = true;
			sbErrorMsg.append(ex.getMessage());
			record.setErrorCode(400);
			if (ex instanceof PermissionException) {
				record.setErrorCode(401);
			}
			if (hasTransaction && !SQLParse.notTranscationDatabase(type)) {
				try {
					connection.rollback();
				} catch (SQLException e2) {
				}
			}
			throw ex;
		} finally {
			// The finally block runs on success and failure alike: it releases the connection,
			// closes the parser if it was opened, and writes the final status, duration, count and
			// error text.
			JDBCExecutor.releaseConnection(null, null, dataSourceInfo, true); // Release the connection
			if (csvParser != null && !csvParser.isClosed()) {
				csvParser.close();
			}
			if (isHasErrorThrow) { // Check for errors - check after the end
				record.setExecuteStatus(0);
			} else {
				record.setExecuteStatus(1);
			}
			record.setSqlExecuteTime(DateUtils.nowInSeconds() - startTime[0]);
			record.setRowNum((long) totalNum[0]);
			record.setErrorLog(sbErrorMsg.toString());
			recordDataExportMapper.updateStatusByPrimaryKey(record);
		}
	}

	/**
	 * Import excel
	 */
	private void importExcel(MultipartFile file, ImportDataDto importDataDto, String ip) throws Exception {
		SessionUser sessionUser = SessionContainer.getSessionUser();
		if (sessionUser == null) {
			throw new Exception(ErrorCode.USER_ERROR.formatMessage("User information is not existed"));
		}
		int userId = sessionUser.getUserId();
		String dsName = importDataDto.getDsName();// Data source name
		String dbName = importDataDto.getDbName();// Database name
		String schemaName = importDataDto.getSchemaName();
		String tableName = importDataDto.getTableName();// Table name
		Map dataSourceInfo = this.dbHandler.getDatasourceByDatasourceInfo(dsName, null, dbName, schemaName);
		String type = (String) dataSourceInfo.get("type");// Database type Mysql | Oracle |...
		JDBCConnectionI jdbcConnection = JDBCConnectionDispacher.getJDBCConnection(type);
		Connection connection = jdbcConnection.getConnection(dataSourceInfo);

		int batchSQLNum = importDataDto.getSqlNum();// How many SQL statements are submitted at a time
		String executeMethod = importDataDto.getExecuteMethod(); // isTransaction: all or nothing; isErrorContinue:
																	// skip failing rows
		boolean hasTransaction = false;
		boolean isErrorContinueTemp = false;
		if (executeMethod.equals("isTransaction")) {
			hasTransaction = true;
		} else if (executeMethod.equals("isErrorContinue")) {
			isErrorContinueTemp = true;
		}
		boolean isErrorContinue = isErrorContinueTemp;
		if (batchSQLNum <= 0) { // Batch size defaults to 1
			batchSQLNum = 1;
		}

		if (hasTransaction && !SQLParse.notTranscationDatabase(type)) { // Set the transaction. After all has been
																		// executed, it will be submitted uniformly.
			connection.setAutoCommit(false);
		}
		StringBuilder sbErrorMsg = new StringBuilder();
		RecordDataExport record = new RecordDataExport();
		// These counters are one-element arrays so the anonymous row handler below, which can only
		// capture effectively final locals, can update them.
		int[] totalNum = new int[] { 0 };
		int[] successInsertNum = new int[] { 0 };
		int[] errorInsertNum = new int[] { 0 };
		boolean isHasErrorThrow = false;
		int[] startTime = new int[] { DateUtils.nowInSeconds() };
		try {
			String recordId = UUID.randomUUID().toString();
			record.setId(recordId);
			// Excel imports record an empty encoding, since the workbook is read through
			// ExcelUtils and no encoding setting is used.
			recordDataExportMapper.insertRecord(initRecordData(userId, recordId, dsName, dbName, schemaName,
					file.getOriginalFilename(), "excel", "", "", "import", ip)); // Save the initial record
			ApprovalServiceImpl.check(dataSourceInfo, null, SystemPermissionRuleEnum.IMPORT);

			String createTableSQL = importDataDto.getCreateTableSQL(); // Run the create-table statement if one is
																		// given
			if (DataHandler.isNotEmpty(createTableSQL)) {
				JDBCExecutor.executeUpdateSQL_internal(connection, createTableSQL, false);
			}

			Map<String, String> column2TypeMap = jdbcConnection.column2TypeMap(dataSourceInfo, connection, dbName,
					schemaName, tableName, false);

			List<String> headTypes = new ArrayList<>();
			LinkedHashMap<String, String> headMap = importDataDto.getHeadMap();
			String headSql = "";
			String placeholderSql = "";
			StringBuilder headSqlSb = new StringBuilder();
			StringBuilder placeholderSqlSb = new StringBuilder();
			List<Integer> skippingColumns = new ArrayList<>();
			int skipPos = 0;
			// Same header handling as the CSV import: headMap values in sheet column order, blank
			// values marking sheet columns to skip, and headTypes indexed by sheet position.
			for (String columnHead : headMap.values()) {
				headTypes.add(column2TypeMap.get(columnHead)); // Column type of the corresponding table
				if (!StringUtils.isBlank(columnHead)) {
					headSqlSb.append(jdbcConnection.formatObject(columnHead)).append(",");
					placeholderSqlSb.append("?").append(",");
				} else {
					skippingColumns.add(skipPos); // Record the serial number of the skipped column
				}
				skipPos++;
			}
			headSql = headSqlSb.toString();
			placeholderSql = placeholderSqlSb.toString();
			if (headSql.endsWith(",")) {
				headSql = headSql.substring(0, headSql.length() - 1);
			}
			if (placeholderSql.endsWith(",")) {
				placeholderSql = placeholderSql.substring(0, placeholderSql.length() - 1);
			}
			String insertSql = jdbcConnection.insertTableDataSQL(dbName, schemaName, tableName, headSql,
					placeholderSql);
			log.info("headTypes {}", headTypes);
			log.info("insertSql {}", insertSql);

			String clearDataMode = importDataDto.getAppendMode();
			if (clearDataMode.equals("truncate")) { // Adopt the method of truncating the table
				String clearedTableDataSql = jdbcConnection.clearTableDataSql(dbName, schemaName, tableName);
				JDBCExecutor.executeUpdateSQL_internal(connection, clearedTableDataSql, false);
			}
			// The prepared statement and batch size are captured by the row callback; batch size
			// is copied to a final local for that reason.
			PreparedStatement ps = connection.prepareStatement(insertSql);
			int finalBatchSQLNum = batchSQLNum;
			// readExcel pushes rows to getRow one at a time, and an exception thrown from the
			// callback surfaces here and reaches the outer catch.
			ExcelUtils.readExcel(file.getOriginalFilename(), file.getInputStream(), new ExcelUtils.ExcelRow() {
				// rowNum counts data rows only, starting at 1 for the first row after the header;
				// columnNumberForLabel holds the header row's cell count.
				int rowNum = 0;
				int columnNumberForLabel = 0;

				@Override
				public void getRow(Row row) throws Exception {
					// First line - Header, only its column count is used
					if (row.getRowNum() == 0) {
						// Row 0 is taken as the header and only sets how many columns each data
						// row is read across; cells past that count are ignored.
						columnNumberForLabel = row.getLastCellNum();
					} else {
						if (row.getRowNum() != 0) {
							try {
								rowNum++;
								totalNum[0] = rowNum;
								int parameterIndex = 1;
								// A column is bound only if it is not skipped and its target type
								// is non-blank, so a header mapped to a name missing from the
								// table is left out of the parameters.
								for (int i = 0; i < columnNumberForLabel; i++) {
									if (!skippingColumns.contains(i)) {
										String columnRealType = headTypes.get(i);
										// A missing cell is passed to ExcelUtils.getCellValue as
										// null, and the string it returns is bound through the
										// dialect using the column's real type.
										if (!StringUtils.isBlank(columnRealType)) {
											Cell cell = row.getCell(i);
											String data = ExcelUtils.getCellValue(cell);
											Integer columnType = jdbcConnection.getColumnType(columnRealType);
											jdbcConnection.importData(ps, columnType, columnRealType, parameterIndex,
													data);
											parameterIndex++;
										}
									}
								}
								ps.addBatch();

								// Same rule as the CSV import: one-based rowNum, so batches of
								// 5000 flush after rows 5000, 10000 and so on.
								if (rowNum >= finalBatchSQLNum && rowNum % finalBatchSQLNum == 0) {
									ps.executeBatch();
									ps.clearBatch();
								}
								if (rowNum % 100000 == 0) {
									record.setRowNum((long) rowNum);
									recordDataExportMapper.updateStatusByPrimaryKey(record);
								}
							} catch (Exception ex) {
								// Failed rows are counted before the mode check, so in
								// error-continue mode errorInsertNum holds the number of rows
								// skipped.
								errorInsertNum[0]++;
								if (!isErrorContinue) {
									throw ex; // Submit the transaction as long as there is an error and it will jump
												// out directly
								}
								DataHandler.buildErrorMessage(sbErrorMsg, ex.getMessage());
							}
							if (rowNum % 100000 == 0) {
								record.setRowNum((long) rowNum);
								recordDataExportMapper.updateStatusByPrimaryKey(record);
							}
						}
					}
				}
			});

			// This last flush sends whatever rows were queued since the last full batch.
			ps.executeBatch(); // Commit all remaining SQL, no matter what the batchSQLNum is set, the remaining SQL
								// will be submitted
			ps.clearBatch();
			if (hasTransaction && !SQLParse.notTranscationDatabase(type)) { // Set the transaction. After all has been
																			// executed, it will be submitted uniformly.
				connection.commit();
			}
		} catch (Throwable ex) {
			log.error("importExcel errorMessage: ", ex);
			record.setErrorCode(400);
			if (ex instanceof PermissionException) {
				record.setErrorCode(401);
			}
			isHasErrorThrow = true;
			sbErrorMsg.append(ex.getMessage());
			if (hasTransaction && !SQLParse.notTranscationDatabase(type)) {
				try {
					connection.rollback();
				} catch (SQLException e2) {
				}
			}
			throw ex;
		} finally {
			JDBCExecutor.releaseConnection(null, null, dataSourceInfo, true); // Release the connection
			// The error log opens with a summary line. For example, 10 rows with 2 skipped errors
			// and no exception gives "Total number is 10, success number is: 8, error number is
			// 2." followed by the collected row messages.
			String prefixErrorLogFormat = "Total number is %s, success number is: %s, error number is %s.\r\n";
			String prefixErrorLog = "";
			if (isHasErrorThrow) { // Check for errors - check after the end
				record.setExecuteStatus(0);
				// After an exception inside a transaction, nothing was committed, so success is 0
				// and every row read counts as an error. Without a transaction, success stays at
				// its initial 0.
				if (hasTransaction) {
					successInsertNum[0] = 0;
					errorInsertNum[0] = totalNum[0];
				}
			} else {
				record.setExecuteStatus(1);
				successInsertNum[0] = totalNum[0] - errorInsertNum[0];
			}
			prefixErrorLog = String.format(prefixErrorLogFormat, totalNum[0], successInsertNum[0], errorInsertNum[0]);
			record.setSqlExecuteTime(DateUtils.nowInSeconds() - startTime[0]);
			record.setRowNum((long) totalNum[0]);
			// The success count is stored in the record's e_int1 field alongside the total in
			// rowNum.
			record.setE_int1(successInsertNum[0]);
			record.setErrorLog(prefixErrorLog + sbErrorMsg.toString());
			recordDataExportMapper.updateStatusByPrimaryKey(record);
		}
	}

	/**
	 * Data Migration
	 */
	@Override
	public void migrateData(JSONObject jsonObject, String ipAddr) throws Exception {
		SessionUser sessionUser = SessionContainer.getSessionUser();
		if (sessionUser == null) {
			throw new Exception(ErrorCode.USER_ERROR.formatMessage("User information is not existed"));
		}
		int userId = sessionUser.getUserId();
		String sourceDsName = jsonObject.getString("sourceDsName");
		String sourceDbName = jsonObject.getString("sourceDbName");
		String sourceSchemaName = jsonObject.getString("sourceSchemaName");
		jsonObject.getString("sourceTableName");
		String targetDsName = jsonObject.getString("targetDsName");
		String targetDbName = jsonObject.getString("targetDbName");
		String targetSchemaName = jsonObject.getString("targetSchemaName");
		String targetTableName = jsonObject.getString("targetTableName");
		// A missing "rows" value reads as 0 and a negative one is raised to 0; the copy loop stops
		// once this many rows have been inserted, so 0 copies nothing.
		int rowsNeedToInsert = jsonObject.getIntValue("rows");
		if (rowsNeedToInsert < 0) {
			rowsNeedToInsert = 0;
		}

		// SQL that needs to be executed
		String exportSQL = jsonObject.getString("sqlStatement");

		// Table field mapping
		JSONObject headMap = jsonObject.getJSONObject("columnMap");

		// The batch size is read here but only replaced by 1 when non-positive after the source
		// query returns a result set.
		int batchSQLNum = jsonObject.getIntValue("sqlNum");

		String executeMethod = jsonObject.getString("executeMethod");
		boolean hasTransaction = false;
		boolean isErrorContinue = false;
		// The three execute modes work as in the file imports, here applied to the target
		// connection.
		if (executeMethod.equals("isTransaction")) {
			hasTransaction = true;
		} else if (executeMethod.equals("isErrorContinue")) {
			isErrorContinue = true;
		}

		Map sourceDatasourceInfo = this.dbHandler.getDatasourceByDatasourceInfo(sourceDsName, null, sourceDbName,
				sourceSchemaName);
		Map targetDatasourceInfo = this.dbHandler.getDatasourceByDatasourceInfo(targetDsName, null, targetDbName,
				targetSchemaName);
		// Source and target dialects are chosen from their own data source maps, so the copy can
		// cross database types; values are read with the source dialect and bound with the target
		// one.
		JDBCConnectionI sourceJdbc = JDBCConnectionDispacher.getJDBCConnection(sourceDatasourceInfo);
		JDBCConnectionI targetJdbc = JDBCConnectionDispacher.getJDBCConnection(targetDatasourceInfo);

		// columnMap maps source column labels to target column names; a source column with no
		// entry or a blank name is not copied.
		Map<String, Object> innerMap = headMap.toJavaObject(Map.class);
		String insertTargetSql = "";
		log.info("exportSQL: {}", exportSQL);
		Connection sourceConnection = sourceJdbc.getConnection(sourceDatasourceInfo);
		// The source query runs on a streaming statement from the source dialect, so rows are read
		// through the cursor during the copy loop.
		Statement statement = sourceJdbc.getStreamStatement(sourceConnection);

		String dbType = (String) targetDatasourceInfo.get("type");
		Connection targetConnection = null;
		RecordDataExport record = new RecordDataExport();
		int startTime = DateUtils.nowInSeconds(); // Execution start time
		String recordId = UUID.randomUUID().toString();
		record.setId(recordId);
		StringBuilder sbErrorMsg = new StringBuilder(); // Custom error log information
		int totalNum = 0; // Total number
		boolean isHasErrorThrow = false;
		try {
			// The target connection, column types and record row are set up only when the query
			// returns a result set.
			ResultSet resultSet = JDBCExecutor.executeStreamQueryResultSets(statement, exportSQL);
			if (resultSet != null) {
				targetConnection = targetJdbc.getConnection(targetDatasourceInfo);
				Map<String, String> targetColumn2TypeMap = targetJdbc.column2TypeMap(targetDatasourceInfo,
						targetConnection, targetDbName, targetSchemaName, targetTableName, false);
				if (batchSQLNum <= 0) { // Batch size defaults to 1
					batchSQLNum = 1;
				}
				if (hasTransaction && !SQLParse.notTranscationDatabase(dbType)) { // Set the transaction. After all has
																					// been executed, it will be
																					// submitted uniformly.
					targetConnection.setAutoCommit(false);
				}

				// Type codes for each source column are computed once from the result set metadata
				// and reused for every row when reading values.
				ResultSetMetaData md = resultSet.getMetaData();
				int columnCount = md.getColumnCount();
				Map<Integer, Integer> mapColumnType = new HashMap<>();
				Map<Integer, Integer> mapColumnSubType = new HashMap<>();

				List<Integer> skippingColumns = new ArrayList<>();
				List<String> targetColumns = new ArrayList<>();
				List<String> placeholders = new ArrayList<>();
				// skipPos starts at 1 to match JDBC's one-based column indexes, so the skip check
				// in the copy loop can use the result set column number directly.
				int skipPos = 1;
				for (int i = 1; i <= columnCount; i++) {
					String columnType = md.getColumnTypeName(i); // Convert the field type to int type
					mapColumnType.put(i, sourceJdbc.getColumnType(columnType));
					mapColumnSubType.put(i, sourceJdbc.getColumnSubType(columnType));
					String sourceColumnName = md.getColumnLabel(i);
					String targetColumnName = (String) innerMap.get(sourceColumnName);
					if (!StringUtils.isBlank(targetColumnName)) {
						targetColumns.add(targetJdbc.formatObject(targetColumnName));
						placeholders.add("?");
					} else {
						skippingColumns.add(skipPos);
					}
					skipPos++;
				}
				String targetColumnStr = String.join(",", targetColumns);
				String placeholderSql = String.join(",", placeholders);

				insertTargetSql = targetJdbc.insertTableDataSQL(targetDbName, targetSchemaName, targetTableName,
						targetColumnStr, placeholderSql); // Obtain the inserted statement of the target database
				PreparedStatement preparedStatement = targetConnection.prepareStatement(insertTargetSql);
				// The record names the target table and stores the source query prefixed with
				// "database:" in its format field, with the generated INSERT as its SQL.
				RecordDataExport recordDataExport = initRecordData(userId, recordId, targetDsName, targetDbName,
						targetSchemaName, targetTableName, "database:" + exportSQL, "", insertTargetSql, "import",
						ipAddr);
				recordDataExportMapper.insertRecord(recordDataExport); // Save the initial record
				// The permission check runs against the target data source after the record is
				// inserted, so a refusal still leaves a record, marked 401 in the catch.
				ApprovalServiceImpl.check(targetDatasourceInfo, null, SystemPermissionRuleEnum.IMPORT);
				String clearDataMode = jsonObject.getString("appendMode");
				if (clearDataMode.equals("truncate")) { // Adopt the method of truncating the table
					String clearedTableDataSql = targetJdbc.clearTableDataSql(targetDbName, targetSchemaName,
							targetTableName);
					JDBCExecutor.executeUpdateSQL_internal(targetConnection, clearedTableDataSql, false);
				}
				log.info("exportSQL: {}", exportSQL);
				log.info("insertTargetSql: {}", insertTargetSql);
				// next() is called before the limit test, so when the limit is reached one more
				// source row is fetched and not inserted.
				while (resultSet.next() && (totalNum < rowsNeedToInsert)) {
					try {
						totalNum++;
						int parameterIndex = 1;
						// Values are read from source column i and bound at the next parameter
						// index, and the bound type comes from the mapped target column, not from
						// the source.
						for (int i = 1; i <= columnCount; i++) {
							if (skippingColumns.contains(i)) {
								continue;
							}
							// The source dialect reads the value by its precomputed type and
							// subtype codes; the target dialect receives it as a string, or null
							// when the source value is null.
							Object value = sourceJdbc.getValueByType(resultSet, i, mapColumnType, mapColumnSubType, 1);
							// Use the column of the target database, replace the column name of the source
							// database with the column name of the target database, and obtain the column
							// type of the target database
							String sourceColumnName = md.getColumnLabel(i);
							String targetColumnName = (String) innerMap.get(sourceColumnName);
							String columnRealType = targetColumn2TypeMap.get(targetColumnName); // Actual column type
							Integer columnType = targetJdbc.getColumnType(columnRealType);
							targetJdbc.importData(preparedStatement, columnType, columnRealType, parameterIndex,
									value != null ? value.toString() : null); // Actual insertion of data
							parameterIndex++;
						}
						preparedStatement.addBatch();
						// totalNum is one-based and counts rows even when they fail, so with a
						// batch size of 1000 flushes happen after rows 1000, 2000 and so on.
						if (totalNum % batchSQLNum == 0) {
							preparedStatement.executeBatch();
							preparedStatement.clearBatch();
						}
					} catch (SQLException ex) {
						// Only SQLExceptions are caught per row; in error-continue mode their
						// messages are collected and copying goes on, otherwise the exception ends
						// the loop.
						if (!isErrorContinue) {
							throw ex; // As long as there is an error in the submitted transaction, it will jump out
										// directly, and then trigger rollback
						}
						DataHandler.buildErrorMessage(sbErrorMsg, ex.getMessage());
					}
					// The interim row count is written to the record every 100000 rows.
					if (totalNum % 100000 == 0) {
						record.setRowNum((long) totalNum);
						recordDataExportMapper.updateStatusByPrimaryKey(record);
					}
				}
				preparedStatement.executeBatch(); // Commit all remaining SQL, no matter what the batchSQLNum is set,
													// the remaining SQL will be submitted
				preparedStatement.clearBatch();

				if (hasTransaction && !SQLParse.notTranscationDatabase(dbType)) { // Set the transaction. After all has
																					// been executed, it will be
																					// submitted uniformly.
					targetConnection.commit();
				}
				record.setExecuteStatus(1);
			}
		} catch (Exception ex) {
			log.error("Data migration error, errorMessage: ", ex);
			// Rollback happens only when a transaction was started and the target connection was
			// opened. Unlike the other flows, a rollback failure here is not swallowed and
			// replaces the original exception.
			if (hasTransaction && !SQLParse.notTranscationDatabase(dbType) && targetConnection != null) {
				targetConnection.rollback();
			}
			record.setErrorCode(400);
			if (ex instanceof PermissionException) {
				record.setErrorCode(401);
			}
			isHasErrorThrow = true;
			sbErrorMsg.append(ex.getMessage());
			throw ex;
		} finally {
			// Both data sources are released whether the copy succeeded or not, and the record
			// then receives its final status, count, errors and elapsed seconds.
			JDBCExecutor.releaseConnection(null, null, sourceDatasourceInfo, true);
			JDBCExecutor.releaseConnection(null, null, targetDatasourceInfo, true);

			if (isHasErrorThrow) { // Check for errors - check after the end
				record.setExecuteStatus(0);
			} else {
				record.setExecuteStatus(1);
			}
			record.setRowNum((long) totalNum);
			record.setErrorLog(sbErrorMsg.toString());
			record.setSqlExecuteTime(DateUtils.nowInSeconds() - startTime);
			recordDataExportMapper.updateStatusByPrimaryKey(record);
		}
	}

	/**
	 * Builds the initial record shared by all flows, with start time in milliseconds and a start
	 * timestamp; the tableName argument is stored as the file name.
	 */
	static RecordDataExport initRecordData(Integer userId, String recordId, String dsName, String dbName,
			String schemaName, String tableName, String fileFormat, String fileCoding, String querySQL,
			String operateType, String ip) {
		Long startTime = DateUtils.nowInMillis();
		RecordDataExport record = new RecordDataExport();
		record.setFileName(tableName);
		record.setFileFormat(fileFormat);
		record.setFileCoding(fileCoding);
		record.setId(recordId);
		record.setDsName(dsName);
		record.setDbName(dbName);
		record.setSchemaName(schemaName);
		record.setSqlString(querySQL);
		record.setStartTime(startTime);
		record.setStartTimestamp(DateUtils.getDate());
		// New records start with status 11; the flows later overwrite it with 1 for success or 0
		// for failure.
		record.setExecuteStatus(11);
		record.setExportType(operateType);
		record.setUserId(userId);
		record.setIp(ip);
		return record;
	}
}
