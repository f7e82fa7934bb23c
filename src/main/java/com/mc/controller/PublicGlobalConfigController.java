/*
 * Exposes system-wide endpoints under /global. They list open JDBC and SSH handles, read and
 * update system configuration, return the startup settings, show and upload the license, and
 * manage permission rules. License and rule-changing endpoints first read two flags,
 * systemConfigService.isNotPersonVersion() and userService.isAdmin(). They go ahead only when both
 * are true and otherwise return a permission-warning fail body. Rule create, update and delete are
 * audited in a finally block inside that check, so denied calls leave no audit entry. Reads
 * delegate to SystemConfigService and map exceptions to INTERNAL_ERROR bodies that carry the
 * exception message.
 */
package com.mc.controller;

import com.alibaba.fastjson2.JSONObject;
import com.mc.common.ErrorCode;
import com.mc.datasource.BaseJDBCConnection;
import com.mc.entity.QueryPermissionRuleParam;
import com.mc.entity.dto.PermissionRuleDto;
import com.mc.service.AuditLogService;
import com.mc.service.LicenseHandlerService;
import com.mc.service.SystemConfigService;
import com.mc.service.UserService;
import com.mc.utils.MsgUtils;
import com.mc.utils.ResponseJson;
import com.mc.utils.SSHUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * @RestController = @ResponseBody + @Controller
 */

@RestController
@CrossOrigin
@RequestMapping("/global")
public class PublicGlobalConfigController {
    private static final Logger log = LoggerFactory.getLogger(PublicGlobalConfigController.class);
    @Autowired
    private SystemConfigService systemConfigService;
    @Autowired
    private AuditLogService auditLogService;
    @Autowired
    private LicenseHandlerService licenseHandlerService;
    @Autowired
    private UserService userService;


    /**
     * No HTTP method is given, so any method reaches this endpoint. It builds three string lists
     * from shared static maps: every value in BaseJDBCConnection.connections, every
     * keepConnections entry's connection, and every key of SSHUtil.sshMap. The order of each list
     * follows the iteration order of its map.
     */
    @RequestMapping("/config/conn")
    public JSONObject getAllConn() {
        try {
            Map<String, Object> map = new HashMap<>();
            map.put("connections", BaseJDBCConnection.connections.values().stream().map(Object::toString).collect(Collectors.toList()));
            // A keep entry whose connection is null becomes an empty string instead of being
            // dropped. The list therefore has one element per keepConnections entry, so three
            // entries with one of them idle give three strings, one of them "".
            map.put("keepConnections", BaseJDBCConnection.keepConnections.values().stream().map(keepConnection -> keepConnection.getConnection() == null ? "" : keepConnection.getConnection().toString()).collect(Collectors.toList()));
            map.put("ssh", SSHUtil.sshMap.keySet().stream().map(Object::toString).collect(Collectors.toList()));
            return ResponseJson.buildSuccessBody(map);
        } catch (Exception e) {
            log.error("PublicGlobalConfigController.getAllConn interface error:{}", e.getMessage());
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    @PostMapping("/config/all")
    public JSONObject getAllConfig() {
        try {
            return ResponseJson.buildSuccessBody(systemConfigService.queryAll());
        } catch (Exception e) {
            log.error("PublicGlobalConfigController.getAllConfig interface error:{}", e.getMessage());
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    /**
     * Only these four fixed setting names are requested, and the service returns whatever it holds
     * for them. Adding a setting to the startup payload means adding its name to this list.
     */
    @PostMapping("/config/getStartConfiguration")
    public JSONObject getStartConfiguration() {
        try {
            List<String> lstNames = new ArrayList<>();
            lstNames.add("theme");
            lstNames.add("platform");
            lstNames.add("default collation"); // 添加校对
            lstNames.add("default sql split way"); //添加sql分割方式

            return ResponseJson.buildSuccessBody(systemConfigService.getStartConfiguration(lstNames));
        } catch (Exception e) {
            log.error("PublicGlobalConfigController.getStartConfiguration interface error:{}", e.getMessage());
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    /**
     * The whole name-to-value map and the request go to the service in one call. The finally block
     * audits the map's toString, so {theme=dark} is logged as "Update system config:
     * {theme=dark}", with failReason null on success or the exception message on failure.
     */
    @PostMapping("/config/update")
    public JSONObject updateConfig(HttpServletRequest request, @RequestBody Map<String, String> map) {
        String failReason = null;

        try {
            systemConfigService.updateSystemConfig(map, request);
            return ResponseJson.buildSuccessBody();
        } catch (Exception ex) {
            failReason = ex.getMessage();
            ex.printStackTrace();
            log.error("PublicGlobalConfigController.updateConfig interface error:{}", ex.getMessage());
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR, ex.getMessage());
        } finally {
            String eventDescription = "";
            if (map != null) {
                eventDescription = "Update system config: " + map.toString();
            }
            auditLogService.insertAuditLogData(request, "System", eventDescription, failReason, null);
        }
    }

    /**
     * The name comes from the body's "name" key. A missing key passes null to queryValueByName,
     * and whatever the service then throws is returned as INTERNAL_ERROR.
     */
    @PostMapping("/config/queryValueByName")
    public JSONObject queryValueByName(@RequestBody JSONObject jsonObject) {
        try {
            String name = jsonObject.getString("name");
            return ResponseJson.buildSuccessBody(systemConfigService.queryValueByName(name));
        } catch (Exception e) {
            log.error("PublicGlobalConfigController.updateConfig interface error:{}", e.getMessage());
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    /**
     * Runs only when both flags are true. The generated machine code is always included. Expiry
     * time and user count are added only when the stored license has a licenseType, and for type 1
     * only when the stored machineCode equals the generated one. For example, a type-1 license
     * generated on another machine returns just machineCode. Any other type copies both values
     * without comparing codes, and a null type returns only machineCode.
     */
    @RequestMapping("/config/queryLicenseInformation")
    public JSONObject queryLicenseInformation() {
        boolean enterpriseVersion = systemConfigService.isNotPersonVersion();
        boolean admin = userService.isAdmin();
        // Both checks run before the try, so an exception from either one is not turned into a
        // fail body here.
        if (enterpriseVersion && admin) {
            try {
                JSONObject jsonObject = new JSONObject();
                /// 生成机器码
                String machineCode_raw = licenseHandlerService.geneGeneratingMachineCode();
                jsonObject.put("machineCode", machineCode_raw);

                /// 读取license信息
                JSONObject licenseJsonObject = licenseHandlerService.getLicenseInformation();
                Integer licenseType = licenseJsonObject.getInteger("licenseType");
                if (licenseType != null) {
                    /// 特殊版本license，需校验机器码
                    if (licenseType.equals(1)) {
                        String machineCode = licenseJsonObject.getString("machineCode");
                        if (machineCode_raw.equals(machineCode)) {
                            String  expireTime = licenseJsonObject.getString("expireTime");
                            Integer totalUser = licenseJsonObject.getInteger("totalUser");
                            jsonObject.put("expireTime", expireTime);
                            jsonObject.put("totalUser", totalUser);
                        }

                    } else { /// 普通版本license
                        String  expireTime = licenseJsonObject.getString("expireTime");
                        Integer totalUser = licenseJsonObject.getInteger("totalUser");
                        jsonObject.put("expireTime", expireTime);
                        jsonObject.put("totalUser", totalUser);
                    }
                }
                return ResponseJson.buildSuccessBody(jsonObject);
            } catch (Exception e) {
                log.error("PublicGlobalConfigController.queryLicenseInformation interface error:{}", e.getMessage());
                return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR, e.getMessage());
            }

        }

        // This is the fallback whenever either flag is false. It returns a localized warning
        // message and no error code.
        return ResponseJson.buildFailBody(MsgUtils.get("warning.permission.operate"));
    }

    /**
     * Gated like the license query. The multipart part must be named "file", and whatever
     * uploadLicense returns is sent back as success data. Uploads are not audited.
     */
    @RequestMapping("/config/uploadLicense")
    public JSONObject uploadLicense(@RequestParam("file") MultipartFile file) {
        boolean enterpriseVersion = systemConfigService.isNotPersonVersion();
        boolean admin = userService.isAdmin();
        if (enterpriseVersion && admin) {
            try {
                return ResponseJson.buildSuccessBody(licenseHandlerService.uploadLicense(file));
            } catch (Exception e) {
                log.error("PublicGlobalConfigController.uploadLicense interface error:{}", e.getMessage());
                return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR, e.getMessage());
            }
        }

        return ResponseJson.buildFailBody(MsgUtils.get("warning.permission.operate"));
    }

    /**
     * 添加许可规则
     */
    @RequestMapping("/config/createPermissionRule")
    public JSONObject createPermissionRegulation(HttpServletRequest request, @RequestBody PermissionRuleDto dto) {
        boolean enterpriseVersion = systemConfigService.isNotPersonVersion();
        boolean admin = userService.isAdmin();

        if (enterpriseVersion && admin) {
            // failReason is scoped inside the permission check because only permitted calls reach
            // the audit in this method's finally block.
            String failReason = null;
            try {
                dto.check();
                return ResponseJson.buildSuccessBody(systemConfigService.createPermissionRule(dto));
            } catch (Exception e) {
                failReason = e.getMessage();
                log.error("PublicGlobalConfigController.createPermissionRegulation interface error:{}", e.getMessage());
                return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR, e.getMessage());
            } finally {
                String eventDescription = "";
                if (dto != null) {
                    eventDescription = "Create permission regulation: " + JSONObject.toJSONString(dto);
                }
                auditLogService.insertAuditLogData(request, "Permission Rule", eventDescription, failReason, null);
            }
        }

        return ResponseJson.buildFailBody(MsgUtils.get("warning.permission.operate"));
    }

    /**
     * 编辑许可规则
     */
    @RequestMapping("/config/updatePermissionRule")
    public JSONObject updatePermissionRegulation(HttpServletRequest request, @RequestBody PermissionRuleDto dto) {
        boolean enterpriseVersion = systemConfigService.isNotPersonVersion();
        boolean admin = userService.isAdmin();

        if (enterpriseVersion && admin) {
            String failReason = null;
            try {
                if (dto.getRuleId() == null) {
                    throw new IllegalArgumentException("RuleId can't be null");
                }
                dto.check();
                systemConfigService.updatePermissionRule(dto);
                return ResponseJson.buildSuccessBody();
            } catch (Exception e) {
                failReason = e.getMessage();
                log.error("PublicGlobalConfigController.updatePermissionRegulation interface error:{}", e.getMessage());
                return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR, e.getMessage());
            } finally {
                String eventDescription = "";
                if (dto != null) {
                    eventDescription = "Update permission regulation: " + JSONObject.toJSONString(dto);
                }
                auditLogService.insertAuditLogData(request, "Permission Rule", eventDescription, failReason, null);
            }
        }

        return ResponseJson.buildFailBody(MsgUtils.get("warning.permission.operate"));
    }

    /**
     * 删除许可规则
     */
    @RequestMapping("/config/deletePermissionRule")
    public JSONObject deletePermissionRegulation(HttpServletRequest request, @RequestBody List<String> ids) {
        boolean enterpriseVersion = systemConfigService.isNotPersonVersion();
        boolean admin = userService.isAdmin();

        if (enterpriseVersion && admin) {
            String failReason = null;
            try {
                if (CollectionUtils.isNotEmpty(ids)) {
                    systemConfigService.deletePermissionRule(ids);
                }
                return ResponseJson.buildSuccessBody();
            } catch (Exception e) {
                failReason = e.getMessage();
                log.error("PublicGlobalConfigController.deletePermissionRegulation interface error:{}", e.getMessage());
                return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR, e.getMessage());
            } finally {
                String eventDescription = "";
                if (ids != null) {
                    eventDescription = "Delete permission regulation: " + JSONObject.toJSONString(ids);
                }
                auditLogService.insertAuditLogData(request, "Permission Rule", eventDescription, failReason, null);
            }
        }

        return ResponseJson.buildFailBody(MsgUtils.get("warning.permission.operate"));
    }

    /**
     * 查询许可规则
     */
    @RequestMapping("/config/queryPermissionRule")
    public JSONObject queryPermissionRegulation(@RequestBody QueryPermissionRuleParam param) {
        try {
            return ResponseJson.buildSuccessBody(systemConfigService.queryPermissionRule(param));
        } catch (Exception e) {
            log.error("PublicGlobalConfigController.queryAllPermissionRegulation interface error:{}", e.getMessage());
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR, e.getMessage());
        }
    }
}
