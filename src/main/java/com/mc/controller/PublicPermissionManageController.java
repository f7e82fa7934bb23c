/*
 * Permission administration endpoints under /permissionManage: reading and saving a user's
 * datasources, and creating, listing, reading and deleting groups and setting a group's users and
 * datasources. Each handler first checks the caller through UserService. Group endpoints also
 * require SystemConfigService.isNotPersonVersion, and a failed check returns the
 * "warning.permission.operate" message without calling PermissionManageService. Exceptions become
 * INTERNAL_ERROR bodies. Every write endpoint records an audit entry through AuditLogService in a
 * finally block, so an entry is written on success, on a service-reported failure and on an
 * exception alike, with failReason null only on success.
 */
package com.mc.controller;

import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;
import com.mc.common.ErrorCode;
import com.mc.dao.query.Query;
import com.mc.entity.PermissionDataListDto;
import com.mc.entity.PermissionDataListPara;
import com.mc.entity.PermissionDsListDto;
import com.mc.entity.PermissionGroup;
import com.mc.entity.SessionContainer;
import com.mc.service.AuditLogService;
import com.mc.service.PermissionManageService;
import com.mc.service.SystemConfigService;
import com.mc.service.UserService;
import com.mc.utils.MsgUtils;
import com.mc.utils.ResponseJson;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 权限管理Controller
 */
@RestController
@CrossOrigin
@RequestMapping("/permissionManage")
public class PublicPermissionManageController {

    private static final Logger log = LoggerFactory.getLogger(PublicPermissionManageController.class);

    @Autowired
    private PermissionManageService permissionManageService;

    @Autowired
    private UserService userService;

    @Autowired
    private SystemConfigService systemConfigService;

    /**
     * Called only from finally blocks, with the category "User" for per-user datasource saves and
     * "Group" for everything group related.
     */
    @Autowired
    private AuditLogService auditLogService;
    /**
     * 获取用户的数据源信息
     *
     * @return json
     */
    @PostMapping("/queryPermissionDatasourceListByUserId")
    public JSONObject queryPermissionDatasourceListByUserId(@RequestBody JSONObject reqObj) {
        // fastjson's getInteger yields null when userId is absent; calling equals with null
        // returns false, so a request without userId passes the check below only for admins.
        Integer selectUserId = reqObj.getInteger("userId");
        // Non-admins may read only their own list: a session user with id 7 asking for userId 9 is
        // refused, while asking for 7 passes.
        if (!userService.isAdmin() && !SessionContainer.getSessionUser().getUserId().equals(selectUserId)) {
            return ResponseJson.buildFailBody(MsgUtils.get("warning.permission.operate"));
        }
        JSONObject result;
        String groupId = "";
        try {
            result = permissionManageService.queryPermissionDatasourceListByUserId(selectUserId);
        } catch (Exception e) {
            log.error("PublicPermissionManageController.queryPermissionUsers interface error；inParam-{}, errorMessage: ", groupId,e);
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR.getDescription());
        }

        return ResponseJson.buildSuccessBody(result);
    }

    /**
     * 保存用户的数据源信息
     *
     * @return json
     */
    @PostMapping("/savePermissionDatasourceInformation")
    public JSONObject savePermissionDatasourceInformation(HttpServletRequest request,@RequestBody PermissionDataListPara reqObj) {
        // Admin-only, but without the edition check the group endpoints apply, so this also works
        // on the personal edition.
        if (!userService.isAdmin()) {//非管理员不能访问
            return ResponseJson.buildFailBody(MsgUtils.get("warning.permission.operate"));
        }
        String failReason = null;
        try {
            permissionManageService.savePermissionDatasourceList(reqObj.getDsNameList(), reqObj.getUserId());
        } catch (Exception e) {
            // failReason is set before the return so the finally block's audit entry records the
            // failure; Java runs finally after the return value is computed.
            failReason = e.getMessage();
            log.error("PublicPermissionManageController.savePermissionDatasourceInformation interface error；inParam-{}, errorMessage: ",reqObj.getUserId() + ":" + JSONObject.toJSONString(reqObj, new JSONWriter.Feature[0]),e);
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR.formatMessage(e.getMessage()));
        } finally {
            // The description stays empty when no body object exists, so the audit call still gets
            // a non-null string.
            String eventDescription = "";
            if (reqObj != null) {
                eventDescription = "Save  user edit information, user id is: " + reqObj.getUserId();
            }
            auditLogService.insertAuditLogData(request, "User", eventDescription, failReason, null);
        }
        return ResponseJson.buildSuccessBody();
    }


    /**
     * 保存群组基础信息
     *
     * @return json
     */
    @PostMapping("/saveBaseInfo")
    public JSONObject saveBaseInfo(HttpServletRequest request, @RequestBody PermissionGroup permissionGroup) {
        boolean isNotPersonVersion = systemConfigService.isNotPersonVersion();
        boolean isAdmin = userService.isAdmin();
        // Both conditions must hold: an edition other than the personal one and an admin caller.
        // For example, an admin on the personal edition is refused, and so is a non-admin on any
        // edition.
        if(!isNotPersonVersion || !isAdmin){//个人版和非管理员不能访问
            return ResponseJson.buildFailBody(MsgUtils.get("warning.permission.operate"));
        }

        JSONObject result = null;
        String failReason = null;
        try {
            result = permissionManageService.saveBaseInfo(permissionGroup);
            // A null result counts as failure even though nothing was thrown; failReason is set
            // first so the audit entry in finally records it.
            if (null==result){
                failReason = "Save permission failed.";
                return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR.formatMessage("Save permission failed."));
            }
        } catch (Exception e) {
            failReason = e.getMessage();
            log.error("PublicPermissionManageController.saveBaseInfo interface error:inParam-{}, errorMessage: ",JSONObject.toJSONString(permissionGroup, new JSONWriter.Feature[0]),e);
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR.formatMessage(e.getMessage()));
        } finally {
            String eventDescription = "";
            if (permissionGroup != null) {
                eventDescription = "Save group base information, name is: " + permissionGroup.getGroupName();
            }
            auditLogService.insertAuditLogData(request, "Group", eventDescription, failReason, null);

        }
        // On success the JSONObject built by the service is returned as the response data.
        return ResponseJson.buildSuccessBody(result);
    }

    /**
     * 查询群组列表
     *
     * @return json
     */
    @PostMapping("/getAllGroupList")
    public JSONObject getAllGroupList(@RequestBody Query<PermissionGroup> query) {
        boolean isNotPersonVersion = systemConfigService.isNotPersonVersion();
        boolean isSuperAdmin = userService.isSuperAdmin();
        // Stricter than the other group endpoints: a plain admin is refused here, only a super
        // admin may list all groups.
        if(!isNotPersonVersion || !isSuperAdmin){//个人版和非超级管理员不能访问
            return ResponseJson.buildFailBody(MsgUtils.get("warning.permission.operate"));
        }
        List<PermissionDataListDto> result = null;
        try {
            // The Query object is passed exactly as deserialized from the body.
            result = permissionManageService.getAllGroupList(query);
        } catch (Exception e) {
            log.error("PublicPermissionManageController.getAllGroupList interface error, inParam-{}, errorMessage: ",JSONObject.toJSONString(query, new JSONWriter.Feature[0]),e);
            // Read endpoints return only the generic error description, while the save endpoints
            // include the exception message.
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR.getDescription());
        }

        return ResponseJson.buildSuccessBody(result);
    }

    /**
     * 获取群组基础信息
     *
     * @return json
     */
    @PostMapping("/getGroupInformation")
    public JSONObject getGroupInformation(@RequestBody JSONObject reqObj) {
        boolean isNotPersonVersion = systemConfigService.isNotPersonVersion();
        boolean isAdmin = userService.isAdmin();
        if(!isNotPersonVersion || !isAdmin){//个人版和非管理员不能访问
            return ResponseJson.buildFailBody(MsgUtils.get("warning.permission.operate"));
        }

        PermissionGroup result = null;
        // Initialised to an empty string so the log line has a value even if reading the body
        // fails before assignment.
        String groupId = "";
        try {
            // A missing groupId key yields null, which is passed on to the service as is.
            groupId = reqObj.getString("groupId");
            result = permissionManageService.getGroupInformation(groupId);
        } catch (Exception e) {
            log.error("PublicPermissionManageController.getGroupInformation interface error；groupId-{}, errorMessage: ", groupId,e);
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR.getDescription());
        }

        return ResponseJson.buildSuccessBody(result);
    }

    /**
     * 查询群组用户
     *
     * @return json
     */
    @PostMapping("/queryPermissionUsers")
    public JSONObject queryPermissionUsers(@RequestBody JSONObject data) {
        boolean isNotPersonVersion = systemConfigService.isNotPersonVersion();
        boolean isAdmin = userService.isAdmin();
        if(!isNotPersonVersion || !isAdmin){//个人版和非管理员不能访问
            return ResponseJson.buildFailBody(MsgUtils.get("warning.permission.operate"));
        }

        List<Map> result = null;
        String groupId = "";
        try {
            groupId = data.getString("groupId");
            result = permissionManageService.queryPermissionUsers(groupId);
        } catch (Exception e) {
            log.error("PublicPermissionManageController.queryPermissionUsers interface error；inParam-{}, errorMessage: ", groupId,e);
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR.getDescription());
        }

        return ResponseJson.buildSuccessBody(result);
    }

    /**
     * 保存群组用户
     *
     * @return json
     */
    @PostMapping("/savePermissionUsers")
    public JSONObject savePermissionUsers(HttpServletRequest request, @RequestBody PermissionDataListDto permissionDataListDto) {
        boolean isNotPersonVersion = systemConfigService.isNotPersonVersion();
        boolean isAdmin = userService.isAdmin();
        if(!isNotPersonVersion || !isAdmin){//个人版和非管理员不能访问
            return ResponseJson.buildFailBody(MsgUtils.get("warning.permission.operate"));
        }
        String failReason = null;
        try {
            // A false result is recorded in the audit entry as a missing group, while the client
            // gets only the generic INTERNAL_ERROR description.
            boolean result = permissionManageService.savePermissionUsers(permissionDataListDto.getUserIds(), permissionDataListDto.getGroupId());
            if (!result) {
                failReason = "Can not find related group information.";
                return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR.getDescription());
            }
        } catch (Exception e) {
            failReason = e.getMessage();
            log.error("PublicPermissionManageController.savePermissionUsers interface error；inParam-{}, errorMessage: ", permissionDataListDto.getGroupId() + ":" + JSONObject.toJSONString(permissionDataListDto, new JSONWriter.Feature[0]),e);
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR.formatMessage(e.getMessage()));
        } finally {
            String eventDescription = "";
            if (permissionDataListDto != null) {
                eventDescription = "Save group user edit information, group id is: " + permissionDataListDto.getGroupId();
            }
            auditLogService.insertAuditLogData(request, "Group", eventDescription, failReason, null);
        }

        return ResponseJson.buildSuccessBody();
    }

    /**
     * 删除群组
     *
     * @return json
     */
    @PostMapping("/delete")
    public JSONObject delete(HttpServletRequest request, @RequestBody JSONObject data) {
        boolean isNotPersonVersion = systemConfigService.isNotPersonVersion();
        boolean isAdmin = userService.isAdmin();
        if(!isNotPersonVersion || !isAdmin){//个人版和非管理员不能访问
            return ResponseJson.buildFailBody(MsgUtils.get("warning.permission.operate"));
        }
        String failReason = null;
        // Starts empty so the audit description in finally is still a complete string if the id is
        // never read.
        String groupId = "";
        try {
            groupId = data.getString("groupId");
            boolean result = permissionManageService.delete(groupId);
            if (!result) {
                failReason = "Delete group failed.";
                // This failure body carries a literal message rather than text from ErrorCode.
                return ResponseJson.buildFailBody("Delete group failed.");
            }
        } catch (Exception e) {
            failReason = e.getMessage();
            log.error("PublicPermissionManageController.delete interface error；inParam-{}, errorMessage: ", groupId,e);
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR.formatMessage(e.getMessage()));
        } finally {
            // Built from groupId without a null check because groupId is always a String
            // reference; it reads "null" if the body had no groupId key.
            auditLogService.insertAuditLogData(request, "Group", "Delete group id: " + groupId, failReason, null);
        }

        return ResponseJson.buildSuccessBody();
    }


    /**
     * 获取群组的数据源列表
     *
     * @return json
     */
    @PostMapping("/getPermissionDatasouceList")
    public JSONObject getPermissionDatasouceList(@RequestBody JSONObject jsonObject) {
        boolean isNotPersonVersion = systemConfigService.isNotPersonVersion();
        boolean isAdmin = userService.isAdmin();
        if(!isNotPersonVersion || !isAdmin){//个人版和非管理员不能访问
            return ResponseJson.buildFailBody(MsgUtils.get("warning.permission.operate"));
        }
        String groupId = "";
        try {
            groupId = jsonObject.getString("groupId");
            // The service result is returned directly from inside the try; this read-only endpoint
            // writes no audit entry.
            return ResponseJson.buildSuccessBody(permissionManageService.getPermissionDatasouceList(groupId));
        } catch (Exception e) {
            log.error("PublicSearchFilterController.getPermissionDatasouceList exception: errorMessage: ",e);
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR.getDescription());
        }
    }

    /**
     * 保存群组的数据源
     *
     * @return json
     */
    @PostMapping("/saveDsName")
    public JSONObject savePermissionDataSource(HttpServletRequest request, @RequestBody PermissionDsListDto permissionDsListDto) {
        boolean isNotPersonVersion = systemConfigService.isNotPersonVersion();
        boolean isAdmin = userService.isAdmin();
        if(!isNotPersonVersion || !isAdmin){//个人版和非管理员不能访问
            return ResponseJson.buildFailBody(MsgUtils.get("warning.permission.operate"));
        }

        String failReason = null;
        try {
            // The group's datasource names and its group id both come from the request body; a
            // false result is handled like savePermissionUsers.
            boolean result = permissionManageService.savePermissionDataSource(permissionDsListDto.getDsNames(), permissionDsListDto.getGroupId());
            if (!result) {
                failReason = "Can not find related group information.";
                return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR.getDescription());
            }
        } catch (Exception e) {
            failReason = e.getMessage();
            log.error("PublicPermissionManageController.savePermissionDataSource interface error；inParam-{}, errorMessage: ", permissionDsListDto.getGroupId() + ":" + JSONObject.toJSONString(permissionDsListDto, new JSONWriter.Feature[0]),e);
            // Unlike the other save endpoints, the exception message is not returned to the
            // client; it still reaches the audit entry through failReason.
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR.getDescription());
        } finally {
            String eventDescription = "";
            if (permissionDsListDto != null) {
                eventDescription = "Save group datasource edit information, group id is: " + permissionDsListDto.getGroupId();
            }
            auditLogService.insertAuditLogData(request, "Group", eventDescription, failReason, null);
        }

        return ResponseJson.buildSuccessBody();
    }

}
