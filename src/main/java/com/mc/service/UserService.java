/*
 * Declares lookup of a user by name, two admin checks taking no user argument, a user's valid
 * state, an identity and the user count.
 */
package com.mc.service;

import com.mc.entity.UserIdentity;

import java.util.Map;

public interface UserService {

    Map<String, Object> findByName(String name);

    boolean isSuperAdmin();

    boolean isAdmin();

    Integer getValidState(int userId);

    UserIdentity getUserIdentity();

    int getUserCount();
}
