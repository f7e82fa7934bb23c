/*
 * Maps each supported connector to the folder key under which its driver jar is found, the
 * sub-protocol written after "jdbc:" in its URLs, and a default driver version. fromType finds a
 * connector by folder key, ignoring case and surrounding spaces. OPENGAUSS reuses the postgresql
 * sub-protocol and version under its own key.
 */
package com.mc.datasource;

/**
 * Driver folder key, JDBC sub-protocol and default driver version of each connector.
 */
public enum JdbcDriverClassEnum {
    POSTGRESQL("postgresql", "postgresql", "42.3.8"),
    OPENGAUSS("opengauss", "postgresql", "42.3.8"),
    CLICKHOUSE("clickhouse", "clickhouse", "0.6.0");

    private final String type;
    private final String simpleName;
    private final String driverVersion;

    JdbcDriverClassEnum(String type, String simpleName, String driverVersion) {
        this.type = type;
        this.simpleName = simpleName;
        this.driverVersion = driverVersion;
    }

    public String getType() {
        return type;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public String getDriverVersion() {
        return driverVersion;
    }

    public static JdbcDriverClassEnum fromType(String type) {
        for (JdbcDriverClassEnum e : values()) {
            // A null type is compared as an empty string, so it matches no constant and ends in
            // the exception below.
            if (e.type.equalsIgnoreCase(type == null ? "" : type.trim())) {
                return e;
            }
        }
        throw new IllegalArgumentException("Unsupported datasource type: " + type);
    }
}
