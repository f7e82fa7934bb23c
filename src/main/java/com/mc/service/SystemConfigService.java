package com.mc.service;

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
}
