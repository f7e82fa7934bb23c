/*
 * Helpers keyed by a datasource's type string: case-insensitive checks for each database kind, a
 * grouping of kinds without transactions, quoting text as an SQL literal, and replacing the stored
 * password in a datasource info map with its decoded form.
 */
package com.mc.common;

import com.mc.utils.EncryptUtil;

import java.util.Map;

/**
 * Datasource type checks and SQL literal helpers.
 */
public class SQLParse {

    /**
     * The map is changed in place. A null map, or a missing or non-string password, leaves
     * everything as it is.
     */
    public static void getDecodePassword(Map datasourceInfo) {
        if (datasourceInfo != null && datasourceInfo.get("password") instanceof String) {
            datasourceInfo.put("password", EncryptUtil.xORDecode((String) datasourceInfo.get("password")));
        }
    }

    public static String formatSQLString(String value) {
        // Single quotes are doubled and the text is wrapped in quotes, so it's gives 'it''s'. Null
        // gives the bare keyword NULL, without quotes.
        return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
    }

    public static boolean notTranscationDatabase(String type) {
        // True for the clickhouse and hive types, compared case-insensitively through the two
        // checks below.
        return isClickHouse(type) || isHadoopConnection(type);
    }

    public static boolean isMySQL(String type) {
        return "mysql".equalsIgnoreCase(type);
    }

    public static boolean isOracle(String type) {
        return "oracle".equalsIgnoreCase(type);
    }

    public static boolean isDM(String type) {
        return "dm".equalsIgnoreCase(type);
    }

    public static boolean isPostgreSQL(String type) {
        return "postgresql".equalsIgnoreCase(type);
    }

    public static boolean isKingBase(String type) {
        return "kingbase".equalsIgnoreCase(type);
    }

    public static boolean isSQLite(String type) {
        return "sqlite".equalsIgnoreCase(type);
    }

    public static boolean isSqlServer(String type) {
        return "sqlserver".equalsIgnoreCase(type);
    }

    public static boolean isHadoopConnection(String type) {
        return "hive".equalsIgnoreCase(type);
    }

    public static boolean isOpenGauss(String type) {
        return "opengauss".equalsIgnoreCase(type);
    }

    public static boolean isOceanBase(String type) {
        return "oceanbase".equalsIgnoreCase(type);
    }

    public static boolean isClickHouse(String type) {
        return "clickhouse".equalsIgnoreCase(type);
    }
}
