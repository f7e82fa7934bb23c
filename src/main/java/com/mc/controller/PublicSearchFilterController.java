/*
 * Returns the datasource names the session user may use. A super admin gets the full list from
 * SearchFilterService, and any other user gets the list for their own user id. Any failure,
 * including an absent session user, becomes a generic INTERNAL_ERROR body.
 */
package com.mc.controller;

import com.alibaba.fastjson2.JSONObject;
import com.mc.common.ErrorCode;
import com.mc.entity.SessionContainer;
import com.mc.entity.SessionUser;
import com.mc.service.SearchFilterService;
import com.mc.service.UserService;
import com.mc.utils.ResponseJson;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 过滤条件Controller
 */
@RestController
@CrossOrigin
@RequestMapping("/searchfilter")
public class PublicSearchFilterController {

    private static final Logger log = LoggerFactory.getLogger(PublicSearchFilterController.class);

    @Autowired
    private SearchFilterService searchFilterService;

    @Autowired
    private UserService userService;

    /**
     * 查询当前用户可用的数据源名称，超级管理员查询全部
     *
     * @return json
     */
    @PostMapping("/connectDsNameQuery")
    public JSONObject connectDsNameQuery() {
        try {
            SessionUser sessionUser = SessionContainer.getSessionUser();
            // The USER_ERROR exception thrown here is caught below and replaced by the
            // INTERNAL_ERROR description, so its message appears only in the log, never in the
            // response.
            if (sessionUser == null) {
                throw new Exception(ErrorCode.USER_ERROR.formatMessage("User information does not exist"));
            }
            // The super-admin branch runs first, so super admins never reach the per-user query
            // and their own id is not used.
            if (userService.isSuperAdmin()) {
                return ResponseJson.buildSuccessBody(searchFilterService.connectDsNameQueryAll());
            } else {
                // getUserId is unboxed to an int here before being passed to the per-user query.
                int userId = sessionUser.getUserId();
                return ResponseJson.buildSuccessBody(searchFilterService.connectDsNameQueryByUserId(userId));
            }
        } catch (Exception e) {
            log.error("PublicSearchFilterController.connectDsNameQuery exception: errorMessage: ",e);
            return ResponseJson.buildFailBody(ErrorCode.INTERNAL_ERROR.getDescription());
        }
    }
}
