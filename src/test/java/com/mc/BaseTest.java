/*
 * Boots the whole application once against an in-memory H2 metadata store and drives it through
 * MockMvc, with helpers that log in, post JSON and return the parsed JSON reply. A login yields
 * the sl_token cookie, and call and send attach it to each request. The user helper creates an
 * account through the admin endpoint and then logs in as it, so every role-specific test needs the
 * admin login to work first. idOf finds a user's id by scanning the full user list.
 */
package com.mc;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import javax.servlet.http.Cookie;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * Starts the real context as MainApplication does, on an in-memory metadata store, and talks to it over HTTP.
 */
@SpringBootTest(classes = MainApplication.class, properties = {
        "spring.config.location=classpath:config/sqlynx.yaml",
        "spring.datasource.url=jdbc:h2:mem:mc;DB_CLOSE_DELAY=-1",
        "mc.file-folder=target/test-files"})
@AutoConfigureMockMvc
public abstract class BaseTest {

    @Autowired
    protected MockMvc mvc;

    // Relies on an admin/admin account in the started context, and performs a fresh login on every
    // call.
    protected Cookie admin() throws Exception {
        return login("admin", "admin");
    }

    /** Logs in; returns the session cookie, or null when the login is refused. */
    protected Cookie login(String name, String password) throws Exception {
        return mvc.perform(MockMvcRequestBuilders.post("/user/login").contentType(MediaType.APPLICATION_JSON)
                .content(JSON.toJSONString(JSONObject.of("username", name, "password", password))))
                .andReturn().getResponse().getCookie("sl_token");
    }

    /** Creates a user with the given role (as admin) and logs in as it. */
    protected Cookie user(String name, String role) throws Exception {
        // The add response is ignored, so whether the account really exists shows only in whether
        // the login below gets a cookie.
        call(admin(), "/user/addUser", JSONObject.of("name", name, "password", "pw", "role", role));
        return login(name, "pw");
    }

    protected JSONObject call(Cookie cookie, String url, Object body) throws Exception {
        return send(cookie, MockMvcRequestBuilders.post(url).contentType(MediaType.APPLICATION_JSON)
                .content(JSON.toJSONString(body)));
    }

    protected JSONObject send(Cookie cookie, MockHttpServletRequestBuilder request) throws Exception {
        // A null cookie sends the request with no session, which is how tests check calls made
        // without logging in.
        if (cookie != null) {
            request.cookie(cookie);
        }
        // The body is parsed whatever the HTTP status, so callers judge the outcome by the "code"
        // field inside the JSON.
        return JSON.parseObject(mvc.perform(request).andReturn().getResponse().getContentAsString());
    }

    protected Integer idOf(String name) throws Exception {
        // Returns the first user whose name matches, or null when none does, and logs in as admin
        // again for each lookup.
        for (Object u : call(admin(), "/user/getAllUserList", new JSONObject()).getJSONArray("data")) {
            if (name.equals(((JSONObject) u).getString("name"))) {
                return ((JSONObject) u).getInteger("id");
            }
        }
        return null;
    }
}
