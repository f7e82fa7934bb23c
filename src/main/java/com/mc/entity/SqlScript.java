/*
 * Holds one saved SQL script of a user: its file name and query text, the datasource, database and
 * schema it targets, and its create and update times.
 */
package com.mc.entity;

import java.io.Serializable;

import lombok.Data;

@Data
public class SqlScript implements Serializable {

    private static final long serialVersionUID = 4764436693691724057L;

    private Long id;

    private Integer userid;

    private String dsName;

    private String dbName;

    private String schemaName;

    private String filename;

    private String queryString;

    private Long createTime;

    private Long updateTime;
}
