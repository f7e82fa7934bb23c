/*
 * Links a permission group to a datasource and database with the permission granted there: a type
 * plus comma-separated rule ids. It also holds the creator and updater, each time kept as both a
 * Long and a Date.
 */
package com.mc.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class PermissionGroupDsRef implements Serializable {

    private static final long serialVersionUID = 5255514864079027459L;

    private String groupId;

    private String dsName;

    private String dbName;

    private Integer permissionType;

    private String permissionRuleIds;

    private String createBy;

    private Long createTime;

    private Date createTimestamp;

    private String updateBy;

    private Long updateTime;

    private Date updateTimestamp;
}
