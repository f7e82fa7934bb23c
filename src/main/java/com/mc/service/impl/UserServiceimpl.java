/*
 * Answers questions about the current session user. It reads the user from SessionContainer and,
 * where needed, the stored row from UserMapper. The super-admin test only compares the session
 * user name with "admin", with exact case. The admin test also needs a stored row for that name,
 * with role "admin_user" or the super-admin name. The identity lookup copies the stored row and
 * tags it by name.
 */
package com.mc.service.impl;

import com.mc.dao.master.UserMapper;
import com.mc.entity.SessionContainer;
import com.mc.entity.SessionUser;
import com.mc.entity.User;
import com.mc.entity.UserIdentity;
import com.mc.service.UserService;

import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserServiceimpl implements UserService
{
	@Autowired(required=false)
    private UserMapper userMapper;
    
	@Override
	public Map<String, Object> findByName(String name){
		return userMapper.findByName(name);
	}
	
	@Override
	public boolean isSuperAdmin() {
		SessionUser sessionUser = SessionContainer.getSessionUser();
		if(sessionUser == null) {
            return false;
        }
		String userName = sessionUser.getUserName();
		if(userName == null) {
            return false;
        }
		return "admin".equals(userName);
	}
	
	/**
	 * A session user with no stored row returns false here, even when the name is "admin". That is
	 * because the row check comes before isSuperAdmin.
	 */
	@Override
    public boolean isAdmin(){
        SessionUser sessionUser = SessionContainer.getSessionUser();
        if(sessionUser == null) {
            return false;
        }
        String userName = sessionUser.getUserName();
        
        if(userName == null) {
            return false;
        }
        
        Map<String, Object> mapUserInfo = findByName(userName);
        if( mapUserInfo == null) {
        	return false;
        }
        
        String roleName = (String) mapUserInfo.get("role");
        return this.isAdminRole(roleName) || isSuperAdmin();
    }
	
	@Override
	public Integer getValidState(int userId) {
		return userMapper.getValidState(userId);
	}
	
	/**
	 * The session user's id must match a stored row, since its properties are copied without a
	 * null check.
	 */
	@Override
    public UserIdentity getUserIdentity(){
        SessionUser sessionUser = SessionContainer.getSessionUser();
        if(sessionUser == null) {
            return null;
        }
        
        int userId = sessionUser.getUserId();
        User user = userMapper.selectByPrimaryKey(userId);
        
        UserIdentity userIdentity = new UserIdentity();
        BeanUtils.copyProperties(user, userIdentity);
        
        //Role Type(1:admin 3:normal user)
        if ("admin".equals(user.getName())) {// role is admin
        	userIdentity.setRoleTag(1);
        } else {
        	userIdentity.setRoleTag(3);
        }
        
        return userIdentity;
    }
	
	@Override
	public int getUserCount() {
		return userMapper.getUserCount();
	}
	
	public boolean isAdminRole( String role ) {
		return "admin_user".equals( role );
	}
}
