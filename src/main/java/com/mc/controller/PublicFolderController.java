/*
 * Provides the folder endpoints under /folder: add, edit, delete, two list queries, and binding
 * datasource names. Each write endpoint checks its input, calls FolderService or
 * FolderRefManageService, and writes an AuditLogService entry in a finally block. Because of that,
 * successful calls, calls rejected by validation and calls that throw are all audited. failReason
 * stays null unless an exception occurred or, in the bind endpoint, the service returned false.
 * The list endpoints are not audited, and they map failures to a fixed FOLDER_ERROR description
 * instead of the exception message.
 */
package com.mc.controller;

import com.alibaba.fastjson2.JSONObject;
import com.mc.common.ErrorCode;
import com.mc.entity.Folder;
import com.mc.entity.SessionContainer;
import com.mc.entity.SessionUser;
import com.mc.entity.dto.FolderDsListDto;
import com.mc.service.AuditLogService;
import com.mc.service.FolderRefManageService;
import com.mc.service.FolderService;
import com.mc.utils.MsgUtils;
import com.mc.utils.ResponseJson;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 数据源文件夹管理
 * @RestController = @ResponseBody + @Controller
 */
@RestController
@CrossOrigin
@RequestMapping("/folder")
public class PublicFolderController {
    private static final Logger log = LoggerFactory.getLogger(PublicFolderController.class);
    @Autowired
    private AuditLogService auditLogService;
    @Autowired
    private FolderService folderService;
    @Autowired
    private FolderRefManageService folderRefManageService;

    /**
     * 增加文件夹的接口
     */
    @RequestMapping(value = "/addFolder", method = RequestMethod.POST)
    public JSONObject addFolder(HttpServletRequest request,
                                @RequestBody Folder folder) {
        // This is declared outside the try so that the return after the finally block can send it.
        String folderId = null;
        String failReason = null;
        try {
            if (folder == null || StringUtils.isBlank(folder.getFolderName())) {
                // This early return still runs the finally block, so rejected input is audited
                // too, with a null failReason.
                return ResponseJson.buildFailBody(ErrorCode.PARA_ERROR, MsgUtils.get("error.parameter"));
            }
            folderId = folderService.saveFolder(folder);
        } catch (Exception ex) {
            failReason = ex.getMessage();
            log.error("PublicDatasourceController.addFolder interface error: inParam-{}, errorMessage: ",
                    JSONObject.toJSONString(folder), ex);
            return ResponseJson.buildFailBody(ErrorCode.FOLDER_ERROR.formatMessage(ex.getMessage()));
        } finally {
            // For a null body the audit entry has an empty description.
            String eventDescription = "";
            if (folder != null) {
                eventDescription ="Add folder: " + folder.getFolderName();
            }
            auditLogService.insertAuditLogData(request, "Folder", eventDescription, failReason, null);
        }
        // Reached only when the try block finished without returning, meaning the save succeeded.
        return ResponseJson.buildSuccessBody(folderId);
    }

    /**
     * 编辑文件夹的接口
     */
    @RequestMapping(value = "/editFolder", method = RequestMethod.POST)
    public JSONObject editFolder(HttpServletRequest request,
                                 @RequestBody Folder folder) {
        String failReason = null;
        try {
            if (folder == null || StringUtils.isBlank(folder.getFolderId())) {
                return ResponseJson.buildFailBody(ErrorCode.PARA_ERROR, MsgUtils.get("error.parameter"));
            }
            folderService.updateFolder(folder);
        } catch (Exception ex) {
            failReason = ex.getMessage();
            log.error("PublicFolderController.editFolder interface error: inParam-{}, errorMessage: "
                    , JSONObject.toJSONString(folder), ex);
            return ResponseJson.buildFailBody(ErrorCode.FOLDER_ERROR.formatMessage(ex.getMessage()));
        } finally {
            String eventDescription = "";
            if (folder != null) {
                // For example, a folder named "Reports" is logged as "Edit folder information,
                // name is: Reports".
                eventDescription ="Edit folder information" + ", name is: "+ folder.getFolderName();
            }
            auditLogService.insertAuditLogData(request, "Folder", eventDescription, failReason, null);
        }
        return ResponseJson.buildSuccessBody(folder);
    }


    /**
     * Only folderService.getFolderList(), called without arguments, decides the result. Any
     * exception becomes the plain FOLDER_ERROR description, and the exception message goes only to
     * the log.
     */
    @RequestMapping(value = "/getFolderList", method = RequestMethod.POST)
    public JSONObject getFolderList(@RequestBody JSONObject jsonObject) {
        try {
            jsonObject.getString("folderName");
            return ResponseJson.buildSuccessBody(folderService.getFolderList());
        } catch (Exception e) {
            log.error("PublicFolderController.getFolderList interface error: inParam-{}, errorMessage: ",
                    JSONObject.toJSONString(jsonObject), e);
            return ResponseJson.buildFailBody(ErrorCode.FOLDER_ERROR.getDescription());
        }
    }

    /**
     * A session user must exist in SessionContainer. When it is missing, the method throws into
     * its own catch, so the caller sees the generic FOLDER_ERROR description and the user error
     * text appears only in the log.
     */
    @RequestMapping(value = "/getFolderDsList", method = RequestMethod.POST)
    public JSONObject getFolderDsList(@RequestBody JSONObject jsonObject) {
        try {
            SessionUser sessionUser = SessionContainer.getSessionUser();
            if (sessionUser == null) {
                throw new Exception(ErrorCode.USER_ERROR.formatMessage("User information does not exist"));
            }
            return ResponseJson.buildSuccessBody(folderService.getFolderDsList());

        } catch (Exception e) {
            log.error("PublicFolderController.getFolderList interface error: inParam-{}, errorMessage: ",
                    JSONObject.toJSONString(jsonObject), e);
            return ResponseJson.buildFailBody(ErrorCode.FOLDER_ERROR.getDescription());
        }
    }

    /**
     * folderId is declared outside the try so that the audit text can include it. If the body has
     * no folderId key, getString gives null. The method then returns a parameter error, and the
     * audit reads "Delete folder id: null" because Java turns null into that text when
     * concatenating strings.
     */
    @RequestMapping(value = "/delete", method = RequestMethod.POST)
    public JSONObject deleteFolder(HttpServletRequest request, @RequestBody JSONObject jsonObject) {
        String failReason = null;
        String folderId = null;
        try {
            folderId = jsonObject.getString("folderId");
            if (StringUtils.isBlank(folderId)) {
                return ResponseJson.buildFailBody(ErrorCode.PARA_ERROR, MsgUtils.get("error.parameter"));
            }
            // Only a non-blank id reaches the service. Any exception it throws is returned as
            // FOLDER_ERROR with its message.
            folderService.delete(folderId);
        } catch (Exception ex) {
            failReason = ex.getMessage();
            log.error("PublicFolderController.deleteFolder: inParam-{}, errorMessage: ", folderId, ex);
            return ResponseJson.buildFailBody(ErrorCode.FOLDER_ERROR.formatMessage(ex.getMessage()));
        } finally {
            auditLogService.insertAuditLogData(request, "Folder", "Delete folder id: " + folderId, failReason, null);
        }
        return ResponseJson.buildSuccessBody();
    }

    /**
     * 将folder,datasourceName，user绑定，公开给用户
     */
    @PostMapping("/bindFolderDataSource")
    public JSONObject bindFolderDataSource(HttpServletRequest request,
                                              @RequestBody FolderDsListDto folderDsListDto) {
        String failReason = null;
        try {
            boolean saveFlag = folderRefManageService.bindFolderDataSourceUser(folderDsListDto.getDsNames());

            if (!saveFlag) {
                failReason = "Can not find related folder information.";
                return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR.getDescription());
            }
        } catch (Exception ex) {
            failReason = ex.getMessage();
            // The folder id is put in front of the serialized DTO so the log entry can be matched
            // to its folder.
            log.error("PublicFolderRefManageController.saveFolderDataSourceUser interface error；inParam-{}, errorMessage: ",
                    folderDsListDto.getFolderId() +":" + JSONObject.toJSONString(folderDsListDto), ex);
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR.formatMessage(ex.getMessage()));
        } finally {
            String eventDescription = "";
            // The audit text joins the DTO's folder id with the user name from SessionContainer.
            // The session user is read here, at audit time, and not earlier in the method.
            if (folderDsListDto != null) {
                eventDescription ="bind folder datasource info, folder id is: " + folderDsListDto.getFolderId()
                        +" and user is:" + SessionContainer.getSessionUser().getUserName();
            }
            auditLogService.insertAuditLogData(request, "Bind DataSource Folder", eventDescription, failReason, null);
        }
        // Reached only when the bind returned true and nothing threw.
        return ResponseJson.buildSuccessBody();
    }
}
