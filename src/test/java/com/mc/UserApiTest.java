/*
 * Exercises the user HTTP API through MockMvc, signing in with session cookies from the BaseTest
 * helpers and reading the code, msg and data fields of each JSON reply. All tests share one
 * database, so one test renames a user row directly through a JdbcTemplate and restores it
 * afterwards. The saved-query checks assume that no other test leaves saved queries for the admin
 * user. A missing or rejected session shows up as HTTP status 401, while success is a body code of
 * 200.
 */
package com.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

class UserApiTest extends BaseTest {

    /**
     * Runs SQL against the mc_user table directly, bypassing the API, so the admin row can be
     * renamed and put back.
     */
    @Autowired
    private JdbcTemplate metadata;

    @Test
    void loginCreatesAdminAndRefusesBadInput() throws Exception {
        Cookie admin = admin();
        assertNotNull(admin);
        // The test expects no session cookie for a wrong password.
        assertNull(login("admin", "wrong"));
        // An empty password is rejected with its own message, not handled like a wrong password.
        JSONObject empty = call(null, "/user/login", JSONObject.of("username", "admin", "password", ""));
        assertEquals("User error: The password cannot be empty.", empty.getString("msg"));
        // With no cookie the request is refused at the HTTP level, so the raw response status is
        // checked rather than a body code.
        assertEquals(401, mvc.perform(MockMvcRequestBuilders.post("/user/getAllUserList")
                .contentType(MediaType.APPLICATION_JSON).content("{}")).andReturn().getResponse().getStatus());
        assertEquals(200, call(admin, "/user/getAllUserList", new JSONObject()).getIntValue("code"));

        // After this rename no user is named admin, and the test expects a login as admin with
        // another password to fail. The finally block restores the name so later tests can still
        // log in as admin.
        metadata.update("update mc_user set name = 'root' where name = 'admin'");
        try {
            assertNull(login("admin", "mine"));
        } finally {
            metadata.update("update mc_user set name = 'admin' where name = 'root'");
        }
    }

    @Test
    void expiredTokenAndDisabledUserHaveNoSession() throws Exception {
        // This login has an expirationTime that is already in the past. It still yields an
        // sl_token cookie, but the server must answer 401 when that cookie is used.
        Cookie expired = mvc.perform(MockMvcRequestBuilders.post("/user/login").contentType(MediaType.APPLICATION_JSON)
                .content("{\"username\":\"admin\",\"password\":\"admin\",\"expirationTime\":\"20000101000000\"}"))
                .andReturn().getResponse().getCookie("sl_token");
        assertEquals(401, mvc.perform(MockMvcRequestBuilders.post("/user/getAllUserList").cookie(expired)
                .contentType(MediaType.APPLICATION_JSON).content("{}")).andReturn().getResponse().getStatus());

        Cookie user = user("disabled1", "normal_user");
        assertEquals(200, call(user, "/user/getAllUserBasicInfoList", new JSONObject()).getIntValue("code"));
        Integer id = idOf("disabled1");
        // Disabling the user makes the cookie issued earlier fail with 401, so the account state
        // is checked on each request, not only at login.
        call(admin(), "/user/editUserState", JSONObject.of("id", id, "validState", 0));
        assertEquals(401, mvc.perform(MockMvcRequestBuilders.post("/user/getAllUserBasicInfoList").cookie(user)
                .contentType(MediaType.APPLICATION_JSON).content("{}")).andReturn().getResponse().getStatus());
        // Re-enabling the user restores access with the same cookie, so disabling did not revoke
        // it.
        call(admin(), "/user/editUserState", JSONObject.of("id", id, "validState", 1));
        assertEquals(200, call(user, "/user/getAllUserBasicInfoList", new JSONObject()).getIntValue("code"));
    }

    @Test
    void userManagement() throws Exception {
        Cookie admin = admin();
        JSONObject added = call(admin, "/user/addUser",
                JSONObject.of("name", "bob", "password", "pw1", "email", "b@x", "role", "normal_user"));
        // The data field of the reply holds the new user's id, which the edits and the deletion
        // below use.
        Integer id = added.getInteger("data");
        // A second add with the same name fails on the name alone, even with the other fields left
        // out.
        assertEquals("User error: A user with this name already exists.",
                call(admin, "/user/addUser", JSONObject.of("name", "bob", "password", "x")).getString("msg"));

        call(admin, "/user/editUserBaseInformation", JSONObject.of("id", id, "email", "new@x"));
        Cookie bob = login("bob", "pw1");
        // The user edits its own record with its own cookie and changes the password from pw1 to
        // pw2, which the later login with pw2 confirms.
        call(bob, "/user/editBasicInfo", JSONObject.of("id", id, "realName", "Bob B", "password", "pw2"));
        JSONObject one = send(admin, MockMvcRequestBuilders.get("/user/getUserBasicInformation/" + id)).getJSONObject("data");
        assertEquals("new@x", one.getString("email"));
        assertEquals("Bob B", one.getString("realName"));
        // The details reply must not expose the password.
        assertNull(one.getString("password"));
        assertNotNull(login("bob", "pw2"));

        JSONArray full = call(admin, "/user/getAllUserList", new JSONObject()).getJSONArray("data");
        assertTrue(full.stream().anyMatch(u -> "bob".equals(((JSONObject) u).getString("name"))));
        assertEquals(200, call(admin, "/user/getAllUserBasicInfoList", new JSONObject()).getIntValue("code"));
        assertEquals(200, send(admin, MockMvcRequestBuilders.get("/user/getAllGroupListByCompanyUsingManager")).getIntValue("code"));
        assertEquals(200, call(admin, "/user/getAllPermissionListLikeDatasourceView", JSONObject.of("userId", id)).getIntValue("code"));

        // After deletion the old credentials no longer log in. Deleting the admin account itself
        // is refused with a code other than 200.
        assertEquals(200, send(admin, MockMvcRequestBuilders.delete("/user/delete/" + id)).getIntValue("code"));
        assertNull(login("bob", "pw2"));
        assertTrue(send(admin, MockMvcRequestBuilders.delete("/user/delete/" + idOf("admin"))).getIntValue("code") != 200);
    }

    @Test
    void savedSql() throws Exception {
        Cookie admin = admin();
        Integer me = idOf("admin");
        call(admin, "/user/saveQuery", JSONObject.of("dsName", "ds", "userid", me, "filename", "report", "query", "select 42"));
        // The term is matched within the saved query text, so exactly one hit holds only if no
        // other saved query of admin contains 42.
        JSONArray found = call(admin, "/user/usersavesqlquery", JSONObject.of("userId", me, "term", "42")).getJSONArray("data");
        assertEquals(1, found.size());
        Long id = found.getJSONObject(0).getLong("id");
        // After the text is updated, a search on the new value finds the same single row.
        call(admin, "/user/updateSQLString", JSONObject.of("id", id, "queryString", "select 43"));
        assertEquals(1, call(admin, "/user/usersavesqlquery", JSONObject.of("userId", me, "term", "43")).getJSONArray("data").size());
        send(admin, MockMvcRequestBuilders.delete("/user/delSql/" + id));
        // An empty term matches every saved query of the user, so a count of zero confirms the
        // deletion and shows that admin had no other saved queries.
        assertEquals(0, call(admin, "/user/usersavesqlquery", JSONObject.of("userId", me, "term", "")).getJSONArray("data").size());
    }
}
