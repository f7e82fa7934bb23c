/*
 * Declares operations on UserInfo records. They save users, create an admin from a username and
 * password, and update records or basic details. They list users through a Query of User, look up,
 * delete and change state by user id, and read permission groups and data source permissions.
 */
package com.mc.service;

import com.mc.dao.query.Query;
import com.mc.entity.PermissionGroup;
import com.mc.entity.User;
import com.mc.entity.UserInfo;

import java.util.List;
import java.util.Map;

public interface UserInfoService {

    /**
     * Returns an int, while updateUser and editBasicInfo return nothing.
     */
    public int saveUser(UserInfo userInfo) throws Exception;

    public int createAdminUser(String username, String password) throws Exception;

    public void updateUser(UserInfo userInfo) throws Exception;

    public void editBasicInfo(UserInfo userInfo) throws Exception;

    public List<UserInfo> getAllUserList(Query<User> query);

    public List<UserInfo> getAllUserBasicInfoList(Query<User> query);

    public UserInfo getUserInfoById(Integer userId) throws Exception;

    public void deleteUserByUserId(Integer userId) throws Exception;

    /**
     * Takes the new state as an Integer code, separate from the user id.
     */
    public void editUserState(Integer userId, Integer userState) throws Exception;

    public List<PermissionGroup> getAllGroupListByCompanyUsingManager();

    public List<Map> getDatasourcePermissionByUserId(Integer userId);

    public void updateUserNameTemp() throws Exception;
}
