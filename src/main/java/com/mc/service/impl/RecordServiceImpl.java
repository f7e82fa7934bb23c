/*
 * Writes the row for one SQL run: insertRecordForSQL creates it with a new UUID and returns that
 * id, and updateRecordForSQL later fills in the outcome on the same id.
 */
package com.mc.service.impl;

import com.mc.dao.master.SqlRecordMapper;
import com.mc.entity.SqlRecord;
import com.mc.service.RecordService;
import com.mc.utils.DateUtils;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RecordServiceImpl implements RecordService {

    @Autowired
    private SqlRecordMapper sqlRecordMapper;

    @Override
    public String insertRecordForSQL(int userId, String sql, int sourceType, String dsName, String dbName,
                                     String schemaName, int executeStatus, String ip, String sqlType) throws Exception {
        SqlRecord record = new SqlRecord();
        record.setId(UUID.randomUUID().toString());
        record.setUserId(userId);
        record.setSqlString(sql);
        record.setSourceType(sourceType);
        record.setDsName(dsName);
        record.setDbName(dbName);
        record.setSchemaName(schemaName);
        record.setExecuteStatus(executeStatus);
        record.setIp(ip);
        record.setSqlType(sqlType);
        // Creation time is stored both as the number from nowInMillis and as a Date.
        record.setCreateTime(DateUtils.nowInMillis());
        record.setCreateTimestamp(DateUtils.getDate());
        sqlRecordMapper.insertSelective(record);
        return record.getId();
    }

    @Override
    public void updateRecordForSQL(String recordId, int executeStatus, Long duration, String tableNames,
                                   String errorMsg, Integer errorCode) {
        // Only the id and outcome fields are set on a fresh object, so the update carries no user,
        // SQL or datasource values.
        SqlRecord record = new SqlRecord();
        record.setId(recordId);
        // executeStatus is a primitive and always set; duration, tableNames, errorMsg and
        // errorCode may be null.
        record.setExecuteStatus(executeStatus);
        record.setDuration(duration);
        record.setTableNames(tableNames);
        record.setErrorMsg(errorMsg);
        record.setErrorCode(errorCode);
        sqlRecordMapper.updateByPrimaryKeySelective(record);
    }
}
