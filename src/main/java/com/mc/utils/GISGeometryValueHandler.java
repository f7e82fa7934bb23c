package com.mc.utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.locationtech.jts.io.WKBReader;

/**
 * Display text (WKT) of geometry values as each database stores them.
 */
public enum GISGeometryValueHandler {
    /** 4-byte SRID followed by WKB. */
    MYSQL;

    public String getValueDisplayString(Object value) {
        if (value == null) {
            return null;
        }
        if (!(value instanceof byte[])) {
            return String.valueOf(value);
        }
        byte[] bytes = (byte[]) value;
        try {
            return new WKBReader().read(Arrays.copyOfRange(bytes, 4, bytes.length)).toText();
        } catch (Exception e) {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }
}
