/*
 * Adds a list of group names to a user. Its equals, hashCode and toString also cover the user's
 * fields.
 */
package com.mc.entity;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class UserInfo extends User {

    private static final long serialVersionUID = -4737156864767840632L;

    private List<String> groupNames;
}
