/*
 * Manages user accounts on top of UserMapper: creating, editing, enabling or disabling and
 * deleting users, listing them with their group names, and merging a user's per-data-source
 * permissions. Creates and edits stamp audit fields from the current SessionContainer user, so a
 * session must be in place before those calls. Passwords pass through EncryptUtil.xOREncode before
 * they are stored. The account named "admin" (any letter case) is refused by delete and state
 * changes. Deletion also clears folder data-source references and permission records through the
 * other injected mapper and service.
 */
package com.mc.service.impl;

import com.alibaba.fastjson2.JSONObject;
import com.mc.common.DataHandler;
import com.mc.dao.master.ApplyPermissionMapper;
import com.mc.dao.master.FolderDataSourceUserRefMapper;
import com.mc.dao.master.UserMapper;
import com.mc.dao.query.Paged;
import com.mc.dao.query.Query;
import com.mc.entity.PermissionGroup;
import com.mc.entity.SessionContainer;
import com.mc.entity.SessionUser;
import com.mc.entity.User;
import com.mc.entity.UserInfo;
import com.mc.service.LicenseHandlerService;
import com.mc.service.PermissionManageService;
import com.mc.service.UserInfoService;
import com.mc.utils.DateUtils;
import com.mc.utils.EncryptUtil;
import com.mc.utils.MsgUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserInfoServiceImpl implements UserInfoService {

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private PermissionManageService permissionManageService;

    @Autowired
    private ApplyPermissionMapper applyPermissionMapper;

    @Autowired
    private FolderDataSourceUserRefMapper folderDataSourceUserRefMapper;

    @Autowired
    private LicenseHandlerService licenseHandlerService; 

    /**
     * Rejects a name that is already taken, after trimming it. Rejects the user when the license
     * cap is reached. Otherwise it fills in the audit fields, assigns a generated id and inserts
     * the user, returning that id.
     */
    @Override
    @Transactional
    public int saveUser(UserInfo userInfo) throws Exception {
        // whether the user name is repeated
        Map<String, Object> user = userMapper.findByName(DataHandler.trim(userInfo.getName()));
        if(user != null){
            throw new Exception(MsgUtils.get("warning.user.duplicate"));
        }
        
        // A missing "totalUser" in the license means no cap. Example: totalUser 10 with 10 valid
        // users already present gives 10 >= 10, so the user is rejected. With 9 valid users the
        // insert goes ahead.
        JSONObject licenseObject = licenseHandlerService.getLicenseInformation();
        Integer totalUser = licenseObject.getInteger("totalUser");
        if (totalUser != null) {
            int validTotalUser = userMapper.getValidUserCount();
            if (validTotalUser >= totalUser) {
                throw new Exception(MsgUtils.get("warning.user.licenselimit"));
            }
        }
        
        // The session user must be present: its name is read below as createBy.
        SessionUser sessionUser = SessionContainer.getSessionUser();
        userInfo.setPassword(EncryptUtil.xOREncode(userInfo.getPassword()));
        userInfo.setName(DataHandler.trim(userInfo.getName()));
        userInfo.setEmail(DataHandler.trim(userInfo.getEmail()));
		userInfo.setCreateTime(DateUtils.nowInMillis());
		userInfo.setCreateTimestamp(DateUtils.getDate());
    	userInfo.setCreateBy(sessionUser.getUserName());
        userInfo.setId(DataHandler.generateIntKey(0));
        userMapper.insertSelective(userInfo);
        return userInfo.getId();
    }
    
    /**
     * Builds an admin account directly. It skips the duplicate-name and license checks and needs
     * no session, since createBy is fixed. The role "admin_user" is the value
     * UserServiceimpl.isAdminRole accepts.
     */
    @Override
    @Transactional
    public int createAdminUser( String username, String password ) throws Exception {
        UserInfo userInfo = new UserInfo();
        userInfo.setPassword(EncryptUtil.xOREncode(password));
        userInfo.setName(DataHandler.trim(username));
        userInfo.setRole("admin_user");
        userInfo.setEmail("admin@company.example");
        userInfo.setCreateTime(DateUtils.nowInMillis());
        userInfo.setCreateTimestamp(DateUtils.getDate());
        userInfo.setCreateBy("admin");
        userInfo.setId(DataHandler.generateIntKey(0));
        userMapper.insertSelective(userInfo);
        return userInfo.getId();
    }

    @Override
    public void updateUserNameTemp() throws Exception {
    	userMapper.updateByAdminUpgrade();
    }

    /**
     * Requires an existing row for the id. The password in userInfo is encoded again on every
     * call, so the caller must send the plain value. The audit fields come from the session user.
     */
    @Override
    public void updateUser(UserInfo userInfo) throws Exception {
        userInfo.getName();
        User user = userMapper.selectByPrimaryKey(userInfo.getId());
        if (user == null) {
            throw new Exception(MsgUtils.get("warning.user.notexist"));
        }
        
        SessionUser sessionUser = SessionContainer.getSessionUser();
        userInfo.setPassword(EncryptUtil.xOREncode(userInfo.getPassword()));
        userInfo.setEmail(DataHandler.trim(userInfo.getEmail()));
        userInfo.setUpdateTime(DateUtils.nowInMillis());
        userInfo.setUpdateBy(sessionUser.getUserName());
        userInfo.setUpdateTimestamp(DateUtils.getDate());
        try {
            userMapper.updateByPrimaryKeySelective(userInfo);
        } catch (Exception e){
            throw e;
        }
    }
    
    
    /**
     * Takes the same steps as updateUser, but after encoding it overwrites the id and name with
     * the stored ones. A name sent in userInfo is therefore never written by this path.
     */
    @Override
    public void editBasicInfo(UserInfo userInfo) throws Exception {
    	User user = userMapper.selectByPrimaryKey(userInfo.getId());
        if (user == null) {
            throw new Exception(MsgUtils.get("warning.user.notexist"));
        }
        
        SessionUser sessionUser = SessionContainer.getSessionUser();
        userInfo.setPassword(EncryptUtil.xOREncode(userInfo.getPassword()));
        userInfo.setEmail(DataHandler.trim(userInfo.getEmail()));
        userInfo.setUpdateTime(DateUtils.nowInMillis());
        userInfo.setUpdateBy(sessionUser.getUserName());
        userInfo.setUpdateTimestamp(DateUtils.getDate());
        
        userInfo.setId(user.getId());
        userInfo.setName(user.getName());
        
        try {
        	userMapper.updateBasicInformation(userInfo);
        } catch (Exception e){
            throw e;
        }
    }

    /**
     * Returns only the id and name of each row from queryAllUserListByName. An empty or null query
     * result gives an empty list.
     */
    @Override
	public List<UserInfo> getAllUserBasicInfoList(Query<User> query){
    	Paged<UserInfo> paged = new Paged<>();
    	paged.setCurPage(query.getCurPage());
    	paged.setPageSize(query.getPageSize());
        List<UserInfo> userInfoList = new ArrayList<UserInfo>();

        List<Map> userList = null;
        
        userList = userMapper.queryAllUserListByName( query);
        
        if (CollectionUtils.isNotEmpty(userList)) {
        	for (Map user:userList) {
				UserInfo userInfo = new UserInfo();
				userInfo.setId((Integer) user.get("id"));
				userInfo.setName((String) user.get("name"));
				userInfoList.add(userInfo);
        	}
        	
        }
        
		return userInfoList;
    }

    /**
     * Joins the user rows with the user-to-group rows in memory. Both queries get the same query
     * object.
     */
    @Override
	public List<UserInfo> getAllUserList(Query<User> query){
    	Paged<UserInfo> paged = new Paged<>();
    	paged.setCurPage(query.getCurPage());
    	paged.setPageSize(query.getPageSize());
        List<UserInfo> userInfoList = new ArrayList<UserInfo>();

        List<Map> userList = null;
        List<Map> groupList = null;
        
        userList = userMapper.queryAllUserListByName( query);
        groupList = userMapper.queryAllGroupListByName( query);

        // Groups the group names under each userId, keeping row order. Example: rows (5,"ops"),
        // (5,"dev"), (7,"ops") give 5 → [ops, dev] and 7 → [ops].
        Map<Integer, List<String>> groupListByUserIdKey = new HashMap<Integer, List<String>>();
        if (CollectionUtils.isNotEmpty(groupList)) {
            for(int i=0;i<groupList.size();i++) {
            	Integer keyUserId = (Integer) groupList.get(i).get("userId");
            	String groupName = (String) groupList.get(i).get("groupName");
            	List<String> groupNames = groupListByUserIdKey.get(keyUserId);
            	if (groupNames == null) {
					groupNames = new ArrayList<String>();
					groupNames.add(groupName);
					groupListByUserIdKey.put(keyUserId, groupNames);
				} else {
					groupNames.add(groupName);
				}
            }
        }
        
        if (CollectionUtils.isNotEmpty(userList)) {
            userList.forEach(user -> {
            	UserInfo userInfo = new UserInfo();
                userInfo.setId((Integer) user.get("id"));
                userInfo.setName((String) user.get("name"));
                userInfo.setEmail((String) user.get("email"));
                userInfo.setValidState((Integer) user.get("validState"));
                // The createTime column must come back as a Long, or this cast throws.
                userInfo.setCreateTime((Long) user.get("createTime"));
                userInfo.setCreateBy((String) user.get("createBy"));
                // comment, realName and employeeNo stay null when the column is null. Otherwise
                // they are turned into strings.
                if (null != user.get("comment")) {
                	userInfo.setComment(String.valueOf(user.get("comment")));
                }
                if (null != user.get("realName")) {
                	userInfo.setRealName(String.valueOf(user.get("realName")));
                }
                if (null != user.get("employeeNo")) {
                	userInfo.setEmployeeNo(String.valueOf(user.get("employeeNo")));
                }
                // A user with no group rows gets null here, not an empty list.
                userInfo.setGroupNames(groupListByUserIdKey.get(user.get("id")));
                userInfoList.add(userInfo);
            });
        }
        
		return userInfoList;
    }

    /**
     * Copies the stored user into a new UserInfo with Spring BeanUtils. Throws when the id is
     * unknown.
     */
    @Override
    public UserInfo getUserInfoById(Integer id) throws Exception {
        UserInfo userInfo = new UserInfo();
        User user = userMapper.selectByPrimaryKey(id);
        if (user == null) {
            throw new Exception(MsgUtils.get("warning.user.notexist"));
        }
        BeanUtils.copyProperties(user, userInfo);
        String password = userInfo.getPassword();
        if (StringUtils.isNotBlank(password)) {
            // The stored password is not handed out.
            userInfo.setPassword(null);
        }

        return userInfo;
    }

    /**
     * Removes the user's dependent data before the user row, all inside one transaction.
     */
    @Override
    @Transactional
    public void deleteUserByUserId(Integer id)throws Exception {
        User user = userMapper.selectByPrimaryKey(id);
        if (user == null) {
            throw new Exception(MsgUtils.get("warning.user.notexist"));
        }
        String userName = user.getName();
        Integer userId = user.getId();
        //admin title, super admin can not deleted
        if ("admin".equalsIgnoreCase(userName)) {
            throw new Exception("sqlynx can not delete\uff01");
        }
        
        // delete folder data source references of the user
        folderDataSourceUserRefMapper.deleteByUserId(userId);
        
        // delete all the permission data
        permissionManageService.deletePermissionInformationByUserId(userId); 
        // delete user information
        userMapper.deleteUser(userId);
    }

    /**
     * Writes validState through updateDeleteFlag after the same existence and admin-name checks as
     * delete.
     */
    @Override
    public void editUserState(Integer id, Integer validState)throws Exception {
        User user = userMapper.selectByPrimaryKey(id);
        if (user == null) {
            throw new Exception(MsgUtils.get("warning.user.notexist"));
        }
        if ("admin".equalsIgnoreCase(user.getName())) {
            throw new Exception("sqlynx can not edit\uff01");
        }
        userMapper.updateDeleteFlag(id, validState);
    }

    /**
     * Delegates to the permission service and returns its list unchanged.
     */
    @Override
    public List<PermissionGroup> getAllGroupListByCompanyUsingManager() {
        // Permission group list
        List<PermissionGroup> permissionGroupList = permissionManageService.queryPermissionListByManager();
        
    	return permissionGroupList;
    }
    
    /**
     * Merges the permission rows into one entry per distinct dsName. The mapper must return a
     * list, not null, since size() is called on it directly.
     */
    @Override
    public List<Map> getDatasourcePermissionByUserId(Integer selectUserId) {
        // Group corresponding to permissions by user id (including ownership and authorization of permissions)
        List<Map> lstDatasourcePermission = userMapper.selectPermissionFromGroupByUserId(selectUserId);

        //Extract all data sources
        Set<String> datasourceSet = new HashSet<String>();
        // Because a HashSet collects the names, the order of the merged entries is not defined.
        for (int i = 0; i < lstDatasourcePermission.size(); i++) {
            Map permissionItem = lstDatasourcePermission.get(i);
            String dsName =  (String)permissionItem.get("dsName");
            datasourceSet.add(dsName);
        }
        
        // Re-summarize all permission list
        List<Map> combinedDatasourcePermissionList = new ArrayList<>();
        // The first row for a source seeds the entry with its dbType, createTime and
        // permissionType. Each later row with type 3 sets 3 and scanning goes on. A row with type
        // 2 sets 2 and stops the scan for that source. Type 1 changes nothing. Example: types 1,
        // 3, 2 in row order end as 2. Types 2, 3 end as 3.
        for (String strKeyDatasource: datasourceSet) {
            Map newDatasourcePermission = null;
            for (int i = 0; i < lstDatasourcePermission.size(); i++) {
                Map permissionItem = lstDatasourcePermission.get(i);
                Integer permissionType = (Integer)permissionItem.get("permissionType");
                String dsName =  (String)permissionItem.get("dsName");
                if (strKeyDatasource.equals(dsName)) {
                    // Create a new permission
                    if (newDatasourcePermission == null) {
                        newDatasourcePermission = new HashMap<>();
                        newDatasourcePermission.put("dsName", permissionItem.get("dsName"));
                        newDatasourcePermission.put("dbType", permissionItem.get("dbType"));
                        newDatasourcePermission.put("permissionType", permissionItem.get("permissionType"));
                        newDatasourcePermission.put("createTime", permissionItem.get("createTime"));
                    }
                    // New permission get privilege promotion
                    else {
                        if (!permissionType.equals(1)) {
                            if (permissionType.equals(2)) {
                                newDatasourcePermission.put("permissionType", 2);
                                break;
                            }
                            else if (permissionType.equals(3)) {
                                newDatasourcePermission.put("permissionType", 3);
                                continue;
                            }
                        }
                    }
                }
            }
            combinedDatasourcePermissionList.add(newDatasourcePermission);
        }
        
        return combinedDatasourcePermissionList;
    }

}
