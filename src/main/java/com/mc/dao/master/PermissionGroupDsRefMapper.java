/*
 * MyBatis mapper for group-to-datasource links, deleted per group id and inserted in batches.
 */
package com.mc.dao.master;

import com.mc.entity.PermissionGroupDsRef;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface PermissionGroupDsRefMapper {

    int deleteByPermissionGroupId(String groupId);

    int batchInsert(@Param("list") List<PermissionGroupDsRef> list);
}
