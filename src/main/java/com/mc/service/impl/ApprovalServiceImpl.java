/*
 * Keeps users' permission applies and turns them into access checks on datasources. Users create,
 * edit, submit, revoke and close their own applies, and each step is guarded by ownApply's owner
 * and state test. Admins list applies and approve or reject pending ones.
 * queryPermissionCustomRuleByUserIdAndDsName folds a user's grants on a datasource into one
 * permission type plus a rule list, and checkPermission enforces it. The static check lets
 * datasource code outside Spring reach this logic through the instance set in init, and passes the
 * current datasource to later calls through a request attribute.
 */
package com.mc.service.impl;

import com.mc.common.DataHandler;
import com.mc.common.CommonSQLParser;
import com.mc.common.SQLTypeCheck;
import com.mc.dao.master.ApplyPermissionMapper;
import com.mc.dao.master.PermissionRuleMapper;
import com.mc.dao.query.Query;
import com.mc.datasource.clickhouse.ClickHouseSystemPermissionRule;
import com.mc.entity.ApplyPermissionRequest;
import com.mc.entity.OperateApprovalRequest;
import com.mc.entity.QueryPermissionCustomRuleParam;
import com.mc.entity.QueryUserApplyListRequest;
import com.mc.entity.SessionContainer;
import com.mc.entity.SessionUser;
import com.mc.entity.dto.PermissionRuleDto;
import com.mc.enums.SystemPermissionRuleEnum;
import com.mc.exception.PermissionException;
import com.mc.service.ApprovalService;
import com.mc.service.UserService;
import com.mc.utils.DateUtils;
import com.mc.utils.MsgUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Applies move 0 draft -> 1 pending -> 2 approved / 3 rejected; 4 revoked (editable again); 5 closed.
 * An approved apply counts as a grant of the owner on its datasource.
 */
@Service
public class ApprovalServiceImpl implements ApprovalService {

    /**
     * These are compared with the stored status through Integer equality in ownApply and
     * operateApproval, so the status read back must be an Integer for a match.
     */
    private static final int DRAFT = 0, PENDING = 1, APPROVED = 2, REJECTED = 3, REVOKED = 4, CLOSED = 5;

    /**
     * Set by init; the static check calls through it, so check needs the bean to have been
     * initialised.
     */
    private static ApprovalService instance;

    @Autowired
    private ApplyPermissionMapper applyPermissionMapper;

    @Autowired
    private PermissionRuleMapper permissionRuleMapper;

    @Autowired
    private UserService userService;

    @PostConstruct
    void init() {
        instance = this;
    }

    /**
     * Entry point for the datasource layer: checks on the datasource given, which becomes the request's
     * datasourceInfo, or when none is given on the request's datasourceInfo. Outside a request nothing is checked.
     */
    public static void check(Map datasourceInfo, String sql, SystemPermissionRuleEnum operation) throws PermissionException {
        // RequestContextHolder gives null on a thread with no bound request, so such calls skip
        // the check entirely.
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes == null) {
            return;
        }
        // A given datasource is remembered for the rest of the request, so later calls made with
        // null datasourceInfo are checked against the same datasource.
        if (datasourceInfo != null) {
            attributes.setAttribute("datasourceInfo", datasourceInfo, RequestAttributes.SCOPE_REQUEST);
        } else {
            datasourceInfo = (Map) attributes.getAttribute("datasourceInfo", RequestAttributes.SCOPE_REQUEST);
        }
        // With neither a given nor a remembered datasource there is nothing to check against, and
        // the call passes.
        if (datasourceInfo != null) {
            instance.checkPermission(datasourceInfo, sql, operation);
        }
    }

    @Override
    public String createApply(ApplyPermissionRequest request) throws Exception {
        return insert(request, DRAFT);
    }

    @Override
    public String createAndSubmitApply(ApplyPermissionRequest request) throws Exception {
        return insert(request, PENDING);
    }

    private String insert(ApplyPermissionRequest request, int status) throws Exception {
        // The key is generated with the datasource name as input and written back into the
        // request, which is how the caller gets the new id.
        request.setApplyId(DataHandler.generateStringKey(request.getDsName()));
        // The session user becomes the owner; currentUser throws when no user is bound, before
        // anything is written.
        applyPermissionMapper.insert(request, currentUser().getUserId(), status, DateUtils.nowInMillis());
        return request.getApplyId();
    }

    @Override
    public void updateApply(ApplyPermissionRequest request) throws Exception {
        // Only draft and revoked applies can be edited, so a pending apply must be revoked first.
        ownApply(request.getApplyId(), DRAFT, REVOKED);
        applyPermissionMapper.update(request);
    }

    @Override
    public void updateAndSubmitApply(ApplyPermissionRequest request) throws Exception {
        // updateApply runs the owner and state test, so the status moves to pending only after
        // that test passed.
        updateApply(request);
        applyPermissionMapper.updateStatus(request.getApplyId(), PENDING);
    }

    @Override
    public void submitApply(String applyId) throws Exception {
        ownApply(applyId, DRAFT, REVOKED);
        applyPermissionMapper.updateStatus(applyId, PENDING);
    }

    @Override
    public void revokeCloseApply(String applyId, String operateType) throws Exception {
        if ("revoke".equals(operateType)) {
            // Revoke applies only to a pending apply and returns it to the editable revoked state.
            ownApply(applyId, PENDING);
            applyPermissionMapper.updateStatus(applyId, REVOKED);
        } else if ("close".equals(operateType)) {
            // Close is allowed from every state except closed itself, so closing an apply twice
            // fails.
            ownApply(applyId, DRAFT, PENDING, APPROVED, REJECTED, REVOKED);
            applyPermissionMapper.updateStatus(applyId, CLOSED);
        } else {
            throw new Exception("Unknown operate type: " + operateType);
        }
    }

    /** The session user's apply, refused unless it is in one of the given states (any when none given). */
    private Map<String, Object> ownApply(String applyId, Integer... states) throws Exception {
        Map<String, Object> apply = applyPermissionMapper.selectByPrimaryKey(applyId);
        // A missing apply and another user's apply raise the same error.
        if (apply == null || !currentUser().getUserId().equals(apply.get("owner"))) {
            throw new Exception("Apply does not exist");
        }
        // The varargs are matched by equals against the stored status. Example: ownApply(id,
        // DRAFT, REVOKED) on a pending apply throws, while ownApply(id) with no states accepts any
        // status.
        if (states.length > 0 && !Arrays.asList(states).contains(apply.get("status"))) {
            throw new Exception("The apply's state " + apply.get("status") + " does not allow this operation");
        }
        return apply;
    }

    @Override
    public List<Map> queryUserApplyList(Query<QueryUserApplyListRequest> query) throws Exception {
        // The list is limited to the session user's own applies; with no param, no status is
        // passed to the mapper.
        return applyPermissionMapper.selectApplyList(query, currentUser().getUserId(),
                query.getParam() == null ? null : query.getParam().getStatus());
    }

    @Override
    public Map<String, Object> queryUserApplyDetail(String applyId) throws Exception {
        return ownApply(applyId);
    }

    @Override
    public List<Map> queryUserApprovalList(Query<QueryUserApplyListRequest> query) throws Exception {
        checkAdmin();
        Integer status = query.getParam() == null ? null : query.getParam().getStatus();
        // Admins see every owner's applies because the owner filter is null, and with no status
        // given the list defaults to pending ones.
        return applyPermissionMapper.selectApplyList(query, null, status == null ? PENDING : status);
    }

    @Override
    public Map<String, Object> queryUserApprovalDetail(String applyId) throws Exception {
        checkAdmin();
        Map<String, Object> apply = applyPermissionMapper.selectByPrimaryKey(applyId);
        if (apply == null) {
            throw new Exception("Apply does not exist");
        }
        // Attaches the owner's current effective permission on the apply's datasource under
        // "currentPermission".
        apply.put("currentPermission", queryPermissionCustomRuleByUserIdAndDsName((Integer) apply.get("owner"),
                (String) apply.get("dsName"), (String) apply.get("dbType")));
        return apply;
    }

    @Override
    public void operateApproval(OperateApprovalRequest request) throws Exception {
        checkAdmin();
        Map<String, Object> apply = applyPermissionMapper.selectByPrimaryKey(request.getApplyId());
        // A missing apply and one that is draft, decided, revoked or closed are all refused here.
        if (apply == null || !Integer.valueOf(PENDING).equals(apply.get("status"))) {
            throw new Exception("Only a pending apply can be approved or rejected");
        }
        if ("approve".equals(request.getOperateType())) {
            applyPermissionMapper.updateStatus(request.getApplyId(), APPROVED);
        } else if ("reject".equals(request.getOperateType())) {
            applyPermissionMapper.updateStatus(request.getApplyId(), REJECTED);
        } else {
            throw new Exception("Unknown operate type: " + request.getOperateType());
        }
    }

    /**
     * Folds every grant of the user on the datasource into one result: the highest-ranked
     * permissionType wins, and rule ids are gathered in order, without duplicates, from type 3
     * grants only. Example: grants of type 1 and type 3 with rules "a,b" and "b,c" give type 3 and
     * ids [a, b, c]; adding a type 2 grant makes the type 2 while the ids stay. No grant leaves
     * permissionType null, which checkPermission treats as no access.
     */
    @Override
    public Map<String, Object> queryPermissionCustomRuleByUserIdAndDsName(Integer userId, String dsName, String dbType) throws Exception {
        if (userId == null) {
            throw new Exception(MsgUtils.get("warning.user.notexist"));
        }
        Integer type = null;
        Set<String> ruleIds = new LinkedHashSet<>();
        for (Map grant : applyPermissionMapper.selectGrants(userId, dsName)) {
            Integer t = (Integer) grant.get("permissionType");
            if (type == null || rank(t) > rank(type)) {
                type = t;
            }
            if (t == 3) {
                ruleIds.addAll(splitIds((String) grant.get("permissionRuleIds")));
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("dsName", dsName);
        result.put("dbType", dbType);
        result.put("permissionType", type);
        result.put("permissionRuleIds", new ArrayList<>(ruleIds));
        result.put("rules", rules(ruleIds));
        return result;
    }

    /** Rank 1 &lt; 3 &lt; 2. */
    private static int rank(int type) {
        // Type 2 ranks highest, then 3; 1 and any other value rank lowest, and on equal rank the
        // earlier grant's type is kept.
        return type == 2 ? 3 : type == 3 ? 2 : 1;
    }

    private static List<String> splitIds(String ids) {
        // Spaces are removed before splitting on commas, and StringUtils.split drops empty tokens,
        // so "a, ,b" gives [a, b]; null gives an empty list.
        return ids == null ? Collections.emptyList() : Arrays.asList(StringUtils.split(ids.replace(" ", ""), ','));
    }

    private List<PermissionRuleDto> rules(Set<String> ruleIds) {
        // An empty id set returns a new empty list without calling the mapper.
        return ruleIds.isEmpty() ? new ArrayList<>() : permissionRuleMapper.selectByIds(new ArrayList<>(ruleIds));
    }

    @Override
    public List<Map> queryGroupDsRule(QueryPermissionCustomRuleParam param) throws Exception {
        // Super admins see group rules from every creator because the filter is null; others are
        // limited to the createBy given in the param.
        List<Map> groups = applyPermissionMapper.selectGroupDsRules(param.getDsName(),
                userService.isSuperAdmin() ? null : param.getCreateBy());
        for (Map group : groups) {
            // Each group's rule ids are deduplicated in their order before the rules are loaded.
            group.put("rules", rules(new LinkedHashSet<>(splitIds((String) group.get("permissionRuleIds")))));
        }
        return groups;
    }

    /**
     * Admins and calls with no session user pass, a user without any grant fails, and type 2
     * passes everything. Otherwise the contents of the granted rules, read as comma-separated
     * operation ids, form the allowed set. An explicit operation must be in that set. Without one,
     * type 1 allows only queries, and any other type on ClickHouse is matched against the patterns
     * of each operation it lacks.
     */
    @Override
    public void checkPermission(Map datasourceInfo, String sql, SystemPermissionRuleEnum operation) throws PermissionException {
        SessionUser user = SessionContainer.getSessionUser();
        if (user == null || userService.isAdmin()) {
            return;
        }
        String dsName = (String) datasourceInfo.get("ds_name");
        String dbType = (String) datasourceInfo.get("type");
        Map<String, Object> permission;
        try {
            permission = queryPermissionCustomRuleByUserIdAndDsName(user.getUserId(), dsName, dbType);
        } catch (Exception e) {
            // Lookup failures are rethrown as PermissionException, which the backup code records
            // as 401.
            throw new PermissionException(e.getMessage());
        }
        Integer type = (Integer) permission.get("permissionType");
        if (type == null) {
            throw new PermissionException("No permission on datasource " + dsName);
        }
        if (type == 2) {
            return;
        }
        Set<String> allowed = new HashSet<>();
        for (Object rule : (List<?>) permission.get("rules")) {
            // Each rule's content is split like the id lists, so one rule can allow several
            // operations.
            allowed.addAll(splitIds(((PermissionRuleDto) rule).getContent()));
        }
        if (operation != null) {
            if (!allowed.contains(operation.getId())) {
                throw new PermissionException("No " + operation.name() + " permission on datasource " + dsName);
            }
        } else if (sql == null) {
            // With no operation and no SQL there is nothing to match, so any granted user passes.
            return;
        } else if (type == 1) {
            // Each statement, with comments removed, must be classed as a query; one non-query in
            // a multi-statement script rejects the whole script.
            for (String statement : CommonSQLParser.getListSQLStringAfterRemoveComments(sql)) {
                if (!SQLTypeCheck.QUERY.equals(SQLTypeCheck.getSQLType(statement))) {
                    throw new PermissionException("Only queries are allowed on datasource " + dsName);
                }
            }
        } else if ("clickhouse".equalsIgnoreCase(dbType)) {
            // Each operation missing from the allowed set has its ClickHouse patterns searched in
            // the raw SQL, and the first match throws. On other database types, a permission type
            // other than 1 or 2 gets no SQL check here.
            for (SystemPermissionRuleEnum rule : SystemPermissionRuleEnum.values()) {
                if (allowed.contains(rule.getId())) {
                    continue;
                }
                for (String pattern : ClickHouseSystemPermissionRule.map.get(rule.getId())) {
                    if (Pattern.compile(pattern).matcher(sql).find()) {
                        throw new PermissionException("No " + rule.name() + " permission on datasource " + dsName);
                    }
                }
            }
        }
    }

    /**
     * Throws the MsgUtils "warning.user.notexist" message when no session user is bound.
     */
    private SessionUser currentUser() throws Exception {
        SessionUser user = SessionContainer.getSessionUser();
        if (user == null) {
            throw new Exception(MsgUtils.get("warning.user.notexist"));
        }
        return user;
    }

    private void checkAdmin() throws Exception {
        // Guards the approval list, the approval detail and operateApproval.
        if (!userService.isAdmin()) {
            throw new Exception(MsgUtils.get("warning.permission.operate"));
        }
    }
}
