/*
 * MyBatis mapper for direct user-to-datasource links: a user's datasource names, deleting all of a
 * user's links, and batch insert.
 */
package com.mc.dao.master;

import com.mc.entity.PermissionDatasourceUserRef;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface PermissionDatasourceUserRefMapper {

    List<String> findDatasourceByUserId(Integer userId);

    int deleteByUserId(Integer userId);

    int batchInsert(@Param("list") List<PermissionDatasourceUserRef> list);
}
