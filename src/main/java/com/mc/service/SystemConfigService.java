/*
 * Declares reading system configuration in three ways: all entries, a list of names, or one name.
 * Writing it takes a name-to-value map together with the servlet request. It also declares a flag
 * for the edition and create, update, delete and query operations on permission rules; creating a
 * rule returns a string.
 */
package com.mc.service;

import com.mc.entity.QueryPermissionRuleParam;
import com.mc.entity.dto.PermissionRuleDto;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface SystemConfigService {

    List<Map> queryAll() throws Exception;

    Map<String, String> getStartConfiguration(List<String> names) throws Exception;

    void updateSystemConfig(Map<String, String> map, HttpServletRequest request) throws Exception;

    String queryValueByName(String name) throws Exception;

    /**
     * True in the enterprise edition, false in the personal one.
     */
    boolean isNotPersonVersion();

    String createPermissionRule(PermissionRuleDto dto) throws Exception;

    void updatePermissionRule(PermissionRuleDto dto) throws Exception;

    void deletePermissionRule(List<String> ids) throws Exception;

    List<PermissionRuleDto> queryPermissionRule(QueryPermissionRuleParam param) throws Exception;
}
