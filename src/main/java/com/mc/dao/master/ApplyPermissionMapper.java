package com.mc.dao.master;

import com.mc.dao.query.Query;
import com.mc.entity.ApplyPermissionRequest;
import com.mc.entity.QueryUserApplyListRequest;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

public interface ApplyPermissionMapper {

    int insert(@Param("r") ApplyPermissionRequest request, @Param("owner") Integer owner,
               @Param("status") int status, @Param("createTime") long createTime);

    int update(@Param("r") ApplyPermissionRequest request);

    int updateStatus(@Param("applyId") String applyId, @Param("status") int status);

    Map<String, Object> selectByPrimaryKey(String applyId);

    /** Applies of owner (all owners when null), with the given status (any when null). */
    List<Map> selectApplyList(@Param("q") Query<QueryUserApplyListRequest> query, @Param("owner") Integer owner,
                              @Param("status") Integer status);

    /** Grants of a user on a datasource: group grants, direct grants (type 2) and approved applies. */
    List<Map> selectGrants(@Param("userId") Integer userId, @Param("dsName") String dsName);

    /** Group grants on a datasource, of the groups created by createBy (all groups when null). */
    List<Map> selectGroupDsRules(@Param("dsName") String dsName, @Param("createBy") String createBy);
}
