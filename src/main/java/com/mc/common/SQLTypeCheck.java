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
        String[] words = sqls.isEmpty() ? new String[]{""} : sqls.get(0).trim().split("[\\s(]+", 2);
        String first = words[0].toUpperCase();
        switch (first) {
            case "EXPLAIN":
                // EXPLAIN ANALYZE runs the statement, so it is the kind of the statement explained
                return words.length < 2 ? QUERY : getSQLType(words[1].replaceFirst("(?i)^(\\s*(ANALY[SZ]E|VERBOSE|PLAN|AST|SYNTAX|PIPELINE|ESTIMATE|[^()]*\\)))+", ""));
            case "WITH":
                // a WITH clause may hold data-modifying statements
                return words.length > 1 && words[1].matches("(?is).*\\b(INSERT|UPDATE|DELETE|MERGE|INTO)\\b.*") ? "OTHER" : QUERY;
            case "SELECT":
                // SELECT ... INTO writes a new table (or a file), outside string literals
                return words.length > 1 && words[1].replaceAll("'[^']*'|\"[^\"]*\"", "").matches("(?is).*\\bINTO\\b.*") ? "DDL" : QUERY;
            case "SHOW": case "DESC": case "DESCRIBE":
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
