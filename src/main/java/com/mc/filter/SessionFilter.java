/*
 * Admits every request except a POST to the login path only with a valid sl_token cookie.
 * readSessionUser finds the cookie and decodeToken turns it into a SessionUser. doFilterInternal
 * then either answers 401 with a JSON failure body or stores the user in SessionContainer for the
 * rest of the chain. The stored user lasts only for that chain call and is cleared even when a
 * later stage throws.
 */
package com.mc.filter;

import com.mc.common.ErrorCode;
import com.mc.dao.master.UserMapper;
import com.mc.entity.SessionContainer;
import com.mc.entity.SessionUser;
import com.mc.entity.User;
import com.mc.utils.EncryptUtil;
import com.mc.utils.ResponseJson;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Opens the session of every request but the login from the sl_token cookie that the login sets:
 * xOREncode(id + "|" + username + yyyyMMddHHmmss + "mc"). Without a valid token the answer is 401.
 */
@Component
public class SessionFilter extends OncePerRequestFilter {

    @Autowired
    private UserMapper userMapper;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        // Stripping the context path lets the login match work under any deployment prefix. Only
        // POST is let through, so a GET to the login path still needs a token.
        String path = request.getRequestURI().substring(request.getContextPath().length());
        if ("POST".equals(request.getMethod()) && "/user/login".equals(path)) {
            chain.doFilter(request, response);
            return;
        }
        SessionUser sessionUser = readSessionUser(request);
        if (sessionUser == null) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(ResponseJson.buildFailBody(
                    ErrorCode.USER_ERROR.formatMessage("User information does not exist")).toJSONString());
            // Returning here without calling the chain ends the request.
            return;
        }
        try {
            SessionContainer.setSessionUser(sessionUser);
            chain.doFilter(request, response);
        } finally {
            // Servlet threads are pooled; without this clear, the next request on the same thread
            // would see this user.
            SessionContainer.clear();
        }
    }

    SessionUser readSessionUser(HttpServletRequest request) {
        if (request.getCookies() == null) {
            return null;
        }
        // Only the first cookie named sl_token is decoded; if it is bad, the result is null even
        // when another follows.
        for (Cookie cookie : request.getCookies()) {
            if ("sl_token".equals(cookie.getName())) {
                return decodeToken(cookie.getValue());
            }
        }
        return null;
    }

    /** The session user of a token, or null when it is malformed, expired or its user is missing or disabled. */
    public SessionUser decodeToken(String token) {
        try {
            String plain = EncryptUtil.xORDecode(token);
            int bar = plain.indexOf('|');
            // Example: for user id 7 named u1, the plain text is 7|u1 followed by fourteen digits
            // and mc. Here bar is 1, the id is 7, and rest is u1 followed by the digits.
            if (bar < 0 || !plain.endsWith("mc")) {
                return null;
            }
            User user = userMapper.selectByPrimaryKey(Integer.valueOf(plain.substring(0, bar)));
            String rest = plain.substring(bar + 1, plain.length() - 2);
            // The id and the name in the token must belong to the same stored user, and any
            // validState other than 1 is refused.
            if (user == null || !rest.startsWith(user.getName()) || !Integer.valueOf(1).equals(user.getValidState())) {
                return null;
            }
            // A new formatter is made per call because SimpleDateFormat is not thread-safe.
            // Non-lenient parsing rejects out-of-range fields such as month 13.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            format.setLenient(false);
            // The digits after the name are an expiry time; a token whose time is before now is
            // refused.
            if (format.parse(rest.substring(user.getName().length())).before(new Date())) {
                return null;
            }
            return new SessionUser(user.getId(), user.getName());
        } catch (Exception e) {
            return null;
        }
    }
}
