/*
 * Lists the datasources granted to one permission group. Each nested entry gives a datasource, its
 * permission type and, for type 3, the comma-separated rule ids, the same shape an apply uses.
 */
package com.mc.entity;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class PermissionDsListDto implements Serializable {

    private static final long serialVersionUID = 5474727314155989202L;

    private String groupId;

    private List<PermissionDsDto> dsNames;

    @Data
    public static class PermissionDsDto implements Serializable {

        private static final long serialVersionUID = 4893319386938003807L;

        private String dsName;

        /** 1 queries only, 2 all, 3 by rules. */
        private Integer permissionType;

        /** Comma-separated rule ids, for type 3. */
        private String permissionRuleIds;
    }
}
