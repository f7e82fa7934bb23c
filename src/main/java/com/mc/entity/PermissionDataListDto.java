/*
 * Extends a permission group with lists of user ids and user names. Its equals, hashCode and
 * toString also cover the group's fields.
 */
package com.mc.entity;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class PermissionDataListDto extends PermissionGroup {

    private static final long serialVersionUID = 4560835952847940271L;

    private List<Integer> userIds;

    private List<String> userNames;
}
