/*
 * Manages permission groups, which users belong to each group, which datasources each group may
 * use and with what rule ids, and which datasource names are granted directly to a user, with all
 * storage handled by the injected mappers. Methods that replace a set of links clear the old rows
 * first and then batch-insert the new ones inside a transaction, so a failed insert also rolls
 * back the delete. Audit fields are stamped with the session user's name and one shared clock
 * reading per call. The read methods mostly return mapper results unchanged, except the group
 * list, which attaches member names to each group.
 */
package com.mc.service.impl;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.mc.common.DataHandler;
import com.mc.dao.master.DataSourceMapper;
import com.mc.dao.master.PermissionDatasourceUserRefMapper;
import com.mc.dao.master.PermissionGroupDsRefMapper;
import com.mc.dao.master.PermissionGroupMapper;
import com.mc.dao.master.PermissionGroupUserRefMapper;
import com.mc.dao.query.Paged;
import com.mc.dao.query.Query;
import com.mc.entity.PermissionDataListDto;
import com.mc.entity.PermissionDatasourceUserRef;
import com.mc.entity.PermissionDsListDto;
import com.mc.entity.PermissionGroup;
import com.mc.entity.PermissionGroupDsRef;
import com.mc.entity.PermissionGroupUserRef;
import com.mc.entity.SessionContainer;
import com.mc.entity.SessionUser;
import com.mc.service.PermissionManageService;
import com.mc.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PermissonManageServiceImpl implements PermissionManageService {
	
	@Autowired
	private PermissionGroupMapper permissionGroupMapper;
	@Autowired
	private PermissionGroupUserRefMapper permissionGroupUserRefMapper;
	@Autowired
	private DataSourceMapper dataSourceMapper;
	@Autowired
	private PermissionGroupDsRefMapper permissionGroupDsRefMapper;
	@Autowired
	private PermissionDatasourceUserRefMapper permissionDatasourceUserRefMapper;


	//查询所有权限分组及其用户
	@Override
	public List<PermissionDataListDto> getAllGroupList(Query<PermissionGroup> query) {
		Paged<PermissionDataListDto> paged = new Paged<>();
		paged.setCurPage(query.getCurPage());
		paged.setPageSize(query.getPageSize());

		// The query object is passed to the mapper as given. The loop below keeps the order of the
		// returned groups and collects each group id for one combined member lookup.
		List<PermissionGroup> permissionGroups = permissionGroupMapper.findPermissions(query);
		List<PermissionDataListDto> permissionDataListDtos = new ArrayList<>();
		if( CollectionUtils.isNotEmpty(permissionGroups)) {
			List<String> groupIds = new ArrayList<>();
			permissionGroups.forEach(permissionGroup -> {
				PermissionDataListDto permissionDataListDto = new PermissionDataListDto();
				BeanUtils.copyProperties(permissionGroup, permissionDataListDto);
				groupIds.add(permissionGroup.getGroupId());
				permissionDataListDtos.add(permissionDataListDto);
			});
			// A single lookup covers all listed groups, so the number of queries does not grow
			// with the number of groups.
			Map<String, List<String>> userMaps = buildUserMapByGroupId(groupIds);
			// A group with no rows in the member map gets null from the map lookup, so its
			// userNames stays null rather than an empty list.
			permissionDataListDtos.forEach(permissionDataListDto -> permissionDataListDto.setUserNames(userMaps.get(permissionDataListDto.getGroupId())));
		}
		return permissionDataListDtos;
	}

	/**
	 * Groups member rows by group id. Each row is a map with the keys "groupid" and "uname", and
	 * the "admin" argument excludes that user name in the query. Example: rows (g1, alice), (g1,
	 * bob), (g2, null) give {g1: [alice, bob], g2: []}.
	 */
	private Map<String, List<String>> buildUserMapByGroupId(List<String> groupIds) {
		Map<String, List<String>> groupUserMap = new HashMap<>();

		List<Map>  groupUserList = permissionGroupUserRefMapper.selectByGroupIdsExcludeUserName(groupIds, "admin");
		if (CollectionUtils.isNotEmpty(groupUserList)) {
			groupUserList.forEach(groupUser -> {
				String groupId = (String) groupUser.get("groupid");
				List<String> userList = groupUserMap.get(groupId);
				if (CollectionUtils.isEmpty(userList)) {
					userList = new ArrayList<>();
				}
				// A row with a null name still puts its group in the map, with an empty list,
				// because the put below runs either way.
				if (groupUser.get("uname") != null) {
					userList.add((String) groupUser.get("uname"));
				}
				groupUserMap.put(groupId, userList);
			});
		}

		return groupUserMap;
	}

	@Override
	public PermissionGroup getGroupInformation(String groupId) throws Exception {
		return permissionGroupMapper.selectPermissionGroupInfoByGroupId(groupId);
	}

	/**
	 * The group row, its user links and its datasource links are removed in one transaction. The
	 * method returns true whether or not any row matched.
	 */
	@Transactional
	@Override
	public boolean delete(String groupId) throws Exception {
		permissionGroupMapper.deletePermissionGroupByGroupId(groupId);
		permissionGroupUserRefMapper.deleteByPermissionGroupId(groupId);
		permissionGroupDsRefMapper.deleteByPermissionGroupId(groupId);
		return true;
	}

	//新增/编辑
	@Transactional
	@Override
	public JSONObject saveBaseInfo(PermissionGroup permissionGroup) throws Exception {
			// A non-empty groupId selects the edit path. An empty groupId selects the create path,
			// which generates a new id.
			String groupId = permissionGroup.getGroupId();
			SessionUser sessionUser = SessionContainer.getSessionUser();
			String currentUserName = sessionUser.getUserName();
			Integer.valueOf(sessionUser.getUserId());
			Long nowMilSeconds = DateUtils.nowInMillis();
			Date nowDate = DateUtils.getDate();

			String groupName = DataHandler.trim(permissionGroup.getGroupName());

			if (DataHandler.isNotEmpty(groupId)) {
				//校验groupName是否为空
				if (DataHandler.isEmpty(groupName)) {
					throw new Exception("Group name can not be empty");
				}
				//判断分组是否存在
				PermissionGroup existingGroup = permissionGroupMapper.selectPermissionGroupInfoByGroupId(groupId);
				// Editing a group id that has no row is rejected before any write.
				if(existingGroup == null) {
					throw new Exception("group not exist");
				}

				// 被修改的分组信息 permissionGroup 填值
				permissionGroup.setUpdateBy(currentUserName);
				permissionGroup.setUpdateTime(nowMilSeconds);
				permissionGroup.setUpdateTimestamp(nowDate);
				permissionGroup.setGroupName(groupName);
				// Only the name and the update audit fields are set here. The creation fields keep
				// whatever the caller sent.
				permissionGroupMapper.updateByPrimaryKeySelective(permissionGroup);
				// The variable is replaced with a new empty group, so on the edit path the
				// returned JSON describes that empty object, not the saved row.
				permissionGroup = new PermissionGroup();
			} else {
				//校验groupName是否为空
				if (DataHandler.isEmpty(groupName)) {
					throw new Exception("Group name can not be empty");
				}
				groupName = groupName.trim();
				//判断新增分组名称是否已存在
				PermissionGroup sameNameGroup = permissionGroupMapper.selectByName(groupName);

				// Name uniqueness is checked only when creating. Renaming on the edit path is not
				// checked against other groups.
				if (sameNameGroup != null ) {
					throw new Exception("Duplicated group name");
				}
				// The new id is produced from the trimmed group name.
				permissionGroup.setGroupId(DataHandler.generateStringKey(groupName));
				permissionGroup.setGroupName(groupName);
				permissionGroup.setCreateBy(currentUserName);
				permissionGroup.setCreateTime(nowMilSeconds);
				permissionGroup.setUpdateTimestamp(nowDate);
				permissionGroupMapper.insertSelective(permissionGroup);
			}
			// Serializing and parsing again turns the entity into a JSONObject. On the create path
			// this includes the generated id and audit fields.
			return JSONObject.parseObject(JSON.toJSONString(permissionGroup));
	}

	@Override
	//查询用户/级联框：所有普通用户
	public List<Map> queryPermissionUsers(String groupId) {
		return permissionGroupUserRefMapper.findAllNoAdmin(groupId,"normal_user");
	}

	@Transactional
	@Override
	//保存权限分组的用户：先删除原有关联，后插入
	public boolean savePermissionUsers(List<Integer> userIds, String groupId) {
		// For an unknown group the method returns false before deleting anything, so existing
		// links stay in place.
		PermissionGroup permissionGroup = permissionGroupMapper.selectPermissionGroupInfoByGroupId(groupId);
		if (permissionGroup == null) {
			return false;
		}
		// The delete runs before the empty check, so a null or empty userIds list removes every
		// member and still returns true.
		permissionGroupUserRefMapper.deleteByPermissionGroupId(groupId);
		if (CollectionUtils.isEmpty(userIds)) {
			return true;
		}
		List<PermissionGroupUserRef> permissionGroupUserRefs = new ArrayList<>();
		String userName = SessionContainer.getSessionUser().getUserName();
		// All rows in this batch share one time value, so their create and update times are
		// identical.
		Long nowTime = DateUtils.nowInMillis();
		Date nowDate = DateUtils.getDate();
		userIds.forEach(userId -> {
			PermissionGroupUserRef permissionGroupUserRef = new PermissionGroupUserRef();
			permissionGroupUserRef.setGroupId(groupId);
			permissionGroupUserRef.setUserId(userId);
			permissionGroupUserRef.setCreateBy(userName);
			permissionGroupUserRef.setCreateTime(nowTime);
			permissionGroupUserRef.setCreateTimestamp(nowDate);
			permissionGroupUserRef.setUpdateBy(userName);
			permissionGroupUserRef.setUpdateTime(nowTime);
			permissionGroupUserRef.setUpdateTimestamp(nowDate);
			permissionGroupUserRefs.add(permissionGroupUserRef);
		});
		permissionGroupUserRefMapper.batchInsert(permissionGroupUserRefs);
		return true;
	}

	//Save  permission groups of user: save information to permissions-userGroups mapping table
	@Transactional
	@Override
	public boolean savePermissionGroups(List<String> groupIds, Integer userId) {
		// The user's existing memberships are removed before the input is checked, so an empty
		// groupIds list leaves the user in no group.
		permissionGroupUserRefMapper.deletePermissionByUserId(userId);
		if (!CollectionUtils.isEmpty(groupIds) && userId != null) {
			// Only ids that match stored groups survive this step. Example: [g1, gX] with no row
			// for gX inserts a link for g1 only.
			List<PermissionGroup> permissionGroups = permissionGroupMapper.selectWithoutDataByIds(groupIds);
			List<String> groupIdAddList = new ArrayList<>();

			permissionGroups.forEach(permissionGroup -> groupIdAddList.add(permissionGroup.getGroupId()));

			// If none of the given ids exist, the user is left with no memberships and the method
			// still reports success.
			if (CollectionUtils.isEmpty(groupIdAddList)) {
				return true;
			}
			List<PermissionGroupUserRef> permissionGroupUserRefs = new ArrayList<>();
			String userName = SessionContainer.getSessionUser().getUserName();
			Long nowTime = DateUtils.nowInMillis();
			Date nowDate = DateUtils.getDate();
			groupIdAddList.forEach(groupId -> {
				PermissionGroupUserRef permissionGroupUserRef = new PermissionGroupUserRef();
				permissionGroupUserRef.setGroupId(groupId);
				permissionGroupUserRef.setUserId(userId);
				permissionGroupUserRef.setCreateBy(userName);
				permissionGroupUserRef.setCreateTime(nowTime);
				permissionGroupUserRef.setCreateTimestamp(nowDate);
				permissionGroupUserRef.setUpdateBy(userName);
				permissionGroupUserRef.setUpdateTime(nowTime);
				permissionGroupUserRef.setUpdateTimestamp(nowDate);
				permissionGroupUserRefs.add(permissionGroupUserRef);
			});
			permissionGroupUserRefMapper.batchInsert(permissionGroupUserRefs);
		}
		return true;
	}

	//查询权限分组
	@Override
	public List<PermissionGroup> queryPermissionListByManager() {
		return permissionGroupMapper.queryListByManage();
	}


	//编辑时，查询有权限的组
	@Override
	public List<String> queryPermissionGroupIdsByUserId(Integer userId) {
		return permissionGroupUserRefMapper.selectGroupIdsByUserId(userId);
	}


	@Override
	public void deletePermissionRefByUserId(Integer userId) {
		// A null or zero id is treated as "no user", and nothing is deleted.
		if (userId == null || userId == 0) {
			return;
		}
		permissionGroupUserRefMapper.deleteByPermissionUserId(userId);
	}


	//查询权限分组的数据源列表
	@Override
	public List<Map> getPermissionDatasouceList(String groupId) {
		return  dataSourceMapper.dsNameQuery(groupId);
	}

	//保存权限分组的数据源：先删除，后插入
	@Transactional
	@Override
	public boolean savePermissionDataSource(List<PermissionDsListDto.PermissionDsDto> dsNames, String groupId) {
		PermissionGroup permissionGroup = permissionGroupMapper.selectPermissionGroupInfoByGroupId(groupId);
		if (permissionGroup == null) {
			return false;
		}
		// The same delete-then-insert rule applies as for users: an empty dsNames list clears
		// every datasource link of the group and returns true.
		permissionGroupDsRefMapper.deleteByPermissionGroupId(groupId);

		if (CollectionUtils.isEmpty(dsNames)) {
			return true;
		}
		List<PermissionGroupDsRef> permissionGroupDsRefs = new ArrayList<>();
		String userName = SessionContainer.getSessionUser().getUserName();
		Long nowTime = DateUtils.nowInMillis();
		Date nowDate = DateUtils.getDate();
		dsNames.forEach(ds -> {
			PermissionGroupDsRef permissionGroupDsRef = new PermissionGroupDsRef();
			permissionGroupDsRef.setGroupId(groupId);
			permissionGroupDsRef.setDsName(ds.getDsName());
			permissionGroupDsRef.setPermissionType(ds.getPermissionType());
			// 权限类型为1或2时不保存规则
			if (1 == ds.getPermissionType().intValue() || 2 == ds.getPermissionType().intValue()) {
				permissionGroupDsRef.setPermissionRuleIds(null);
			} else {
				permissionGroupDsRef.setPermissionRuleIds(ds.getPermissionRuleIds());
			}
			// Every group datasource link is stored with an empty database name.
			permissionGroupDsRef.setDbName("");
			permissionGroupDsRef.setCreateBy(userName);
			permissionGroupDsRef.setCreateTime(nowTime);
			permissionGroupDsRef.setCreateTimestamp(nowDate);
			permissionGroupDsRef.setUpdateBy(userName);
			permissionGroupDsRef.setUpdateTime(nowTime);
			permissionGroupDsRef.setUpdateTimestamp(nowDate);
			permissionGroupDsRefs.add(permissionGroupDsRef);
		});
		permissionGroupDsRefMapper.batchInsert(permissionGroupDsRefs);
		return true;
	}


	//ds列表
	@Override
	public JSONObject queryPermissionDatasourceListByUserId(Integer userId) {
		// Returns two keys: "allDatasourceList" holds every datasource from the mapper, and
		// "permissionDatasourceNameList" holds the names granted to this user, so both can be
		// shown together.
		JSONObject returnJsonObject = new JSONObject();

		List<Map> allDatasourceList = dataSourceMapper.connectDsNameQueryAll();
		List<String>  permissionDatasourceNameList = permissionDatasourceUserRefMapper.findDatasourceByUserId(userId);
		returnJsonObject.put("permissionDatasourceNameList", permissionDatasourceNameList);
		returnJsonObject.put("allDatasourceList", allDatasourceList);
		return returnJsonObject;
	}


	/**
	 * 保存该用户的有权限的dsname列表（需求：先删除，后插入）
	 */
	@Transactional
	@Override
	public boolean savePermissionDatasourceList(List<String> dsNameList, Integer userId) {
		// The user's direct grants are replaced as a whole, and an empty list revokes all of them.
		// Unlike the group link rows, only the millisecond create and update times are set here,
		// not Date timestamps.
		permissionDatasourceUserRefMapper.deleteByUserId(userId);
		if (CollectionUtils.isEmpty(dsNameList)) {
			return true;
		}

		List<PermissionDatasourceUserRef> permissionDatasourceUserRefList = new ArrayList<>();
		String userName = SessionContainer.getSessionUser().getUserName();
		Long nowTime = DateUtils.nowInMillis();
		dsNameList.forEach(dsName -> {
			PermissionDatasourceUserRef permissionDatasourceUserRef = new PermissionDatasourceUserRef();
			permissionDatasourceUserRef.setDsName(dsName);
			permissionDatasourceUserRef.setUserId(userId);
			permissionDatasourceUserRef.setCreateBy(userName);
			permissionDatasourceUserRef.setCreateTime(nowTime);
			permissionDatasourceUserRef.setUpdateBy(userName);
			permissionDatasourceUserRef.setUpdateTime(nowTime);
			permissionDatasourceUserRefList.add(permissionDatasourceUserRef);
		});
		permissionDatasourceUserRefMapper.batchInsert(permissionDatasourceUserRefList);

		return true;
	}

	@Override
	public void deletePermissionInformationByUserId(Integer userId){
		// Removes only the user's direct datasource grants. Group memberships are removed
		// separately by deletePermissionRefByUserId.
		permissionDatasourceUserRefMapper.deleteByUserId(userId);
	}
}
