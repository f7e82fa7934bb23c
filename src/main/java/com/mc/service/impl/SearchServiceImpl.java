/*
 * Saves, searches, updates and deletes a user's stored SQL scripts through the script mapper.
 */
package com.mc.service.impl;

import com.alibaba.fastjson2.JSON;
import com.mc.common.DataHandler;
import com.mc.dao.master.SqlScriptMapper;
import com.mc.entity.SqlScript;
import com.mc.service.SearchService;
import com.mc.utils.DateUtils;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SearchServiceImpl implements SearchService {

    @Autowired
    private SqlScriptMapper sqlScriptMapper;

    @Override
    public List<SqlScript> userSaveSqlQuery(Integer userId, String term) throws Exception {
        // The search term is trimmed before it reaches the mapper.
        return sqlScriptMapper.selectByUserAndTerm(userId, DataHandler.trim(term));
    }

    @Override
    public void addSqlScript(Map map) throws Exception {
        // The map is turned into JSON and read back as a SqlScript, binding its keys to the
        // script's fields by name.
        SqlScript sqlScript = JSON.parseObject(JSON.toJSONString(map), SqlScript.class);
        if (sqlScript.getUserid() == null || DataHandler.isEmpty(sqlScript.getQueryString())) {
            throw new Exception("The user id and the SQL text cannot be empty.");
        }
        // The id comes from DataHandler.generateIntKey(0), widened to long; any id in the map is
        // replaced.
        sqlScript.setId(DataHandler.generateIntKey(0).longValue());
        sqlScriptMapper.insert(sqlScript);
    }

    @Override
    public void delete(Long id) throws Exception {
        sqlScriptMapper.deleteByPrimaryKey(id);
    }

    @Override
    public void updateSQLScript(SqlScript record) throws Exception {
        if (record.getId() == null) {
            throw new Exception("The script id cannot be empty.");
        }
        // An id is required since the update targets it; only the update time is stamped here.
        record.setUpdateTime(DateUtils.nowInMillis());
        sqlScriptMapper.updateByPrimaryKeySelective(record);
    }
}
