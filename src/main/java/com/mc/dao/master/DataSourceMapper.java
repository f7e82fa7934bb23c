/*
 * MyBatis mapper over datasource records: lookups by name, by group id or user id, all connectable
 * names, a list by type, a count by name, and insert, update and delete of a record passed as a
 * map.
 */
package com.mc.dao.master;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

public interface DataSourceMapper {

    Map<String, Object> getDatasourceInfoByDsName(String dsName);

    List<Map> dsNameQuery(String groupId);

    List<Map> connectDsNameQueryAll();

    int insertDatasource(Map datasource);

    int updateDatasource(Map datasource);

    /** Deletes the datasource and the group, user and folder references to it. */
    int deleteByDsName(String dsName);

    List<Map> getDatasourceList(@Param("type") String type);

    int countByDsName(String dsName);

    List<Map> connectDsNameQueryByUserId(Integer userId);
}
