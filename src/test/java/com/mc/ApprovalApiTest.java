package com.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson2.JSONObject;
import com.mc.entity.SessionContainer;
import com.mc.entity.SessionUser;
import com.mc.enums.SystemPermissionRuleEnum;
import com.mc.exception.PermissionException;
import com.mc.service.ApprovalService;

import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;

class ApprovalApiTest extends BaseTest {

    @org.springframework.beans.factory.annotation.Autowired com.mc.service.SystemConfigService sc;
    @org.springframework.beans.factory.annotation.Autowired ApprovalService approvalService;
    static final String REFUSED = "You do not have permission to perform this operation.";

    String rule(String name, String content) throws Exception {
        com.mc.entity.dto.PermissionRuleDto d = new com.mc.entity.dto.PermissionRuleDto(); d.setRuleName(name); d.setContent(content); // TEMP until ds lands
        return sc.createPermissionRule(d);
    }

    String apply(Cookie user, String url, String ds, String type, int permissionType, String ruleIds) throws Exception {
        return call(user, url, JSONObject.of("dsName", ds, "dbType", type, "permissionType", permissionType,
                "permissionRuleIds", ruleIds, "reason", "work")).getString("data");
    }

    JSONObject operate(Cookie user, String id, String type) throws Exception {
        return call(user, "/approval/operateApply", JSONObject.of("applyId", id, "operateType", type));
    }

    JSONObject approve(String id, String type) throws Exception {
        return call(admin(), "/approval/operateApproval", JSONObject.of("applyId", id, "operateType", type));
    }

    @Test
    void appliesAndApprovals() throws Exception {
        Cookie user = user("ap_amy", "normal_user");
        String ruleId = rule("ap_update", "3");
        String id = apply(user, "/approval/createApply", "ch1", "clickhouse", 1, null);
        assertEquals(200, call(user, "/approval/updateApply", JSONObject.of("applyId", id, "dsName", "ch1",
                "dbType", "clickhouse", "permissionType", 3, "permissionRuleIds", ruleId)).getIntValue("code"));
        assertEquals(200, operate(user, id, "submit").getIntValue("code"));
        assertEquals(1003, operate(user, id, "submit").getIntValue("code"));
        assertEquals(200, operate(user, id, "revoke").getIntValue("code"));
        assertEquals(200, call(user, "/approval/updateAndSubmitApply", JSONObject.of("applyId", id, "dsName", "ch1",
                "dbType", "clickhouse", "permissionType", 3, "permissionRuleIds", ruleId)).getIntValue("code"));
        assertEquals(REFUSED, call(user, "/approval/operateApproval", JSONObject.of("applyId", id, "operateType", "approve"))
                .getString("msg"));
        assertEquals(id, call(admin(), "/approval/queryUserApprovalList", new JSONObject())
                .getJSONArray("data").getJSONObject(0).getString("applyId"));
        assertEquals("ap_amy", call(admin(), "/approval/queryUserApprovalDetail", JSONObject.of("applyId", id))
                .getJSONObject("data").getString("ownerName"));
        assertEquals(200, approve(id, "approve").getIntValue("code"));
        assertEquals(1003, approve(id, "reject").getIntValue("code"));
        assertEquals(2, call(user, "/approval/queryUserApplyList", new JSONObject()).getJSONArray("data").getJSONObject(0).getIntValue("status"));
        assertEquals(2, call(user, "/approval/queryUserApplyDetail", JSONObject.of("applyId", id)).getJSONObject("data").getIntValue("status"));
        JSONObject mine = call(user, "/approval/queryPermissionCustomRule", JSONObject.of("dsName", "ch1", "dbType", "clickhouse")).getJSONObject("data");
        assertEquals(3, mine.getIntValue("permissionType"));
        assertEquals("ap_update", mine.getJSONArray("rules").getJSONObject(0).getString("ruleName"));
        assertEquals(mine, call(admin(), "/approval/getRiskDetailForDatasource", JSONObject.of("userId", idOf("ap_amy"),
                "dsName", "ch1", "dbType", "clickhouse")).getJSONObject("data"));

        String other = apply(user, "/approval/createAndSubmitApply", "ch1", "clickhouse", 2, null);
        assertEquals(200, approve(other, "reject").getIntValue("code"));
        assertEquals(1003, operate(user, other, "revoke").getIntValue("code"));
        assertEquals(200, operate(user, other, "close").getIntValue("code"));
        assertEquals(1003, operate(user, other, "close").getIntValue("code"));
        assertEquals("OperateType can't be blank", operate(user, other, " ").getString("msg"));
        assertEquals("ApplyId can't be blank", operate(user, "", "close").getString("msg"));
        assertEquals(1003, operate(user("ap_bob", "normal_user"), id, "close").getIntValue("code"));

        assertEquals(REFUSED, call(user, "/approval/queryGroupDsRules", JSONObject.of("dsName", "ch1")).getString("msg"));
        assertEquals(200, call(admin(), "/approval/queryGroupDsRules", JSONObject.of("dsName", "ch1")).getIntValue("code"));
    }

    boolean allowed(String user, String ds, String type, String sql, SystemPermissionRuleEnum op) throws Exception {
        SessionContainer.setSessionUser(new SessionUser(idOf(user), user));
        try {
            approvalService.checkPermission(Map.of("ds_name", ds, "type", type), sql, op);
            return true;
        } catch (PermissionException e) {
            return false;
        } finally {
            SessionContainer.clear();
        }
    }

    @Test
    void effectivePermissionRanksAndRules() throws Exception {
        Cookie admin = admin();
        Cookie user = user("ap_cid", "normal_user");
        Integer cid = idOf("ap_cid");
        String allow = rule("ap_allow", "3,1");
        assertEquals(false, allowed("ap_cid", "ch2", "clickhouse", "select 1", null));

        String g = call(admin, "/permissionManage/saveBaseInfo", JSONObject.of("groupName", "ap_g")).getJSONObject("data").getString("groupId");
        call(admin, "/permissionManage/savePermissionUsers", JSONObject.of("groupId", g, "userIds", List.of(cid)));
        call(admin, "/permissionManage/saveDsName", JSONObject.of("groupId", g, "dsNames", List.of(JSONObject.of("dsName", "ch2", "permissionType", 1),
                JSONObject.of("dsName", "pg9", "permissionType", 3, "permissionRuleIds", allow))));
        assertEquals(true, allowed("ap_cid", "ch2", "clickhouse", "select * from t", null));
        assertEquals(true, allowed("ap_cid", "ch2", "clickhouse", null, null));
        assertEquals(false, allowed("ap_cid", "ch2", "clickhouse", "update t set a = 1", null));
        assertEquals(false, allowed("ap_cid", "ch2", "clickhouse", null, SystemPermissionRuleEnum.EXPORT));

        approve(apply(user, "/approval/createAndSubmitApply", "ch2", "clickhouse", 3, allow), "approve");
        assertEquals(true, allowed("ap_cid", "ch2", "clickhouse", "update t set a = 1", null));
        assertEquals(false, allowed("ap_cid", "ch2", "clickhouse", "insert into x select 1; DROP TABLE t", null));
        assertEquals(true, allowed("ap_cid", "ch2", "clickhouse", null, SystemPermissionRuleEnum.EXPORT));
        assertEquals(false, allowed("ap_cid", "ch2", "clickhouse", null, SystemPermissionRuleEnum.IMPORT));
        assertEquals(true, allowed("ap_cid", "pg9", "postgresql", "drop table t", null));

        call(admin, "/permissionManage/savePermissionDatasourceInformation", JSONObject.of("userId", cid, "dsNameList", List.of("ch2")));
        assertEquals(true, allowed("ap_cid", "ch2", "clickhouse", "drop table t", SystemPermissionRuleEnum.IMPORT));
        assertEquals(true, allowed("admin", "none", "clickhouse", "drop table t", null));
    }
}
