package com.mc.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * One run of user SQL (table sql_record).
 */
@Data
public class SqlRecord implements Serializable {

    private static final long serialVersionUID = 3190524617354902418L;

    private String id;

    private Integer userId;

    private String sqlString;

    /** Stored as the caller passes it (3 from /database). */
    private Integer sourceType;

    private String dsName;

    private String dbName;

    private String schemaName;

    /** 1 ok, 2 failed; the insert stores the caller's literal. */
    private Integer executeStatus;

    private String ip;

    private String sqlType;

    /** Comma-joined. */
    private String tableNames;

    /** Milliseconds. */
    private Long duration;

    private String errorMsg;

    private Integer errorCode;

    private Long createTime;

    private Date createTimestamp;
}
