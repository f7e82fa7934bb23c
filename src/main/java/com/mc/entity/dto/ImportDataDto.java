/*
 * Carries one CSV or Excel import into a table: the datasource, database, schema and table, a
 * statement count, and an execute method. It also holds an optional create-table SQL, the column
 * mapping, an append mode and the file parsing settings. check validates the required fields and
 * fills defaults in place.
 */
package com.mc.entity.dto;

import java.io.Serializable;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;

@Data
public class ImportDataDto implements Serializable {

    private static final long serialVersionUID = 2546970954069314942L;

    /** csv or excel. */
    private String fileType;

    private String dsName;

    private String dbName;

    private String schemaName;

    private String tableName;

    private int sqlNum;

    /** isTransaction or isErrorContinue. */
    private String executeMethod;

    private String createTableSQL;

    /** File column to table column, in file order; a blank value skips the column. */
    private LinkedHashMap<String, String> headMap;

    /** truncate empties the table first. */
    private String appendMode;

    private ImportDataConfig config;

    /**
     * Rejects a fileType other than csv or excel, compared case-insensitively, and a blank dsName
     * or tableName. It then sets defaults: a null executeMethod becomes isErrorContinue, a null
     * appendMode becomes append, and a null headMap becomes an empty map. An sqlNum below 1, for
     * example 0 or -5, is raised to 1. It returns this so calls can chain.
     */
    public ImportDataDto check() {
        if (!"csv".equalsIgnoreCase(fileType) && !"excel".equalsIgnoreCase(fileType)) {
            throw new IllegalArgumentException("FileType must be csv or excel");
        }
        if (StringUtils.isAnyBlank(dsName, tableName)) {
            throw new IllegalArgumentException("DsName and tableName can't be blank");
        }
        if (executeMethod == null) {
            executeMethod = "isErrorContinue";
        }
        if (appendMode == null) {
            appendMode = "append";
        }
        if (headMap == null) {
            headMap = new LinkedHashMap<>();
        }
        if (sqlNum < 1) {
            sqlNum = 1;
        }
        return this;
    }

    @Data
    public static class ImportDataConfig implements Serializable {

        private static final long serialVersionUID = -7706829162296993235L;

        /**
         * These defaults apply when the caller omits the config fields: UTF-8 text, an empty
         * string as the null marker, and a comma separator.
         */
        private String encoding = "UTF-8";

        private String nullFlag = "";

        private String separator = ",";
    }
}
