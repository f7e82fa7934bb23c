/*
 * Declares data export. One call writes query results straight into an HttpServletResponse in a
 * chosen file format and encoding. Another saves export details and returns a Pair of
 * RecordDataExport and a String, and a third lists a user's tasks.
 */
package com.mc.service;

import com.alibaba.fastjson2.JSONObject;
import com.mc.entity.RecordDataExport;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.tuple.Pair;

public interface ExportService {

    void exportDataLikeCSVOrExcel(HttpServletResponse response, String dsName, String dbName, String schemaName, String exportSql, String fileName, String fileFormat, String fileCoding, JSONObject properties, String recordId) throws Exception;

    Pair<RecordDataExport, String> saveExportDataInfo(JSONObject jsonObject, boolean isXMLType, String ip) throws Exception;

    List<Map> getUserTask(JSONObject jsonObject) throws Exception;

}
