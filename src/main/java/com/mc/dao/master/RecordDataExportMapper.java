/*
 * MyBatis mapper for import and export records: insert, status update by primary key, lookup by
 * id, and a user's record list.
 */
package com.mc.dao.master;

import com.mc.entity.RecordDataExport;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

public interface RecordDataExportMapper {

    int insertRecord(RecordDataExport record);

    int updateStatusByPrimaryKey(RecordDataExport record);

    /**
     * The state change takes both executeStatus and currentStatus as named parameters, so the
     * mapper SQL can refer to the current state as well as the new one.
     */
    int updateImportExportRecordStateByRecordId(@Param("recordId") String recordId,
                                                @Param("executeStatus") int executeStatus,
                                                @Param("currentStatus") int currentStatus);

    RecordDataExport selectByPrimaryKey(String id);

    /** The user's records, newest first; a null exportType or dsName does not filter. */
    List<Map> selectUserRecords(@Param("userId") Integer userId, @Param("exportType") String exportType,
                                @Param("dsName") String dsName);
}
