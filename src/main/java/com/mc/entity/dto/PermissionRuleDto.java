/*
 * Holds one permission rule: its id, name, database type, description, and the system permission
 * ids it allows.
 */
package com.mc.entity.dto;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;

@Data
public class PermissionRuleDto implements Serializable {

    private static final long serialVersionUID = -3050030313408905443L;

    private String ruleId;

    private String ruleName;

    private String dbType;

    /** Comma-separated ids of the system permissions the rule allows. */
    private String content;

    private String description;

    /**
     * Only the name is required; a blank content passes, so a rule can allow nothing.
     */
    public void check() {
        if (StringUtils.isBlank(ruleName)) {
            throw new IllegalArgumentException("RuleName can't be blank");
        }
    }
}
