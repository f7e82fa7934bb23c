/*
 * Enumerates six object kinds, each paired with the lowercase, space-separated label that getType
 * returns.
 */
package com.mc.datasource;

/**
 * The object types the connectors list and describe.
 */
public enum DBObjectDataType {
    TABLE("table"),
    VIEW("view"),
    MATERIALIZED_VIEW("materialized view"),
    FUNCTION("function"),
    PROCEDURE("procedure"),
    FOREIGN_TABLE("foreign table");

    private final String type;

    DBObjectDataType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
