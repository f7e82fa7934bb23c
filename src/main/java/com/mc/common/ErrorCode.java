/*
 * Fixed error categories, each holding a numeric code and a short text. formatMessage joins a
 * category's text with a detail to build the messages of failure bodies.
 */
package com.mc.common;

import org.apache.commons.lang3.StringUtils;

/**
 * Error categories of the failure bodies: a numeric code and a short description.
 */
public enum ErrorCode {
    USER_ERROR(1001, "User error"),
    PARA_ERROR(1002, "Parameter error"),
    INTERNAL_ERROR(1003, "Internal error"),
    EXTERNAL_ERROR(1004, "External error"),
    FOLDER_ERROR(1005, "Folder error");

    private final int code;
    private final String description;

    ErrorCode(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /**
     * A blank detail gives the description alone. Otherwise the result is "description: detail",
     * e.g. PARA_ERROR with "bad name" gives "Parameter error: bad name".
     */
    public String formatMessage(String detail) {
        return StringUtils.isBlank(detail) ? description : description + ": " + detail;
    }
}
