package com.mc.service;

import com.alibaba.fastjson2.JSONObject;

import java.util.List;
import java.util.Map;

public interface ExecuteSqlService {

    List queryByUser(JSONObject jsonObject);
    void deleteOne(String json);
    void deleteAll(Integer userId);

    /**
     * Four leading strings share one type, so their order is not checked at compile time.
     */
    List<String> getTableNamesInfoByVisited(String encode, String dbTypeStr, String dbTypeStr1, String encode1, String visited);

    void backup(String msg, long start, long end, String sent);

    /**
     * sent comes first here as a long, but last in backup as a String.
     */
    List<Map> backupList(long sent, long end);

    String findTable(String filename);
}
