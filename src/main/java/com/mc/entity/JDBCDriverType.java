/*
 * Holds a default type string and an untyped map of type entries, and builds itself from a
 * fastjson2 JSONObject; DataSourceService.driverVersionList returns this bean for a database type.
 */
package com.mc.entity;

import com.alibaba.fastjson2.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class JDBCDriverType {
    private String defaultType;
    /**
     * Starts as an empty map, so getTypeList is non-null unless setTypeList is given null; values
     * are wildcard-typed, so readers must cast them.
     */
    private Map<String, ?> typeList = new HashMap<String, Object>();

    /**
     * Binds matching JSON keys onto the fields through fastjson2; a null argument throws
     * NullPointerException because the method is called on it.
     */
    public static JDBCDriverType fromJSONObject(JSONObject driver) {
        return driver.toJavaObject(JDBCDriverType.class);
    }

    public String getDefaultType() {
        return defaultType;
    }

    public void setDefaultType(String defaultType) {
        this.defaultType = defaultType;
    }

    public Map<String, ?> getTypeList() {
        return typeList;
    }

    public void setTypeList(Map<String, ?> typeList) {
        this.typeList = typeList;
    }
}
