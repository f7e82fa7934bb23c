/*
 * Filters permission rules by rule name and database type.
 */
package com.mc.entity;

import java.io.Serializable;

import lombok.Data;

@Data
public class QueryPermissionRuleParam implements Serializable {

    private static final long serialVersionUID = -8421853036687665508L;

    private String ruleName;

    private String dbType;
}
