/*
 * Serves the /user REST endpoints: creating and editing users, login with token issue, listing
 * users and permission groups, deleting users, changing user state, and managing saved SQL
 * scripts. Each handler unpacks the request body or path variable and hands the work to
 * UserInfoService, UserService or SearchService. The outcome is wrapped in a ResponseJson success
 * or failure body, so service exceptions become failure responses instead of escaping. Writes and
 * login record an audit entry in a finally block, which runs whether the call succeeds, fails or
 * returns early. Only the permission view reads the caller's identity, from SessionContainer.
 */
package com.mc.controller;

import com.alibaba.fastjson2.JSONObject;
import com.mc.common.DataHandler;
import com.mc.common.ErrorCode;
import com.mc.dao.query.Query;
import com.mc.entity.PermissionGroup;
import com.mc.entity.SessionContainer;
import com.mc.entity.SqlScript;
import com.mc.entity.User;
import com.mc.entity.UserInfo;
import com.mc.service.AuditLogService;
import com.mc.service.SearchService;
import com.mc.service.SystemConfigService;
import com.mc.service.UserInfoService;
import com.mc.service.UserService;
import com.mc.utils.DateUtils;
import com.mc.utils.EmptyUtils;
import com.mc.utils.EncryptUtil;
import com.mc.utils.ResponseJson;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping("/user")
public class PublicUserController {

  /**
   * Failures are logged together with the serialised input, so a failed call can be matched to its
   * request; login strips the password first.
   */
  private static final Logger log = LoggerFactory.getLogger(PublicUserController.class);

  @Autowired private UserService userService;

  @Autowired private UserInfoService userInfoService;

  @Autowired private SearchService searchService;

  /**
   * Called from the finally blocks of the write endpoints and of login, so every attempt leaves an
   * audit row, including failed ones.
   */
  @Autowired private AuditLogService auditLogService;

  @Autowired private SystemConfigService systemConfigService;

  @RequestMapping(value = "/addUser", method = RequestMethod.POST)
  public JSONObject addUser(HttpServletRequest request, @RequestBody UserInfo userInfo) {
    Integer userId = 0;
    String failReason = null;
    // Every audited handler follows the same shape: failReason stays null on success and takes the
    // exception message on failure, and the finally block passes it to the audit log.
    try {
      userId = userInfoService.saveUser(userInfo);
    } catch (Exception ex) {
      failReason = ex.getMessage();
      log.error(
          "PublicUserController.addUser interface error:inParam-{}, errorMessage: ",
          JSONObject.toJSONString(userInfo),
          ex);
      // Returning from the catch block still runs the finally block, so the audit row is written
      // with failReason already set.
      return ResponseJson.buildFailBody(ErrorCode.USER_ERROR.formatMessage(ex.getMessage()));
    } finally {
      // An empty description is used when the body is null, so the audit call still gets a
      // non-null string.
      String eventDescription = "";
      if (userInfo != null) {
        eventDescription = "Add user: " + userInfo.getName();
      }
      auditLogService.insertAuditLogData(request, "User", eventDescription, failReason, null);
    }
    // Reached only when saveUser did not throw; the body carries the id the service returned.
    return ResponseJson.buildSuccessBody(userId);
  }

  /**
   * Edit user basic personal information
   */
  @RequestMapping(value = "/editUserBaseInformation", method = RequestMethod.POST)
  public JSONObject editUserBaseInformation(HttpServletRequest request, @RequestBody UserInfo userInfo) {
    String failReason = null;
    try {
      userInfoService.updateUser(userInfo);
    } catch (Exception ex) {
      failReason = ex.getMessage();
      log.error(
          "PublicUserController.editUserBaseInformation interface error:inParam-{}, errorMessage: ",
          JSONObject.toJSONString(userInfo),
          ex);
      return ResponseJson.buildFailBody(ErrorCode.USER_ERROR.formatMessage(ex.getMessage()));
    } finally {
      String eventDescription = "";
      if (userInfo != null) {
        eventDescription = "Edit user basic personal information, name is: " + userInfo.getName();
      }
      auditLogService.insertAuditLogData(request, "User", eventDescription, failReason, null);
    }
    // Returns the same UserInfo instance that was passed to updateUser, not a value re-read from
    // storage.
    return ResponseJson.buildSuccessBody(userInfo);
  }

  /**
   * Same audit-and-wrap pattern as editUserBaseInformation; only the service call and the audit
   * wording differ.
   */
  @RequestMapping(value = "/editBasicInfo", method = RequestMethod.POST)
  public JSONObject editBasicInfo(HttpServletRequest request, @RequestBody UserInfo userInfo) {
    String failReason = null;
    try {
      userInfoService.editBasicInfo(userInfo);
    } catch (Exception ex) {
      failReason = ex.getMessage();
      log.error(
          "PublicUserController.editBasicInfo interface error:inParam-{}, errorMessage: ",
          JSONObject.toJSONString(userInfo),
          ex);
      return ResponseJson.buildFailBody(ErrorCode.USER_ERROR.formatMessage(ex.getMessage()));
    } finally {
      String eventDescription = "";
      if (userInfo != null) {
        eventDescription = "Edit user basic information, name is: " + userInfo.getName();
      }
      auditLogService.insertAuditLogData(request, "User", eventDescription, failReason, null);
    }
    return ResponseJson.buildSuccessBody(userInfo);
  }

  /**
   * User Login
   */
  @RequestMapping(value = "/login", method = RequestMethod.POST)
  public JSONObject userLogin(
      HttpServletResponse response, @RequestBody JSONObject data, HttpServletRequest request) {
    // When username is blank or the body is missing, both values stay null, so the audit row for
    // those early returns has neither a description nor a reason.
    String failReason = null;
    String eventDescription = null;
    try {
      String ipAddress = DataHandler.getIPAddr(request);
      log.info("User IP address is:" + ipAddress);
      if (data != null) {
        String username = data.getString("username");
        String password = data.getString("password");
        JSONObject result = new JSONObject();
        if (StringUtils.isNotBlank(username)) {
          // Blank passwords are rejected before any lookup, and before eventDescription is set.
          if (StringUtils.isBlank(password)) {
            return ResponseJson.buildFailBody(
                ErrorCode.USER_ERROR.formatMessage(com.mc.utils.MsgUtils.get("error.user.passwordnull")));
          }
          // Only the username is trimmed, so " admin " finds the admin record, while the password
          // is compared exactly as sent.
          username = username.trim();
          eventDescription = "User " + username + " login";
          Map mapUserInfo = userService.findByName(username);
          // Handles a missing record: with zero users and name "admin", execution falls through to
          // create the admin with the supplied password. With zero users and any other name, the
          // caller is told to log in as admin. With one or more users, the caller is told the user
          // does not exist.
          if (mapUserInfo == null) {
            int totalUserNumber = userService.getUserCount();
            if (totalUserNumber == 0 && !username.equals("admin")) {
              return ResponseJson.buildUserErrorBody(
                  "First login username is: admin, you can set password by yourself.");
            } else if (totalUserNumber != 0 || !username.equals("admin")) {
              return ResponseJson.buildUserErrorBody(
                  "User does not exist, please create user again.");
            }
            // Re-reading after creation gives the code below the stored record, with its generated
            // id and stored password value.
            userInfoService.createAdminUser(username, password);
            mapUserInfo = userService.findByName(username);
          }
          // Stored passwords are kept in xOREncode form, so the supplied password is encoded the
          // same way before comparison. A null stored value makes equals return false.
          String encodedPassword = EncryptUtil.xOREncode(password);
          if (encodedPassword.equals(mapUserInfo.get("password"))) { 
                        // The client may supply its own expiry stamp. Otherwise it defaults to
                        // seven days from now, formatted as a 14-digit yyyyMMddHHmmss string.
                        String expirationTime = data.getString("expirationTime");
                        if (StringUtils.isBlank(expirationTime)) {
                            expirationTime = DateUtils.format(
                                    DateUtils.dateIncByDay(new Date(), 7), "yyyyMMddHHmmss");
                        }
                        // The token plaintext is id, a bar, username, the stamp and "mc" with no
                        // separators after the bar; for id 5 and user alice it reads 5|alice, then
                        // the 14 digits, then mc.
                        StringBuffer sb = new StringBuffer(mapUserInfo.get("id").toString())
                                .append("|").append(username)
                                .append(expirationTime).append("mc");
                        String token = EncryptUtil.xOREncode(sb.toString());
                        result.put("token", token);
                        result.put("id", mapUserInfo.get("id"));
                        result.put("username", mapUserInfo.get("name"));
                        // Role is added only when present, while email is always added, even as
                        // null.
                        if (null != mapUserInfo.get("role"))
                           result.put("role", mapUserInfo.get("role"));
                       result.put("email", mapUserInfo.get("email"));
                        // The token travels both in the body and in the sl_token cookie.
                        Cookie cookie = new Cookie("sl_token", token);
                        // The cookie lives 86400 seconds (24*60*60), independent of the expiry
                        // stamp inside the token.
                        cookie.setMaxAge(24*60*60);
                        // With path /server, the browser sends the cookie only with requests under
                        // that path.
                        cookie.setPath("/server");
          
            response.addCookie(cookie);
            return ResponseJson.buildSuccessBody(result);
          } else {
            // Setting failReason here makes the finally block record this attempt as a failed
            // login.
            failReason = com.mc.utils.MsgUtils.get("error.user.userorpass");
            result.put("token", null);
            result.put("role", null);

            return ResponseJson.buildFailBody(
                ErrorCode.USER_ERROR.formatMessage(com.mc.utils.MsgUtils.get("error.user.userorpass")));
          }
        } else {
          log.warn("login fail，username is null!");
          return ResponseJson.buildFailBody(
              ErrorCode.USER_ERROR.formatMessage(com.mc.utils.MsgUtils.get("error.user.usernamenull")));
        }
      } else {
        log.warn("login fail，input param is null!");
        return ResponseJson.buildFailBody(
            ErrorCode.USER_ERROR.formatMessage(com.mc.utils.MsgUtils.get("error.parameter")));
      }
    } catch (Exception ex) {
      failReason = ex.getMessage();
      // keep the password out of the log
      JSONObject loggedData = data == null ? new JSONObject() : new JSONObject(data);
      loggedData.remove("password");
      log.error(
          "PublicUserController.userLogin interface error: inParam {}, errorMessage: ",
          loggedData.toJSONString(),
          ex);
      return ResponseJson.buildFailBody(ErrorCode.USER_ERROR.formatMessage(ex.getMessage()));
    } finally {
      // Login attempts are audited under the "Login" category rather than "User".
      auditLogService.insertAuditLogData(request, "Login", eventDescription, failReason, null);
    }
  }

  /**
   * Listing endpoints write no audit row, and on failure they return only the generic USER_ERROR
   * description without the exception text.
   */
  @RequestMapping(value = "/getAllUserList", method = RequestMethod.POST)
  public JSONObject getAllUserList(@RequestBody Query<User> query) {
    List<UserInfo> pageResult = null;
    try {
      pageResult = userInfoService.getAllUserList(query);
    } catch (Exception e) {
      log.error(
          "PublicUserController.getAllUserList interface error: inParam-{}, errorMessage: ",
          JSONObject.toJSONString(query),
          e);
      return ResponseJson.buildFailBody(ErrorCode.USER_ERROR.getDescription());
    }

    return ResponseJson.buildSuccessBody(pageResult);
  }

  @RequestMapping(value = "/getAllUserBasicInfoList", method = RequestMethod.POST)
  public JSONObject getAllUserBasicInfoList(@RequestBody Query<User> query) {
    List<UserInfo> pageResult;
    try {
      pageResult = userInfoService.getAllUserBasicInfoList(query);
    } catch (Exception e) {
      log.error(
          "PublicUserController.getAllUserBasicInfoList interface error: inParam-{}, errorMessage: ",
          JSONObject.toJSONString(query),
          e);
      return ResponseJson.buildFailBody(ErrorCode.USER_ERROR.getDescription());
    }

    return ResponseJson.buildSuccessBody(pageResult);
  }

  /**
   * The id comes from the path; the service result is returned as is in the success body.
   */
  @RequestMapping(value = "/getUserBasicInformation/{id}", method = RequestMethod.GET)
  public JSONObject getUserBasicInformation(@PathVariable("id") Integer id) {
    UserInfo userInfo = null;
    try {
      userInfo = userInfoService.getUserInfoById(id);
    } catch (Exception ex) {
      log.error("PublicUserController.getUserBasicInformation: inParam-{}, errorMessage: ", id, ex);
      return ResponseJson.buildFailBody(ErrorCode.USER_ERROR.formatMessage(ex.getMessage()));
    }
    return ResponseJson.buildSuccessBody(userInfo);
  }

  /**
   * Get all permission groups by company.
   */
  @RequestMapping(value = "/getAllGroupListByCompanyUsingManager", method = RequestMethod.GET)
  public JSONObject getAllGroupListByCompanyUsingManager() {
    try {
      List<PermissionGroup> permissionGroupList =
          userInfoService.getAllGroupListByCompanyUsingManager();
      return ResponseJson.buildSuccessBody(permissionGroupList);
    } catch (Exception ex) {
      log.error("PublicUserController.getUserInfoById: inParam-{}, errorMessage: ", ex);
      return ResponseJson.buildFailBody(ErrorCode.USER_ERROR.formatMessage(ex.getMessage()));
    }
  }

  /**
   * Delete user by userId
   */
  @RequestMapping(value = "/delete/{id}", method = RequestMethod.DELETE)
  public JSONObject deleteUser(HttpServletRequest request, @PathVariable Integer id) {
    String failReason = null;
    try {
      // The audit description is built from the path id alone, so it is written even when the
      // delete fails.
      userInfoService.deleteUserByUserId(id);
    } catch (Exception ex) {
      failReason = ex.getMessage();
      log.error("PublicUserController.deleteUser: inParam-{}, errorMessage: ", id, ex);
      return ResponseJson.buildFailBody(ErrorCode.USER_ERROR.formatMessage(ex.getMessage()));
    } finally {
      auditLogService.insertAuditLogData(
          request, "User", "Delete user id: " + id, failReason, null);
    }
    return ResponseJson.buildSuccessBody();
  }

  /**
   * Edit user state by userId
   */
  @RequestMapping(value = "/editUserState", method = RequestMethod.POST)
  public JSONObject editUserState(HttpServletRequest request, @RequestBody JSONObject jsonObject) {
    Integer id = null;
    Integer validState = null;
    String failReason = null;
    try {
      // Keys that are missing give null, which is passed on to editUserState and shows up as
      // "null" in the audit text.
      id = jsonObject.getInteger("id");
      validState = jsonObject.getInteger("validState");
      userInfoService.editUserState(id, validState);
    } catch (Exception ex) {
      failReason = ex.getMessage();
      log.error(
          "PublicUserController.editUserState: inParam-{} {}, errorMessage: ", id, validState, ex);
      return ResponseJson.buildFailBody(ErrorCode.USER_ERROR.formatMessage(ex.getMessage()));
    } finally {
      auditLogService.insertAuditLogData(
          request, "User", "Edit user state id: " + id + " to " + validState, failReason, null);
    }
    return ResponseJson.buildSuccessBody();
  }

  @RequestMapping(value = "/usersavesqlquery", method = RequestMethod.POST)
  public JSONObject userSaveSqlQuery(@RequestBody JSONObject queryInfo) {
    // Read outside the try block; a null or zero userId is rejected as PARA_ERROR before the
    // search service is called.
    Integer userId = queryInfo.getInteger("userId");
    String term = queryInfo.getString("term");
    if (userId == null || userId == 0) {
      return ResponseJson.buildFailBody(ErrorCode.PARA_ERROR.getDescription());
    } else {
      try {
        return ResponseJson.buildSuccessBody(searchService.userSaveSqlQuery(userId, term));
      } catch (Exception e) {
        log.error(
            "PublicUserController.userSaveSqlQuery interface error：inParam-{}, errorMessage: ",
            userId,
            e);
        return ResponseJson.buildFailBody(ErrorCode.PARA_ERROR.formatMessage(e.getMessage()));
      }
    }
  }

  @RequestMapping(value = "/saveQuery", method = RequestMethod.POST)
  public JSONObject saveQuery(@RequestBody JSONObject queryInfo) {
    if (queryInfo != null) {
      String dsName = queryInfo.getString("dsName");
      String dbName = queryInfo.getString("dbName");
      String schemaName = queryInfo.getString("schemaName");
      String filename = queryInfo.getString("filename");
      Integer userid = queryInfo.getInteger("userid");
      String query = queryInfo.getString("query");

      // Only data source, user id and query text are required; dbName, schemaName and filename may
      // be null and are stored as such.
      if (EmptyUtils.isEmpty(dsName)
          || EmptyUtils.isEmpty(userid)
          || EmptyUtils.isEmpty(query)) {
        return ResponseJson.buildFailBody("database，userid，query Statements cannot be null!");
      }

      // Field names are remapped for addSqlScript: the query text goes under "queryString", and
      // createTime is the current time in milliseconds.
      Map map = new HashMap();
      map.put("dsName", dsName);
      map.put("dbName", dbName);
      map.put("schemaName", schemaName);
      map.put("userid", userid);
      map.put("filename", filename);
      map.put("queryString", query);
      map.put("createTime", DateUtils.nowInMillis());

      try {
        searchService.addSqlScript(map);
      } catch (Exception e) {
        log.error(
            "PublicUserController.saveQuery interface error：inParam-{}, errorMessage: ",
            queryInfo.toJSONString(),
            e);
        return ResponseJson.buildFailBody(ErrorCode.USER_ERROR.getDescription());
      }
      return ResponseJson.buildSuccessBody();
    } else {
      return ResponseJson.buildFailBody(ErrorCode.PARA_ERROR.getDescription());
    }
  }

  /**
   * Delete saved SQL script based on id.
   */
  @RequestMapping(value = "/delSql/{id}", method = RequestMethod.DELETE)
  public JSONObject deleteSQL(@PathVariable("id") Long id) {
    // An id of 0 is rejected as PARA_ERROR; any other value goes to searchService.delete.
    if (id != 0) {
      try {
        searchService.delete(id);
      } catch (Exception e) {
        log.error("PublicUserController.deleteSQL interface error：inParam-{}, errorMessage: ", id, e);
        return ResponseJson.buildFailBody(ErrorCode.USER_ERROR.getDescription());
      }
      return ResponseJson.buildSuccessBody();
    }
    return ResponseJson.buildFailBody(ErrorCode.PARA_ERROR.getDescription());
  }

  @RequestMapping(value = "/updateSQLString", method = RequestMethod.POST)
  public JSONObject updateSQLString(@RequestBody SqlScript record) {
    try {
      // The deserialised record goes straight to the service, and no audit row is written for
      // script changes.
      searchService.updateSQLScript(record);
    } catch (Exception ex) {
      log.error(
          "PublicUserController.updateSQLString interface error：inParam-{}, errorMessage: ",
          record.toString(),
          ex);
      return ResponseJson.buildFailBody(ErrorCode.USER_ERROR.formatMessage(ex.getMessage()));
    }
    return ResponseJson.buildSuccessBody();
  }

  @RequestMapping(value = "/getAllPermissionListLikeDatasourceView", method = RequestMethod.POST)
  public JSONObject getAllPermissionListLikeDatasourceView(@RequestBody JSONObject jsonObject) {
    try {
      Integer selectUserId = jsonObject.getInteger("userId");
      // Admins may read any user's data source permissions; other callers only their own. A null
      // userId never equals the session id, so a non-admin sending null is refused, while an
      // admin's null is passed through.
      if (!userService.isAdmin() && !SessionContainer.getSessionUser().getUserId().equals(selectUserId)) {
        return ResponseJson.buildFailBody(com.mc.utils.MsgUtils.get("warning.permission.operate"));
      }
      return ResponseJson.buildSuccessBody(userInfoService.getDatasourcePermissionByUserId(selectUserId));
    } catch (Exception e) {
      log.error(
          "PublicUserController.getAllPermissionListLikeDatasourceView interface error: errorMessage: ",
          e);
      return ResponseJson.buildFailBody(ErrorCode.USER_ERROR.getDescription());
    }
  }
}
