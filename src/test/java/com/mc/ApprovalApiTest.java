/*
 * Integration tests of permission approvals and global configuration, run through the HTTP API and
 * the service layer. Helpers create permission rules and applies as test users, operate on applies
 * as their owner and decide them as admin. The allowed helper calls
 * ApprovalService.checkPermission directly with a session user, while query runs SQL through the
 * advanced query so that the datasource layer's own check is exercised. The tests follow an apply
 * through draft, submit, revoke, approval, rejection and close, check what each permission level
 * admits, and verify that normal users get the refusal message.
 */
package com.mc;

import static com.mc.DatasourceApiTest.ch;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.alibaba.fastjson2.JSONObject;
import com.mc.common.SQLTypeCheck;
import com.mc.entity.SessionContainer;
import com.mc.entity.SessionUser;
import com.mc.enums.SystemPermissionRuleEnum;
import com.mc.exception.PermissionException;
import com.mc.service.AdvancedQueryService;
import com.mc.service.ApprovalService;
import com.mc.service.SystemConfigService;

import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class ApprovalApiTest extends BaseTest {

    @Autowired
    private SystemConfigService systemConfigService;
    @Autowired
    private ApprovalService approvalService;
    @Autowired
    private AdvancedQueryService advancedQueryService;

    /**
     * The msg that refused requests carry in these tests.
     */
    static final String REFUSED = "You do not have permission to perform this operation.";

    /**
     * Creates a rule as admin and returns its id; content is a comma-separated list such as 3,1.
     */
    String rule(String name, String content) throws Exception {
        return call(admin(), "/global/config/createPermissionRule", JSONObject.of("ruleName", name, "content", content))
                .getString("data");
    }

    /**
     * Creates an apply for ds and returns its id; ruleIds may be null, as in the type 1 and type 2
     * applies below.
     */
    String apply(Cookie user, String url, String ds, String type, int permissionType, String ruleIds) throws Exception {
        return call(user, url, JSONObject.of("dsName", ds, "dbType", type, "permissionType", permissionType,
                "permissionRuleIds", ruleIds, "reason", "work")).getString("data");
    }

    /**
     * An operation by the applicant on an apply, such as submit, revoke or close.
     */
    JSONObject operate(Cookie user, String id, String type) throws Exception {
        return call(user, "/approval/operateApply", JSONObject.of("applyId", id, "operateType", type));
    }

    /**
     * The admin's decision on an apply, either approve or reject.
     */
    JSONObject approve(String id, String type) throws Exception {
        return call(admin(), "/approval/operateApproval", JSONObject.of("applyId", id, "operateType", type));
    }

    @Test
    void appliesAndApprovals() throws Exception {
        Cookie user = user("ap_amy", "normal_user");
        String ruleId = rule("ap_update", "3");
        // Starts as a draft with permissionType 1 and no rules, and is updated before submission
        // to type 3 with the ap_update rule.
        String id = apply(user, "/approval/createApply", "ch1", "clickhouse", 1, null);
        assertEquals(200, call(user, "/approval/updateApply", JSONObject.of("applyId", id, "dsName", "ch1",
                "dbType", "clickhouse", "permissionType", 3, "permissionRuleIds", ruleId)).getIntValue("code"));
        assertEquals(200, operate(user, id, "submit").getIntValue("code"));
        // Submitting twice fails with 1003, because a submitted apply can't be submitted again.
        assertEquals(1003, operate(user, id, "submit").getIntValue("code"));
        assertEquals(200, operate(user, id, "revoke").getIntValue("code"));
        // After revoke, updateAndSubmitApply edits the apply and resubmits it in one call.
        assertEquals(200, call(user, "/approval/updateAndSubmitApply", JSONObject.of("applyId", id, "dsName", "ch1",
                "dbType", "clickhouse", "permissionType", 3, "permissionRuleIds", ruleId)).getIntValue("code"));
        // An applicant can't approve, even their own apply.
        assertEquals(REFUSED, call(user, "/approval/operateApproval", JSONObject.of("applyId", id, "operateType", "approve"))
                .getString("msg"));
        assertEquals(id, call(admin(), "/approval/queryUserApprovalList", new JSONObject())
                .getJSONArray("data").getJSONObject(0).getString("applyId"));
        // Approvers see the submitted apply, and its detail carries the owner's name.
        assertEquals("ap_amy", call(admin(), "/approval/queryUserApprovalDetail", JSONObject.of("applyId", id))
                .getJSONObject("data").getString("ownerName"));
        assertEquals(200, approve(id, "approve").getIntValue("code"));
        // Once an apply is approved, it can no longer be rejected, which gives 1003.
        assertEquals(1003, approve(id, "reject").getIntValue("code"));
        // Status 2 marks an approved apply in the owner's lists.
        assertEquals(2, call(user, "/approval/queryUserApplyList", new JSONObject()).getJSONArray("data").getJSONObject(0).getIntValue("status"));
        assertEquals(2, call(user, "/approval/queryUserApplyDetail", JSONObject.of("applyId", id)).getJSONObject("data").getIntValue("status"));
        // The approved apply now sets the user's permission on ch1 to type 3 with the ap_update
        // rule.
        JSONObject mine = call(user, "/approval/queryPermissionCustomRule", JSONObject.of("dsName", "ch1", "dbType", "clickhouse")).getJSONObject("data");
        assertEquals(3, mine.getIntValue("permissionType"));
        assertEquals("ap_update", mine.getJSONArray("rules").getJSONObject(0).getString("ruleName"));
        // Admin sees the same risk detail for that user, while another normal user is refused.
        assertEquals(mine, call(admin(), "/approval/getRiskDetailForDatasource", JSONObject.of("userId", idOf("ap_amy"),
                "dsName", "ch1", "dbType", "clickhouse")).getJSONObject("data"));
        assertEquals(REFUSED, call(user("ap_carl", "normal_user"), "/approval/getRiskDetailForDatasource",
                JSONObject.of("userId", idOf("ap_amy"), "dsName", "ch1")).getString("msg"));

        // createAndSubmitApply skips the draft step; a rejected apply can't be revoked, but it can
        // be closed, and only once.
        String other = apply(user, "/approval/createAndSubmitApply", "ch1", "clickhouse", 2, null);
        assertEquals(200, approve(other, "reject").getIntValue("code"));
        assertEquals(1003, operate(user, other, "revoke").getIntValue("code"));
        assertEquals(200, operate(user, other, "close").getIntValue("code"));
        assertEquals(1003, operate(user, other, "close").getIntValue("code"));
        // A blank operateType and a blank applyId are each refused with their own validation
        // message.
        assertEquals("OperateType can't be blank", operate(user, other, " ").getString("msg"));
        assertEquals("ApplyId can't be blank", operate(user, "", "close").getString("msg"));
        // Closing someone else's apply fails with 1003, even though ap_bob is a valid user.
        assertEquals(1003, operate(user("ap_bob", "normal_user"), id, "close").getIntValue("code"));

        // The group datasource rules are open to admins only.
        assertEquals(REFUSED, call(user, "/approval/queryGroupDsRules", JSONObject.of("dsName", "ch1")).getString("msg"));
        assertEquals(200, call(admin(), "/approval/queryGroupDsRules", JSONObject.of("dsName", "ch1")).getIntValue("code"));
    }

    @Test
    void globalConfig() throws Exception {
        Cookie admin = admin();
        // The conn report lists the managed connections, the kept connections and the SSH
        // sessions.
        JSONObject conn = call(admin, "/global/config/conn", new JSONObject()).getJSONObject("data");
        assertEquals(true, conn.containsKey("connections") && conn.containsKey("keepConnections") && conn.containsKey("ssh"));
        // update takes a map of config names to values, and queryValueByName reads one of them
        // back.
        assertEquals(200, call(admin, "/global/config/update", Map.of("theme", "dark", "platform", "web")).getIntValue("code"));
        assertEquals("dark", call(admin, "/global/config/queryValueByName", JSONObject.of("name", "theme")).getString("data"));
        // The start configuration carries the stored platform value.
        assertEquals("web", call(admin, "/global/config/getStartConfiguration", null).getJSONObject("data").getString("platform"));
        // At least the two values just written are listed.
        assertEquals(true, call(admin, "/global/config/all", null).getJSONArray("data").size() >= 2);
    }

    JSONObject upload(Cookie user) throws Exception {
        // Sends a one-byte file named a.lic as the multipart part called file.
        return send(user, MockMvcRequestBuilders.multipart("/global/config/uploadLicense")
                .file(new MockMultipartFile("file", "a.lic", null, "x".getBytes())));
    }

    @Test
    void licence() throws Exception {
        JSONObject info = call(admin(), "/global/config/queryLicenseInformation", null).getJSONObject("data");
        // The machine code is 32 characters long, and expireTime is null here.
        assertEquals(32, info.getString("machineCode").length());
        assertEquals(null, info.get("expireTime"));
        // A file holding just x is refused with 1003.
        assertEquals(1003, upload(admin()).getIntValue("code"));
        Cookie user = user("ap_dan", "normal_user");
        assertEquals(REFUSED, call(user, "/global/config/queryLicenseInformation", null).getString("msg"));
        assertEquals(REFUSED, upload(user).getString("msg"));
        // edition is changed on the shared service bean: under person even admin is refused, and
        // the finally block restores enterprise so later tests are unaffected.
        ReflectionTestUtils.setField(systemConfigService, "edition", "person");
        try {
            assertEquals(REFUSED, call(admin(), "/global/config/queryLicenseInformation", null).getString("msg"));
            assertEquals(REFUSED, upload(admin()).getString("msg"));
        } finally {
            ReflectionTestUtils.setField(systemConfigService, "edition", "enterprise");
        }
    }

    @Test
    void permissionRules() throws Exception {
        Cookie admin = admin();
        String id = rule("ap_r1", "3");
        // An update needs a ruleId and an existing rule, and each check has its own message.
        assertEquals("RuleId can't be null", call(admin, "/global/config/updatePermissionRule", JSONObject.of("ruleName", "x")).getString("msg"));
        assertEquals("Permission rule does not exist", call(admin, "/global/config/updatePermissionRule",
                JSONObject.of("ruleId", "nope", "ruleName", "x")).getString("msg"));
        assertEquals(200, call(admin, "/global/config/updatePermissionRule", JSONObject.of("ruleId", id, "ruleName", "ap_r1b", "content", "1,3")).getIntValue("code"));
        // Searching for ap_r1 finds the renamed ap_r1b, so the name filter is not an exact match.
        JSONObject found = call(admin, "/global/config/queryPermissionRule", JSONObject.of("ruleName", "ap_r1")).getJSONArray("data").getJSONObject(0);
        assertEquals("ap_r1b", found.getString("ruleName"));
        Cookie user = user("ap_eve", "normal_user");
        assertEquals(REFUSED, call(user, "/global/config/createPermissionRule", JSONObject.of("ruleName", "y")).getString("msg"));
        assertEquals(REFUSED, call(user, "/global/config/updatePermissionRule", JSONObject.of("ruleId", id, "ruleName", "y")).getString("msg"));
        // Delete takes a JSON array of rule ids.
        assertEquals(REFUSED, call(user, "/global/config/deletePermissionRule", List.of(id)).getString("msg"));
        assertEquals(200, call(admin, "/global/config/deletePermissionRule", List.of(id)).getIntValue("code"));
        assertEquals(0, call(admin, "/global/config/queryPermissionRule", JSONObject.of("ruleName", "ap_r1")).getJSONArray("data").size());
    }

    boolean allowed(String user, String ds, String type, String sql, SystemPermissionRuleEnum op) throws Exception {
        // checkPermission runs for the user placed into SessionContainer here.
        SessionContainer.setSessionUser(new SessionUser(idOf(user), user));
        try {
            // Either sql or op may be null; a PermissionException means denied, while other
            // exceptions propagate and fail the test.
            approvalService.checkPermission(Map.of("ds_name", ds, "type", type), sql, op);
            return true;
        } catch (PermissionException e) {
            return false;
        } finally {
            // The session is cleared so that no later call inherits this user.
            SessionContainer.clear();
        }
    }

    @Test
    void effectivePermissionRanksAndRules() throws Exception {
        Cookie admin = admin();
        Cookie user = user("ap_cid", "normal_user");
        Integer cid = idOf("ap_cid");
        String allow = rule("ap_allow", "3,1");
        // Without any grant, even a select on ch2 is refused.
        assertEquals(false, allowed("ap_cid", "ch2", "clickhouse", "select 1", null));

        // Puts ap_cid in group ap_g, which grants ch2 at type 1 and pg9 at type 3 with the
        // ap_allow rule.
        String g = call(admin, "/permissionManage/saveBaseInfo", JSONObject.of("groupName", "ap_g")).getJSONObject("data").getString("groupId");
        call(admin, "/permissionManage/savePermissionUsers", JSONObject.of("groupId", g, "userIds", List.of(cid)));
        call(admin, "/permissionManage/saveDsName", JSONObject.of("groupId", g, "dsNames", List.of(JSONObject.of("dsName", "ch2", "permissionType", 1),
                JSONObject.of("dsName", "pg9", "permissionType", 3, "permissionRuleIds", allow))));
        // The group's type 1 admits the select and a check with no sql, but not the update or an
        // export.
        assertEquals(true, allowed("ap_cid", "ch2", "clickhouse", "select * from t", null));
        assertEquals(true, allowed("ap_cid", "ch2", "clickhouse", null, null));
        assertEquals(false, allowed("ap_cid", "ch2", "clickhouse", "update t set a = 1", null));
        assertEquals(false, allowed("ap_cid", "ch2", "clickhouse", null, SystemPermissionRuleEnum.EXPORT));

        // An approved personal apply at type 3 with ap_allow outranks the group's type 1 on ch2.
        approve(apply(user, "/approval/createAndSubmitApply", "ch2", "clickhouse", 3, allow), "approve");
        assertEquals(true, allowed("ap_cid", "ch2", "clickhouse", "update t set a = 1", null));
        // Each statement of a script is checked, so the DROP TABLE after the insert makes the
        // whole script fail.
        assertEquals(false, allowed("ap_cid", "ch2", "clickhouse", "insert into x select 1; DROP TABLE t", null));
        // The personal grant admits export but not import.
        assertEquals(true, allowed("ap_cid", "ch2", "clickhouse", null, SystemPermissionRuleEnum.EXPORT));
        assertEquals(false, allowed("ap_cid", "ch2", "clickhouse", null, SystemPermissionRuleEnum.IMPORT));
        // pg9 keeps its group grant, which admits the drop.
        assertEquals(true, allowed("ap_cid", "pg9", "postgresql", "drop table t", null));

        call(admin, "/permissionManage/savePermissionDatasourceInformation", JSONObject.of("userId", cid, "dsNameList", List.of("ch2")));
        // Naming ch2 for the user directly lets a drop through even with IMPORT.
        assertEquals(true, allowed("ap_cid", "ch2", "clickhouse", "drop table t", SystemPermissionRuleEnum.IMPORT));
        // admin passes even on a datasource that no one has been granted.
        assertEquals(true, allowed("admin", "none", "clickhouse", "drop table t", null));
    }

    @Test
    void clickHouseRulesMatchWholeStatements() throws Exception {
        Cookie user = user("ap_gus", "normal_user");
        // ap_gus gets ch3 at type 3 with a rule whose content is 12, and the apply is approved
        // right away.
        approve(apply(user, "/approval/createAndSubmitApply", "ch3", "clickhouse", 3, rule("ap_ct", "12")), "approve");
        // A newline between update and its table does not hide the update.
        assertEquals(false, allowed("ap_gus", "ch3", "clickhouse", "update t\nset a = 1", null));
        // A column named last_update and an offset clause don't count as an update.
        assertEquals(true, allowed("ap_gus", "ch3", "clickhouse", "select last_update from t limit 1 offset 1", null));
        // create table passes even though its table is named review.
        assertEquals(true, allowed("ap_gus", "ch3", "clickhouse", "create table review (id int)", null));
        // create materialized view is not matched as the allowed create table.
        assertEquals(false, allowed("ap_gus", "ch3", "clickhouse", "create materialized view mv as select 1", null));
    }

    /** Runs sql as the user through the advanced query, in a request as the datasource layer sees it. */
    Object query(String user, String sql) throws Exception {
        Integer id = idOf(user);
        // Both the request and the session user are set before the call and cleared in finally.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
        SessionContainer.setSessionUser(new SessionUser(id, user));
        try {
            return advancedQueryService.advancedQuery(JSONObject.of("dsName", "ap_ch", "query", sql), "ap-" + sql.hashCode());
        } catch (Exception e) {
            // Returns the PermissionException itself, or the cause of any other failure, so tests
            // can check the type.
            return e instanceof PermissionException ? e : e.getCause();
        } finally {
            SessionContainer.clear();
            RequestContextHolder.resetRequestAttributes();
        }
    }

    @Test
    void enforcedInTheDatasourceLayer() throws Exception {
        // ap_ch is registered through the API, and admin then creates table c through the query
        // path.
        assertEquals(200, call(admin(), "/datasource/addDatabaseNew", ch("ap_ch", "ch-ap")).getIntValue("code"));
        query("admin", "create table c (id int)");
        Cookie user = user("ap_fay", "normal_user");
        // Without a grant, the datasource layer refuses even a select.
        assertInstanceOf(PermissionException.class, query("ap_fay", "select * from c"));
        approve(apply(user, "/approval/createAndSubmitApply", "ap_ch", "clickhouse", 1, null), "approve");
        assertInstanceOf(JSONObject.class, query("ap_fay", "select * from c"));
        // Type 1 rejects writes, including those hidden inside explain analyze and select into.
        assertInstanceOf(PermissionException.class, query("ap_fay", "update c set id = 2"));
        assertInstanceOf(PermissionException.class, query("ap_fay", "explain analyze update c set id = 2"));
        assertInstanceOf(PermissionException.class, query("ap_fay", "select * into c2 from c"));
        // A quoted into stays SELECT, an explain with options over a select is SELECT, and a CTE
        // that deletes is OTHER.
        assertEquals("SELECT", SQLTypeCheck.getSQLType("select 'into' from c"));
        assertEquals("SELECT", SQLTypeCheck.getSQLType("explain (costs off) select count(*) from c"));
        assertEquals("OTHER", SQLTypeCheck.getSQLType("with d as (delete from c returning id) select * from d"));
        approve(apply(user, "/approval/createAndSubmitApply", "ap_ch", "clickhouse", 3, rule("ap_upd", "3")), "approve");
        // With the ap_upd rule updates pass, but drop table is still refused.
        assertInstanceOf(JSONObject.class, query("ap_fay", "update c set id = 2"));
        assertInstanceOf(PermissionException.class, query("ap_fay", "drop table c"));
    }
}
