/*
 * MyBatis mapper for group membership: members of given groups other than one user name, a lookup
 * by group id and role, a user's group ids, batch insert, and deletion by group or by user.
 */
package com.mc.dao.master;

import com.mc.entity.PermissionGroupUserRef;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

public interface PermissionGroupUserRefMapper {

    List<Map> selectByGroupIdsExcludeUserName(@Param("groupIds") List<String> groupIds,
                                              @Param("userName") String userName);

    int deleteByPermissionGroupId(String groupId);

    List<Map> findAllNoAdmin(@Param("groupId") String groupId, @Param("role") String role);

    int batchInsert(@Param("list") List<PermissionGroupUserRef> list);

    int deletePermissionByUserId(Integer userId);

    List<String> selectGroupIdsByUserId(Integer userId);

    int deleteByPermissionUserId(Integer userId);
}
