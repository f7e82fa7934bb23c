/*
 * Links a user id to a permission group. It records who created and last updated the link, each
 * time as both a Long and a Date.
 */
package com.mc.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class PermissionGroupUserRef implements Serializable {

    private static final long serialVersionUID = -8042765143789317808L;

    private String groupId;

    private Integer userId;

    private String createBy;

    private Long createTime;

    private Date createTimestamp;

    private String updateBy;

    private Long updateTime;

    private Date updateTimestamp;
}
