/*
 * MyBatis mapper for permission rules: insert and update of one rule, selection by a filter or by
 * a list of ids, and deletion by a list of ids.
 */
package com.mc.dao.master;

import com.mc.entity.QueryPermissionRuleParam;
import com.mc.entity.dto.PermissionRuleDto;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface PermissionRuleMapper {

    int insert(PermissionRuleDto rule);

    int updateByPrimaryKey(PermissionRuleDto rule);

    int deleteByIds(@Param("ids") List<String> ids);

    List<PermissionRuleDto> selectList(QueryPermissionRuleParam param);

    List<PermissionRuleDto> selectByIds(@Param("ids") List<String> ids);
}
