/*
 * MyBatis mapper for permission groups: search by a PermissionGroup filter inside Query, lookup by
 * id, by name or by an id list, selective insert and update, deletion by group id, and a full list
 * for management.
 */
package com.mc.dao.master;

import com.mc.dao.query.Query;
import com.mc.entity.PermissionGroup;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface PermissionGroupMapper {

    List<PermissionGroup> findPermissions(Query<PermissionGroup> query);

    PermissionGroup selectPermissionGroupInfoByGroupId(String groupId);

    int deletePermissionGroupByGroupId(String groupId);

    int updateByPrimaryKeySelective(PermissionGroup record);

    PermissionGroup selectByName(String groupName);

    int insertSelective(PermissionGroup record);

    List<PermissionGroup> selectWithoutDataByIds(@Param("groupIds") List<String> groupIds);

    List<PermissionGroup> queryListByManage();
}
