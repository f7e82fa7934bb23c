package com.mc.datasource;

/**
 * No NoSQL connector exists in this program, so every type is refused.
 */
public class NoSQLConnectionDispacher {
    public static NoSQLConnection getNoSQLConnection(String type) {
        throw new IllegalArgumentException("Unsupported datasource type: " + type);
    }
}
