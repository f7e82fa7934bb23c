package com.mc.datasource.clickhouse;

import com.mc.enums.SystemPermissionRuleEnum;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the regex lists for each system permission rule, keyed by SystemPermissionRuleEnum id.
 * Every pattern starts with (?i), so keywords match in any case. None is anchored to the start of
 * the statement.
 */
public class ClickHouseSystemPermissionRule {

    /**
     * SQL Export
     */
    static String[] EXPORT = new String[]{};

    /**
     * SQL Import
     */
    static String[] IMPORT = new String[]{};

    /**
     * SQL Update
     */
    static String[] UPDATE = new String[]{"(?i)\\bUPDATE\\b[^;]*?\\bSET\\b"};

    /**
     * SQL DROP User
     */
    static String[] DELETE_USER = new String[]{"(?i)DROP\\s+USER\\s+"};

    /**
     * SQL CREATE User
     */
    static String[] CREATE_USER = new String[]{"(?i)(CREATE\\s+USER|CREATE\\s+ROLE)"};

    /**
     * SQL ALTER User
     */
    static String[] MODIFY_USER = new String[]{"(?i)ALTER\\s+USER\\s+"};

    /**
     * SQL GRANT
     */
    static String[] AUTHORIZE_USER = new String[]{"(?i)GRANT\\s+"};

    /**
     * SQL DROP DATABASE
     */
    static String[] DROP_DATABASE = new String[]{"(?i)DROP\\s+DATABASE\\s+"};

    /**
     * SQL CREATE DATABASE
     */
    static String[] CREATE_DATABASE = new String[]{"(?i)CREATE\\s+DATABASE\\s+"};

    /**
     * SQL ALTER DATABASE
     */
    static String[] MODIFY_DATABASE = new String[]{"(?i)ALTER\\s+DATABASE\\s+"};

    /**
     * SQL DROP TABLE
     */
    static String[] DROP_TABLE = new String[]{"(?i)(DELETE\\s+FROM|TRUNCATE\\s+TABLE|DROP\\s+TABLE)\\s+"};

    /**
     * SQL CREATE TABLE
     */
    static String[] CREATE_TABLE = new String[]{"(?i)(CREATE\\s+TABLE|REPLACE\\s+TABLE)\\s+"};

    /**
     * SQL ALTER TABLE
     */
    static String[] MODIFY_TABLE = new String[]{"(?i)ALTER\\s+TABLE\\s+", "(?i)RENAME\\s+TABLE\\s+", "(?i)EXEC\\s+\\.\\w+\\.sp_*\\btable\\b"};

    /**
     * SQL DROP View
     */
    static String[] DROP_VIEW = new String[]{"(?i)DROP\\s+VIEW\\s+"};

    /**
     * CREATE View
     */
    static String[] CREATE_VIEW = new String[]{"(?i)CREATE\\s+(OR\\s+REPLACE\\s+)?(\\w+\\s+)?VIEW\\s+"};

    /**
     * ALTER View
     */
    static String[] MODIFY_VIEW = new String[]{"(?i)ALTER\\s+VIEW\\s+"};

    /**
     * SQL Modify SystemConfig
     */
    static String[] MODIFY_SYSTEM_CONFIG = new String[]{"(?i)ALTER\\s+SYSTEM\\s+SET\\s+", "(?i)SET\\s+GLOBAL\\s+", "(?i)EXEC\\s+sp_configure\\s+",};

    public static Map<String, String[]> map = new HashMap<>();

    static {
        // Export and import map to empty arrays and carry no pattern.
        map.put(SystemPermissionRuleEnum.EXPORT.getId(), EXPORT);
        map.put(SystemPermissionRuleEnum.IMPORT.getId(), IMPORT);
        // UPDATE and SET are whole words and may sit on different lines, but not in different
        // statements.
        map.put(SystemPermissionRuleEnum.UPDATE.getId(), UPDATE);
        map.put(SystemPermissionRuleEnum.DELETE_USER.getId(), DELETE_USER);
        map.put(SystemPermissionRuleEnum.CREATE_USER.getId(), CREATE_USER);
        map.put(SystemPermissionRuleEnum.MODIFY_USER.getId(), MODIFY_USER);
        map.put(SystemPermissionRuleEnum.AUTHORIZE_USER.getId(), AUTHORIZE_USER);
        map.put(SystemPermissionRuleEnum.DROP_DATABASE.getId(), DROP_DATABASE);
        map.put(SystemPermissionRuleEnum.CREATE_DATABASE.getId(), CREATE_DATABASE);
        map.put(SystemPermissionRuleEnum.MODIFY_DATABASE.getId(), MODIFY_DATABASE);
        // The drop-table rule also covers DELETE FROM and TRUNCATE TABLE.
        map.put(SystemPermissionRuleEnum.DROP_TABLE.getId(), DROP_TABLE);
        map.put(SystemPermissionRuleEnum.CREATE_TABLE.getId(), CREATE_TABLE);
        map.put(SystemPermissionRuleEnum.MODIFY_TABLE.getId(), MODIFY_TABLE);
        map.put(SystemPermissionRuleEnum.DROP_VIEW.getId(), DROP_VIEW);
        // One word such as MATERIALIZED may sit between CREATE and VIEW.
        map.put(SystemPermissionRuleEnum.CREATE_VIEW.getId(), CREATE_VIEW);
        map.put(SystemPermissionRuleEnum.MODIFY_VIEW.getId(), MODIFY_VIEW);
        map.put(SystemPermissionRuleEnum.MODIFY_SYSTEM_CONFIG.getId(), MODIFY_SYSTEM_CONFIG);
    }
}
