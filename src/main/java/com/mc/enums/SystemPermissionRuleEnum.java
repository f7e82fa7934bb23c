package com.mc.enums;

/**
 * System permissions that permission rules allow; the id is what rules store.
 */
public enum SystemPermissionRuleEnum {
    EXPORT("1"), IMPORT("2"), UPDATE("3"), DELETE_USER("4"), CREATE_USER("5"), MODIFY_USER("6"),
    AUTHORIZE_USER("7"), DROP_DATABASE("8"), CREATE_DATABASE("9"), MODIFY_DATABASE("10"), DROP_TABLE("11"),
    CREATE_TABLE("12"), MODIFY_TABLE("13"), DROP_VIEW("14"), CREATE_VIEW("15"), MODIFY_VIEW("16"),
    MODIFY_SYSTEM_CONFIG("17");

    private final String id;

    SystemPermissionRuleEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
