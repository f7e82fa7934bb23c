package com.mc.service;

import com.alibaba.fastjson2.JSONObject;
import com.mc.dao.query.Query;
import com.mc.entity.PermissionDataListDto;
import com.mc.entity.PermissionDsListDto;
import com.mc.entity.PermissionGroup;

import java.util.List;
import java.util.Map;

/**
 * Group ids are Strings while user ids are Integers throughout. Membership can be saved from
 * either side: savePermissionUsers by group, savePermissionGroups by user. Two deletions take a
 * user id: deletePermissionRefByUserId for membership records, deletePermissionInformationByUserId
 * for all of that user's permissions. Only the first four methods declare exceptions.
 */
public interface PermissionManageService  {

    /**
     * 1. 获取所有 权限组 列表
     */
    List<PermissionDataListDto> getAllGroupList(Query<PermissionGroup> query) throws Exception;

    /**
     * 2. 根据组id查询 组基础信息详情
     */
    PermissionGroup getGroupInformation(String groupId) throws Exception;

    /**
     * 3. 删除 所有的 信息.
     */
    boolean delete(String groupId) throws Exception;


    /**
     * 4. 保存基础信息.
     */
    JSONObject saveBaseInfo(PermissionGroup permissionGroup) throws Exception;

    /**
     * 5. 根据groupId 查询所有的 具备的 用户信息
     */
    List<Map> queryPermissionUsers(String groupId);

    /**
     * 6. 根据 用户 id 查询组列表ID.
     */
    List<String> queryPermissionGroupIdsByUserId(Integer userId);

    /**
     * 7. 保存权限组成员信息到 数据表.
     */
    boolean savePermissionUsers(List<Integer> userIdList, String groupId);

    /**
     * 8. 保存用户所属的权限组.
     * @param groupIdList 组ID 列表.
     * @param userId 用户ID
     */
    boolean savePermissionGroups(List<String> groupIdList, Integer userId);

    /**
     * 9. 根据 用户的 信息获取 组成员信息.
     */
    List<PermissionGroup> queryPermissionListByManager();

    /**
     * 10. 根据 用户id 删除 对权限成员的记录.
     * @param userId 用户ID
     */
    void deletePermissionRefByUserId(Integer userId);

    /**
     * 11. 根据组ID 获取数据源权限列表
     */
    List<Map> getPermissionDatasouceList(String groupId);

    /**
     * 12. 将修改后的选中数据保存到当前的 分组ID 下面。
     * @param permissionDsDtoList 数据源权限列表.
     */
    boolean savePermissionDataSource(List<PermissionDsListDto.PermissionDsDto> permissionDsDtoList, String groupId);

    /**
     * 13. 根据用户ID 删除该成员对所有权限的信息.
     * @param userId 用户ID
     */
    void deletePermissionInformationByUserId(Integer userId);

    /**
     * 14. 根据用户Id 获取所有 的数据源
     * @param userId 用户ID
     */
    JSONObject queryPermissionDatasourceListByUserId(Integer userId);

    /**
     * 15. 保存用户的数据源列表.
     * @param dsNameList 数据连接名列表
     * @param userId 用户ID
     */
    boolean savePermissionDatasourceList(List<String> dsNameList, Integer userId);
}
