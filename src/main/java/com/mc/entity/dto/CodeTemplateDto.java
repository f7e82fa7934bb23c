/*
 * Holds one code template, a named text content, with who created and last updated it and when.
 */
package com.mc.entity.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class CodeTemplateDto implements Serializable {

    private static final long serialVersionUID = -3398139753734928212L;

    private Integer id;

    private String name;

    private String content;

    private String createBy;

    private Long createTime;

    private String updateBy;

    private Long updateTime;
}
