/*
 * Holds one permission group: its id and name, who created and last updated it, and each time kept
 * both as a Long and as a Date.
 */
package com.mc.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class PermissionGroup implements Serializable {

    private static final long serialVersionUID = 2543646099357960159L;

    private String groupId;

    private String groupName;

    private String createBy;

    private Long createTime;

    private Date createTimestamp;

    private String updateBy;

    private Long updateTime;

    private Date updateTimestamp;
}
