package com.mc.entity;

/**
 * The user of the current request, set by the session filter.
 */
public class SessionContainer {

    private static final ThreadLocal<SessionUser> SESSION_USER = new ThreadLocal<>();

    public static SessionUser getSessionUser() {
        return SESSION_USER.get();
    }

    public static void setSessionUser(SessionUser sessionUser) {
        SESSION_USER.set(sessionUser);
    }

    public static void clear() {
        SESSION_USER.remove();
    }
}
