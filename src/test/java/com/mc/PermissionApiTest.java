/*
 * Tests permission groups, datasource grants, role and edition checks, and the licence user limit
 * through the HTTP endpoints and the Spring service beans. Each endpoint test logs in as the admin
 * or as a fresh user and checks the "code" or "msg" of the response. Some checks call the services
 * directly, or swap a bean field with ReflectionTestUtils. Swapped fields are restored and session
 * state is cleared in finally blocks, because the beans are shared with other tests in the same
 * context.
 */
package com.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONObject;
import com.mc.entity.SessionContainer;
import com.mc.entity.SessionUser;
import com.mc.service.LicenseHandlerService;
import com.mc.service.PermissionManageService;
import com.mc.service.SystemConfigService;
import com.mc.service.UserInfoService;
import com.mc.service.UserService;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;

class PermissionApiTest extends BaseTest {

    @Autowired
    private SystemConfigService systemConfigService;
    @Autowired
    private PermissionManageService permissionManageService;
    @Autowired
    private UserInfoService userInfoService;
    @Autowired
    private UserService userService;
    @Autowired
    private JdbcTemplate metadata;

    @Test
    void permissionGroups() throws Exception {
        Cookie admin = admin();
        String groupId = call(admin, "/permissionManage/saveBaseInfo", JSONObject.of("groupName", "g1"))
                .getJSONObject("data").getString("groupId");
        assertNotNull(groupId);
        // A second group with the same name is refused with this message.
        assertEquals("Internal error: Duplicated group name",
                call(admin, "/permissionManage/saveBaseInfo", JSONObject.of("groupName", "g1")).getString("msg"));
        // Sending the existing groupId with a new name renames the group instead of creating one.
        call(admin, "/permissionManage/saveBaseInfo", JSONObject.of("groupId", groupId, "groupName", "g1b"));
        assertEquals("g1b", call(admin, "/permissionManage/getGroupInformation", JSONObject.of("groupId", groupId))
                .getJSONObject("data").getString("groupName"));
        assertTrue(call(admin, "/permissionManage/getAllGroupList", new JSONObject()).getJSONArray("data").size() > 0);

        user("carol", "normal_user");
        Integer carol = idOf("carol");
        assertEquals(200, call(admin, "/permissionManage/queryPermissionUsers", JSONObject.of("groupId", groupId)).getIntValue("code"));
        call(admin, "/permissionManage/savePermissionUsers", JSONObject.of("groupId", groupId, "userIds", List.of(carol)));
        assertEquals(List.of(groupId), permissionManageService.queryPermissionGroupIdsByUserId(carol));

        call(admin, "/permissionManage/saveDsName", JSONObject.of("groupId", groupId,
                "dsNames", List.of(JSONObject.of("dsName", "pg1", "permissionType", 3, "permissionRuleIds", "1,3"))));
        // A datasource entry without permissionType is expected to fail with code 500.
        assertEquals(500, call(admin, "/permissionManage/saveDsName", JSONObject.of("groupId", groupId,
                "dsNames", List.of(JSONObject.of("dsName", "pg2")))).getIntValue("code"));
        assertEquals(200, call(admin, "/permissionManage/getPermissionDatasouceList", JSONObject.of("groupId", groupId)).getIntValue("code"));
        JSONObject view = call(admin, "/user/getAllPermissionListLikeDatasourceView", JSONObject.of("userId", carol))
                .getJSONArray("data").getJSONObject(0);
        assertEquals("pg1", view.getString("dsName"));
        assertEquals(3, view.getIntValue("permissionType"));

        call(admin, "/permissionManage/savePermissionDatasourceInformation", JSONObject.of("userId", carol, "dsNameList", List.of("pg1", "pg2")));
        // The second save replaces the user's list rather than adding to it, so only pg2 remains.
        call(admin, "/permissionManage/savePermissionDatasourceInformation", JSONObject.of("userId", carol, "dsNameList", List.of("pg2")));
        assertEquals(List.of("pg2"), call(admin, "/permissionManage/queryPermissionDatasourceListByUserId", JSONObject.of("userId", carol))
                .getJSONObject("data").getJSONArray("permissionDatasourceNameList"));

        assertEquals(200, call(admin, "/permissionManage/delete", JSONObject.of("groupId", groupId)).getIntValue("code"));
        // Deleting the group also removes carol's membership.
        assertEquals(Collections.emptyList(), permissionManageService.queryPermissionGroupIdsByUserId(carol));
    }

    @Test
    void adminChecksAndEditionGate() throws Exception {
        Cookie normal = user("dave", "normal_user");
        Cookie manager = user("erin", "admin_user");
        String refused = "You do not have permission to perform this operation.";
        assertEquals(refused, call(normal, "/permissionManage/saveBaseInfo", JSONObject.of("groupName", "g2")).getString("msg"));
        // An admin_user may create a group but is refused the full group list below.
        assertEquals(200, call(manager, "/permissionManage/saveBaseInfo", JSONObject.of("groupName", "g2")).getIntValue("code"));
        assertEquals(refused, call(manager, "/permissionManage/getAllGroupList", new JSONObject()).getString("msg"));
        assertEquals(refused, call(normal, "/permissionManage/queryPermissionDatasourceListByUserId",
                JSONObject.of("userId", idOf("erin"))).getString("msg"));
        assertEquals(refused, call(normal, "/permissionManage/savePermissionDatasourceInformation",
                JSONObject.of("userId", idOf("dave"), "dsNameList", List.of("pg1"))).getString("msg"));
        assertEquals(refused, call(normal, "/user/getAllPermissionListLikeDatasourceView",
                JSONObject.of("userId", idOf("erin"))).getString("msg"));
        // With edition "person" even the admin is refused. The field is reset in finally so later
        // tests keep the "enterprise" behaviour.
        ReflectionTestUtils.setField(systemConfigService, "edition", "person");
        try {
            assertEquals(refused, call(admin(), "/permissionManage/getAllGroupList", new JSONObject()).getString("msg"));
        } finally {
            ReflectionTestUtils.setField(systemConfigService, "edition", "enterprise");
        }
    }

    @Test
    void replaceAllGroupSaveAndPublicCalls() throws Exception {
        Cookie admin = admin();
        String g3 = call(admin, "/permissionManage/saveBaseInfo", JSONObject.of("groupName", "g3")).getJSONObject("data").getString("groupId");
        String g4 = call(admin, "/permissionManage/saveBaseInfo", JSONObject.of("groupName", "g4")).getJSONObject("data").getString("groupId");
        user("frank", "normal_user");
        Integer frank = idOf("frank");
        call(admin, "/permissionManage/savePermissionUsers", JSONObject.of("groupId", g3, "userIds", List.of(frank)));
        // The service calls below run outside any HTTP request, so a session user is set by hand
        // and cleared in finally.
        SessionContainer.setSessionUser(new SessionUser(idOf("admin"), "admin"));
        try {
            // Saving replaces frank's membership in g3 with g4, and the unknown id "missing" adds
            // nothing.
            permissionManageService.savePermissionGroups(List.of(g4, "missing"), frank);
            assertEquals(List.of(g4), permissionManageService.queryPermissionGroupIdsByUserId(frank));
            permissionManageService.deletePermissionRefByUserId(frank);
            assertEquals(Collections.emptyList(), permissionManageService.queryPermissionGroupIdsByUserId(frank));
            assertEquals(1, userService.getValidState(frank));
            // The admin session user is expected to have role tag 1.
            assertEquals(1, userService.getUserIdentity().getRoleTag());
            metadata.update("update mc_user set role = 'normal_user' where name = 'admin'");
            // After the role is demoted directly in mc_user, this call is expected to set the
            // admin's role back to admin_user.
            userInfoService.updateUserNameTemp();
            assertEquals("admin_user", metadata.queryForObject("select role from mc_user where name = 'admin'", String.class));
        } finally {
            SessionContainer.clear();
        }
    }

    @Test
    void licenceUserLimit() throws Exception {
        LicenseHandlerService licence = Mockito.mock(LicenseHandlerService.class);
        // A licence allowing 1 user refuses the new user, because the admin user already exists.
        Mockito.when(licence.getLicenseInformation()).thenReturn(JSONObject.of("totalUser", 1));
        Object real = ReflectionTestUtils.getField(userInfoService, "licenseHandlerService");
        ReflectionTestUtils.setField(userInfoService, "licenseHandlerService", licence);
        try {
            assertEquals("User error: The number of users has reached the limit allowed by the license.",
                    call(admin(), "/user/addUser", JSONObject.of("name", "over", "password", "x")).getString("msg"));
        } finally {
            // The real licence service is put back so other tests are not limited.
            ReflectionTestUtils.setField(userInfoService, "licenseHandlerService", real);
        }
    }
}
