package com.mc.common;

/**
 * Row limits of the query paths.
 */
public class ConfigHandler {
    public static int SQL_MAX_RETURN_SIZE = 10000;
    public static int SQL_DEFAULT_LIMIT_SIZE = 1000;
}
