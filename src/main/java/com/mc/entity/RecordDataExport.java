/*
 * Holds one data export or import run: the user and IP; the datasource, database and schema; and
 * the file name, format and encoding. It also holds the SQL, the JSON export properties and export
 * type, and the start time as both a Long and a Date. The rest covers the run status, error code
 * and log, row count and SQL time.
 */
package com.mc.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class RecordDataExport implements Serializable {

    private static final long serialVersionUID = 7586072352956363327L;

    private String id;

    private Integer userId;

    private String ip;

    private String dsName;

    private String dbName;

    private String schemaName;

    private String fileName;

    private String fileFormat;

    private String fileCoding;

    private String sqlString;

    /** JSON text. */
    private String exportProperties;

    private String exportType;

    private Long startTime;

    private Date startTimestamp;

    /** 11 running, 1 done, 0 failed. */
    private Integer executeStatus;

    private Integer errorCode;

    private String errorLog;

    private Long rowNum;

    /** Seconds. */
    private Integer sqlExecuteTime;

    /** Rows inserted by an Excel import. */
    private Integer e_int1;
}
