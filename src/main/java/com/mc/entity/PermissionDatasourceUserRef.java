/*
 * Links a user id to a datasource by name. It records who created and last updated the link, with
 * both times as Longs.
 */
package com.mc.entity;

import java.io.Serializable;

import lombok.Data;

@Data
public class PermissionDatasourceUserRef implements Serializable {

    private static final long serialVersionUID = 5691848628059674817L;

    private String dsName;

    private Integer userId;

    private String createBy;

    private Long createTime;

    private String updateBy;

    private Long updateTime;
}
