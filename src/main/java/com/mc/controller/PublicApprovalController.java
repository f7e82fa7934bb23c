/*
 * Exposes the /approval endpoints for permission applications and their approval, passing each
 * call to ApprovalService and wrapping the result in a ResponseJson success body. Exceptions from
 * validation or the service are caught, logged and returned as an INTERNAL_ERROR fail body
 * carrying the exception message. The endpoints that create, update or operate on an apply first
 * validate their input. In a finally block they then write one "Apply Permission" audit entry
 * holding the serialized request and, on failure, the error message. Two read endpoints check
 * access first: getRiskDetailForDatasource and queryGroupDsRule.
 */
package com.mc.controller;

import com.alibaba.fastjson2.JSONObject;
import com.mc.common.ErrorCode;
import com.mc.dao.query.Query;
import com.mc.entity.ApplyPermissionRequest;
import com.mc.entity.OperateApplyRequest;
import com.mc.entity.OperateApprovalRequest;
import com.mc.entity.QueryPermissionCustomRuleParam;
import com.mc.entity.QueryUserApplyListRequest;
import com.mc.entity.SessionContainer;
import com.mc.entity.SessionUser;
import com.mc.service.ApprovalService;
import com.mc.service.AuditLogService;
import com.mc.service.SystemConfigService;
import com.mc.service.UserService;
import com.mc.utils.MsgUtils;
import com.mc.utils.ResponseJson;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping("/approval")
public class PublicApprovalController {
    private static final Logger log = LoggerFactory.getLogger(PublicApprovalController.class);

    /**
     * systemConfigService is read only by queryGroupDsRule, and userService only by the admin
     * checks in queryGroupDsRule and getRiskDetailForDatasource.
     */
    @Autowired
    private SystemConfigService systemConfigService;

    @Autowired
    private UserService userService;

    @Autowired
    private ApprovalService approvalService;

    @Autowired
    private AuditLogService auditLogService;

    @RequestMapping("/createApply")
    public JSONObject createApply(HttpServletRequest servletRequest, @RequestBody ApplyPermissionRequest request) {
        // Stays null on success, so the audit entry records a success; the catch sets it to the
        // exception message before the finally block reads it.
        String failReason = null;
        try {
            // check parameter
            request.check();
            return ResponseJson.buildSuccessBody(approvalService.createApply(request));
        } catch (Exception e) {
            failReason = e.getMessage();
            log.error("PublicApprovalController.createApply interface error:{}", e.getMessage());
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR, e.getMessage());
        } finally {
            // The finally block runs after the return value is built on both the success and the
            // failure path, so each call writes one audit entry whatever the outcome; the
            // description stays empty only when request is null.
            String eventDescription = "";
            if (request != null) {
                eventDescription = "Create apply: " + JSONObject.toJSONString(request);
            }
            auditLogService.insertAuditLogData(servletRequest, "Apply Permission", eventDescription, failReason, null);
        }
    }

    @RequestMapping("/queryPermissionCustomRule")
    public JSONObject queryPermissionCustomRule(@RequestBody QueryPermissionCustomRuleParam param) {
        try {
            // The applicant comes from the session rather than the body, so a caller can only look
            // up rules for their own user id; with no session user the thrown message ends up in
            // the fail body.
            SessionUser sessionUser = SessionContainer.getSessionUser();
            if (sessionUser == null) {
                throw new Exception(ErrorCode.USER_ERROR.formatMessage("User information does not exist"));
            }
            int applyUserId = sessionUser.getUserId();
            String dsName = param.getDsName();
            String dbType = param.getDbType();
            return ResponseJson.buildSuccessBody(
                    approvalService.queryPermissionCustomRuleByUserIdAndDsName(applyUserId, dsName, dbType));
        } catch (Exception e) {
            log.error("PublicApprovalController.queryPermissionCustomRule interface error:{}", e.getMessage());
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    @RequestMapping(value = "/getRiskDetailForDatasource", method = RequestMethod.POST)
    public JSONObject getRiskDetailForDatasource(@RequestBody JSONObject jsonObject) {
        try {
            Integer userId = jsonObject.getInteger("userId");
            // Non-admins may only ask about their own userId. If userId is missing from the body,
            // equals(null) is false and a non-admin gets the permission warning, while an admin
            // passes the null on to the service. With no session user, a non-admin hits a
            // NullPointerException that the catch turns into a fail body.
            if (!userService.isAdmin() && !SessionContainer.getSessionUser().getUserId().equals(userId)) {
                // This denial carries only the localized warning and no error code, unlike the
                // INTERNAL_ERROR body built in the catch.
                return ResponseJson.buildFailBody(MsgUtils.get("warning.permission.operate"));
            }
            String dsName = jsonObject.getString("dsName");
            String dbType = jsonObject.getString("dbType");
            return ResponseJson.buildSuccessBody(
                    approvalService.queryPermissionCustomRuleByUserIdAndDsName(userId, dsName, dbType));
        } catch (Exception e) {
            log.error("PublicApprovalController.getRiskDetailForDatasource interface error:{}", e.getMessage());
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    @RequestMapping("/createAndSubmitApply")
    public JSONObject createAndSubmitApply(HttpServletRequest servletRequest,
                                           @RequestBody ApplyPermissionRequest request) {
        String failReason = null;
        try {
            // check parameter
            request.check();

            // Same validation and audit flow as createApply; only the service call differs, and
            // the audit description prefix tells the two apart.
            return ResponseJson.buildSuccessBody(approvalService.createAndSubmitApply(request));
        } catch (Exception e) {
            failReason = e.getMessage();
            log.error("PublicApprovalController.createAndSubmitApply interface error:{}", e.getMessage());
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR, e.getMessage());
        } finally {
            String eventDescription = "";
            if (request != null) {
                eventDescription = "Create and submit apply: " + JSONObject.toJSONString(request);
            }
            auditLogService.insertAuditLogData(servletRequest, "Apply Permission", eventDescription, failReason, null);
        }
    }

    @RequestMapping("/updateApply")
    public JSONObject updateApply(HttpServletRequest servletRequest, @RequestBody ApplyPermissionRequest request) {
        String failReason = null;
        try {
            // check parameter
            request.check();

            approvalService.updateApply(request);
            // Returns an empty success body, not anything from the service, because updateApply's
            // result is not used.
            return ResponseJson.buildSuccessBody();
        } catch (Exception e) {
            failReason = e.getMessage();
            log.error("PublicApprovalController.updateApply interface error:{}", e.getMessage());
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR, e.getMessage());
        } finally {
            String eventDescription = "";
            if (request != null) {
                eventDescription = "Update apply: " + JSONObject.toJSONString(request);
            }
            auditLogService.insertAuditLogData(servletRequest, "Apply Permission", eventDescription, failReason, null);
        }
    }

    @RequestMapping("/updateAndSubmitApply")
    public JSONObject updateAndSubmitApply(HttpServletRequest servletRequest,
                                           @RequestBody ApplyPermissionRequest request) {
        String failReason = null;
        try {
            // check parameter
            request.check();

            // Same as updateApply apart from the service call, which also submits the apply; the
            // response stays an empty success body.
            approvalService.updateAndSubmitApply(request);
            return ResponseJson.buildSuccessBody();
        } catch (Exception e) {
            failReason = e.getMessage();
            log.error("PublicApprovalController.updateAndSubmitApply interface error:{}", e.getMessage());
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR, e.getMessage());
        } finally {
            String eventDescription = "";
            if (request != null) {
                eventDescription = "Update and submit apply: " + JSONObject.toJSONString(request);
            }
            auditLogService.insertAuditLogData(servletRequest, "Apply Permission", eventDescription, failReason, null);
        }
    }

    @RequestMapping("/operateApply")
    public JSONObject operateApply(HttpServletRequest servletRequest, @RequestBody OperateApplyRequest request) {
        String failReason = null;
        try {
            String operateType = request.getOperateType();
            String applyId = request.getApplyId();
            // Both blank checks run before any service call, so a blank operateType or applyId
            // leaves the apply untouched and its message becomes the audit failReason.
            if (StringUtils.isBlank(operateType)) {
                throw new Exception("OperateType can't be blank");
            }
            if (StringUtils.isBlank(applyId)) {
                throw new Exception("ApplyId can't be blank");
            }

            // Only the exact string "submit" takes the submit path; any other non-blank
            // operateType is forwarded with the applyId to revokeCloseApply, which receives the
            // type and so decides which other values it accepts.
            if ("submit".equals(operateType)) {
                approvalService.submitApply(applyId);
            } else {
                approvalService.revokeCloseApply(applyId, operateType);
            }

            return ResponseJson.buildSuccessBody();
        } catch (Exception e) {
            failReason = e.getMessage();
            log.error("PublicApprovalController.operateApply interface error:{}", e.getMessage());
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR, e.getMessage());
        } finally {
            String eventDescription = "";
            if (request != null) {
                eventDescription = "Operate apply: " + JSONObject.toJSONString(request);
            }
            auditLogService.insertAuditLogData(servletRequest, "Apply Permission", eventDescription, failReason, null);
        }
    }

    @RequestMapping("/queryUserApplyList")
    public JSONObject queryUserApplyList(@RequestBody Query<QueryUserApplyListRequest> request) {
        try {
            // The paged query goes to the service unchanged; list and detail reads write no audit
            // entry.
            return ResponseJson.buildSuccessBody(approvalService.queryUserApplyList(request));
        } catch (Exception e) {
            log.error("PublicApprovalController.queryUserApplyList interface error:{}", e.getMessage());
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    @RequestMapping("/queryUserApplyDetail")
    public JSONObject queryUserApplyDetail(@RequestBody JSONObject jsonObject) {
        try {
            // get(...).toString() throws a NullPointerException when applyId is absent, which the
            // catch turns into a fail body; a numeric applyId such as 42 becomes the string "42".
            String applyId = jsonObject.get("applyId").toString();
            return ResponseJson.buildSuccessBody(approvalService.queryUserApplyDetail(applyId));
        } catch (Exception e) {
            log.error("PublicApprovalController.queryUserApplyDetail interface error:{}", e.getMessage());
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    @RequestMapping("/queryUserApprovalList")
    public JSONObject queryUserApprovalList(@RequestBody Query<QueryUserApplyListRequest> request) {
        try {
            return ResponseJson.buildSuccessBody(approvalService.queryUserApprovalList(request));
        } catch (Exception e) {
            log.error("PublicApprovalController.queryUserApprovalList interface error:{}", e.getMessage());
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    @RequestMapping("/queryUserApprovalDetail")
    public JSONObject queryUserApprovalDetail(@RequestBody JSONObject jsonObject) {
        try {
            // getString yields null when applyId is absent, and that null is passed straight to
            // the service instead of failing here.
            String applyId = jsonObject.getString("applyId");
            return ResponseJson.buildSuccessBody(approvalService.queryUserApprovalDetail(applyId));
        } catch (Exception e) {
            log.error("PublicApprovalController.queryUserApprovalDetail interface error:{}", e.getMessage());
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    @RequestMapping("/operateApproval")
    public JSONObject operateApproval(@RequestBody OperateApprovalRequest request) {
        try {
            // No checks and no audit entry at this layer; whatever the service throws becomes the
            // fail body's message.
            approvalService.operateApproval(request);
            return ResponseJson.buildSuccessBody();
        } catch (Exception e) {
            log.error("PublicApprovalController.operateApproval interface error:{}", e.getMessage());
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    @RequestMapping("/queryGroupDsRules")
    public JSONObject queryGroupDsRule(@RequestBody QueryPermissionCustomRuleParam param) {
        try {
            boolean enterpriseVersion = systemConfigService.isNotPersonVersion();
            boolean admin = userService.isAdmin();
            // Both conditions are required: a personal edition, or a non-admin on any edition,
            // gets the permission warning without the service being called.
            if (!enterpriseVersion || !admin) {
                return ResponseJson.buildFailBody(MsgUtils.get("warning.permission.operate"));
            }
            // createBy is overwritten with the session user's name, so any value the client sent
            // for it is ignored.
            param.setCreateBy(SessionContainer.getSessionUser().getUserName());
            return ResponseJson.buildSuccessBody(approvalService.queryGroupDsRule(param));
        } catch (Exception e) {
            log.error("PublicApprovalController.queryGroupDsRule interface error:{}", e.getMessage());
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR, e.getMessage());
        }
    }
}
