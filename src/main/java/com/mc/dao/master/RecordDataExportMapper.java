package com.mc.dao.master;

import com.mc.entity.RecordDataExport;

import org.apache.ibatis.annotations.Param;

public interface RecordDataExportMapper {

    int insertRecord(RecordDataExport record);

    int updateStatusByPrimaryKey12(RecordDataExport record);

    int updateImportExportRecordStateByRecordId(@Param("recordId") String recordId,
                                                @Param("executeStatus") int executeStatus,
                                                @Param("currentStatus") int currentStatus);

    RecordDataExport selectByPrimaryKey(String id);
}
