package com.mc.service;

import com.mc.dao.query.Query;
import com.mc.entity.ApplyPermissionRequest;
import com.mc.entity.OperateApprovalRequest;
import com.mc.entity.QueryPermissionCustomRuleParam;
import com.mc.entity.QueryUserApplyListRequest;
import com.mc.enums.SystemPermissionRuleEnum;
import com.mc.exception.PermissionException;

import java.util.List;
import java.util.Map;

public interface ApprovalService {

    String createApply(ApplyPermissionRequest request) throws Exception;

    String createAndSubmitApply(ApplyPermissionRequest request) throws Exception;

    void updateApply(ApplyPermissionRequest request) throws Exception;

    void updateAndSubmitApply(ApplyPermissionRequest request) throws Exception;

    void submitApply(String applyId) throws Exception;

    /** operateType revoke or close. */
    void revokeCloseApply(String applyId, String operateType) throws Exception;

    List<Map> queryUserApplyList(Query<QueryUserApplyListRequest> query) throws Exception;

    Map<String, Object> queryUserApplyDetail(String applyId) throws Exception;

    List<Map> queryUserApprovalList(Query<QueryUserApplyListRequest> query) throws Exception;

    Map<String, Object> queryUserApprovalDetail(String applyId) throws Exception;

    /** operateType approve or reject; admins only. */
    void operateApproval(OperateApprovalRequest request) throws Exception;

    /** Effective permission of the user on the datasource: permissionType (null: none), rule ids and rules. */
    Map<String, Object> queryPermissionCustomRuleByUserIdAndDsName(Integer userId, String dsName, String dbType) throws Exception;

    List<Map> queryGroupDsRule(QueryPermissionCustomRuleParam param) throws Exception;

    /**
     * Refuses what the session user may not do on the datasource: running sql (operation null; with sql
     * null too only the grant is checked), or the operation EXPORT or IMPORT.
     */
    void checkPermission(Map datasourceInfo, String sql, SystemPermissionRuleEnum operation) throws PermissionException;
}
