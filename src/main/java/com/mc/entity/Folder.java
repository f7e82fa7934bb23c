/*
 * Holds one folder, which all users share: its id and name, who created and last updated it, and
 * both times as Longs.
 */
package com.mc.entity;

import java.io.Serializable;

import lombok.Data;

@Data
public class Folder implements Serializable {

    private static final long serialVersionUID = -5733987050807530752L;

    private String folderId;

    private String folderName;

    private String createBy;

    private Long createTime;

    private String updateBy;

    private Long updateTime;
}
