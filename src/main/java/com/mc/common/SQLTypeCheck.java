package com.mc.common;

import java.util.List;

/**
 * Kind of statement a user ran, from the first keyword of the first statement.
 */
public class SQLTypeCheck {

    public static final String QUERY = "SELECT";

    public static String getSQLType(String sql) {
        if (DataHandler.isEmpty(sql)) {
            return "OTHER";
        }
        List<String> sqls = CommonSQLParser.getListSQLStringAfterRemoveComments(sql);
        String first = sqls.isEmpty() ? "" : sqls.get(0).trim().split("[\\s(]+", 2)[0].toUpperCase();
        switch (first) {
            case "SELECT": case "WITH": case "SHOW": case "DESC": case "DESCRIBE": case "EXPLAIN":
                return QUERY;
            case "INSERT": case "UPDATE": case "DELETE":
                return first;
            case "CREATE": case "ALTER": case "DROP": case "TRUNCATE": case "RENAME":
                return "DDL";
            case "GRANT": case "REVOKE":
                return "DCL";
            default:
                return "OTHER";
        }
    }
}
