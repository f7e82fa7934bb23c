/*
 * MyBatis mapper for users: lookups by name or id, user counts, selective insert and updates, user
 * and group lists by name through Query, deletion, a change of the validity state, and the
 * permissions a user has through groups.
 */
package com.mc.dao.master;

import com.mc.dao.query.Query;
import com.mc.entity.User;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

public interface UserMapper {

    Map<String, Object> findByName(String name);

    int getValidUserCount();

    int insertSelective(User record);

    int updateByAdminUpgrade();

    User selectByPrimaryKey(Integer id);

    int updateByPrimaryKeySelective(User record);

    int updateBasicInformation(User record);

    List<Map> queryAllUserListByName(Query<User> query);

    List<Map> queryAllGroupListByName(Query<User> query);

    int deleteUser(Integer userId);

    int updateDeleteFlag(@Param("id") Integer id, @Param("validState") Integer validState);

    List<Map> selectPermissionFromGroupByUserId(Integer userId);

    Integer getValidState(int userId);

    int getUserCount();
}
