/*
 * Declares user-scoped listing and deletion (one entry by a JSON string, all entries by user id),
 * table names ordered by visits, and backup records over a start and end range of longs.
 */
package com.mc.service;

import com.alibaba.fastjson2.JSONObject;

import java.util.List;
import java.util.Map;

public interface ExecuteSqlService {

    List queryByUser(JSONObject jsonObject);
    void deleteOne(String json);
    void deleteAll(Integer userId);

    List<String> getTableNamesInfoByVisited(String dsName, String dbName, String schemaName, String dbType, String sortMethod);

    void backup(String msg, long start, long end, String ip);

    List<Map> backupList(long start, long end);

    String findTable(String recordId);
}
