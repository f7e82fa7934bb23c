/*
 * Carries a user's request for a permission on one datasource: the permission type, the rule ids
 * for rule-based grants, and a reason. check validates it before use.
 */
package com.mc.entity;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;

@Data
public class ApplyPermissionRequest implements Serializable {

    private static final long serialVersionUID = 7539017685944170935L;

    /** Set when an existing apply is updated. */
    private String applyId;

    private String dsName;

    private String dbType;

    /** 1 queries only, 2 all, 3 by rules. */
    private Integer permissionType;

    /** Comma-separated rule ids, for type 3. */
    private String permissionRuleIds;

    private String reason;

    /**
     * Rejects a blank dsName, a permissionType that is null or outside 1 to 3, and type 3 without
     * rule ids. dbType and reason are not checked. Example: type 2 with blank rule ids passes, but
     * type 3 with blank rule ids throws.
     */
    public void check() {
        if (StringUtils.isBlank(dsName)) {
            throw new IllegalArgumentException("DsName can't be blank");
        }
        if (permissionType == null || permissionType < 1 || permissionType > 3) {
            throw new IllegalArgumentException("PermissionType must be 1, 2 or 3");
        }
        if (permissionType == 3 && StringUtils.isBlank(permissionRuleIds)) {
            throw new IllegalArgumentException("PermissionRuleIds can't be blank");
        }
    }
}
