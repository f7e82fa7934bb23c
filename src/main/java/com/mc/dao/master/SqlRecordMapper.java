/*
 * MyBatis mapper for the record of executed SQL: selective insert and update, lookups by id, by
 * user or by a creation-time range given as two longs, the tables a user visited in one database
 * and schema, and deletion by id or by user.
 */
package com.mc.dao.master;

import com.mc.entity.SqlRecord;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface SqlRecordMapper {

    int insertSelective(SqlRecord record);

    int updateByPrimaryKeySelective(SqlRecord record);

    SqlRecord selectByPrimaryKey(String id);

    List<SqlRecord> selectByUserId(Integer userId);

    /** table_names of the user's successful records in that place, newest first. */
    List<String> selectVisitedTableNames(@Param("userId") Integer userId, @Param("dsName") String dsName,
                                         @Param("dbName") String dbName, @Param("schemaName") String schemaName);

    List<SqlRecord> selectByCreateTime(@Param("start") long start, @Param("end") long end);

    int deleteByPrimaryKey(String id);

    int deleteByUserId(Integer userId);
}
