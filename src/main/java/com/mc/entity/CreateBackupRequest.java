package com.mc.entity;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class CreateBackupRequest implements Serializable {

    private static final long serialVersionUID = -7787975206907478356L;

    private String dsName;

    private String dbType;

    private String dbName;

    private String schemaName;

    private String fileCoding;

    private String desc;

    /** Name of the dump file, without .sql. */
    private String filename;

    /** Tables to back up; none means every table of the schema. */
    private List<String> tables;
}
