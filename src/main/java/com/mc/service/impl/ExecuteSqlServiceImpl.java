package com.mc.service.impl;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.mc.common.SQLTypeCheck;
import com.mc.dao.master.SqlRecordMapper;
import com.mc.entity.SessionContainer;
import com.mc.entity.SessionUser;
import com.mc.entity.SqlRecord;
import com.mc.service.ExecuteSqlService;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads and keeps the SQL run records that RecordService writes.
 */
@Service
public class ExecuteSqlServiceImpl implements ExecuteSqlService {

    @Autowired
    private SqlRecordMapper sqlRecordMapper;

    /** The records of body.userId, newest first. */
    @Override
    public List queryByUser(JSONObject jsonObject) {
        return sqlRecordMapper.selectByUserId(jsonObject.getInteger("userId"));
    }

    /** Deletes the record whose id the JSON text carries. */
    @Override
    public void deleteOne(String json) {
        sqlRecordMapper.deleteByPrimaryKey(JSON.parseObject(json).getString("id"));
    }

    @Override
    public void deleteAll(Integer userId) {
        sqlRecordMapper.deleteByUserId(userId);
    }

    /**
     * Tables the session user ran successful SQL on in that datasource, database and schema: the most
     * often visited first, equal counts the most recent first.
     */
    @Override
    public List<String> getTableNamesInfoByVisited(String dsName, String dbName, String schemaName, String dbType,
                                                   String sortMethod) {
        SessionUser sessionUser = SessionContainer.getSessionUser();
        if (sessionUser == null) {
            return new ArrayList<>();
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String tableNames : sqlRecordMapper.selectVisitedTableNames(sessionUser.getUserId(), dsName, dbName,
                schemaName)) {
            for (String tableName : tableNames.split(",")) {
                counts.merge(tableName, 1, Integer::sum);
            }
        }
        List<String> tables = new ArrayList<>(counts.keySet());
        tables.sort((a, b) -> counts.get(b) - counts.get(a));
        return tables;
    }

    /** Keeps msg as a successful run from start to end (ms) of the session user; ip is where it came from. */
    @Override
    public void backup(String msg, long start, long end, String ip) {
        SqlRecord record = new SqlRecord();
        record.setId(UUID.randomUUID().toString());
        SessionUser sessionUser = SessionContainer.getSessionUser();
        if (sessionUser != null) {
            record.setUserId(sessionUser.getUserId());
        }
        record.setSqlString(msg);
        record.setSqlType(SQLTypeCheck.getSQLType(msg));
        record.setExecuteStatus(1);
        record.setDuration(end - start);
        record.setIp(ip);
        record.setCreateTime(start);
        record.setCreateTimestamp(new Date(start));
        sqlRecordMapper.insertSelective(record);
    }

    /** Records made from start to end (ms), oldest first. */
    @Override
    public List<Map> backupList(long start, long end) {
        return sqlRecordMapper.selectByCreateTime(start, end).stream().map(r -> (Map) JSONObject.from(r))
                .collect(Collectors.toList());
    }

    /** The table names stored on the record with that id, or null. */
    @Override
    public String findTable(String recordId) {
        SqlRecord record = sqlRecordMapper.selectByPrimaryKey(recordId);
        return record == null ? null : record.getTableNames();
    }
}
