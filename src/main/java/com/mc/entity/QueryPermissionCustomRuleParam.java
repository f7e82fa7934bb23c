/*
 * Filters custom rule lookups by datasource name, database type and creator; queryGroupDsRule
 * takes it.
 */
package com.mc.entity;

import java.io.Serializable;

import lombok.Data;

@Data
public class QueryPermissionCustomRuleParam implements Serializable {

    private static final long serialVersionUID = 999679627774830072L;

    private String dsName;

    private String dbType;

    private String createBy;
}
