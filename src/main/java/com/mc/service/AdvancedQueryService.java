/*
 * Declares query operations on JSON input tagged with a uuid: a query that returns JSON, a batch
 * run that writes into an HttpServletResponse, discards by uuid or by keep uuid, and a custom
 * query that takes no uuid.
 */
package com.mc.service;

import com.alibaba.fastjson2.JSONObject;

import javax.servlet.http.HttpServletResponse;

public interface AdvancedQueryService {
    JSONObject advancedQuery(JSONObject jsonObject, String uuid) throws Exception;

    void batchExecuteBySSE(JSONObject jsonObject, String uuid, HttpServletResponse response) throws Exception;

    void advancedQueryDiscard(String uuid);

    void advancedQueryDiscardByKeepUuid(String keepUuid);

    JSONObject customQuery(JSONObject jsonObject) throws Exception;
}
