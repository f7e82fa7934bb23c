package com.mc.entity;

import java.io.Serializable;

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
}
