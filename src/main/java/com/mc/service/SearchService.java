/*
 * Declares the saved SQL script operations: a per-user search by term, plus adding, deleting and
 * updating single scripts.
 */
package com.mc.service;

import com.mc.entity.SqlScript;

import java.util.List;
import java.util.Map;

/**
 * Saved SQL scripts.
 */
public interface SearchService {

    List<SqlScript> userSaveSqlQuery(Integer userId, String term) throws Exception;

    void addSqlScript(Map map) throws Exception;

    void delete(Long id) throws Exception;

    void updateSQLScript(SqlScript record) throws Exception;
}
