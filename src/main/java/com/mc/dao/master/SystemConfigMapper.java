/*
 * MyBatis mapper for name-value settings: all rows, one value by name, and an upsert by name.
 */
package com.mc.dao.master;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

public interface SystemConfigMapper {

    List<Map> selectAll();

    String selectValueByName(String name);

    int upsert(@Param("name") String name, @Param("value") String value);
}
